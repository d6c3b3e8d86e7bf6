/*
 * Holds the paging, ordering and filtering parameters for listing prediction objects.
 */
package kd.ai.ids.core.query.data;

public class PredictObjListQuery {
    /**
     * Primitive, so an unset page number reads 0.
     */
    private long current;
    /**
     * Boxed, so null marks a page size that was never set, unlike current.
     */
    private Long size;
    private String orderByExpr;
    /**
     * Filters arrive as a single string rather than as a structure.
     */
    private String filters;
    /**
     * Primitive, so it defaults to false when not set.
     */
    private boolean needRecord;

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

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

    public boolean isNeedRecord() {
        return needRecord;
    }

    public void setNeedRecord(boolean needRecord) {
        this.needRecord = needRecord;
    }
}
