// Stand-in for the host platform's field metadata base (kd.bos), written from this repo's callers.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** Base of the field metadata beans: id and key (caption and must-input are not kept); describes itself as a meta map. */
public abstract class Field {
    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
    }

    public void setMustInput(boolean mustInput) {
    }

    /** Simple name of the runtime edit control class. */
    public abstract String getEditType();

    public Map<String, Object> toMeta() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id);
        meta.put("key", key);
        return meta;
    }
}
