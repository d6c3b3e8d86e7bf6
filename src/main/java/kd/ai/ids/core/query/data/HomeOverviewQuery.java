/*
 * Carries the single sub-service id that a home-overview query needs.
 */
package kd.ai.ids.core.query.data;

public class HomeOverviewQuery {
    private String subServiceId;

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }
}
