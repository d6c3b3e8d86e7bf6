// Stand-in for the host platform's before-bind-data listener (kd.bos), written from this repo's callers.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent e);
}
