// Stand-in for the host platform's data grid control (kd.bos), written from this repo's callers.
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.grid.column.DataGridColumn;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsEvent;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

/** A free data grid: columns and rows come from its listeners. */
public class DataGrid extends Control {
    private final List<BeforeCreateDataGridColumnsListener> beforeCreateDataGridColumnsListeners = new ArrayList<>();
    private final List<DataGridBindDataListener> bindDataListeners = new ArrayList<>();
    private List<DataGridColumn> columns = new ArrayList<>();
    private List<Object> data = new ArrayList<>();

    public void addBeforeCreateDataGridColumnsListener(BeforeCreateDataGridColumnsListener listener) {
        beforeCreateDataGridColumnsListeners.add(listener);
    }

    public void addBindDataListener(DataGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** The host builds the columns, then binds the rows; both are kept. */
    public void fireCreateColumnsAndBindData() {
        BeforeCreateDataGridColumnsEvent ce = new BeforeCreateDataGridColumnsEvent(this, new ArrayList<DataGridColumn>());
        for (BeforeCreateDataGridColumnsListener l : new ArrayList<>(beforeCreateDataGridColumnsListeners)) {
            l.beforeCreateDataGridColumns(ce);
        }
        columns = ce.getDataGridColumns();
        DataGridBindDataEvent be = new DataGridBindDataEvent(this, new DataGridRowBuilder());
        for (DataGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.dataGridBindData(be);
        }
        data = be.getData();
    }

    public List<DataGridColumn> getColumns() {
        return columns;
    }

    public List<Object> getData() {
        return data;
    }
}
