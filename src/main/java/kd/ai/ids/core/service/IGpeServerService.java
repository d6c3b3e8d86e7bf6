/*
 * Declares one call that takes a GpeRequestContext, a path and JSON params and returns the
 * platform's CustomApiResult.
 */
package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.gpe.GpeRequestContext;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Calls to the GPE prediction engine.
 */
public interface IGpeServerService {

    CustomApiResult getCustomApiResult(GpeRequestContext gpeRequestContext, String path, JSONObject params);
}
