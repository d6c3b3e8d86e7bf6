/*
 * Names the two actions, add and delete, by their lowercase string ids.
 */
package kd.ai.ids.core.enumtype;

/** Action on the prediction-object configuration. */
public enum ActionEnum {
    ADD("add"),
    DELETE("delete");

    private final String id;

    ActionEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
