// Stand-in for the host platform's field layout metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

/** Layout of one field editor; createControl() gives its control meta map. */
public class FieldAp {
    private String id;
    private String key;
    private LocaleString name;
    private boolean fireUpdEvt;
    private Field field;
    private LocaleString width;
    private LocaleString height;
    private String backColor;

    public FieldAp() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /**
     * The control meta: id, key (the ap's, else the field's), type (runtime control class simple name),
     * fieldType, name, fireUpdEvt, width, height, backColor and the field's own entries (ref, scale, group...).
     */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        if (field != null) {
            meta.putAll(field.toMeta());
        }
        meta.put("id", id != null ? id : meta.get("id"));
        meta.put("key", key != null ? key : meta.get("key"));
        meta.put("type", field != null ? field.getEditType() : "Control");
        if (name != null) {
            meta.put("name", name.getLocaleValue());
        }
        meta.put("fireUpdEvt", fireUpdEvt);
        if (width != null) {
            meta.put("width", width.getLocaleValue());
        }
        if (height != null) {
            meta.put("height", height.getLocaleValue());
        }
        if (backColor != null) {
            meta.put("backColor", backColor);
        }
        return meta;
    }
}
