// Stand-in for the host platform's save service (kd.bos.servicehelper.operation): upserts records by pk into the record store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.RecordStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new Object[0];
        }
        for (DynamicObject obj : objs) {
            RecordStore.save(obj);
        }
        return objs;
    }
}
