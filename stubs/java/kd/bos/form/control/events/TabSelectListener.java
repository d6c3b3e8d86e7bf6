// Stand-in for the host platform's tab select listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
