// Stand-in for the host platform's simple property (kd.bos.dataentity.metadata.dynamicobject).
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private Class<?> propertyType = Object.class;
    private Object defaultValue;
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        setName(name);
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.defaultValue = defaultValue;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public Object convertValue(Object value) {
        return kd.bos.dataentity.entity.ValueConvert.toType(value, propertyType);
    }

    /** Value of a new record for this property (null: none). */
    public Object initialValue() {
        return null;
    }

    public int getDbType() {
        Class<?> t = propertyType;
        if (t == Long.class || t == long.class) {
            return Types.BIGINT;
        }
        if (t == Integer.class || t == int.class) {
            return Types.INTEGER;
        }
        if (t == java.math.BigDecimal.class) {
            return Types.DECIMAL;
        }
        if (t == Boolean.class || t == boolean.class) {
            return Types.CHAR;
        }
        if (java.util.Date.class.isAssignableFrom(t)) {
            return Types.TIMESTAMP;
        }
        return Types.VARCHAR;
    }
}
