// Stand-in for the host platform's data set (kd.bos.algo): rows in memory, SQL and filters run on H2.
package kd.bos.algo;

public interface DataSet {
    boolean hasNext();

    Row next();

    CachedDataSet cache(CacheHint hint);

    DataSet executeSql(String sql);

    DataSet filter(String expr);

    DataSet limit(int start, int count);
}
