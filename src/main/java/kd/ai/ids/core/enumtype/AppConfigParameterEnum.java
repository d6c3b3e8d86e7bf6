/*
 * Lists four sub-service switch parameters, each keyed by its snake_case id; getId returns the
 * string used as the parameter key.
 */
package kd.ai.ids.core.enumtype;

/** Sub-service parameters of the sales-forecast app. */
public enum AppConfigParameterEnum {
    ENABLE_NEW_PRODUCT_FORECAST("enable_new_product_forecast"),
    ENABLE_NS_REALTIME_PREDICT("enable_ns_realtime_predict"),
    ENABLE_SALESPLAN("enable_salesplan"),
    ENABLE_REQUIREPLAN("enable_requireplan");

    private final String id;

    AppConfigParameterEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
