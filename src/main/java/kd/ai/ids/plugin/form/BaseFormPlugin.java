/*
 * Gives the app's form plug-ins a logger, a page cache tied to the view's page id, a null-tolerant
 * label setter and one accessor per app service. Every service accessor looks the service up
 * through Services.get on each call, and none of them stores the result in the plug-in. getCache
 * likewise builds a new IdsPageCache on every call, so a plug-in holds no cache state of its own.
 */
package kd.ai.ids.plugin.form;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.service.IAgreementService;
import kd.ai.ids.core.service.IAnaResultService;
import kd.ai.ids.core.service.ICommonService;
import kd.ai.ids.core.service.IDataModelService;
import kd.ai.ids.core.service.IDataQualityService;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IGpeServerService;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ILabelService;
import kd.ai.ids.core.service.IModelResultService;
import kd.ai.ids.core.service.IOpenAPIService;
import kd.ai.ids.core.service.ISfStandardService;
import kd.ai.ids.core.service.ITaskExecuteService;
import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Base of the app's form plug-ins: logger, page cache and the app's services. */
public abstract class BaseFormPlugin extends AbstractFormPlugin {
    /**
     * The logger is named after the runtime subclass, so log lines show the concrete plug-in
     * rather than this base class.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    public IdsPageCache getCache() {
        // The cache is keyed only by the current view's page id. Calling this on a plug-in whose
        // view is not yet set fails at getView.
        return new IdsPageCache(this.getView().getPageId());
    }

    public void setLabelText(String labelKey, String text) {
        // getControl can return null when the form has no control with that key; the guard then
        // makes the call a no-op.
        Label label = this.getControl(labelKey);
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * Each accessor looks its service up again on every call. A caller that needs a service
     * repeatedly within one method can keep the returned reference in a local variable.
     */
    public IDataappService dataAppService() {
        return Services.get(IDataappService.class);
    }

    public ISfStandardService sfStandardService() {
        return Services.get(ISfStandardService.class);
    }

    public ITenantService tenantService() {
        return Services.get(ITenantService.class);
    }

    public IIdsParameterService idsParameterService() {
        return Services.get(IIdsParameterService.class);
    }

    public IIdsServerService idsServer() {
        return Services.get(IIdsServerService.class);
    }

    public ITaskExecuteService taskExecuteService() {
        return Services.get(ITaskExecuteService.class);
    }

    public ITenantModelService tenantModelService() {
        return Services.get(ITenantModelService.class);
    }

    public IGpeServerService gpeServerService() {
        return Services.get(IGpeServerService.class);
    }

    public IDataQualityService dataQualityService() {
        return Services.get(IDataQualityService.class);
    }

    public IAgreementService agreementService() {
        return Services.get(IAgreementService.class);
    }

    public IAnaResultService anaResultService() {
        return Services.get(IAnaResultService.class);
    }

    public ICommonService commonService() {
        return Services.get(ICommonService.class);
    }

    public IDataModelService dataModelService() {
        return Services.get(IDataModelService.class);
    }

    public ILabelService labelService() {
        return Services.get(ILabelService.class);
    }

    public IModelResultService modelResultService() {
        return Services.get(IModelResultService.class);
    }

    public IOpenAPIService openAPIService() {
        return Services.get(IOpenAPIService.class);
    }
}
