package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.BaseResult;

/** The IDS server: POSTs JSON with the request context and returns its reply. */
public interface IIdsServerService {

    BaseResult getBaseResultByPost(long orgId, String path, JSONObject params);
}
