// Stand-in for the host platform's list filter parameter (kd.bos), written from this repo's callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters a list applies to its rows. */
public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
    }
}
