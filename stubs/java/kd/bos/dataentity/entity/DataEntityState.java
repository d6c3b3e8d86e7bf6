// Stand-in for the host platform's data entity state (kd.bos.dataentity.entity): per-entry paging state read by the grid.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
    private final Map<String, Integer> startRowIndex = new HashMap<>();

    public void setEntryStartRowIndex(String entryKey, int index) {
        startRowIndex.put(entryKey, index);
    }

    public int getEntryStartRowIndex(String entryKey) {
        return startRowIndex.getOrDefault(entryKey, 0);
    }

    public void setEntryPageSize(String entryKey, int size) {
    }

    public void setEntryRowCount(String entryKey, int count) {
    }
}
