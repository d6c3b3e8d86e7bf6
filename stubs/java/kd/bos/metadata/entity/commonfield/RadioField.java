// Stand-in for the host platform's radio field metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

/** One radio of a group: the group field holds the key of the selected radio. */
public class RadioField extends Field {
    private String group;
    private String items;

    public RadioField() {
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    @Override
    public String getFieldType() {
        return "radio";
    }

    @Override
    public String getEditType() {
        return "Control";
    }

    @Override
    public Map<String, Object> toMeta() {
        Map<String, Object> meta = super.toMeta();
        meta.put("group", group);
        meta.put("items", items);
        return meta;
    }
}
