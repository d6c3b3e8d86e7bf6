// Stand-in for the host platform's form data model (kd.bos.mvc): values of a DynamicObject converted by field type.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.host.FormMeta;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final FormMeta meta;
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private int initLevel;
    /** field -> the entry holding it (null = header); entry -> parent entry (null = header). */
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, IDataEntityProperty> fieldProp = new HashMap<>();
    private final Map<String, String> entryParent = new HashMap<>();
    private final Map<String, Integer> focusRows = new HashMap<>();

    public FormDataModel(FormView view, MainEntityType entityType, FormMeta meta) {
        this.view = view;
        this.entityType = entityType;
        this.meta = meta;
        index(entityType, null);
    }

    private void index(DynamicObjectType t, String entry) {
        if (t == null) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            String name = p.getName();
            if (name == null) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty && !(p instanceof DynamicLocaleProperty) && isEntryProperty(p)) {
                entryParent.put(name, entry);
                index(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), name);
            } else {
                fieldEntry.put(name, entry);
                fieldProp.put(name, p);
            }
        }
    }

    private boolean isEntryProperty(IDataEntityProperty p) {
        if (meta != null && meta.entries.containsKey(p.getName())) {
            return true;
        }
        if (meta != null && meta.fields.containsKey(p.getName())) {
            return false;
        }
        return !p.getClass().getSimpleName().startsWith("MulBasedata");
    }

    private void reindexIfMissing(String key) {
        if (!fieldEntry.containsKey(key) && !entryParent.containsKey(key)) {
            index(entityType, null);
        }
    }

    public boolean isEntry(String key) {
        reindexIfMissing(key);
        return entryParent.containsKey(key);
    }

    /** The field's type as named in the metadata (text, integer, decimal, basedata, ...), or null when it is no field. */
    public String fieldType(String key) {
        reindexIfMissing(key);
        if (meta != null && meta.fields.containsKey(key)) {
            return meta.fields.get(key).type;
        }
        IDataEntityProperty p = fieldProp.get(key);
        if (p == null) {
            return null;
        }
        if (p instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) p).getFieldType() != null) {
            return ((kd.bos.entity.property.FieldProp) p).getFieldType();
        }
        String n = p.getClass().getSimpleName();
        if (n.startsWith("MulBasedata")) {
            return "mulbasedata";
        }
        if (n.contains("Basedata")) {
            return "basedata";
        }
        if (n.startsWith("MulCombo")) {
            return "mulcombo";
        }
        if (n.startsWith("Combo")) {
            return "combo";
        }
        if (p instanceof DynamicSimpleProperty) {
            Class<?> c = ((DynamicSimpleProperty) p).getPropertyType();
            if (c == BigDecimal.class || n.startsWith("Decimal")) {
                return "decimal";
            }
            if (c == Long.class || n.startsWith("Long")) {
                return "long";
            }
            if (c == Integer.class || n.startsWith("Integer")) {
                return "integer";
            }
            if (c == Boolean.class || n.startsWith("Boolean")) {
                return "boolean";
            }
            if (c != null && Date.class.isAssignableFrom(c)) {
                return "datetime";
            }
        }
        return "text";
    }

    private String ref(String key) {
        if (meta != null && meta.fields.containsKey(key) && meta.fields.get(key).ref != null) {
            return meta.fields.get(key).ref;
        }
        IDataEntityProperty p = fieldProp.get(key);
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
    }

    /** The entry that holds a field, null for a header field. */
    public String entryOf(String key) {
        reindexIfMissing(key);
        return fieldEntry.get(key);
    }

    /**
     * Gives an empty object of the entity type, with no default values filled in, unlike the
     * host's new-data path.
     */
    public void createNewData() {
        dataEntity = new DynamicObject(entityType);
    }

    public void setDataEntity(DynamicObject obj) {
        dataEntity = obj;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored: the whole object is always returned, whereas the host
     * uses the flag to decide whether entry rows are loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void setFocusRow(String entry, int row) {
        focusRows.put(entry, row);
    }

    public int getFocusRow(String entry) {
        Integer r = focusRows.get(entry);
        return r == null ? 0 : r;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        reindexIfMissing(entryKey);
        String parent = entryParent.get(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = row(parent, getFocusRow(parent));
        return parentRow == null ? new DynamicObjectCollection(null, null) : parentRow.getDynamicObjectCollection(entryKey);
    }

    /** First row index of the entry's current page (rows are addressed by absolute index while paging). */
    private int startRow(String entry) {
        return dataEntity.getDataEntityState().getEntryStartRowIndex(entry);
    }

    private DynamicObject row(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int i = row - startRow(entry);
        if (i < 0 || i >= rows.size()) {
            return null;
        }
        return rows.get(i);
    }

    /** The object a field is read from / written to: the header or the entry row. */
    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObject r = row(entry, row < 0 ? getFocusRow(entry) : row);
        if (r == null) {
            throw new IndexOutOfBoundsException("no row " + row + " in entry " + entry + " for field " + key);
        }
        return r;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry != null && row(entry, row < 0 ? getFocusRow(entry) : row) == null) {
            return null;
        }
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        String entry = entryOf(key);
        int rowIndex = entry == null ? 0 : (row < 0 ? getFocusRow(entry) : row);
        Object old = target.get(key);
        String type = fieldType(key);
        Object v = convert(type, key, value, target);
        if (!"mulbasedata".equals(type)) {
            target.set(key, v);
        }
        if (initLevel == 0 && !same(old, v, type)) {
            firePropertyChanged(key, old, v, rowIndex, target);
        }
    }

    private static boolean same(Object a, Object b, String type) {
        if ("mulbasedata".equals(type)) {
            return false;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Fires propertyChanged on the view's plug-ins (the host does so for every change outside beginInit/endInit). */
    public void firePropertyChanged(String key, Object old, Object value, int row, DynamicObject rowObj) {
        IDataEntityProperty p = fieldProp.get(key);
        if (p == null) {
            p = new DynamicSimpleProperty(key, Object.class, null);
        }
        if (view == null) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(this, p, new ChangeData[]{new ChangeData(row, old, value)});
        for (AbstractFormPlugin plugin : view.formPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** Converts what setValue gets into the value the field holds (and fills the reference fields). */
    private Object convert(String type, String key, Object value, DynamicObject target) {
        if (type == null) {
            return value;
        }
        switch (type) {
            case "integer":
                return value == null || "".equals(value) ? 0 : toNumber(value).intValue();
            case "long":
                return value == null || "".equals(value) ? 0L : toNumber(value).longValue();
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO
                        : value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
            case "datetime":
            case "createdate":
                return toDate(value);
            case "multilang":
                if (value == null || value instanceof OrmLocaleValue) {
                    return value;
                }
                return new OrmLocaleValue(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString());
            case "mulcombo":
                if (value instanceof Collection) {
                    StringBuilder sb = new StringBuilder(",");
                    for (Object o : (Collection<?>) value) {
                        sb.append(o).append(',');
                    }
                    return sb.length() == 1 ? "" : sb.toString();
                }
                return value == null ? null : value.toString();
            case "basedata":
                return basedata(key, value, target);
            case "mulbasedata":
                mulBasedata(key, value, target);
                return target.get(key);
            default:
                if (value instanceof ILocaleString) {
                    return ((ILocaleString) value).getLocaleValue();
                }
                return value == null ? null : value.toString();
        }
    }

    private DynamicObject basedata(String key, Object value, DynamicObject target) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value == null || "".equals(value) || "0".equals(value.toString())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pkOf(value), ref(key));
    }

    private void mulBasedata(String key, Object value, DynamicObject target) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        String ref = ref(key);
        List<Object> objs = new ArrayList<>();
        for (Object item : items) {
            Object obj = item instanceof DynamicObject || ref == null ? item : BusinessDataServiceHelper.loadSingle(pkOf(item), ref);
            if (obj != null) {
                objs.add(obj);
            }
        }
        target.set(key, objs);
    }

    private static Object pkOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return new BigDecimal(value.toString().trim());
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int start = startRow(entryKey);
        int[] r = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            try {
                row.set("seq", rows.size());
            } catch (RuntimeException e) {
                // rows without seq
            }
            r[i] = start + rows.size() - 1;
        }
        return r;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }
}
