// Stand-in for the host platform's text field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    @Override
    public String getEditType() {
        return "TextEdit";
    }
}
