// Stand-in for the host platform's combo edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private LocaleString caption;
    private final Map<Integer, Map<String, Boolean>> rowEnable = new LinkedHashMap<>();

    public ComboEdit() {
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ComboItem>() : comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    /** Enables or disables this column's cell (key = field key) in one entry row. */
    public void setEnable(String key, boolean enable, int row) {
        rowEnable.computeIfAbsent(row, k -> new LinkedHashMap<String, Boolean>()).put(key, enable);
    }

    public Map<Integer, Map<String, Boolean>> getRowEnable() {
        return rowEnable;
    }
}
