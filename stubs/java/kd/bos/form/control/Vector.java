// Stand-in for the host platform's icon control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;

/** A clickable icon control. */
public class Vector extends Control implements ISuportClick {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void setFontClass(String fontClass) {
    }
}
