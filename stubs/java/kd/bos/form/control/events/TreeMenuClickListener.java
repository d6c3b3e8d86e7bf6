// Stand-in for the host platform's tree menu click listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
    default void treeMenuClick(TreeNodeEvent e) {
    }

    default void treeMenuDoubleClick(TreeNodeEvent e) {
    }
}
