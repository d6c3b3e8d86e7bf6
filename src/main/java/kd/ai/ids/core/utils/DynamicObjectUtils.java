package kd.ai.ids.core.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/** Helpers over host data objects. */
public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    /** The pks of the base-data records selected in a multi-base-data value. */
    public static List<Object> getPkValueListFromDoc(MulBasedataDynamicObjectCollection doc) {
        List<Object> list = new ArrayList<>();
        if (doc != null) {
            for (DynamicObject row : doc) {
                DynamicObject basedata = row.getDynamicObject("fbasedataid");
                list.add(basedata != null ? basedata.getPkValue() : row.get("fbasedataid_id"));
            }
        }
        return list;
    }
}
