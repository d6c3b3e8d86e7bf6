// Stand-in for the host platform's data binding context (kd.bos), written from this repo's callers.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public class BindingContext {
    private final DynamicObject dataEntity;

    public BindingContext(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
