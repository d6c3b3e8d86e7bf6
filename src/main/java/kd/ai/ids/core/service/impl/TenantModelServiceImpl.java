package kd.ai.ids.core.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.Entity;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.enumtype.XtypeEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantModelInfoDTO;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.plugin.form.gpe.BizobjFieldSelDlgFormPlugin;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * The tenant domain model: the structure of the business objects the data apps read, walked from
 * the local metadata and synced to the IDS server.
 */
public class TenantModelServiceImpl implements ITenantModelService {

    /** Business objects of the domain model: organisations, material groups, materials, customers, sales orders. */
    private static final String[] MODEL_ENTITIES = {"bos_org", "bd_materialgroup", "bd_material", "bd_customer", "sm_salorder"};

    private static final String ROOT_ID = "0";

    @Override
    public TenantModelInfoDTO getTenantModelInfo(long orgId, String tenantId) {
        JSONObject data = IdsServerServiceImpl.dataObject(Services.get(IIdsServerService.class).getBaseResultByPost(orgId,
                "/ids/clientproxy/tenant/model/info", IdsServerServiceImpl.params("tenantId", tenantId)));
        return data == null ? null : data.toJavaObject(TenantModelInfoDTO.class);
    }

    @Override
    public BaseResult syncTenantModel(long orgId, String description, String tenantId, String productVersion) {
        EntityCatalog root = new EntityCatalog();
        root.setId(ROOT_ID);
        root.setText(description);
        root.setXtype(XtypeEnum.CATALOG.getKey());
        List<EntityCatalog> children = new ArrayList<>();
        for (String entityNumber : MODEL_ENTITIES) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            if (mainEntityType == null) {
                continue;
            }
            EntityCatalog catalog = new EntityCatalog();
            catalog.setId(entityNumber);
            catalog.setText(mainEntityType.getDisplayName() == null ? entityNumber : mainEntityType.getDisplayName().getLocaleValue());
            catalog.setXtype(XtypeEnum.ENTITY.getKey());
            catalog.setParentid(ROOT_ID);
            Entity entity = getEntityStructByMainEntityType(catalog, mainEntityType);
            // the walk fills bills (a header entity); other objects give an empty entity
            if (entity != null && entity.getId() != null) {
                children.add(catalog);
            }
        }
        root.setChildren(children);
        BaseResult result = Services.get(IIdsServerService.class).getBaseResultByPost(orgId, "/ids/clientproxy/tenant/model/sync",
                IdsServerServiceImpl.params("tenantId", tenantId, "description", description, "productVersion", productVersion,
                        "model", root));
        IdsServerServiceImpl.logFailure("syncTenantModel", result);
        return result;
    }

    /** The same walk as the field-selection dialog's: header, entries and sub-entries with their fields. */
    @Override
    public Entity getEntityStructByMainEntityType(EntityCatalog entityCatalog, MainEntityType mainEntityType) {
        return new BizobjFieldSelDlgFormPlugin().getEntityStructByMainEntityType(entityCatalog, mainEntityType);
    }
}
