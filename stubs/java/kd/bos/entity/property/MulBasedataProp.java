// Stand-in for the host platform's multi-basedata property (kd.bos.entity.property): rows (pkid, fbasedataid, fbasedataid_id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    @Override
    public boolean isMulBasedata() {
        return true;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * Org function and group control settings are ignored in this stub, while the platform's
     * property keeps them.
     */
    public void setOrgFunc(String orgFunc) {
    }

    public void setGroupControl(boolean groupControl) {
    }
}
