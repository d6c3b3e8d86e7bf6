// Stand-in for the host platform's base-data field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    private String baseEntityId;
    private String baseEntityNumber;

    public BasedataField() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityNumber() {
        return baseEntityNumber;
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    @Override
    public String getFieldType() {
        return "basedata";
    }

    @Override
    public String getEditType() {
        return "BasedataEdit";
    }

    @Override
    public Map<String, Object> toMeta() {
        Map<String, Object> meta = super.toMeta();
        meta.put("ref", baseEntityNumber != null ? baseEntityNumber : baseEntityId);
        return meta;
    }
}
