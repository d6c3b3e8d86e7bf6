/*
 * Defines four execution statuses with int keys 0 to 3 and Chinese display names; statuses held as
 * strings are compared through their decimal text.
 */
package kd.ai.ids.core.enumtype;

public enum ExecuteStatusEnum {
    INIT(0, "待执行"),
    EXECUTING(1, "执行中"),
    SUCCESS(2, "执行成功"),
    FAIL(3, "执行失败");

    private final int key;
    private final String name;

    ExecuteStatusEnum(int key, String name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }

    /** Whether a status string is still pending or running. */
    public static boolean isExecuting(String status) {
        // Uses an exact text match: "0" or "1" returns true, while null, " 1" or "01" returns
        // false.
        return String.valueOf(INIT.key).equals(status) || String.valueOf(EXECUTING.key).equals(status);
    }
}
