// Stand-in for the host platform's record (kd.bos.dataentity.entity): values bound to a type, dotted paths, lenient getters.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.servicehelper.RecordStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicSimpleProperty) {
                    Object def = initialValue((DynamicSimpleProperty) p);
                    if (def != null) {
                        values.put(p.getName(), def);
                    }
                }
            }
        }
    }

    private static Object initialValue(DynamicSimpleProperty p) {
        if (p.getDefaultValue() != null) {
            return p.getDefaultValue();
        }
        if (p.isPrimaryKey()) {
            return 0L;
        }
        return p.initialValue();
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Names of the values held (flat rows are keyed by the selected paths). */
    public java.util.Set<String> keys() {
        return values.keySet();
    }

    private IDataEntityProperty prop(String name) {
        return type == null ? null : type.getProperty(name);
    }

    private String storedKey(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public boolean containsProperty(String name) {
        return storedKey(name) != null || prop(name) != null;
    }

    /**
     * A name that is neither stored nor defined by the type gives null in this stub, whereas the
     * platform's record throws when asked for a property its type does not define.
     */
    public Object get(String path) {
        if (path == null) {
            return null;
        }
        path = path.trim();
        if (storedKey(path) != null || path.indexOf('.') < 0) {
            return getOne(path);
        }
        int dot = path.indexOf('.');
        Object head = getOne(path.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(path.substring(dot + 1));
        }
        return null;
    }

    private Object getOne(String name) {
        IDataEntityProperty p = prop(name);
        String key = storedKey(name);
        if (p instanceof DynamicComplexProperty) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            Object obj = key == null ? null : values.get(key);
            if (obj == null) {
                Object refId = values.get(cp.getRefIdPropName());
                if (refId != null && ValueConvert.toLong(refId) != 0L) {
                    obj = RecordStore.loadRef(cp.getRefEntityName(), ValueConvert.toLong(refId));
                    if (obj != null) {
                        values.put(p.getName(), obj);
                    }
                }
            }
            return obj;
        }
        if (p instanceof DynamicCollectionProperty && (key == null || values.get(key) == null)) {
            DynamicObjectCollection c = newCollection((DynamicCollectionProperty) p);
            values.put(p.getName(), c);
            return c;
        }
        if (key == null && p != null && name.equals(type.getPrimaryKeyName())) {
            return 0L;
        }
        return key == null ? null : values.get(key);
    }

    private DynamicObjectCollection newCollection(DynamicCollectionProperty p) {
        DynamicObjectType item = p.getDynamicCollectionItemPropertyType();
        return p.isMulBasedata() ? new MulBasedataDynamicObjectCollection(item, this) : new DynamicObjectCollection(item, this);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = prop(name);
        String key = p != null ? p.getName() : (storedKey(name) != null ? storedKey(name) : name);
        if (p instanceof DynamicComplexProperty) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            if (value instanceof DynamicObject || value == null) {
                values.put(key, value);
                values.put(cp.getRefIdPropName(), value == null ? 0L : ((DynamicObject) value).getPkValue());
            } else {
                values.remove(key);
                values.put(cp.getRefIdPropName(), ValueConvert.toLong(value));
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty) {
            values.put(key, toCollection((DynamicCollectionProperty) p, value));
            return;
        }
        if (p instanceof DynamicProperty) {
            value = ((DynamicProperty) p).convertValue(value);
        }
        values.put(key, value);
        if (type != null) {
            for (IDataEntityProperty q : type.getProperties()) {
                if (q instanceof DynamicComplexProperty && key.equalsIgnoreCase(((DynamicComplexProperty) q).getRefIdPropName())) {
                    Object cached = values.get(q.getName());
                    if (cached instanceof DynamicObject && ValueConvert.toLong(value) != ValueConvert.toLong(((DynamicObject) cached).getPkValue())) {
                        values.remove(q.getName());
                    }
                }
            }
        }
    }

    private DynamicObjectCollection toCollection(DynamicCollectionProperty p, Object value) {
        DynamicObjectCollection c = newCollection(p);
        if (value == null) {
            return c;
        }
        Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
            : value instanceof Collection ? (Collection<?>) value : java.util.Collections.singletonList(value);
        for (Object item : items) {
            if (item instanceof DynamicObject && (p.getDynamicCollectionItemPropertyType() == null
                || ((DynamicObject) item).getDataEntityType() == p.getDynamicCollectionItemPropertyType()
                || !p.isMulBasedata())) {
                c.add((DynamicObject) item);
                continue;
            }
            DynamicObject row = c.addNew();
            String refName = null;
            for (IDataEntityProperty ip : row.getDataEntityType().getProperties()) {
                if (ip instanceof DynamicComplexProperty) {
                    refName = ip.getName();
                    break;
                }
            }
            if (refName != null) {
                row.set(refName, item);
            }
        }
        return c;
    }

    public String getString(String path) {
        return ValueConvert.toStr(get(path));
    }

    public int getInt(String path) {
        return ValueConvert.toInt(get(path));
    }

    public long getLong(String path) {
        return ValueConvert.toLong(get(path));
    }

    public boolean getBoolean(String path) {
        return ValueConvert.toBool(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        return ValueConvert.toDecimal(get(path));
    }

    public Date getDate(String path) {
        return ValueConvert.toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(type.getProperties().get(index).getName());
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(null, this);
        if (v == null && path.indexOf('.') < 0) {
            values.put(path, c);
        }
        return c;
    }

    public ILocaleString getLocaleString(String path) {
        Object v = get(path);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(ValueConvert.toStr(v));
    }

    public Object getPkValue() {
        Object v = get(type == null ? "id" : type.getPrimaryKeyName());
        if (v == null) {
            return 0L;
        }
        return v instanceof Long ? v : Long.valueOf(ValueConvert.toLong(v));
    }

    /** Copy with copied entry rows (references are shared); optionally without the primary keys. */
    public DynamicObject deepCopy(boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty p = prop(e.getKey());
            if (onlyDbProperty && p != null && p.isDbIgnore()) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection c = src instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), copy)
                    : new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                for (DynamicObject row : src) {
                    c.add(row.deepCopy(onlyDbProperty, clearPk));
                }
                v = c;
            }
            copy.values.put(e.getKey(), v);
        }
        if (clearPk && type != null) {
            copy.values.put(type.getPrimaryKeyName(), 0L);
        }
        return copy;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
