// Stand-in for the host platform's app metadata bean (kd.bos.entity).
package kd.bos.entity;

public class AppInfo {
    private final String number;
    private final String appId;

    public AppInfo(String number, String appId) {
        this.number = number;
        this.appId = appId;
    }

    public String getNumber() {
        return number;
    }

    public String getAppId() {
        return appId;
    }
}
