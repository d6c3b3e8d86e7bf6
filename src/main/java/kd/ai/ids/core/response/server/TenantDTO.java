/*
 * Holds one IDS tenant's tenantId, two version strings, idsPermission, customerId and two
 * data-centre values as plain properties; ITenantService.getTenantDTO returns it and each
 * ITaskExecuteService method takes it.
 */
package kd.ai.ids.core.response.server;

/** An IDS tenant. */
public class TenantDTO {
    private String tenantId;
    private String idsVersion;
    /**
     * The only primitive field: it reads 0 when never set, while every String field reads null.
     */
    private int idsPermission;
    private String productVersion;
    private String customerId;
    /**
     * Set independently of dataCenterId; nothing here keeps the two consistent.
     */
    private String dataCenter;
    private String dataCenterId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getIdsVersion() {
        return idsVersion;
    }

    public void setIdsVersion(String idsVersion) {
        this.idsVersion = idsVersion;
    }

    public int getIdsPermission() {
        return idsPermission;
    }

    public void setIdsPermission(int idsPermission) {
        this.idsPermission = idsPermission;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }
}
