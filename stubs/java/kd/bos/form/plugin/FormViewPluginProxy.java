// Stand-in for the host platform's form plug-in proxy (kd.bos), written from this repo's callers.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns == null ? new ArrayList<IFormPlugin>() : plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
