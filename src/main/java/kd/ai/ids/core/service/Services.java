/*
 * Maps each service interface to one implementation built when the class initialises, and returns
 * that object through get, so every lookup of an interface yields the same shared instance;
 * AgreementServiceImpl and DashboardServiceImpl reach IIdsServerService this way.
 */
package kd.ai.ids.core.service;

import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.service.impl.AgreementServiceImpl;
import kd.ai.ids.core.service.impl.AnaResultServiceImpl;
import kd.ai.ids.core.service.impl.CommonServiceImpl;
import kd.ai.ids.core.service.impl.DashboardServiceImpl;
import kd.ai.ids.core.service.impl.DataModelServiceImpl;
import kd.ai.ids.core.service.impl.DataQualityServiceImpl;
import kd.ai.ids.core.service.impl.DataappServiceImpl;
import kd.ai.ids.core.service.impl.GpeServerServiceImpl;
import kd.ai.ids.core.service.impl.GpeTaskExecuteServiceImpl;
import kd.ai.ids.core.service.impl.IdsParameterServiceImpl;
import kd.ai.ids.core.service.impl.IdsServerServiceImpl;
import kd.ai.ids.core.service.impl.LabelServiceImpl;
import kd.ai.ids.core.service.impl.ModelResultServiceImpl;
import kd.ai.ids.core.service.impl.OpenAPIServiceImpl;
import kd.ai.ids.core.service.impl.PredictObjServiceImpl;
import kd.ai.ids.core.service.impl.SfStandardServiceImpl;
import kd.ai.ids.core.service.impl.TaskExecuteServiceImpl;
import kd.ai.ids.core.service.impl.TenantModelServiceImpl;
import kd.ai.ids.core.service.impl.TenantServiceImpl;

/**
 * Registry of the app's services: interface -> implementation, one shared instance each.
 */
public final class Services {

    /**
     * The map is filled only in the static initializer and only read afterwards, so no lock is
     * needed; JVM class initialisation publishes the filled map to every thread.
     */
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        // Each implementation is constructed here, in this order, while Services itself
        // initialises; an implementation that called Services.get in its constructor would see a
        // map still being filled.
        SERVICES.put(IAgreementService.class, new AgreementServiceImpl());
        SERVICES.put(IAnaResultService.class, new AnaResultServiceImpl());
        SERVICES.put(ICommonService.class, new CommonServiceImpl());
        SERVICES.put(IDashboardService.class, new DashboardServiceImpl());
        SERVICES.put(IDataModelService.class, new DataModelServiceImpl());
        SERVICES.put(IDataQualityService.class, new DataQualityServiceImpl());
        SERVICES.put(IDataappService.class, new DataappServiceImpl());
        SERVICES.put(IGpeServerService.class, new GpeServerServiceImpl());
        SERVICES.put(IGpeTaskExecuteService.class, new GpeTaskExecuteServiceImpl());
        SERVICES.put(IIdsParameterService.class, new IdsParameterServiceImpl());
        SERVICES.put(IIdsServerService.class, new IdsServerServiceImpl());
        SERVICES.put(ILabelService.class, new LabelServiceImpl());
        SERVICES.put(IModelResultService.class, new ModelResultServiceImpl());
        SERVICES.put(IOpenAPIService.class, new OpenAPIServiceImpl());
        SERVICES.put(IPredictObjService.class, new PredictObjServiceImpl());
        SERVICES.put(ISfStandardService.class, new SfStandardServiceImpl());
        SERVICES.put(ITaskExecuteService.class, new TaskExecuteServiceImpl());
        SERVICES.put(ITenantModelService.class, new TenantModelServiceImpl());
        SERVICES.put(ITenantService.class, new TenantServiceImpl());
    }

    private Services() {
    }

    /**
     * Lookup is by exact interface key, so an implementation class or a subinterface is not
     * registered and fails.
     */
    public static <T> T get(Class<T> iface) {
        Object impl = SERVICES.get(iface);
        if (impl == null) {
            // An unregistered interface throws instead of returning null, so callers never need a
            // null check.
            throw new IllegalArgumentException("No service registered for " + iface.getName());
        }
        return iface.cast(impl);
    }
}
