// Stand-in for the host platform's multi-basedata value (kd.bos.dataentity.entity): rows of (pkid, fbasedataid, fbasedataid_id).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType, parent);
    }
}
