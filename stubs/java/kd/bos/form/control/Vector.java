// Stand-in for the host platform's icon control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;

/** A clickable icon control. */
public class Vector extends Control implements ISuportClick {
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private String fontClass;

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** The user clicks: every click listener gets an event whose source is this control. */
    public void fireClick() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    public String getFontClass() {
        return fontClass;
    }
}
