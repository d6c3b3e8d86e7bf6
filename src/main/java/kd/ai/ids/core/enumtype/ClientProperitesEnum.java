package kd.ai.ids.core.enumtype;

/** Grid column properties sent to the client. */
public enum ClientProperitesEnum {
    FILTER("isFilter"),
    SORT("isSort"),
    SUM("isSum"),
    LN("ln");

    private final String id;

    ClientProperitesEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
