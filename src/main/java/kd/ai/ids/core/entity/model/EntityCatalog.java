/*
 * Node of the domain-model tree, holding an id, label text, node type and parent id. A node may
 * carry an Entity, and its child nodes sit in children, which is null until set.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/** A node of the domain-model tree. */
public class EntityCatalog {
    private String id;
    private String key;
    private String text;
    private String xtype;
    private String parentid;
    private Entity entity;
    private List<EntityCatalog> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Falls back to id when no key was set, so a node built only with setId still reports a key;
     * for example, id a1 with a null key gives a1.
     */
    public String getKey() {
        return key != null ? key : id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getXtype() {
        return xtype;
    }

    public void setXtype(String xtype) {
        this.xtype = xtype;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public List<EntityCatalog> getChildren() {
        return children;
    }

    public void setChildren(List<EntityCatalog> children) {
        this.children = children;
    }
}
