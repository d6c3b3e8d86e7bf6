// Stand-in for the host platform's multi-value combo field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends Field {
    @Override
    public String getEditType() {
        return "MulComboEdit";
    }
}
