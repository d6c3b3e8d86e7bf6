// Stand-in for the host platform's cached data set (kd.bos.algo): an immutable snapshot registered under an id.
package kd.bos.algo;

import java.util.Iterator;

public interface CachedDataSet {
    String getCacheId();

    int getRowCount();

    Iterator<Row> iterator(int from, int to);

    DataSet toDataSet(Algo algo, boolean closeCache);
}
