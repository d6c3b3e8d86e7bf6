// Stand-in for the host platform's data set column types (kd.bos.algo).
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.ValueConvert;

public class DataType {
    public static final DataType StringType = new DataType("String", "VARCHAR");
    public static final DataType IntegerType = new DataType("Integer", "INT");
    public static final DataType LongType = new DataType("Long", "BIGINT");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "DECFLOAT");
    public static final DataType DoubleType = new DataType("Double", "DOUBLE");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType DateType = new DataType("Date", "DATE");
    public static final DataType TimestampType = new DataType("Timestamp", "TIMESTAMP");

    private final String name;
    private final String sqlName;

    private DataType(String name, String sqlName) {
        this.name = name;
        this.sqlName = sqlName;
    }

    String getSqlName() {
        return sqlName;
    }

    /** The value of a cell (a String or a typed value) in this type; an empty text is null. */
    public Object convert(Object v) {
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty() && this != StringType)) {
            return null;
        }
        if (this == StringType) {
            return ValueConvert.toStr(v);
        }
        if (this == IntegerType) {
            return ValueConvert.toInt(v);
        }
        if (this == LongType) {
            return ValueConvert.toLong(v);
        }
        if (this == BigDecimalType) {
            return ValueConvert.toDecimal(v);
        }
        if (this == DoubleType) {
            BigDecimal d = ValueConvert.toDecimal(v);
            return d == null ? null : d.doubleValue();
        }
        if (this == BooleanType) {
            return ValueConvert.toBool(v);
        }
        return ValueConvert.toDate(v);
    }

    static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.BIGINT:
                return LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            default:
                return StringType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
