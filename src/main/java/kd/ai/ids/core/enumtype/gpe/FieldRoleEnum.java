/*
 * Lists the roles a field can take as lowercase ids: dimension, metric or time.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum FieldRoleEnum {
    DIM("dim"),
    METRIC("metric"),
    TIME("time");

    private final String id;

    FieldRoleEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
