// Stand-in for the host platform's tree node (kd.bos), written from this repo's callers.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A tree view node with its children. */
public class TreeNode {
    private final String id;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setIsOpened(boolean isOpened) {
    }

    public void setIcon(String icon) {
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
