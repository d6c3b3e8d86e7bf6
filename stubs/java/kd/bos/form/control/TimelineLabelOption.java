// Stand-in for the host platform's timeline label bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineLabelOption {
    private LocaleString title;
    private LocaleString description;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
