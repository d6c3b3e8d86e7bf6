// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

public class BeforeBindDataEvent extends java.util.EventObject {

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
