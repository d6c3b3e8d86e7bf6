// Stand-in for the host platform's app-home plug-in (kd.bos), written from this repo's callers.
package kd.bos.portal.plugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The host's app-home plug-in: renders the app's menus into the "navigationbar" tree menu. */
public class BizAppHomePlugin extends AbstractFormPlugin {
    private static final String KEY_NAVIGATIONBAR = "navigationbar";

    /** The menus of the form's app ({id, name, formId, children}); the app is "ids" when the form names none. */
    public JSONArray getMenuArray() {
        MainEntityType type = getView() == null ? null : EntityMetadataCache.getDataEntityType(getView().getEntityId());
        String app = type == null ? null : type.getBizAppNumber();
        return AppMetadataCache.getAppMenus(app == null || app.isEmpty() ? "ids" : app);
    }

    public JSONArray getQingMenuArray() {
        return new JSONArray();
    }

    /** Builds the menu trees and adds them to the navigation bar (its add-nodes listeners see them first). */
    public void renderNavigation(JSONArray menus, JSONArray qingMenus) {
        TreeMenu treeMenu = getControl(KEY_NAVIGATIONBAR);
        if (treeMenu == null) {
            return;
        }
        List<TreeMenuNode> roots = toNodes(menus);
        roots.addAll(toNodes(qingMenus));
        treeMenu.setNodes(new ArrayList<TreeMenuNode>());
        treeMenu.addNodes(roots);
    }

    private static List<TreeMenuNode> toNodes(JSONArray menus) {
        List<TreeMenuNode> nodes = new ArrayList<>();
        for (int i = 0; menus != null && i < menus.size(); i++) {
            JSONObject m = menus.getJSONObject(i);
            TreeMenuNode node = new TreeMenuNode(m.getString("id"), m.getString("name"));
            node.getChildren().addAll(toNodes(m.getJSONArray("children")));
            nodes.add(node);
        }
        return nodes;
    }
}
