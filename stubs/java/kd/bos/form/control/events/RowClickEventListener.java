// Stand-in for the host platform's row click listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
