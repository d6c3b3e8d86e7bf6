// Stand-in for the host platform's query service (kd.bos.servicehelper): flat rows keyed by the selected path strings.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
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
        for (DynamicObject obj : list) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String f : fields) {
                Object v = obj.get(f);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof ILocaleString) {
                    v = ((ILocaleString) v).getLocaleValue();
                }
                row.set(f, v);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
