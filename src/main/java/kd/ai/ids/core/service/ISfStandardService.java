/*
 * Declares the sales-forecast calls an IDS sub-service offers: scheme, config and execute-log
 * reads, trend and detail queries, prediction-object listing, config and check, and sub-service
 * init. Most take subServiceId directly or inside a query object, and getHomeOverview alone takes
 * an orgId. SfStandardServiceImpl implements it and Services holds its one instance.
 */
package kd.ai.ids.core.service;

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

/** Standard sales-forecast data held on the IDS server, per sub-service. */
public interface ISfStandardService {

    JSONArray getOnlineSchemeList(String subServiceId);

    JSONObject appConfigGet(String subServiceId);

    JSONObject appModelGet(String subServiceId, String tenantId);

    AppExecuteLogDTO appEexecuteLogLast(String subServiceId);

    Map<String, Integer> getAppExecuteLogNodeStatusMap(String subServiceId);

    BaseResult getHomeOverview(long orgId, HomeOverviewQuery query);

    /**
     * Here fschemeid is an int, while the query objects carry it as a String.
     */
    JSONArray getAlgorithmError(String subServiceId, int fschemeid);

    JSONObject getYearTrend(StandardFilterItemQuery query);

    JSONObject getLastTrend(StandardFilterItemQuery query);

    JSONObject getLastTrendDetail(StandardFilterItemQuery query);

    JSONObject getAnaExtraInfo(StandardFilterItemQuery query);

    JSONObject getLastDetailList(StandardFilterItemQuery query);

    JSONObject getLastDetailSummary(StandardFilterItemQuery query);

    BaseResult getLastDetailListExport(StandardFilterItemQuery query);

    /**
     * Takes the same subServiceId and a requestId, the field StandardFilterItemQuery also carries
     * for the export call above.
     */
    String getLastDetailListExportFileUrl(String subServiceId, String requestId);

    JSONObject getCurrPredictObjList(PreObjListQuery query);

    JSONObject getPredictObjConfigList(PreObjListQuery query);

    BaseResult predictObjConfig(PreObjConfigQuery query);

    JSONArray predictObjCheck(PreObjCheckQuery query);

    BaseResult subServiceInit(String subServiceId, String tenantId, String fdatasource);

    JSONArray getSubsericeInitNodeList(String subServiceId);

    /**
     * Returns a Number, so callers choose the int or long view themselves.
     */
    Number newSchemeid(String subServiceId);
}
