// Stand-in part of the host platform's data set engine (kd.bos.algo): a data set over rows in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.ValueConvert;

class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(pos++));
    }

    private List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    public CachedDataSet cache(CacheHint hint) {
        return Algo.register(meta, remaining(), hint);
    }

    public DataSet executeSql(String sql) {
        return AlgoSql.run(meta, remaining(), sql, false);
    }

    public DataSet filter(String expr) {
        return AlgoSql.run(meta, remaining(), expr, true);
    }

    public DataSet limit(int start, int count) {
        List<Object[]> rest = remaining();
        int from = Math.min(start, rest.size());
        return new MemDataSet(meta, new ArrayList<>(rest.subList(from, Math.min(rest.size(), from + count))));
    }

    static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        public Object get(String field) {
            int i = meta.getFieldIndex(field);
            return i < 0 ? null : values[i];
        }

        public String getString(String field) {
            return ValueConvert.toStr(get(field));
        }

        public BigDecimal getBigDecimal(String field) {
            return ValueConvert.toDecimal(get(field));
        }

        public Date getDate(String field) {
            return ValueConvert.toDate(get(field));
        }
    }
}
