// Stand-in for the host platform's permission service (kd.bos.servicehelper.permission): the runner's user is the administrator, every permission is granted.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityName, String permItemId) {
        return true;
    }
}
