package kd.ai.ids.core.enumtype;

/** Dimensions of the sales forecast; ids equal Fdim.fid. */
public enum DimEnum {
    ORG("org"),
    CUST("cust"),
    PRODUCT("product");

    private final String id;

    DimEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
