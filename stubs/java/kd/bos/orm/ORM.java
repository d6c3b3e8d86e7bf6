// Stand-in for the host platform's ORM (kd.bos.orm): counts stored records matching filters.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.RecordStore;

public abstract class ORM {
    public static ORM create() {
        return new ORM() {
        };
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return RecordStore.query(entityName, filters).size();
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return count(algoKey, entityName, filters);
    }
}
