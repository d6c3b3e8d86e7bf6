/*
 * Wraps the IDS server's tenant endpoints: each method builds a parameter map with
 * IdsServerServiceImpl.params and posts it to one client-proxy path. Most calls go through the
 * IIdsServerService from Services, routed by an org id. The extra lookup uses
 * IdsServerServiceImpl.post directly instead. Lookups bind the result's data object to a DTO and
 * give null when dataObject yields none. Write calls return the raw BaseResult, so callers check
 * the outcome themselves.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.TenantExtra;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** The IDS tenant of a platform tenant and account, kept on the IDS server. */
public class TenantServiceImpl implements ITenantService {

    private static final Log log = LogFactory.getLog(TenantServiceImpl.class);

    @Override
    public TenantDTO getTenantDTO(long orgId, String rcTenantId, String accountId) {
        // The key sent is the platform tenant id and account id, not an IDS tenant id.
        BaseResult result = Services.get(IIdsServerService.class).getBaseResultByPost(orgId, "/ids/clientproxy/tenant/get",
                IdsServerServiceImpl.params("platformTenantId", rcTenantId, "accountId", accountId));
        JSONObject data = IdsServerServiceImpl.dataObject(result);
        return data == null ? null : data.toJavaObject(TenantDTO.class);
    }

    @Override
    public TenantExtra getTenantExtra(String tenantId) {
        // This call takes no org id, so it is not routed through the server service.
        JSONObject data = IdsServerServiceImpl.dataObject(
                IdsServerServiceImpl.post("/ids/clientproxy/tenant/extra/get", IdsServerServiceImpl.params("tenantId", tenantId)));
        return data == null ? null : data.toJavaObject(TenantExtra.class);
    }

    @Override
    public BaseResult agreementGrantAdd(RequestContext rc, String tenantId) {
        // The current user's id and display name both come from the request context.
        return Services.get(IIdsServerService.class).getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/agreement/grant/add",
                IdsServerServiceImpl.params("tenantId", tenantId, "lastUserId", rc.getCurrUserId(), "lastUserName", rc.getUserName()));
    }

    @Override
    public BaseResult createTenant(RequestContext rc, String productVersion) {
        // The platform tenant, account and current user all come from the request context; only
        // the product version is passed in.
        BaseResult result = Services.get(IIdsServerService.class).getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/tenant/create",
                IdsServerServiceImpl.params("platformTenantId", rc.getTenantId(), "accountId", rc.getAccountId(),
                        "userId", rc.getCurrUserId(), "userName", rc.getUserName(), "productVersion", productVersion));
        // The Chinese description is logged whether or not the call succeeded, so result must not
        // be null here.
        log.info("createTenant for {}/{}: {}", rc.getTenantId(), rc.getAccountId(), result.getDescriptionCn());
        return result;
    }
}
