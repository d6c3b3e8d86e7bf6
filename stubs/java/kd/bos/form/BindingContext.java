// Stand-in for the host platform's data binding context (kd.bos), written from this repo's callers.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public class BindingContext {
    public BindingContext(DynamicObject dataEntity) {
    }
}
