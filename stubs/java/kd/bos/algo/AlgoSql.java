// Stand-in part of the host platform's data set engine (kd.bos.algo): runs a data set's SQL or filter on an in-memory H2 table.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AlgoSql {
    private static final AtomicLong SEQ = new AtomicLong();
    private static final String TABLE = "ALGO_DS";
    private static final Pattern CLAUSE = Pattern.compile("\\s(where|group\\s+by|having|order\\s+by|limit)\\s", Pattern.CASE_INSENSITIVE);

    private AlgoSql() {
    }

    static DataSet run(RowMeta meta, List<Object[]> rows, String text, boolean filter) {
        String sql = literals(text).replaceAll("(?i)\\bTO_DATE\\s*\\(", "PARSEDATETIME(");
        sql = filter ? "select * from " + TABLE + " where " + sql : addFrom(sql);
        String url = "jdbc:h2:mem:algo" + SEQ.incrementAndGet() + ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,DATE,TIME";
        try (Connection c = DriverManager.getConnection(url)) {
            StringBuilder ddl = new StringBuilder("create table " + TABLE + " (");
            StringBuilder ins = new StringBuilder("insert into " + TABLE + " values (");
            Field[] fields = meta.getFields();
            for (int i = 0; i < fields.length; i++) {
                ddl.append(i > 0 ? ", " : "").append('"').append(fields[i].getName().toUpperCase()).append("\" ")
                    .append(fields[i].getDataType().getSqlName());
                ins.append(i > 0 ? ", ?" : "?");
            }
            try (Statement st = c.createStatement()) {
                st.execute(ddl.append(")").toString());
            }
            try (PreparedStatement ps = c.prepareStatement(ins.append(")").toString())) {
                for (Object[] row : rows) {
                    for (int i = 0; i < fields.length; i++) {
                        Object v = row[i];
                        if (v instanceof Date) {
                            v = fields[i].getDataType() == DataType.DateType ? new java.sql.Date(((Date) v).getTime())
                                : new java.sql.Timestamp(((Date) v).getTime());
                        }
                        ps.setObject(i + 1, v);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] out = new Field[md.getColumnCount()];
                for (int i = 0; i < out.length; i++) {
                    String label = md.getColumnLabel(i + 1);
                    int same = meta.getFieldIndex(label);
                    DataType type = DataType.fromSqlType(md.getColumnType(i + 1));
                    out[i] = new Field(same >= 0 ? fields[same].getName() : label.toLowerCase(), same >= 0 ? fields[same].getDataType() : type);
                }
                List<Object[]> result = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[out.length];
                    for (int i = 0; i < out.length; i++) {
                        row[i] = out[i].getDataType().convert(read(rs.getObject(i + 1)));
                    }
                    result.add(row);
                }
                return new MemDataSet(new RowMeta(out), result);
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("data set SQL failed: " + text + ": " + e.getMessage(), e);
        }
    }

    private static Object read(Object v) {
        if (v instanceof java.time.temporal.TemporalAccessor) {
            return java.sql.Timestamp.valueOf(java.time.LocalDateTime.from((java.time.temporal.TemporalAccessor) v));
        }
        return v;
    }

    /** "text" literals become 'text' (the callers write string literals in double quotes). */
    private static String literals(String sql) {
        return sql.replaceAll("\"([^\"]*)\"", "'$1'");
    }

    /** The callers' SQL has no FROM clause: it goes before the first WHERE / GROUP BY / HAVING / ORDER BY / LIMIT. */
    private static String addFrom(String sql) {
        String padded = " " + sql + " ";
        Matcher m = CLAUSE.matcher(padded);
        int at = -1;
        while (m.find()) {
            if (outsideQuotes(padded, m.start())) {
                at = m.start();
                break;
            }
        }
        return at < 0 ? sql + " from " + TABLE : padded.substring(0, at) + " from " + TABLE + padded.substring(at);
    }

    private static boolean outsideQuotes(String s, int index) {
        int quotes = 0;
        for (int i = 0; i < index; i++) {
            if (s.charAt(i) == '\'') {
                quotes++;
            }
        }
        return quotes % 2 == 0;
    }
}
