// Stand-in for the host platform's query service (kd.bos.servicehelper): flat rows keyed by the selected path strings.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = RecordStore.query(entityName, filters);
        BusinessDataServiceHelper.sort(list, orderBy);
        String[] fields = selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            rowType.addProperty(new DynamicSimpleProperty(fields[i], Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        String entry = entryPath(RecordStore.typeOf(entityName), fields);
        for (DynamicObject obj : list) {
            for (DynamicObject entryRow : entryRows(obj, entry)) {
                if (top > 0 && rows.size() >= top) {
                    return rows;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String f : fields) {
                    Object v = entry != null && f.startsWith(entry + ".")
                        ? (entryRow == null ? null : entryRow.get(f.substring(entry.length() + 1))) : obj.get(f);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    } else if (v instanceof ILocaleString) {
                        v = ((ILocaleString) v).getLocaleValue();
                    }
                    row.set(f, v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The deepest entry ("entry" or "entry.subentry") that a selected field goes through, null when none. */
    private static String entryPath(DynamicObjectType type, String[] fields) {
        String best = null;
        for (String f : fields) {
            DynamicObjectType t = type;
            String path = null;
            String[] segs = f.split("\\.");
            for (int i = 0; i < segs.length - 1; i++) {
                IDataEntityProperty p = t.getProperty(segs[i]);
                if (!(p instanceof DynamicCollectionProperty) || ((DynamicCollectionProperty) p).isMulBasedata()) {
                    break;
                }
                path = path == null ? segs[i] : path + "." + segs[i];
                t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            }
            if (path != null && (best == null || path.length() > best.length())) {
                best = path;
            }
        }
        return best;
    }

    /** The rows of the entry path (one null row when the record has none, as an outer join gives). */
    private static List<DynamicObject> entryRows(DynamicObject obj, String entry) {
        List<DynamicObject> rows = new ArrayList<>();
        if (entry == null) {
            rows.add(null);
            return rows;
        }
        int dot = entry.indexOf('.');
        for (DynamicObject row : obj.getDynamicObjectCollection(dot < 0 ? entry : entry.substring(0, dot))) {
            if (dot < 0) {
                rows.add(row);
            } else {
                rows.addAll(entryRows(row, entry.substring(dot + 1)));
            }
        }
        if (rows.isEmpty()) {
            rows.add(null);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
