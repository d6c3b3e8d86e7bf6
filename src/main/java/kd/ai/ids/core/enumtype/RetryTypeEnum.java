/*
 * Defines one retry type, NORMAL, with key 0.
 */
package kd.ai.ids.core.enumtype;

public enum RetryTypeEnum {
    NORMAL(0);

    private final int key;

    RetryTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
