/*
 * Forwards the dashboard init query to the IDS server through the registered IIdsServerService and
 * returns its result to the caller.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.clientproxy.SubInitDashboardQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IDashboardService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.Services;

/** Initialises the dashboards of a statistics app's sub-service on the IDS server. */
public class DashboardServiceImpl implements IDashboardService {

    @Override
    public BaseResult subInit(long orgId, SubInitDashboardQuery query) {
        BaseResult result = Services.get(IIdsServerService.class).getBaseResultByPost(orgId, "/ids/clientproxy/dashboard/sub/init",
                (JSONObject) JSON.toJSON(query));
        // Failure handling stays with the caller: the result is handed to logFailure and then
        // returned as the same object, success or not.
        IdsServerServiceImpl.logFailure("dashboard subInit", result);
        return result;
    }
}
