// Stand-in for the host platform's org unit service (kd.bos.servicehelper.org).
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    private static final OrgService SERVICE = new OrgService();

    public static OrgService getOrgService() {
        return SERVICE;
    }

    public static long getRootOrgId() {
        return SERVICE.getRootOrgId();
    }
}
