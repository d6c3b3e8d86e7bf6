// Stand-in for the host platform's progress click event (kd.bos), written from this repo's callers.
package kd.bos.schedule.form.event;

public class ClickEventArgs extends java.util.EventObject {

    public ClickEventArgs(Object source) {
        super(source);
    }

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
