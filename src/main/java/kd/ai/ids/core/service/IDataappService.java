/*
 * Declares lookups of a tenant's subscribed apps and their sub-services, tests of an app id
 * against four app kinds, and removal of a cached sub-service; DataappServiceImpl implements it.
 */
package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.EntityCatalog;

/** The data apps a tenant subscribes to, and their sub-services. */
public interface IDataappService {

    JSONObject getSubAppList(long orgId, String rcTenantId, String tenantId);

    boolean appIsOnline(long orgId, String tenantId, String appId);

    String getSalesForecastAppIdByPlatformCode();

    String getSubServiceId(long orgId, String tenantId, String appId);

    JSONObject getSubService(long orgId, String tenantId, String appId);

    /**
     * This overload is keyed by subServiceId alone, with no org or tenant.
     */
    JSONObject getSubService(String subServiceId);

    void removeSubserviceCache(long orgId, String rcTenantId, String appId);

    boolean appIsSalesForecast(String appId);

    boolean appIsRfm(String appId);

    boolean appIsPva(String appId);

    boolean appIsGpe(String appId);

    EntityCatalog getModelData(long orgId, String tenantId, String appId);
}
