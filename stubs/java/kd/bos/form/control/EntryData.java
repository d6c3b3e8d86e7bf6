// Stand-in for the host platform's entry grid data (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
