// Stand-in for the host platform's field edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Base of field edit controls: the bound field key (control key), its entry and the must-input flag. */
public class FieldEdit extends Control {
    private String entryKey;
    private boolean mustInput;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
