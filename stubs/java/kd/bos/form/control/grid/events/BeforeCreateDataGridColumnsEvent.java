// Stand-in for the host platform's data grid event (kd.bos), written from this repo's callers.
package kd.bos.form.control.grid.events;

import java.util.List;

import kd.bos.form.control.grid.column.DataGridColumn;

public class BeforeCreateDataGridColumnsEvent extends java.util.EventObject {
    private final List<DataGridColumn> dataGridColumns;

    public BeforeCreateDataGridColumnsEvent(Object source, List<DataGridColumn> dataGridColumns) {
        super(source);
        this.dataGridColumns = dataGridColumns;
    }

    public List<DataGridColumn> getDataGridColumns() {
        return dataGridColumns;
    }
}
