/*
 * Holds query parameters naming an app id and a sub-service id, both strings, for a sub-service
 * initialisation dashboard.
 */
package kd.ai.ids.core.query.clientproxy;

public class SubInitDashboardQuery {
    private String appId;
    private String subServiceId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }
}
