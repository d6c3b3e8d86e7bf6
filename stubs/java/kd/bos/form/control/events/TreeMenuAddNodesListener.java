// Stand-in for the host platform's tree menu add-nodes listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public interface TreeMenuAddNodesListener {
    void onAddNodes(TreeMenuAddNodesEvent e);
}
