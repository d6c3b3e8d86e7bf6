/*
 * Reads one sub-service parameter from the IDS server as a boolean.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.ICommonService;

/** Sub-service parameters from the IDS server. */
public class CommonServiceImpl implements ICommonService {

    @Override
    public boolean getBooleanValue(long orgId, String subServiceId, String scope, String paramKey) {
        JSONObject data = IdsServerServiceImpl.dataObject(IdsServerServiceImpl.post("/ids/clientproxy/subservice/parameter/get",
                IdsServerServiceImpl.params("subServiceId", subServiceId, "scope", scope, "paramKey", paramKey)));
        // No data, a missing value field, or one that fastjson cannot read as true all give false.
        return data != null && data.getBooleanValue("value");
    }
}
