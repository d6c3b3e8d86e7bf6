/*
 * Lists the ARIMA algorithm's parameter names: the p, d and q orders, and trend.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum AlgoArimaParamEnum {
    P("p"),
    D("d"),
    Q("q"),
    TREND("trend");

    private final String id;

    AlgoArimaParamEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
