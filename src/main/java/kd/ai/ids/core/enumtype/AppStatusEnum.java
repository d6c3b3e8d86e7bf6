/*
 * Maps each subscription status to an int key from 0 to 4, in declaration order.
 */
package kd.ai.ids.core.enumtype;

/** Subscription status of an app. */
public enum AppStatusEnum {
    INIT(0),
    OFFLINE(1),
    APPLY_ONLINE(2),
    WAIT_ACTIVE(3),
    APPLY_OFFLINE(4);

    private final int key;

    AppStatusEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
