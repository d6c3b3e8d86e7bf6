/*
 * Describes one entity of a domain model as a mutable bean: its ids, display name, backing table,
 * primary-key column, upload settings and its own fields. Entities nest through the children list,
 * which forms the header, entry and sub-entry tree. parentId is a separate string set by callers
 * and is not derived from that list.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/** An entity (header, entry or sub-entry) of a domain model. */
public class Entity {
    /**
     * id and entityId are separate strings; nothing here ties one to the other.
     */
    private String id;
    private String key;
    private String name;
    private String tableName;
    private String entityId;
    private String parentId;
    private String pkFieldName;
    /**
     * The key-column type is held as text, unlike BizObjField, which uses a java.sql.Types int.
     */
    private String pkFieldType;
    private String uploadType;
    private String incrementField;
    /**
     * This flag is an int rather than a boolean and reads 0 when never set.
     */
    private int isFormGroup;
    /**
     * Both lists are null until set, so code walking the tree must handle null as well as empty.
     */
    private List<Field> fields;
    /**
     * Setters store the caller's list reference without copying, so later changes to that list
     * show through this entity.
     */
    private List<Entity> children;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    public String getPkFieldType() {
        return pkFieldType;
    }

    public void setPkFieldType(String pkFieldType) {
        this.pkFieldType = pkFieldType;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public String getIncrementField() {
        return incrementField;
    }

    public void setIncrementField(String incrementField) {
        this.incrementField = incrementField;
    }

    public int getIsFormGroup() {
        return isFormGroup;
    }

    public void setIsFormGroup(int isFormGroup) {
        this.isFormGroup = isFormGroup;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public List<Entity> getChildren() {
        return children;
    }

    public void setChildren(List<Entity> children) {
        this.children = children;
    }
}
