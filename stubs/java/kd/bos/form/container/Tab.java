// Stand-in for the host platform's tab container (kd.bos), written from this repo's callers.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows a tab page from code (no select event). */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** The user selects a tab page: it becomes current and the listeners fire. */
    public void fireTabSelected(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }
}
