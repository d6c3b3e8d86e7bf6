// Stand-in for the host platform's data model API (kd.bos), written from this repo's callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The form's data: values per field key and per entry row, backed by a DynamicObject, converted by field type. */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void beginInit();

    void endInit();
}
