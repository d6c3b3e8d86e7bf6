// Stand-in for the host platform's custom control (kd.bos), written from this repo's callers.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom (client-rendered) control: keeps the last data pushed to it. */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
