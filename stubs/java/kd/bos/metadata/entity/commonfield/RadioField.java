// Stand-in for the host platform's radio field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

/** One radio of a group: the group field holds the key of the selected radio. */
public class RadioField extends Field {
    public void setGroup(String group) {
    }

    public void setItems(String items) {
    }

    @Override
    public String getEditType() {
        return "Control";
    }
}
