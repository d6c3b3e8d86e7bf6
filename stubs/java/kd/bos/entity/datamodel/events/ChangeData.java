// Stand-in for the host platform's data model change (kd.bos), written from this repo's callers.
package kd.bos.entity.datamodel.events;

/** One field change: the row, the old and the new value. */
public class ChangeData {
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
