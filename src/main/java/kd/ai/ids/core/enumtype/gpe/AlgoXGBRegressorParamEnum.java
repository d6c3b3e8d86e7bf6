/*
 * Lists the XGBoost regressor's parameter names as snake_case ids.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum AlgoXGBRegressorParamEnum {
    N_ESTIMATORS("n_estimators"),
    MAX_DEPTH("max_depth"),
    MAX_LEAVES("max_leaves"),
    /**
     * The constant GROWTH_POLICY carries the id grow_policy; the id is the key text.
     */
    GROWTH_POLICY("grow_policy"),
    LEARNING_RATE("learning_rate"),
    BOOSTER("booster");

    private final String id;

    AlgoXGBRegressorParamEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
