// Stand-in for the host platform's control event (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
