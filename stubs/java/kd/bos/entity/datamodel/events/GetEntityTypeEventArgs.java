// Stand-in for the host platform's data model event (kd.bos), written from this repo's callers.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs extends java.util.EventObject {
    private final MainEntityType originalEntityType;

    public GetEntityTypeEventArgs(Object source, MainEntityType originalEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    private MainEntityType newEntityType;

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
