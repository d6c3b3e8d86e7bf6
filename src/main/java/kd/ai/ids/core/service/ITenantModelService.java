package kd.ai.ids.core.service;

import kd.ai.ids.core.entity.model.Entity;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantModelInfoDTO;
import kd.bos.entity.MainEntityType;

/** The tenant's domain model: local metadata walk and its sync to the IDS server. */
public interface ITenantModelService {

    TenantModelInfoDTO getTenantModelInfo(long orgId, String tenantId);

    BaseResult syncTenantModel(long orgId, String description, String tenantId, String productVersion);

    Entity getEntityStructByMainEntityType(EntityCatalog entityCatalog, MainEntityType mainEntityType);
}
