/*
 * Holds the one linear-regression parameter name, fit_intercept, as a snake_case id.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum AlgoLinearRegressionParamEnum {
    FIT_INTERCEPT("fit_intercept");

    private final String id;

    AlgoLinearRegressionParamEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
