/*
 * Posts each query to an IDS server path through the IdsServerServiceImpl helpers and returns the
 * reply as a JSONObject or JSONArray.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.service.IAnaResultService;

/** Influence factors and algorithm errors of a model, from the IDS server. */
public class AnaResultServiceImpl implements IAnaResultService {

    @Override
    public JSONObject getInfluenceFactor(long orgId, FilterItemQuery query, String parentId) {
        // Converts the query bean into a new JSONObject first, so parentId can be added without a
        // field on FilterItemQuery.
        JSONObject params = (JSONObject) JSONObject.toJSON(query);
        params.put("parentId", parentId);
        return IdsServerServiceImpl.dataObject(IdsServerServiceImpl.post("/ids/clientproxy/anaresult/influencefactor/get", params));
    }

    @Override
    public JSONArray getAlgorithmError(long orgId, FilterItemQuery query) {
        return IdsServerServiceImpl.dataArray(IdsServerServiceImpl.post("/ids/clientproxy/anaresult/algorithmerror/get", query));
    }
}
