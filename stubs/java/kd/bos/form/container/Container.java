// Stand-in for the host platform's container control (kd.bos), written from this repo's callers.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlMetas;

/** A container: its child runtime controls and the control metas added to it at run time. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> controlMetas = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public List<Map<String, Object>> getControlMetas() {
        return controlMetas;
    }

    public void addControls(List<Map<String, Object>> metas) {
        insertControls(controlMetas.size(), metas);
    }

    /** Inserts control metas at a position; each also becomes a runtime child control (same view). */
    public void insertControls(int index, List<Map<String, Object>> metas) {
        int pos = Math.max(0, Math.min(index, controlMetas.size()));
        controlMetas.addAll(pos, metas);
        for (Map<String, Object> meta : metas) {
            Control c = ControlMetas.create(meta);
            c.setView(getView());
            items.add(c);
        }
    }

    /** Removes the children with these keys (metas and runtime controls); no key removes nothing. */
    public void deleteControls(String... keys) {
        List<String> list = Arrays.asList(keys);
        for (Iterator<Map<String, Object>> it = controlMetas.iterator(); it.hasNext();) {
            if (list.contains(String.valueOf(it.next().get("key")))) {
                it.remove();
            }
        }
        for (Iterator<Control> it = items.iterator(); it.hasNext();) {
            if (list.contains(it.next().getKey())) {
                it.remove();
            }
        }
    }
}
