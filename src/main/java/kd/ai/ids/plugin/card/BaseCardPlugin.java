package kd.ai.ids.plugin.card;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.service.IAgreementService;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the app's portal-card plug-ins: page cache, card refresh and the app's services. */
public abstract class BaseCardPlugin extends AbstractFormPlugin {
    /** Custom parameter that the portal sets while the card is being designed. */
    private static final String KEY_DESIGN_MODE = "designMode";

    public IdsPageCache getCache() {
        return new IdsPageCache(this.getView().getPageId());
    }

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

    public ITenantService tenantService() {
        return Services.get(ITenantService.class);
    }

    public IDataappService dataAppService() {
        return Services.get(IDataappService.class);
    }

    public IAgreementService agreementService() {
        return Services.get(IAgreementService.class);
    }

    public IIdsServerService idsServer() {
        return Services.get(IIdsServerService.class);
    }

    public ITenantModelService tenantModelService() {
        return Services.get(ITenantModelService.class);
    }
}
