/*
 * Holds one custom-control event name, createNewData, exposed through getKey.
 */
package kd.ai.ids.core.enumtype;

public enum CustomControlEventNameEnum {
    CREATE_NEW_DATA("createNewData");

    private final String key;

    CustomControlEventNameEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
