// Stand-in for the host platform's F7 selected-list control (kd.bos), written from this repo's callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortListener;

/** The list of selected values beside an F7 list (the stand-in host fires no remove or sort events). */
public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
    }

    public void addF7SelectedListSortListener(F7SelectedListSortListener listener) {
    }

    /** Shows these items as the selected list (the plug-in passes the whole selection each time). */
    public void addItems(List<ValueTextItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }
}
