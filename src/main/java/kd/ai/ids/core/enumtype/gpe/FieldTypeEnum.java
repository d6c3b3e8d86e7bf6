/*
 * Lists the data types a field can declare as lowercase ids: string, three numeric kinds, boolean,
 * date and datetime.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum FieldTypeEnum {
    STRING("string"),
    INT("int"),
    LONG("long"),
    DECIMAL("decimal"),
    BOOLEAN("boolean"),
    DATE("date"),
    DATETIME("datetime");

    private final String id;

    FieldTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
