package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONArray;

/** Result configuration of a sub-service's models. */
public interface IModelResultService {

    JSONArray getResultConfig(long orgId, String subServiceId);
}
