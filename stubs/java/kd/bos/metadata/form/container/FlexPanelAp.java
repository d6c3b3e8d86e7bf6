// Stand-in for the host platform's flex panel layout metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlMetas;
import kd.bos.metadata.form.control.FieldAp;

/** Layout of a flex panel: its field editors. */
public class FlexPanelAp {
    private String key;
    private final List<FieldAp> items = new ArrayList<>();

    public FlexPanelAp() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    /** The panel meta; "items" holds one control meta per field editor. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", key);
        meta.put("key", key);
        meta.put("type", "Container");
        List<Map<String, Object>> list = new ArrayList<>();
        for (FieldAp ap : items) {
            list.add(ap.createControl());
        }
        meta.put("items", list);
        return meta;
    }

    /** A container whose items are the runtime edit controls. */
    public Container buildRuntimeControl() {
        Container panel = new Container();
        panel.setKey(key);
        for (FieldAp ap : items) {
            panel.getItems().add(ControlMetas.create(ap.createControl()));
        }
        return panel;
    }
}
