// Stand-in for the host platform's dynamic entity type (kd.bos.dataentity.metadata.dynamicobject): name + ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType extends DynamicMetadata implements IDataEntityType, Cloneable {
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        setName(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public ISimpleProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isPrimaryKey()) {
                return (ISimpleProperty) p;
            }
        }
        return null;
    }

    /** Name of the primary key property ("id" when none is registered). */
    public String getPrimaryKeyName() {
        ISimpleProperty pk = getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }

    public void addProperty(IDataEntityProperty property) {
        if (property == null) {
            return;
        }
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            if (item != null && item.getParent() == null) {
                item.setParent(this);
            }
        }
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    public void registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
    }

    public void registerCollectionProperty(DynamicCollectionProperty property) {
        addProperty(property);
    }

    /** Deep copy: own property list, copied properties and copied entry item types. */
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicProperty) {
                DynamicProperty pc = ((DynamicProperty) p).copy();
                if (pc instanceof DynamicCollectionProperty && !(pc instanceof DynamicLocaleProperty)) {
                    DynamicCollectionProperty cp = (DynamicCollectionProperty) pc;
                    DynamicObjectType item = cp.getDynamicCollectionItemPropertyType();
                    if (item != null && item.getParent() == this) {
                        DynamicObjectType itemCopy = (DynamicObjectType) item.clone();
                        itemCopy.setParent(copy);
                        cp.setItemType(itemCopy);
                    }
                }
                copy.properties.add(pc);
                pc.setParent(copy);
            } else {
                copy.properties.add(p);
            }
        }
        return copy;
    }
}
