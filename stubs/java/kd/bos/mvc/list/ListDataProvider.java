// Stand-in for the host platform's list data provider (kd.bos), written from this repo's callers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** A paged list source: the list asks getData(start, limit). */
public class ListDataProvider {
    private final QueryResult queryResult = new QueryResult();

    public DynamicObjectCollection getData(int start, int limit) {
        return queryResult.getCollection();
    }

    /** The stand-in list hands the provider no sort and no filters. */
    public String getOrderByExpr() {
        return null;
    }

    public List<QFilter> getQFilters() {
        return new ArrayList<>();
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows and the total row count of the last query. */
    public static class QueryResult {
        private DynamicObjectCollection collection;

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public void setDataCount(int dataCount) {
        }
    }
}
