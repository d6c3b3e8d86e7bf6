// Stand-in for the host platform's F7 selected-list event (kd.bos), written from this repo's callers.
package kd.bos.list.events;

public class F7SelectedListSortEvent extends java.util.EventObject {

    public F7SelectedListSortEvent(Object source) {
        super(source);
    }
}
