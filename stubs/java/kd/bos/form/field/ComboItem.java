// Stand-in for the host platform's combo item bean (kd.bos), written from this repo's callers.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setValue(String value) {
    }

    public void setItemVisible(boolean itemVisible) {
    }

    public void setDisable(boolean disable) {
    }
}
