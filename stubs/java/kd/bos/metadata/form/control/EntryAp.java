// Stand-in for the host platform's entry layout metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

/** Layout of an entry grid: its columns. */
public class EntryAp extends ContainerAp {
    public void setShowSeq(boolean showSeq) {
    }

    /** The grid meta; "columns" holds one control meta per column. */
    public Map<String, Object> createControl() {
        return createControl("EntryGrid", "columns");
    }

    /** A grid whose items are the column edit controls. */
    public Container buildRuntimeControl() {
        return buildRuntimeControl(new EntryGrid());
    }
}
