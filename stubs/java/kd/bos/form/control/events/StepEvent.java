// Stand-in for the host platform's control event (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public class StepEvent extends java.util.EventObject {

    public StepEvent(Object source) {
        super(source);
    }
}
