/*
 * Plain bean describing one business-object field by its name, caption, owning entry entity and
 * SQL type code, with a getter and setter for each.
 */
package kd.ai.ids.core.entity.model;

/** A field of a business object (type = java.sql.Types code). */
public class BizObjField {
    private String fieldName;
    private String fieldCaption;
    /**
     * Compare it with the AppConstants lists to find its kind; for example, Types.BIGINT falls in
     * LONG_LIST.
     */
    private int fieldType;
    private String entryEntity;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldCaption() {
        return fieldCaption;
    }

    public void setFieldCaption(String fieldCaption) {
        this.fieldCaption = fieldCaption;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }
}
