// Stand-in part of the host platform's layout metadata (kd.bos): base of the layouts that hold field editors.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.control.FieldAp;

/** A layout with a key and field editors: describes itself as a meta map and builds its runtime container. */
public abstract class ContainerAp {
    private String key;
    private final List<FieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    /** The meta: id, key, type and, under itemsKey, one control meta per field editor. */
    protected Map<String, Object> createControl(String type, String itemsKey) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", key);
        meta.put("key", key);
        meta.put("type", type);
        List<Map<String, Object>> list = new ArrayList<>();
        for (FieldAp ap : items) {
            list.add(ap.createControl());
        }
        meta.put(itemsKey, list);
        return meta;
    }

    /** The container with this key whose items are the runtime edit controls. */
    protected Container buildRuntimeControl(Container c) {
        c.setKey(key);
        for (FieldAp ap : items) {
            c.getItems().add(ControlMetas.create(ap.createControl()));
        }
        return c;
    }
}
