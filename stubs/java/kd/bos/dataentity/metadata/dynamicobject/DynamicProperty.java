// Stand-in for the host platform's property base (kd.bos.dataentity.metadata.dynamicobject).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty extends DynamicMetadata implements IDataEntityProperty, Cloneable {
    public DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Converts a value given to a record for this property (lenient). */
    public Object convertValue(Object value) {
        return value;
    }
}
