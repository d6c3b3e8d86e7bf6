/*
 * Holds one organisation's IDS settings as plain properties: two server URLs, cosmicProxyIp,
 * maxRowCount, two app ids and mqConfig. IIdsParameterService.getIdsParameter returns it and
 * IOpenAPIService.initOpenAPIThirdApp takes it.
 */
package kd.ai.ids.core.response.parameter;

/** IDS parameters of an org (from ids.properties). */
public class IdsParameter {
    private String idsServerUrl;
    private String gpeServerUrl;
    private String cosmicProxyIp;
    /**
     * Primitive, so an unset row limit reads as 0, not null.
     */
    private int maxRowCount;
    private String thirdAppId;
    private String authorityAppId;
    /**
     * Boxed, so unset means null; using getMqConfig() directly in an if unboxes it and throws
     * NullPointerException, so test it with Boolean.TRUE.equals instead.
     */
    private Boolean mqConfig;

    public String getIdsServerUrl() {
        return idsServerUrl;
    }

    public void setIdsServerUrl(String idsServerUrl) {
        this.idsServerUrl = idsServerUrl;
    }

    public String getGpeServerUrl() {
        return gpeServerUrl;
    }

    public void setGpeServerUrl(String gpeServerUrl) {
        this.gpeServerUrl = gpeServerUrl;
    }

    public String getCosmicProxyIp() {
        return cosmicProxyIp;
    }

    public void setCosmicProxyIp(String cosmicProxyIp) {
        this.cosmicProxyIp = cosmicProxyIp;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public String getThirdAppId() {
        return thirdAppId;
    }

    public void setThirdAppId(String thirdAppId) {
        this.thirdAppId = thirdAppId;
    }

    public String getAuthorityAppId() {
        return authorityAppId;
    }

    public void setAuthorityAppId(String authorityAppId) {
        this.authorityAppId = authorityAppId;
    }

    public Boolean getMqConfig() {
        return mqConfig;
    }

    public void setMqConfig(Boolean mqConfig) {
        this.mqConfig = mqConfig;
    }
}
