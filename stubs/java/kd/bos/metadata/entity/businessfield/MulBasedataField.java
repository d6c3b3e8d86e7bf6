// Stand-in for the host platform's multi base-data field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field {
    private String baseEntityId;
    private String orgFuncs;

    public MulBasedataField() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getOrgFuncs() {
        return orgFuncs;
    }

    public void setOrgFuncs(String orgFuncs) {
        this.orgFuncs = orgFuncs;
    }

    @Override
    public String getFieldType() {
        return "mulbasedata";
    }

    @Override
    public String getEditType() {
        return "MulBasedataEdit";
    }

    @Override
    public Map<String, Object> toMeta() {
        Map<String, Object> meta = super.toMeta();
        meta.put("ref", baseEntityId);
        meta.put("orgFuncs", orgFuncs);
        return meta;
    }
}
