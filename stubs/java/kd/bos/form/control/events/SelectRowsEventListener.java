// Stand-in for the host platform's select rows listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent e) {
    }
}
