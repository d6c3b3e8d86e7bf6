package kd.ai.ids.core.enumtype;

/** Authorisation state of an IDS tenant. */
public enum IdsPermissionEnum {
    NO(0),
    UNAVAILABLE(2);

    private final int key;

    IdsPermissionEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
