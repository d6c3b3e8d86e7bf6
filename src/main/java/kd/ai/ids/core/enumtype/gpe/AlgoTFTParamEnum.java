/*
 * Lists the Temporal Fusion Transformer's parameter names as snake_case ids. Several of them, such
 * as hidden_size, dropout, loss and learning_rate, also appear in AlgoNhitsParamEnum.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum AlgoTFTParamEnum {
    HIDDEN_SIZE("hidden_size"),
    LSTM_LAYERS("lstm_layers"),
    DROPOUT("dropout"),
    LOSS("loss"),
    ATTENTION_HEAD_SIZE("attention_head_size"),
    MAX_ENCODER_LENGTH("max_encoder_length"),
    X_REALS("x_reals"),
    X_CATEGORICALS("x_categoricals"),
    HIDDEN_CONTINUOUS_SIZE("hidden_continuous_size"),
    LEARNING_RATE("learning_rate");

    private final String id;

    AlgoTFTParamEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
