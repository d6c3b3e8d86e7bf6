/*
 * Lists the keys of the three app execution log nodes: data preparation, model calculation and
 * data calling.
 */
package kd.ai.ids.core.enumtype.sf.std;

public enum AppExecuteLogNodeEnum {
    DATA_PREPARATION("data_preparation"),
    MODEL_CALCULATE("model_calculate"),
    DATA_CALLING("data_calling");

    private final String key;

    AppExecuteLogNodeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
