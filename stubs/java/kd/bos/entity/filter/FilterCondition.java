// Stand-in for the host platform's filter condition (kd.bos), written from this repo's callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A filter condition: its rows (field name, compare type, values), JSON serialisable. */
public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }
}
