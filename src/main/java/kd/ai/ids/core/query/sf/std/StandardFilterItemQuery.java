/*
 * Extends PreObjListQuery with size, orderByExpr, filters, startTime, endTime, requestId, total,
 * the creator fields and ftypeFidFnameMap. It is the single argument of the ISfStandardService
 * trend, detail, summary and export calls and of getAnaExtraInfo. Each value is stored as given:
 * the strings are never parsed or checked here.
 */
package kd.ai.ids.core.query.sf.std;

import java.util.Map;

public class StandardFilterItemQuery extends PreObjListQuery {
    /**
     * Boxed like current in the parent, so an unset size is null.
     */
    private Long size;
    private String orderByExpr;
    private String filters;
    private String startTime;
    private String endTime;
    private String requestId;
    /**
     * Unlike size, this is a primitive long: it defaults to 0 and can never be null.
     */
    private long total;
    private String fcreator;
    private String fcreatorname;
    /**
     * Two-level map in which each outer String key leads to its own String-to-String map; the
     * setter keeps the caller's map.
     */
    private Map<String, Map<String, String>> ftypeFidFnameMap;

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getFcreator() {
        return fcreator;
    }

    public void setFcreator(String fcreator) {
        this.fcreator = fcreator;
    }

    public String getFcreatorname() {
        return fcreatorname;
    }

    public void setFcreatorname(String fcreatorname) {
        this.fcreatorname = fcreatorname;
    }

    public Map<String, Map<String, String>> getFtypeFidFnameMap() {
        return ftypeFidFnameMap;
    }

    public void setFtypeFidFnameMap(Map<String, Map<String, String>> ftypeFidFnameMap) {
        this.ftypeFidFnameMap = ftypeFidFnameMap;
    }
}
