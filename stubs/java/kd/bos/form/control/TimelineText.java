// Stand-in for the host platform's timeline text bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineText {
    private LocaleString text;
    private TimeLineStyle style;

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }

    public TimeLineStyle getStyle() {
        return style;
    }

    public void setStyle(TimeLineStyle style) {
        this.style = style;
    }
}
