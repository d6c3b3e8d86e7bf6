// Stand-in for the host platform's field property (kd.bos.entity.property): a simple field of one metadata field type.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.ValueConvert;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private String fieldType;

    /** fieldType: a metadata field type (text, largetext, multilang, integer, long, decimal, boolean, date, datetime,
     *  createdate, combo, mulcombo); a createdate is a datetime that the record store fills on a record's first save. */
    public FieldProp(String fieldType) {
        this.fieldType = fieldType;
        setPropertyType(javaType(fieldType));
    }

    private static Class<?> javaType(String t) {
        switch (t) {
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
            case "createdate":
                return Date.class;
            case "multilang":
                return OrmLocaleValue.class;
            default:
                return String.class;
        }
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * Scale and the must-input flag are dropped here, unlike the platform's field property, which
     * stores both.
     */
    public void setScale(int scale) {
    }

    public void setMustInput(boolean mustInput) {
    }

    @Override
    public int getDbType() {
        switch (fieldType) {
            case "integer":
                return Types.INTEGER;
            case "long":
                return Types.BIGINT;
            case "decimal":
                return Types.DECIMAL;
            case "boolean":
                return Types.CHAR;
            case "date":
                return Types.DATE;
            case "datetime":
            case "createdate":
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }

    @Override
    public Object convertValue(Object v) {
        if ("multilang".equals(fieldType)) {
            if (v instanceof OrmLocaleValue) {
                return v;
            }
            return new OrmLocaleValue(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : ValueConvert.toStr(v));
        }
        if ("boolean".equals(fieldType)) {
            return ValueConvert.toBool(v);
        }
        if (v == null) {
            return initialValue();
        }
        if (v instanceof String && ((String) v).trim().isEmpty() && getPropertyType() != String.class) {
            return initialValue();
        }
        return ValueConvert.toType(v, getPropertyType());
    }

    @Override
    public Object initialValue() {
        switch (fieldType) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "multilang":
                return new OrmLocaleValue();
            default:
                return null;
        }
    }
}
