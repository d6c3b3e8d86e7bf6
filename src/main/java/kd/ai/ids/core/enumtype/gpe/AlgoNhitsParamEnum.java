/*
 * Lists the N-HiTS algorithm's parameter names as snake_case ids.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum AlgoNhitsParamEnum {
    HIDDEN_SIZE("hidden_size"),
    STATIC_HIDDEN_SIZE("static_hidden_size"),
    LOSS("loss"),
    SHARED_WEIGHTS("shared_weights"),
    NAIVE_LEVEL("naive_level"),
    INITIALIZATION("initialization"),
    POOLING_MODE("pooling_mode"),
    BATCH_NORMALIZATION("batch_normalization"),
    DROPOUT("dropout"),
    /**
     * The constant is named ACTIVATE but its id is activation; the id, not the constant name, is
     * the key text.
     */
    ACTIVATE("activation"),
    X_REALS("x_reals"),
    X_CATEGORICALS("x_categoricals"),
    LEARNING_RATE("learning_rate");

    private final String id;

    AlgoNhitsParamEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
