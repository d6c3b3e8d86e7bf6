// Stand-in for the host platform's control event (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public class BeforeUploadEvent extends java.util.EventObject {

    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
