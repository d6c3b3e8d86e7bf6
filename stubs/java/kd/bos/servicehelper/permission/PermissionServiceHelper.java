// Stand-in for the host platform's permission service (kd.bos.servicehelper.permission): the runner's user is the administrator and has every permission; other users have none.
package kd.bos.servicehelper.permission;

import stubs.host.Settings;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityName, String permItemId) {
        return userId == Settings.getLong("host.user.id", 1L);
    }
}
