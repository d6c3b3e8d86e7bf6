// Stand-in for the host platform's business data service (kd.bos.servicehelper): loads full records from the record store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return pk == null ? null : RecordStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> list = RecordStore.query(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectProps, QFilter[] filters) {
        return load(entityName, selectProps, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProps, QFilter[] filters, String orderBy) {
        // The selectProps argument is ignored here, so every property of each record is loaded,
        // whereas the platform fills only the selected fields and the primary key.
        List<DynamicObject> list = RecordStore.query(entityName, filters);
        sort(list, orderBy);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject obj = RecordStore.get(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(RecordStore.typeOf(entityName));
    }

    /** Sorts by "a asc, b desc" (dotted paths allowed). */
    static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] parts = orderBy.trim().split("\\s*,\\s*");
        Collections.sort(list, (a, b) -> {
            for (String part : parts) {
                String[] fd = part.trim().split("\\s+");
                int c = compare(a.get(fd[0]), b.get(fd[0]));
                if (c != 0) {
                    return fd.length > 1 && fd[1].equalsIgnoreCase("desc") ? -c : c;
                }
            }
            return 0;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
