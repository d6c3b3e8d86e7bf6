// Stand-in for the host platform's bill list control (kd.bos), written from this repo's callers.
package kd.bos.list;

import kd.bos.form.control.Control;

/** A bill list control; the stand-in list has nothing to refresh on screen. */
public class BillList extends Control {
    public void refreshData() {
    }
}
