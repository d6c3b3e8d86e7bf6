/*
 * Holds a filter-item query keyed by a sub-service id and a model type id; both are plain strings
 * and stay null until set.
 */
package kd.ai.ids.core.query.data;

public class FilterItemQuery {
    private String subServiceId;
    private String fmodeltypeid;

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public String getFmodeltypeid() {
        return fmodeltypeid;
    }

    public void setFmodeltypeid(String fmodeltypeid) {
        this.fmodeltypeid = fmodeltypeid;
    }
}
