// Stand-in for the host platform's request context (kd.bos.context): per thread, filled from host.properties (admin user of the root org).
package kd.bos.context;

import kd.bos.lang.Lang;
import stubs.host.HostHttp;
import stubs.host.Settings;

public class RequestContext implements Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private long currUserId;
    private String userName;
    private long orgId;
    private Lang lang = Lang.zh_CN;

    /**
     * Each thread gets a context built once from host settings (user 1 and org 100000 when those
     * settings are absent) rather than from a login, unlike the platform, where the context
     * carries the signed-in request's user, tenant and org.
     */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.tenantId = Settings.get("host.tenant.id");
            rc.accountId = Settings.get("host.account.id");
            rc.currUserId = Settings.getLong("host.user.id", 1L);
            rc.userName = Settings.get("host.user.name");
            rc.orgId = Settings.getLong("host.org.id", 100000L);
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Makes rc the context of the calling thread (worker threads of the stand-in). */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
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

    public String getUserName() {
        return userName;
    }

    public String getUid() {
        return String.valueOf(currUserId);
    }

    public Lang getLang() {
        return lang;
    }

    public String getClientFullContextPath() {
        return HostHttp.baseUrl() + "/";
    }
}
