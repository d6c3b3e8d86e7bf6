/*
 * Describes one field of a domain-model entity: its key, column name, caption, type text, enum
 * key-values, referenced entity and base field key. Two extra getters repeat key and name under
 * PlainField's property names.
 */
package kd.ai.ids.core.entity.model;

/** A field of a domain-model entity. */
public class Field {
    private String key;
    private String fieldName;
    private String name;
    private String fieldType;
    /**
     * Typed as Object, so it holds whatever value was set; callers must check its runtime type
     * before using it.
     */
    private Object enumKv;
    private String refEntityId;
    private String refEntityName;
    private String baseFieldKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Object getEnumKv() {
        return enumKv;
    }

    public void setEnumKv(Object enumKv) {
        this.enumKv = enumKv;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityName() {
        return refEntityName;
    }

    public void setRefEntityName(String refEntityName) {
        this.refEntityName = refEntityName;
    }

    public String getBaseFieldKey() {
        return baseFieldKey;
    }

    public void setBaseFieldKey(String baseFieldKey) {
        this.baseFieldKey = baseFieldKey;
    }

    /** The preview form reads these fields as PlainField: fieldKey is the key, displayName the caption. */
    public String getFieldKey() {
        // Returns key, not fieldName; the two are separate fields and can differ.
        return key;
    }

    /**
     * No separate field backs this getter, so setName changes both getName and getDisplayName.
     */
    public String getDisplayName() {
        return name;
    }
}
