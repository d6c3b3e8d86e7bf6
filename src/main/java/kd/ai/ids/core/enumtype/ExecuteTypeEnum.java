/*
 * Distinguishes scheduled execution (key 1) from manual execution (key 2).
 */
package kd.ai.ids.core.enumtype;

public enum ExecuteTypeEnum {
    CRONTAB(1),
    MANUAL(2);

    private final int key;

    ExecuteTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
