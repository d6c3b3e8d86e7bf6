// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

public class ClientCallBackEvent extends java.util.EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
