package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.FilterItemQuery;

/** Analysis results of a model: influence factors and algorithm errors. */
public interface IAnaResultService {

    JSONObject getInfluenceFactor(long orgId, FilterItemQuery query, String parentId);

    JSONArray getAlgorithmError(long orgId, FilterItemQuery query);
}
