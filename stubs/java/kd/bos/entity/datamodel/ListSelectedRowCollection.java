// Stand-in for the host platform's list selected rows (kd.bos), written from this repo's callers.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The selected rows of a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }
}
