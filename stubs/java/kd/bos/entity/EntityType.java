// Stand-in for the host platform's entity metadata (kd.bos.entity): header, entry or sub-entry of a business object.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** Fields of this entity (simple fields, basedata and multi-basedata), the primary key and entries left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            boolean field = (p instanceof FieldProp && !((FieldProp) p).isPrimaryKey()) || p instanceof DynamicComplexProperty
                || (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).isMulBasedata());
            if (field) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
