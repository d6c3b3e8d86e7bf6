// Stand-in for the host platform's data set engine (kd.bos.algo): in-memory data sets and a process-wide cache registry.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;

public abstract class Algo {
    private static final Map<String, MemCachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String algoKey) {
        return new Algo() {
        };
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        Field[] fields = meta.getFields();
        int line = 0;
        while (rows.hasNext()) {
            Object[] cells = rows.next();
            line++;
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Object cell = cells != null && i < cells.length ? cells[i] : null;
                try {
                    row[i] = fields[i].getDataType().convert(cell);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("row " + line + ", field " + fields[i].getName() + ": cannot read '" + cell
                        + "' as " + fields[i].getDataType(), e);
                }
            }
            list.add(row);
        }
        return new MemDataSet(meta, list);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        MemCachedDataSet ds = cacheId == null ? null : CACHE.get(cacheId);
        if (ds != null && ds.expired()) {
            CACHE.remove(cacheId);
            return null;
        }
        return ds;
    }

    static CachedDataSet register(RowMeta meta, List<Object[]> rows, CacheHint hint) {
        CACHE.values().removeIf(MemCachedDataSet::expired);
        String id = "algo_cache_" + ID.genStringId();
        MemCachedDataSet ds = new MemCachedDataSet(id, meta, rows, System.currentTimeMillis() + (hint == null ? 1800000L : hint.getTimeout()));
        CACHE.put(id, ds);
        return ds;
    }
}
