/*
 * Lists the Prophet algorithm's parameter names: growth, the yearly, weekly and daily seasonality
 * settings, and seasonality mode.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum AlgoProphetParamEnum {
    GROWTH("growth"),
    YEARLY_SEASONALITY("yearly_seasonality"),
    WEEKLY_SEASONALITY("weekly_seasonality"),
    DAILY_SEASONALITY("daily_seasonality"),
    SEASONALITY_MODE("seasonality_mode");

    private final String id;

    AlgoProphetParamEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
