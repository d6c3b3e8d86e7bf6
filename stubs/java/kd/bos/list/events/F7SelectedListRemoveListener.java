// Stand-in for the host platform's F7 selected-list listener (kd.bos), written from this repo's callers.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
