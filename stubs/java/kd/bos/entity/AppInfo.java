// Stand-in for the host platform's app metadata bean (kd.bos.entity).
package kd.bos.entity;

public class AppInfo {
    private final String appId;

    public AppInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
