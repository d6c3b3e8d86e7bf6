/*
 * Finds or creates the host third-app record whose number is the given app id: initOpenAPIThirdApp
 * first looks it up with findThirdApp and saves a new enabled record only when none exists.
 */
package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IOpenAPIService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The open-API third-party app (a host record of "openapi_thirdapp", number = IdsParameter.thirdAppId)
 * through which the prediction engine calls back into this app.
 */
public class OpenAPIServiceImpl implements IOpenAPIService {

    private static final String THIRD_APP_ENTITY = "openapi_thirdapp";

    @Override
    public long findThirdApp(String appId) {
        DynamicObject thirdApp = QueryServiceHelper.queryOne(THIRD_APP_ENTITY, "id", new QFilter("number", "=", appId).toArray());
        // 0 stands for no record, which is why the init method tests the id with > 0.
        return thirdApp == null ? 0L : thirdApp.getLong("id");
    }

    /**
     * synchronized makes the check-then-save run one call at a time on this object, so two
     * concurrent calls cannot both find no record and both save one.
     */
    @Override
    public synchronized boolean initOpenAPIThirdApp(IdsParameter idsParameter) {
        String appId = idsParameter.getThirdAppId();
        if (findThirdApp(appId) > 0) {
            return true;
        }
        DynamicObject thirdApp = BusinessDataServiceHelper.newDynamicObject(THIRD_APP_ENTITY);
        thirdApp.set("number", appId);
        thirdApp.set("name", "智能数据服务预测引擎");
        thirdApp.set("enable", "1");
        Object[] saved = SaveServiceHelper.save(new DynamicObject[] {thirdApp});
        return saved != null && saved.length > 0;
    }
}
