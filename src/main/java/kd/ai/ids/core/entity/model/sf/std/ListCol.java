/*
 * Describes one column of a remote list: its id, caption, control type and referenced base entity,
 * plus four display flags for visibility, filtering, ordering and summing.
 */
package kd.ai.ids.core.entity.model.sf.std;

/** A column of a remote list. */
public class ListCol {
    private String id;
    private String name;
    /**
     * Control type is free text and is not checked against a fixed set.
     */
    private String controlType;
    private String baseEntityId;
    /**
     * The flags are boxed Booleans, so null (unset) is distinct from false; testing with
     * Boolean.TRUE.equals avoids a NullPointerException on unboxing.
     */
    private Boolean visible;
    private Boolean allowFilter;
    private Boolean allowOrder;
    private Boolean allowSum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getAllowFilter() {
        return allowFilter;
    }

    public void setAllowFilter(Boolean allowFilter) {
        this.allowFilter = allowFilter;
    }

    public Boolean getAllowOrder() {
        return allowOrder;
    }

    public void setAllowOrder(Boolean allowOrder) {
        this.allowOrder = allowOrder;
    }

    public Boolean getAllowSum() {
        return allowSum;
    }

    public void setAllowSum(Boolean allowSum) {
        this.allowSum = allowSum;
    }
}
