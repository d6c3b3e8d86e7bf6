// Stand-in for the host platform's multi base-data field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field {
    public void setBaseEntityId(String baseEntityId) {
    }

    public void setOrgFuncs(String orgFuncs) {
    }

    @Override
    public String getEditType() {
        return "MulBasedataEdit";
    }
}
