// Stand-in for the host platform's F7 selected-list control (kd.bos), written from this repo's callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortListener;

/** The list of selected values beside an F7 list. */
public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();
    private final List<F7SelectedListSortListener> sortListeners = new ArrayList<>();
    private final List<ValueTextItem> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public List<F7SelectedListRemoveListener> getF7SelectedListRemoveListeners() {
        return removeListeners;
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public List<F7SelectedListRemoveListener> getF7SelectedListRemoveAllListeners() {
        return removeAllListeners;
    }

    public void addF7SelectedListSortListener(F7SelectedListSortListener listener) {
        sortListeners.add(listener);
    }

    public List<F7SelectedListSortListener> getF7SelectedListSortListeners() {
        return sortListeners;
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
