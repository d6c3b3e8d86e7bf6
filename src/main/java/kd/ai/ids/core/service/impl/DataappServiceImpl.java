package kd.ai.ids.core.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.enumtype.DataappPvaEnum;
import kd.ai.ids.core.enumtype.DataappSalesForecastEnum;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ILabelService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;

/**
 * Subscribed data apps of a tenant on the IDS server. Sub-service lookups are cached locally per
 * org, platform tenant and app until removeSubserviceCache.
 */
public class DataappServiceImpl implements IDataappService {

    /** The engine app that the app list adds itself. */
    private static final String GPE_APP_ID = "1000";

    private static final Map<String, JSONObject> SUB_SERVICE_CACHE = new ConcurrentHashMap<>();

    private static final Map<String, String> SALES_FORECAST_APP_ID_CACHE = new ConcurrentHashMap<>();

    @Override
    public JSONObject getSubAppList(long orgId, String rcTenantId, String tenantId) {
        return IdsServerServiceImpl.dataObject(Services.get(IIdsServerService.class).getBaseResultByPost(orgId,
                "/ids/clientproxy/app/sub/list", IdsServerServiceImpl.params("tenantId", tenantId)));
    }

    @Override
    public boolean appIsOnline(long orgId, String tenantId, String appId) {
        JSONObject subService = getSubService(orgId, tenantId, appId);
        return subService != null && subService.getBooleanValue("online");
    }

    @Override
    public String getSalesForecastAppIdByPlatformCode() {
        String platformCode = Services.get(ILabelService.class).getPlatformCode();
        String appId = SALES_FORECAST_APP_ID_CACHE.get(platformCode);
        if (appId == null) {
            JSONObject data = IdsServerServiceImpl.dataObject(IdsServerServiceImpl.post(
                    "/ids/clientproxy/dataapp/salesforecast/get", IdsServerServiceImpl.params("platformCode", platformCode)));
            appId = data == null ? null : data.getString("appId");
            if (appId != null) {
                SALES_FORECAST_APP_ID_CACHE.put(platformCode, appId);
            }
        }
        return appId;
    }

    @Override
    public String getSubServiceId(long orgId, String tenantId, String appId) {
        JSONObject subService = getSubService(orgId, tenantId, appId);
        return subService == null ? null : subService.getString("subServiceId");
    }

    @Override
    public JSONObject getSubService(long orgId, String tenantId, String appId) {
        RequestContext rc = RequestContext.get();
        String key = cacheKeyPrefix(orgId, rc == null ? null : rc.getTenantId()) + tenantId + "/" + appId;
        JSONObject subService = SUB_SERVICE_CACHE.get(key);
        if (subService == null) {
            subService = IdsServerServiceImpl.dataObject(Services.get(IIdsServerService.class).getBaseResultByPost(orgId,
                    "/ids/clientproxy/subservice/get", IdsServerServiceImpl.params("tenantId", tenantId, "appId", appId)));
            if (subService != null) {
                SUB_SERVICE_CACHE.put(key, subService);
            }
        }
        return subService == null ? null : (JSONObject) subService.clone();
    }

    @Override
    public JSONObject getSubService(String subServiceId) {
        JSONObject data = IdsServerServiceImpl.dataObject(IdsServerServiceImpl.post("/ids/clientproxy/subservice/get",
                IdsServerServiceImpl.params("subServiceId", subServiceId)));
        return data == null ? new JSONObject() : data;
    }

    @Override
    public void removeSubserviceCache(long orgId, String rcTenantId, String appId) {
        String prefix = cacheKeyPrefix(orgId, rcTenantId);
        SUB_SERVICE_CACHE.keySet().removeIf(k -> k.startsWith(prefix) && (appId == null || k.endsWith("/" + appId)));
    }

    private static String cacheKeyPrefix(long orgId, String rcTenantId) {
        return orgId + "/" + rcTenantId + "/";
    }

    @Override
    public boolean appIsSalesForecast(String appId) {
        return DataappSalesForecastEnum.getAllAppIdSet().contains(appId);
    }

    @Override
    public boolean appIsRfm(String appId) {
        // No customer-value (RFM) app is known to this client.
        return false;
    }

    @Override
    public boolean appIsPva(String appId) {
        return DataappPvaEnum.getIdAppById(appId) != null;
    }

    @Override
    public boolean appIsGpe(String appId) {
        return GPE_APP_ID.equals(appId);
    }

    @Override
    public EntityCatalog getModelData(long orgId, String tenantId, String appId) {
        JSONObject data = IdsServerServiceImpl.dataObject(Services.get(IIdsServerService.class).getBaseResultByPost(orgId,
                "/ids/clientproxy/tenant/model/get", IdsServerServiceImpl.params("tenantId", tenantId, "appId", appId)));
        return data == null ? null : data.toJavaObject(EntityCatalog.class);
    }
}
