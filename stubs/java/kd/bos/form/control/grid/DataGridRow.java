// Stand-in for the host platform's data grid row (kd.bos), written from this repo's callers.
package kd.bos.form.control.grid;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataGridRow {
    private final Map<String, Object> row = new LinkedHashMap<>();

    public void setValue(String key, Object value) {
        row.put(key, value);
    }

    public Object get() {
        return row;
    }
}
