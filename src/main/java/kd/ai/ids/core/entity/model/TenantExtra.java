/*
 * Holds one integer tenant setting, commonTaskRebuild, which reads 0 when never set.
 */
package kd.ai.ids.core.entity.model;

/** Extra settings of an IDS tenant. */
public class TenantExtra {
    private int commonTaskRebuild;

    public int getCommonTaskRebuild() {
        return commonTaskRebuild;
    }

    public void setCommonTaskRebuild(int commonTaskRebuild) {
        this.commonTaskRebuild = commonTaskRebuild;
    }
}
