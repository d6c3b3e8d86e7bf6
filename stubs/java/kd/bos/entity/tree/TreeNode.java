// Stand-in for the host platform's tree node (kd.bos), written from this repo's callers.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A tree view node with its children. */
public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private final boolean isParent;
    private boolean isOpened;
    private String icon;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isParent() {
        return isParent;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** This node or a descendant with that id, or null. */
    public TreeNode find(String nodeId) {
        if (id != null && id.equals(nodeId)) {
            return this;
        }
        for (TreeNode c : children) {
            TreeNode f = c.find(nodeId);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
