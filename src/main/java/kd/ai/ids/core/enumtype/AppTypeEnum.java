package kd.ai.ids.core.enumtype;

/** App types; the key is the getSubAppList key and a control-key suffix (no "_"). */
public enum AppTypeEnum {
    FORECAST("forecast"),
    STATISTICS("statistics");

    private final String key;

    AppTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static AppTypeEnum fromKey(String key) {
        for (AppTypeEnum e : values()) {
            if (e.key.equalsIgnoreCase(String.valueOf(key))) {
                return e;
            }
        }
        return null;
    }
}
