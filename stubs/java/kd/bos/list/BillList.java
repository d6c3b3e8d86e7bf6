// Stand-in for the host platform's bill list control (kd.bos), written from this repo's callers.
package kd.bos.list;

import kd.bos.form.control.Control;

/** A bill list control; counts the refreshes asked for. */
public class BillList extends Control {
    private int refreshCount;

    public void refreshData() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
