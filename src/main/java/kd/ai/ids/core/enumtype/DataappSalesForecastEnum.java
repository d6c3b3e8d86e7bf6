/*
 * Collects the sales-forecast data app ids into a new HashSet on each getAllAppIdSet call, so
 * callers may change it freely; it holds only 2001.
 */
package kd.ai.ids.core.enumtype;

import java.util.HashSet;
import java.util.Set;

/** Data apps of the sales-forecast kind. */
public enum DataappSalesForecastEnum {
    SALES_FORECAST_STANDARD("2001");

    private final String appId;

    DataappSalesForecastEnum(String appId) {
        this.appId = appId;
    }

    public static Set<String> getAllAppIdSet() {
        Set<String> set = new HashSet<>();
        for (DataappSalesForecastEnum e : values()) {
            set.add(e.appId);
        }
        return set;
    }
}
