// Stand-in for the host platform's data grid row builder (kd.bos), written from this repo's callers.
package kd.bos.form.control.grid;

public class DataGridRowBuilder {
    public DataGridRow buildRow() {
        return new DataGridRow();
    }
}
