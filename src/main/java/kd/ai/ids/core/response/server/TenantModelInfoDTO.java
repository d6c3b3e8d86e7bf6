package kd.ai.ids.core.response.server;

/** State of the tenant domain model on the IDS server. */
public class TenantModelInfoDTO {
    private Integer forceSync;
    private int count;

    public Integer getForceSync() {
        return forceSync;
    }

    public void setForceSync(Integer forceSync) {
        this.forceSync = forceSync;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
