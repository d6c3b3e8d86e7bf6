// Stand-in for the host platform's field layout metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

/** Layout of one field editor; createControl() gives its control meta map (caption, events and looks are not kept). */
public class FieldAp {
    private String id;
    private String key;
    private Field field;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setWidth(LocaleString width) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setBackColor(String backColor) {
    }

    /** The control meta: id and key (the ap's, else the field's) and type (runtime control class simple name). */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = field != null ? field.toMeta() : new LinkedHashMap<String, Object>();
        meta.put("id", id != null ? id : meta.get("id"));
        meta.put("key", key != null ? key : meta.get("key"));
        meta.put("type", field != null ? field.getEditType() : "Control");
        return meta;
    }
}
