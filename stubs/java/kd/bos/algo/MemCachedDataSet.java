// Stand-in part of the host platform's data set engine (kd.bos.algo): a cached snapshot of rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MemCachedDataSet implements CachedDataSet {
    private final String cacheId;
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final long expiresAt;

    MemCachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows, long expiresAt) {
        this.cacheId = cacheId;
        this.meta = meta;
        this.rows = rows;
        this.expiresAt = expiresAt;
    }

    boolean expired() {
        return System.currentTimeMillis() > expiresAt;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Iterator<Row> iterator(int from, int to) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(0, from); i < Math.min(to, rows.size()); i++) {
            list.add(new MemDataSet.MemRow(meta, rows.get(i)));
        }
        return list.iterator();
    }

    /**
     * closeCache is ignored here: the snapshot stays registered until its hint timeout passes,
     * while the platform's cached data set is released when this is called with closeCache true.
     */
    public DataSet toDataSet(Algo algo, boolean closeCache) {
        return new MemDataSet(meta, rows);
    }
}
