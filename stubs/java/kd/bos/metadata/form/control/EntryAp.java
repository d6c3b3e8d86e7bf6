// Stand-in for the host platform's entry layout metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlMetas;

/** Layout of an entry grid: its columns. */
public class EntryAp {
    private String key;
    private boolean showSeq;
    private final List<FieldAp> items = new ArrayList<>();

    public EntryAp() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    /** The grid meta; "columns" holds one control meta per column. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", key);
        meta.put("key", key);
        meta.put("type", "EntryGrid");
        meta.put("showSeq", showSeq);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FieldAp ap : items) {
            columns.add(ap.createControl());
        }
        meta.put("columns", columns);
        return meta;
    }

    /** A grid whose items are the column edit controls. */
    public Container buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        for (FieldAp ap : items) {
            grid.getItems().add(ControlMetas.create(ap.createControl()));
        }
        return grid;
    }
}
