// Stand-in for the host platform's record copier (kd.bos.dataentity.entity): deep copy including entry rows.
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        return obj == null ? null : obj.deepCopy(onlyDbProperty, clearPrimaryKeyValue);
    }
}
