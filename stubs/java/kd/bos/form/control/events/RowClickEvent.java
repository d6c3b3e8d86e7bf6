// Stand-in for the host platform's control event (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
