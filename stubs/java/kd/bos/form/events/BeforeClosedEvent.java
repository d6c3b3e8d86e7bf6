// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
