/*
 * Defines task kinds keyed 1 to 4: common, upload, query and app-execute check.
 */
package kd.ai.ids.core.enumtype;

public enum TaskTypeEnum {
    COMMON(1),
    UPLOAD(2),
    QUERY(3),
    APP_EXECUTE_CHECK(4);

    private final int key;

    TaskTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
