package kd.ai.ids.core.enumtype;

/** Enable status; the name is the type of the enable/disable operation. */
public enum EnableEnum {
    AVAIL(1, "enable"),
    INVALID(0, "disable");

    private final int key;
    private final String name;

    EnableEnum(int key, String name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
