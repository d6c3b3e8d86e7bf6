// Stand-in for the host platform's tree node query listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
