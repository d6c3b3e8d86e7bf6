// Stand-in for the host platform's field metadata base (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** Base of the field metadata beans: id, key, caption, must-input; describes itself as a meta map. */
public abstract class Field {
    private String id;
    private String key;
    private LocaleString name;
    private boolean mustInput;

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

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The model field type ("text", "decimal", "basedata", ...). */
    public abstract String getFieldType();

    /** Simple name of the runtime edit control class. */
    public abstract String getEditType();

    public Map<String, Object> toMeta() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id);
        meta.put("key", key);
        meta.put("fieldType", getFieldType());
        if (name != null) {
            meta.put("name", name.getLocaleValue());
        }
        meta.put("mustInput", mustInput);
        return meta;
    }
}
