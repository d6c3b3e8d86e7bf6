/*
 * Configuration of the app as three lists: data sources, time granularities and price fields.
 * Every element carries fid, fname and fisdefault through Fpricefield, and data sources nest
 * further down to scheme templates, dimensions and value types.
 */
package kd.ai.ids.core.entity.model.sf.std;

import java.util.List;

/** Configuration of the sales-forecast app. */
public class AppConfig {
    private List<Fdatasources> fdatasources;
    private List<Ftimegranularity> ftimegranularity;
    private List<Fpricefield> fpricefield;

    public List<Fdatasources> getFdatasources() {
        return fdatasources;
    }

    public void setFdatasources(List<Fdatasources> fdatasources) {
        this.fdatasources = fdatasources;
    }

    public List<Ftimegranularity> getFtimegranularity() {
        return ftimegranularity;
    }

    public void setFtimegranularity(List<Ftimegranularity> ftimegranularity) {
        this.ftimegranularity = ftimegranularity;
    }

    public List<Fpricefield> getFpricefield() {
        return fpricefield;
    }

    public void setFpricefield(List<Fpricefield> fpricefield) {
        this.fpricefield = fpricefield;
    }
}
