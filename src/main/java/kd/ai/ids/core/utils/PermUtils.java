/*
 * Thin static pass-through to the platform's permission check for a user, app, entity and
 * permission item.
 */
package kd.ai.ids.core.utils;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Permission checks of the current platform user. */
public final class PermUtils {
    private PermUtils() {
    }

    public static boolean hasPermission(long userId, String appId, String entityNumber, String permItem) {
        return PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItem);
    }
}
