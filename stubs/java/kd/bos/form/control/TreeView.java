// Stand-in for the host platform's tree view control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodePartialVariables;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /**
     * The stub ignores the flag, so nothing here hides or shows the root node as the host tree
     * does.
     */
    public void setRootVisible(boolean rootVisible) {
    }

    /**
     * The stub does nothing here; no node gets focus, whereas the host tree focuses the given
     * node.
     */
    public void focusNode(TreeNode node) {
    }

    public void updateNodeProps(List<TreeNodePartialVariables> props) {
    }

    /** The user expands a node: the query listeners load its children. */
    public void fireNodeQuery(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(treeNodeQueryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** The user clicks a node: the click listeners fire. */
    public void fireNodeClick(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }
}
