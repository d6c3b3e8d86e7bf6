// Stand-in for the host platform's list data provider (kd.bos), written from this repo's callers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** A paged list source: the list asks getData(start, limit) with its sort and filters set beforehand. */
public class ListDataProvider {
    private String orderByExpr;
    private List<QFilter> qFilters = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    public ListDataProvider() {
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return queryResult.getCollection();
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows and the total row count of the last query. */
    public static class QueryResult {
        private DynamicObjectCollection collection;
        private int dataCount;

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public int getDataCount() {
            return dataCount;
        }

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }
    }
}
