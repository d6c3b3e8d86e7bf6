/*
 * Holds the single parameter scope key, model_result_parameter, returned by getKey.
 */
package kd.ai.ids.core.enumtype;

/** Scope of a sub-service parameter. */
public enum SubParameterScopeEnum {
    MODEL_RESULT_PARAMETER("model_result_parameter");

    private final String key;

    SubParameterScopeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
