// Stand-in for the host platform's decimal field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field {
    private int scale;

    public DecimalField() {
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public String getFieldType() {
        return "decimal";
    }

    @Override
    public String getEditType() {
        return "DecimalEdit";
    }

    @Override
    public Map<String, Object> toMeta() {
        Map<String, Object> meta = super.toMeta();
        meta.put("scale", scale);
        return meta;
    }
}
