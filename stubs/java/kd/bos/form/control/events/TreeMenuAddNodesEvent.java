// Stand-in for the host platform's control event (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;

public class TreeMenuAddNodesEvent extends java.util.EventObject {
    private final List<TreeMenuNode> nodes;

    public TreeMenuAddNodesEvent(Object source, List<TreeMenuNode> nodes) {
        super(source);
        this.nodes = nodes;
    }

    public List<TreeMenuNode> getNodes() {
        return nodes;
    }
}
