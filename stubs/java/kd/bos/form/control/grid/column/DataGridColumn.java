// Stand-in for the host platform's data grid column (kd.bos), written from this repo's callers.
package kd.bos.form.control.grid.column;

public class DataGridColumn {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
