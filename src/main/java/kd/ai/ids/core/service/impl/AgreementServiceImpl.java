/*
 * Checks the agreement by posting the tenantId to the IDS server under the org of the given
 * RequestContext.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.IAgreementService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;

/** Asks the IDS server whether the tenant has granted the data-service agreement. */
public class AgreementServiceImpl implements IAgreementService {

    @Override
    public boolean hasGrantAgreement(RequestContext rc, String tenantId) {
        JSONObject data = IdsServerServiceImpl.dataObject(Services.get(IIdsServerService.class).getBaseResultByPost(
                rc.getOrgId(), "/ids/clientproxy/agreement/grant/get", IdsServerServiceImpl.params("tenantId", tenantId)));
        // A reply without data, or without a true granted field, counts as not granted.
        return data != null && data.getBooleanValue("granted");
    }
}
