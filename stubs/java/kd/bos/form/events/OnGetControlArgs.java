// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends java.util.EventObject {
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
