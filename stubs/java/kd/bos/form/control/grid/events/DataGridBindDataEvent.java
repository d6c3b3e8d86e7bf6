// Stand-in for the host platform's data grid event (kd.bos), written from this repo's callers.
package kd.bos.form.control.grid.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.grid.DataGridRowBuilder;

public class DataGridBindDataEvent extends java.util.EventObject {
    private final DataGridRowBuilder dataGridRowBuilder;

    public DataGridBindDataEvent(Object source, DataGridRowBuilder dataGridRowBuilder) {
        super(source);
        this.dataGridRowBuilder = dataGridRowBuilder;
    }

    public DataGridRowBuilder getDataGridRowBuilder() {
        return dataGridRowBuilder;
    }

    private List<Object> data = new ArrayList<>();

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    public void addPostCol(String... cols) {
    }
}
