/*
 * Defines two data source kinds, CSV file and business object, each with an id and a Chinese name.
 * fromKey resolves an id case-insensitively, so "CSV" finds CSV, and returns null for null or
 * unknown keys.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum DataSourceTypeEnum {
    CSV("csv", "CSV文件"),
    BIZOBJ("bizobj", "业务对象");

    private final String id;
    private final String name;

    DataSourceTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static DataSourceTypeEnum fromKey(String key) {
        for (DataSourceTypeEnum e : values()) {
            if (e.id.equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }
}
