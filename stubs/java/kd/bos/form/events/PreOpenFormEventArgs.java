// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

public class PreOpenFormEventArgs extends java.util.EventObject {

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
