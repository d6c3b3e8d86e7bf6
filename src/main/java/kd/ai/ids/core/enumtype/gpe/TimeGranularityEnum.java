/*
 * Defines one time granularity id, fdate, exposed through getId.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum TimeGranularityEnum {
    FDATE("fdate");

    private final String id;

    TimeGranularityEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
