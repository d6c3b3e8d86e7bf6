/*
 * Copies the caller's tenant, account, user id, user name and org id out of a platform
 * RequestContext into plain fields that travel with a GPE request. The no-argument constructor
 * leaves every field empty, for setters or deserialisation to fill. The RequestContext constructor
 * takes a snapshot, so later changes to the source context are not reflected here.
 */
package kd.ai.ids.core.query.gpe;

import kd.bos.context.RequestContext;

/** The caller's context (tenant, account, user, org) carried into a GPE engine request. */
public class GpeRequestContext {
    private String tenantId;
    private String accountId;
    private long userId;
    private String userName;
    private long orgId;

    public GpeRequestContext() {
    }

    /**
     * rc must not be null, because it is dereferenced at once; each value is read a single time,
     * at construction.
     */
    public GpeRequestContext(RequestContext rc) {
        this.tenantId = rc.getTenantId();
        this.accountId = rc.getAccountId();
        this.userId = rc.getCurrUserId();
        this.userName = rc.getUserName();
        this.orgId = rc.getOrgId();
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
