// Stand-in for the host platform's control factory (kd.bos), written from this repo's callers.
package kd.bos.metadata.form;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;

/** Builds the runtime control that a control meta map (from the layout beans) describes. */
public final class ControlMetas {
    private ControlMetas() {
    }

    public static Control create(Map<String, Object> meta) {
        String type = String.valueOf(meta.get("type"));
        Control c;
        switch (type) {
            case "TextEdit":
                c = new TextEdit();
                break;
            case "DecimalEdit":
                c = new DecimalEdit();
                break;
            case "ComboEdit":
                c = new ComboEdit();
                break;
            case "MulComboEdit":
                c = new MulComboEdit();
                break;
            case "BasedataEdit":
                c = new BasedataEdit();
                break;
            case "MulBasedataEdit":
                c = new MulBasedataEdit();
                break;
            case "EntryGrid":
                c = new EntryGrid();
                break;
            case "Container":
                c = new Container();
                break;
            // Any type not listed yields a bare Control here, whereas the host builds the control
            // class that the metadata names.
            default:
                c = new Control();
        }
        Object key = meta.get("key");
        c.setKey(key == null ? null : key.toString());
        return c;
    }
}
