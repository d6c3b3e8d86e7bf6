// Stand-in for the host platform's tree menu control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuAddNodesEvent;
import kd.bos.form.control.events.TreeMenuAddNodesListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeMenu extends Control {
    private final List<TreeMenuClickListener> treeMenuClickListeners = new ArrayList<>();
    private final List<TreeMenuAddNodesListener> treeMenuAddNodesListeners = new ArrayList<>();
    private List<TreeMenuNode> nodes = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        treeMenuClickListeners.add(listener);
    }

    public List<TreeMenuClickListener> getTreeMenuClickListeners() {
        return treeMenuClickListeners;
    }

    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener listener) {
        treeMenuAddNodesListeners.add(listener);
    }

    public List<TreeMenuAddNodesListener> getTreeMenuAddNodesListeners() {
        return treeMenuAddNodesListeners;
    }

    /** Adds menu nodes: the add-nodes listeners may remove or change them first; the rest are kept. */
    public void addNodes(List<TreeMenuNode> newNodes) {
        List<TreeMenuNode> list = new ArrayList<>(newNodes);
        TreeMenuAddNodesEvent e = new TreeMenuAddNodesEvent(this, list);
        for (TreeMenuAddNodesListener l : new ArrayList<>(treeMenuAddNodesListeners)) {
            l.onAddNodes(e);
        }
        nodes.addAll(e.getNodes());
    }

    public List<TreeMenuNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<TreeMenuNode> nodes) {
        this.nodes = nodes == null ? new ArrayList<TreeMenuNode>() : nodes;
    }

    /** The user clicks a menu node. */
    public void fireTreeMenuClick(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeMenuClickListener l : new ArrayList<>(treeMenuClickListeners)) {
            l.treeMenuClick(e);
        }
    }
}
