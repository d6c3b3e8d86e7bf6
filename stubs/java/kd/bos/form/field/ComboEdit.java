// Stand-in for the host platform's combo edit control (kd.bos), written from this repo's callers: items, caption and cell states are not drawn.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> comboItems) {
    }

    public void setCaption(LocaleString caption) {
    }

    /** Enables or disables this column's cell (key = field key) in one entry row. */
    public void setEnable(String key, boolean enable, int row) {
    }
}
