// Stand-in for the host platform's app metadata registry (kd.bos.entity): app ids from host settings, menus from appmenu/<app>.json.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.host.Settings;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(Settings.get("host.app." + appNumber + ".id", appNumber));
    }

    /** The menus of an app: a JSON array of {id, name, formId, children}. */
    public static JSONArray getAppMenus(String appNumber) {
        try (InputStream in = AppMetadataCache.class.getClassLoader().getResourceAsStream("appmenu/" + appNumber + ".json")) {
            return in == null ? new JSONArray() : JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read menus of " + appNumber, e);
        }
    }

    public static AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        return find(getAppMenus(appNumber), menuId);
    }

    private static AppMenuInfo find(JSONArray menus, String menuId) {
        for (int i = 0; menus != null && i < menus.size(); i++) {
            JSONObject m = menus.getJSONObject(i);
            if (m.getString("id").equals(menuId)) {
                return new AppMenuInfo(m.getString("formId"));
            }
            AppMenuInfo child = find(m.getJSONArray("children"), menuId);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
