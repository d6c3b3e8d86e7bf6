// Stand-in for the host platform's collection property (kd.bos.dataentity.metadata.dynamicobject).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        setName(name);
        this.itemType = itemType;
    }

    /** Whether the rows are multi-basedata rows (pkid, fbasedataid). */
    public boolean isMulBasedata() {
        return false;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
