// Stand-in for the host platform's combo field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field {
    @Override
    public String getEditType() {
        return "ComboEdit";
    }
}
