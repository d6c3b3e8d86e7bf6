// Stand-in for the host platform's delete service (kd.bos.servicehelper.operation): deletes matching records (null filters: all).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.RecordStore;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return RecordStore.delete(entityName, filters);
    }
}
