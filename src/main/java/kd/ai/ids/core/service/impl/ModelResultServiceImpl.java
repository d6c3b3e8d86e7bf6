/*
 * Posts the sub-service id to the IDS server's model-result config path through the registered
 * server service, with orgId passed on to that service, and returns the data array of the answer.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONArray;

import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.IModelResultService;
import kd.ai.ids.core.service.Services;

/** Result configuration of a sub-service's models, from the IDS server. */
public class ModelResultServiceImpl implements IModelResultService {

    @Override
    public JSONArray getResultConfig(long orgId, String subServiceId) {
        return IdsServerServiceImpl.dataArray(Services.get(IIdsServerService.class).getBaseResultByPost(orgId,
                "/ids/clientproxy/modelresult/config/get", IdsServerServiceImpl.params("subServiceId", subServiceId)));
    }
}
