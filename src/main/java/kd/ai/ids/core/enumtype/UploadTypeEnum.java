/*
 * Defines a single upload type, all, exposed as its key.
 */
package kd.ai.ids.core.enumtype;

public enum UploadTypeEnum {
    ALL("all");

    private final String key;

    UploadTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
