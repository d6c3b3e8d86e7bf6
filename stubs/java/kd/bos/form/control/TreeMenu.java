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

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        treeMenuClickListeners.add(listener);
    }

    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener listener) {
        treeMenuAddNodesListeners.add(listener);
    }

    /** Adds menu nodes: the add-nodes listeners may remove or change them first (the menu is not drawn). */
    public void addNodes(List<TreeMenuNode> newNodes) {
        TreeMenuAddNodesEvent e = new TreeMenuAddNodesEvent(this, new ArrayList<>(newNodes));
        for (TreeMenuAddNodesListener l : new ArrayList<>(treeMenuAddNodesListeners)) {
            l.onAddNodes(e);
        }
    }

    public void setNodes(List<TreeMenuNode> nodes) {
    }

    /** The user clicks a menu node. */
    public void fireTreeMenuClick(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeMenuClickListener l : new ArrayList<>(treeMenuClickListeners)) {
            l.treeMenuClick(e);
        }
    }
}
