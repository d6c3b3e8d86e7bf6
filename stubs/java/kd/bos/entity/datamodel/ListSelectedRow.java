// Stand-in for the host platform's list selected row (kd.bos), written from this repo's callers.
package kd.bos.entity.datamodel;

/** One selected list row. */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String number;

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }
}
