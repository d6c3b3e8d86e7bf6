/*
 * Declares lookups of the IDS tenant and its TenantExtra, plus createTenant and agreementGrantAdd,
 * which take the platform RequestContext and report through BaseResult.
 */
package kd.ai.ids.core.service;

import kd.ai.ids.core.entity.model.TenantExtra;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.bos.context.RequestContext;

/** The IDS tenant bound to the platform tenant and account. */
public interface ITenantService {

    TenantDTO getTenantDTO(long orgId, String rcTenantId, String accountId);

    TenantExtra getTenantExtra(String tenantId);

    BaseResult agreementGrantAdd(RequestContext rc, String tenantId);

    BaseResult createTenant(RequestContext rc, String productVersion);
}
