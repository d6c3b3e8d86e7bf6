/*
 * Flags whether a field is incremental: YES is 1 and NO is 0.
 */
package kd.ai.ids.core.enumtype;

public enum IncrementFieldEnum {
    YES(1),
    NO(0);

    private final int key;

    IncrementFieldEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
