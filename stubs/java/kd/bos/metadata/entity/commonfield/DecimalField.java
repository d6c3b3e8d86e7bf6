// Stand-in for the host platform's decimal field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
    public void setScale(int scale) {
    }

    @Override
    public String getEditType() {
        return "DecimalEdit";
    }
}
