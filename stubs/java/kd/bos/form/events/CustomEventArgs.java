// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

public class CustomEventArgs extends java.util.EventObject {
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
