// Stand-in for the host platform's timeline text bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineText {
    public void setText(LocaleString text) {
    }

    public void setStyle(TimeLineStyle style) {
    }
}
