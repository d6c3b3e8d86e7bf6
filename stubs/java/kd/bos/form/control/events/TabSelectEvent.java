// Stand-in for the host platform's control event (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
