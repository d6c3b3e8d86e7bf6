/*
 * Defines one dataset type, evaluation, exposed through getId.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum DataSetTypeEnum {
    EVALUATION("evaluation");

    private final String id;

    DataSetTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
