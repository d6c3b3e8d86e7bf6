// Stand-in for the host platform's container control (kd.bos), written from this repo's callers.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlMetas;

/** A container: its child runtime controls, with those added at run time from control metas. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> metas) {
        insertControls(items.size(), metas);
    }

    /** Adds control metas (the client places them at index); each becomes a runtime child control (same view). */
    public void insertControls(int index, List<Map<String, Object>> metas) {
        for (Map<String, Object> meta : metas) {
            Control c = ControlMetas.create(meta);
            c.setView(getView());
            items.add(c);
        }
    }

    /** Removes the children with these keys; no key removes nothing. */
    public void deleteControls(String... keys) {
        List<String> list = Arrays.asList(keys);
        for (Iterator<Control> it = items.iterator(); it.hasNext();) {
            if (list.contains(it.next().getKey())) {
                it.remove();
            }
        }
    }
}
