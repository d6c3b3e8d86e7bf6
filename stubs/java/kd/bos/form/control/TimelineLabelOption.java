// Stand-in for the host platform's timeline label bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineLabelOption {
    public void setTitle(LocaleString title) {
    }

    public void setDescription(LocaleString description) {
    }
}
