/*
 * Wraps the IDS server's standard sales-forecast endpoints: every method builds a path under
 * PREFIX and a body, either a query object or a JSON object started by sub with the sub-service
 * id, and passes them through post, obj or arr. post returns the raw BaseResult, while obj and arr
 * unwrap its data part as an object or an array. A few methods convert that data further into a
 * DTO, a map, a URL or a scheme id.
 */
package kd.ai.ids.core.service.impl;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.sf.std.AppExecuteLogDTO;
import kd.ai.ids.core.query.data.HomeOverviewQuery;
import kd.ai.ids.core.query.sf.std.PreObjCheckQuery;
import kd.ai.ids.core.query.sf.std.PreObjConfigQuery;
import kd.ai.ids.core.query.sf.std.PreObjListQuery;
import kd.ai.ids.core.query.sf.std.StandardFilterItemQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.ISfStandardService;
import kd.ai.ids.core.service.Services;

/**
 * Standard sales-forecast data of a sub-service, held on the IDS server. Object results are null
 * and array results empty when the server answers with an error.
 */
public class SfStandardServiceImpl implements ISfStandardService {

    /**
     * Prepended by post to every relative path, so "/home/overview" goes to
     * "/ids/sf/std/home/overview".
     */
    private static final String PREFIX = "/ids/sf/std";

    private static BaseResult post(String path, Object params) {
        return IdsServerServiceImpl.post(PREFIX + path, params);
    }

    private static JSONObject obj(String path, Object params) {
        return IdsServerServiceImpl.dataObject(post(path, params));
    }

    private static JSONArray arr(String path, Object params) {
        return IdsServerServiceImpl.dataArray(post(path, params));
    }

    /**
     * Starts the body of most requests; callers add their extra keys to the object it returns.
     */
    private static JSONObject sub(String subServiceId) {
        return IdsServerServiceImpl.params("subServiceId", subServiceId);
    }

    @Override
    public JSONArray getOnlineSchemeList(String subServiceId) {
        return arr("/scheme/online/list", sub(subServiceId));
    }

    @Override
    public JSONObject appConfigGet(String subServiceId) {
        // the app config is the sales-forecast app's template; the app id lets the server answer before a subscription
        JSONObject params = sub(subServiceId);
        // The app id comes from the data-app service, looked up by platform code, and is sent next
        // to the sub-service id.
        params.put("appId", Services.get(IDataappService.class).getSalesForecastAppIdByPlatformCode());
        return obj("/app/config/get", params);
    }

    @Override
    public JSONObject appModelGet(String subServiceId, String tenantId) {
        JSONObject params = sub(subServiceId);
        params.put("tenantId", tenantId);
        return obj("/app/model/get", params);
    }

    @Override
    public AppExecuteLogDTO appEexecuteLogLast(String subServiceId) {
        JSONObject data = obj("/app/execute/log/last", sub(subServiceId));
        // No data gives null instead of an empty DTO.
        return data == null ? null : data.toJavaObject(AppExecuteLogDTO.class);
    }

    /**
     * Builds a map from each key of the returned data object to its integer value; no data leaves
     * the map empty rather than null.
     */
    @Override
    public Map<String, Integer> getAppExecuteLogNodeStatusMap(String subServiceId) {
        Map<String, Integer> map = new HashMap<>();
        JSONObject data = obj("/app/execute/log/node/status", sub(subServiceId));
        if (data != null) {
            for (String key : data.keySet()) {
                map.put(key, data.getInteger(key));
            }
        }
        return map;
    }

    @Override
    public BaseResult getHomeOverview(long orgId, HomeOverviewQuery query) {
        return post("/home/overview", query);
    }

    @Override
    public JSONArray getAlgorithmError(String subServiceId, int fschemeid) {
        JSONObject params = sub(subServiceId);
        // The scheme id is sent as a number under the key fschemeid.
        params.put("fschemeid", fschemeid);
        return arr("/algorithm/error", params);
    }

    @Override
    public JSONObject getYearTrend(StandardFilterItemQuery query) {
        return obj("/trend/year", query);
    }

    @Override
    public JSONObject getLastTrend(StandardFilterItemQuery query) {
        return obj("/trend/last", query);
    }

    @Override
    public JSONObject getLastTrendDetail(StandardFilterItemQuery query) {
        return obj("/trend/last/detail", query);
    }

    @Override
    public JSONObject getAnaExtraInfo(StandardFilterItemQuery query) {
        return obj("/ana/extra/info", query);
    }

    @Override
    public JSONObject getLastDetailList(StandardFilterItemQuery query) {
        return obj("/detail/list", query);
    }

    @Override
    public JSONObject getLastDetailSummary(StandardFilterItemQuery query) {
        return obj("/detail/summary", query);
    }

    /**
     * The export returns the raw result; getLastDetailListExportFileUrl asks for a file URL by
     * sub-service id and a request id.
     */
    @Override
    public BaseResult getLastDetailListExport(StandardFilterItemQuery query) {
        return post("/detail/export", query);
    }

    @Override
    public String getLastDetailListExportFileUrl(String subServiceId, String requestId) {
        JSONObject params = sub(subServiceId);
        params.put("requestId", requestId);
        JSONObject data = obj("/detail/export/url", params);
        // Null when the server gives no data; otherwise the url field, itself null if absent.
        return data == null ? null : data.getString("url");
    }

    @Override
    public JSONObject getCurrPredictObjList(PreObjListQuery query) {
        return obj("/predictobj/current/list", query);
    }

    @Override
    public JSONObject getPredictObjConfigList(PreObjListQuery query) {
        return obj("/predictobj/config/list", query);
    }

    @Override
    public BaseResult predictObjConfig(PreObjConfigQuery query) {
        return post("/predictobj/config", query);
    }

    @Override
    public JSONArray predictObjCheck(PreObjCheckQuery query) {
        return arr("/predictobj/check", query);
    }

    /**
     * Sends the tenant id and data source alongside the sub-service id to initialise the
     * sub-service and returns the raw result.
     */
    @Override
    public BaseResult subServiceInit(String subServiceId, String tenantId, String fdatasource) {
        JSONObject params = sub(subServiceId);
        params.put("tenantId", tenantId);
        params.put("fdatasource", fdatasource);
        return post("/subservice/init", params);
    }

    @Override
    public JSONArray getSubsericeInitNodeList(String subServiceId) {
        return arr("/subservice/init/node/list", sub(subServiceId));
    }

    /**
     * Unlike the other methods, a missing data object or fschemeid is an error: it throws with the
     * result's descriptionCn text instead of returning null, and a present id is read as a Long.
     */
    @Override
    public Number newSchemeid(String subServiceId) {
        BaseResult result = post("/scheme/new/id", sub(subServiceId));
        JSONObject data = IdsServerServiceImpl.dataObject(result);
        if (data == null || data.get("fschemeid") == null) {
            throw new IllegalStateException("newSchemeid: " + result.getDescriptionCn());
        }
        return data.getLong("fschemeid");
    }
}
