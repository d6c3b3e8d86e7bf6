// Stand-in for the host platform's tree menu node (kd.bos), written from this repo's callers.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A menu node with mutable children. */
public class TreeMenuNode {
    private final String id;
    private final List<TreeMenuNode> children = new ArrayList<>();

    public TreeMenuNode(String id, String text) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setText(String text) {
    }

    public List<TreeMenuNode> getChildren() {
        return children;
    }
}
