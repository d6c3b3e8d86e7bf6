// Stand-in for the host platform's list plug-in base (kd.bos), written from this repo's callers.
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of list plug-ins; callbacks are no-ops. */
public class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs e) {
    }
}
