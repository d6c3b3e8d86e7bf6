// Stand-in for the host platform's base-data edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user opens the F7 list: the listeners may change its show parameter (a ListShowParameter). */
    public BeforeF7SelectEvent fireBeforeF7Select(IDataEntityProperty property, FormShowParameter listShowParameter, int row) {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, listShowParameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }
}
