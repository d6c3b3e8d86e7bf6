// Stand-in for the host platform's base-data field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    public void setBaseEntityId(String baseEntityId) {
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
    }

    @Override
    public String getEditType() {
        return "BasedataEdit";
    }
}
