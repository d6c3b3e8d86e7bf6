package kd.ai.ids.plugin.card;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.plugin.form.BaseFormPlugin;

/** Base of the app's portal-card plug-ins: card refresh, plus the page cache and services of a form plug-in. */
public abstract class BaseCardPlugin extends BaseFormPlugin {
    /** Custom parameter that the portal sets while the card is being designed. */
    private static final String KEY_DESIGN_MODE = "designMode";

    /** Called by the portal with the card's configuration when the card is (re)drawn. */
    protected void refreshCard(Map<String, String> allConfigMap) {
    }

    /** The card is drawn once its data is bound; it has no configuration of its own. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshCard(new HashMap<>());
    }

    public boolean isDesignMode() {
        Object designMode = this.getView().getFormShowParameter().getCustomParam(KEY_DESIGN_MODE);
        return designMode != null && Boolean.parseBoolean(designMode.toString());
    }
}
