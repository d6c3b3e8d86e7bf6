// Stand-in for the host platform's label control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void addTips(Tips tip) {
    }
}
