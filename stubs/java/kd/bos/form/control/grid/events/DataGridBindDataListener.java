// Stand-in for the host platform's data grid listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.grid.events;

public interface DataGridBindDataListener {
    void dataGridBindData(DataGridBindDataEvent e);
}
