// Stand-in for the host platform's data set column list (kd.bos.algo).
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    /** Index of the column (case-insensitive), -1 when absent. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return i;
            }
        }
        return -1;
    }
}
