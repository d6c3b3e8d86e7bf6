// Stand-in for the host platform's org service (kd.bos.servicehelper.org): the root org of host.properties.
package kd.bos.servicehelper.org;

import stubs.host.Settings;

public class OrgService {
    public long getRootOrgId() {
        return Settings.getLong("host.org.id", 100000L);
    }
}
