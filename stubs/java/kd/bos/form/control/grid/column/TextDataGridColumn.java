// Stand-in for the host platform's data grid text column (kd.bos), written from this repo's callers.
package kd.bos.form.control.grid.column;

import kd.bos.dataentity.entity.LocaleString;

public class TextDataGridColumn extends DataGridColumn {
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
