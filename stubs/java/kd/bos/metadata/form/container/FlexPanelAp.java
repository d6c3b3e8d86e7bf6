// Stand-in for the host platform's flex panel layout metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

/** Layout of a flex panel: its field editors. */
public class FlexPanelAp extends ContainerAp {
    /** The panel meta; "items" holds one control meta per field editor. */
    public Map<String, Object> createControl() {
        return createControl("Container", "items");
    }

    /** A container whose items are the runtime edit controls. */
    public Container buildRuntimeControl() {
        return buildRuntimeControl(new Container());
    }
}
