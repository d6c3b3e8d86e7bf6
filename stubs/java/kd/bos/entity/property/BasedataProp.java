// Stand-in for the host platform's basedata reference property (kd.bos.entity.property): the ref-id property holds the pk.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        DynamicObjectType t = super.getDynamicComplexPropertyType();
        if (t == null && baseEntityId != null) {
            t = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(t);
        }
        return t;
    }

    @Override
    public String getRefEntityName() {
        return baseEntityId != null ? baseEntityId : super.getRefEntityName();
    }

    public DynamicSimpleProperty createRefIDProp() {
        return new DynamicSimpleProperty(getName() + "_id", Long.class, 0L);
    }

    /**
     * The ref-id, display and edit-search property settings are ignored in this stub, whereas the
     * platform's basedata property keeps each of them.
     */
    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setEditSearchProp(String editSearchProp) {
    }

    public int getDbType() {
        return Types.BIGINT;
    }
}
