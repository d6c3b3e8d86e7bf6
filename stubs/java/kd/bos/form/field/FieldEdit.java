// Stand-in for the host platform's field edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Base of field edit controls: the bound field key is the control key; entry and must-input are not kept. */
public class FieldEdit extends Control {
    public void setEntryKey(String entryKey) {
    }

    public void setMustInput(boolean mustInput) {
    }
}
