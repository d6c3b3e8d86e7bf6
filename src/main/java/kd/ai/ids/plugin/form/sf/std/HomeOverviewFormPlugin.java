/*
 * Fills a home overview form with one card row per forecasting scheme that the sales-forecast
 * service reports, and passes the same rows to a custom prediction-error trend chart. preOpenForm
 * runs first and cancels the open when the tenant's app is not online or has no online scheme,
 * writing a status flag into the parent page's cache. afterCreateNewData resolves the sub-service
 * id and caches it on the page, and the later scheme-list and app-config calls read it back from
 * that cache, so setSubServiceId has to run before them. A click on the config control opens a
 * scheme configuration form in a new tab for the focused card row.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.entity.model.sf.std.AppConfig;
import kd.ai.ids.core.entity.model.sf.std.SchemeConfig;
import kd.ai.ids.core.entity.model.sf.std.SfOnlineScheme;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.query.data.HomeOverviewQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.ListUtils;
import kd.ai.ids.core.utils.MathUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 首页概览
 *
 */
public class HomeOverviewFormPlugin extends BaseFormPlugin {

    /**
     * Page-cache key for the overview rows, stored as a JSON string after a successful load.
     */
    private static final String KEY_HOME_OVERVIEW_DATA = "homeOverViewData";
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_FMODELTYPEID = "fmodeltypeid";
    private static final String KEY_FMODELTYPEID_FNAME = "fmodeltypeidfname";
    private static final String KEY_CURRENT_COUNT = "currentcount";
    private static final String KEY_TOTAL_COUNT = "totalcount";
    private static final String KEY_LAST_UPDATE_TIME = "flastupdatetime";
    private static final String KEY_AVG_PREDICT_ERROR = "avgpredicterror";
    private static final String KEY_DIM_COUNT = "dimcount";
    /**
     * Format pattern taking a 1-based dimension slot, so loop index 0 writes "predimlevelname_1";
     * the entry needs a field for each slot a scheme can fill.
     */
    private static final String KEY_PRE_DIM_LEVEL_NAME_N = "predimlevelname_%s";
    private static final String KEY_PRE_DIM_LEVEL_COUNT_N = "predimlevelcount_%s";
    private static final String KEY_CUSTOM_CONTROL_PREDICT_ERROR = "custompredicterror";
    private static final String KEY_VECTORAP_CONFIG = "vectorapconfig";

    /**
     * Only returns a value once setSubServiceId has stored one in this page's cache.
     */
    private String getSubServiceId() {
        return getCache().get("subServiceId");
    }

    /**
     * Resolves the tenant from the request's org, tenant and account ids, then the sales-forecast
     * app id, and caches the resulting sub-service id so later events on this page can reuse it.
     */
    private void setSubServiceId() {
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(),
                rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        getCache().put("subServiceId", subServiceId);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the config control would not reach click().
        this.addClickListeners(KEY_VECTORAP_CONFIG);
    }

    /**
     * Maps scheme id to online scheme; when two schemes share an id the first one is kept, and a
     * null service response gives an empty map.
     */
    private Map<Integer, SfOnlineScheme> getFschemeidSchemeMap() {
        Map<Integer, SfOnlineScheme> map = new HashMap<>();
        JSONArray onlineSchemeJa = sfStandardService().getOnlineSchemeList(getSubServiceId());
        if (onlineSchemeJa != null) {
            List<SfOnlineScheme> sfOnlineSchemeList = onlineSchemeJa.toJavaList(SfOnlineScheme.class);
            map = sfOnlineSchemeList.stream()
                    .collect(Collectors.toMap(SfOnlineScheme::getFschemeid, scheme -> scheme, (first, second) -> first));
        }
        return map;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Value writes happen between beginInit and endInit, and endInit sits in the finally block
        // so it still runs if a service call throws.
        this.getModel().beginInit();
        RequestContext rc = RequestContext.get();
        // 获取subServiceId并缓存到当前页面缓存中
        setSubServiceId();
        String subServiceId = getSubServiceId();
        try {
            Date now = new Date();
            HomeOverviewQuery homeOverviewQuery = new HomeOverviewQuery();
            homeOverviewQuery.setSubServiceId(subServiceId);
            BaseResult baseResult = sfStandardService().getHomeOverview(rc.getOrgId(), homeOverviewQuery);
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                JSONArray dataJa = baseResult.getDataAsJSONArray();
                int modelCount = dataJa != null ? dataJa.size() : 0;
                if (dataJa != null && modelCount > 0) {
                    // The string is serialized here, before the second loop adds alias keys to the
                    // same objects, so the cached copy does not contain those keys.
                    getCache().put(KEY_HOME_OVERVIEW_DATA, JSONArray.toJSONString(dataJa));
                    // All rows are created up front so that setValue can address each row by its
                    // index in dataJa.
                    getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, modelCount);

                    AppConfig appConfig = getAppConfig();
                    Map<Integer, SfOnlineScheme> fschemeidSchemeMap = getFschemeidSchemeMap();

                    for (int index = 0; index < dataJa.size(); index++) {
                        JSONObject jo = (JSONObject) dataJa.get(index);
                        String fschemeid = jo.getString("fschemeid");
                        String fmodeltypeidFname = jo.getString("fname");
                        // The overview returns the scheme id as a string but the map is keyed by
                        // Integer, so "12" is looked up as 12.
                        SfOnlineScheme sfOnlineScheme = fschemeidSchemeMap.get(Integer.valueOf(fschemeid));
                        String fconfigTag = sfOnlineScheme.getFconfigTag();
                        SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);

                        // 组织维度只取最后3个层级，再合并客户、产品维度
                        List<String> orgList = schemeConfig.getOrg();
                        List<String> custList = schemeConfig.getCust();
                        List<String> productList = schemeConfig.getProduct();
                        // Dimensions are appended in the order org, customer, product, and that
                        // order sets the slot numbers; for example, 3 org levels, 1 customer and 1
                        // product fill slots 1 to 5.
                        List<String> allDimList = new ArrayList<>();
                        if (orgList != null) {
                            orgList = ListUtils.subLastN(orgList, 3);
                            CollectionUtils.addAll(allDimList, orgList);
                        }
                        if (custList != null) {
                            CollectionUtils.addAll(allDimList, custList);
                        }
                        if (productList != null) {
                            CollectionUtils.addAll(allDimList, productList);
                        }
                        this.getModel().setValue(KEY_FMODELTYPEID, fschemeid, index);
                        this.getModel().setValue(KEY_FMODELTYPEID_FNAME, fmodeltypeidFname, index);
                        // A missing avgPredictError falls back to 0.0, and the value is shown as
                        // text with a percent sign, so 12.5 becomes "12.5%".
                        this.getModel().setValue(KEY_AVG_PREDICT_ERROR, jo.getOrDefault("avgPredictError", 0.0) + "%", index);
                        this.getModel().setValue(KEY_LAST_UPDATE_TIME, jo.getString("flastupdatetime"), index);
                        // 首页概览
                        JSONObject homeOverviewJo = jo.getJSONObject("fhomeoverview");
                        // 预测对象维度数量
                        int dimCount = 0;
                        if (homeOverviewJo != null) {
                            // The current and total counts are only written when the row has an
                            // fhomeoverview object.
                            this.getModel().setValue(KEY_CURRENT_COUNT, MathUtils.normalNum(homeOverviewJo.getString("currentCount")), index);
                            this.getModel().setValue(KEY_TOTAL_COUNT, MathUtils.normalNum(homeOverviewJo.getString("totalCount")), index);

                            if (allDimList != null && !allDimList.isEmpty()) {
                                dimCount = allDimList.size();
                                for (int i = 0; i < dimCount; i++) {
                                    String dimfid = allDimList.get(i);
                                    String labelName = schemeConfig.getDimName(appConfig, dimfid);
                                    this.getModel().setValue(String.format(KEY_PRE_DIM_LEVEL_NAME_N, i + 1), String.format("预测%s", labelName), index);
                                    // The count key is built from the dimension id plus "Count",
                                    // so a dimension id of "cust1" reads "cust1Count"; fastjson's
                                    // getIntValue gives 0 when that key is missing.
                                    this.getModel().setValue(String.format(KEY_PRE_DIM_LEVEL_COUNT_N, i + 1), homeOverviewJo.getIntValue(String.format("%sCount", dimfid)), index);
                                }
                            }
                        }
                        // Written on every row, including 0 when there is no overview object or no
                        // dimension, so each card states how many slots it uses.
                        this.getModel().setValue(KEY_DIM_COUNT, dimCount, index);
                    }

                    // 预测误差-趋势图，会标记实际对象的名称需要处理下
                    JSONArray newDataJa = new JSONArray();
                    if (dataJa != null && modelCount > 0) {
                        for (int index = 0; index < dataJa.size(); index++) {
                            JSONObject jo = (JSONObject) dataJa.get(index);
                            String fschemeid = jo.getString("fschemeid");
                            String fmodeltypeidFname = jo.getString("fname");
                            // Adds copies of the scheme id and name under fmodeltypeid and
                            // fmodeltypeidFname, alongside the original keys, on the same row
                            // objects.
                            jo.put("fmodeltypeid", fschemeid);
                            jo.put("fmodeltypeidFname", fmodeltypeidFname);
                            newDataJa.add(jo);
                        }
                    }
                    HashMap<String, Object> customData = new HashMap<>();
                    customData.put("data", newDataJa);
                    // The payload sent to the chart holds the rows, the load time captured before
                    // the service call, the chart type and this page's id.
                    customData.put("timestamp", now.getTime());
                    customData.put("chartType", "predict_error_trend");
                    customData.put("pageId", getView().getPageId());
                    CustomControl customControl = this.getControl(KEY_CUSTOM_CONTROL_PREDICT_ERROR);
                    customControl.setData(customData);


                }
            }
        } finally {
            this.getModel().endInit();
        }

        // 缓存页面ID
        FormTools.cachePageId(this.getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // Defaults to "" because a switch on a null String throws a NullPointerException.
        String controlKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            controlKey = ((Control) source).getKey();
        }
        switch (controlKey) {
            case KEY_VECTORAP_CONFIG:
                openPredictObjConfig();
                break;
        }
    }


    /**
     * Fetches the app config through the service and turns its nested "appConfig" object into an
     * AppConfig by a JSON round trip.
     */
    private AppConfig getAppConfig() {
        JSONObject dataJo = sfStandardService().appConfigGet(getSubServiceId());
        JSONObject appConfigJo = dataJo.getJSONObject("appConfig");
        String appConfigStr = appConfigJo.toJSONString();
        return JSONObject.parseObject(appConfigStr, AppConfig.class);
    }

    /**
     * 打开-配置预测对象范围
     */
    private void openPredictObjConfig() {
        CardEntry cardEntry = this.getControl(KEY_ENTRY_ENTITY);
        // The focused card row selects the scheme, whose id was written to fmodeltypeid during
        // afterCreateNewData.
        int focusRow = cardEntry.getEntryState().getFocusRow();
        String fmodeltypeid = (String) this.getModel().getValue(KEY_FMODELTYPEID, focusRow);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("fschemeid", fmodeltypeid);
        String caption = ResManager.loadKDString("配置预测对象范围", "PredictObjConfigFormPlugin_0", "ai-ids-plugin");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_PRE_OBJ_CONF.getId());
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开页面之前
     * <p>
     * 如果应用未上线，或没有已上线的方案，取消打开页面，并在父页面缓存中记录状态
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());

        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        boolean isOnline = false;
        // If the tenant cannot be resolved, isOnline stays false and the open is cancelled.
        if (tenantDTO != null) {
            isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        }
        if (!isOnline) {
            // 应用未上线，禁止打开页面
            e.setCancel(true);
            // 源数据
            Object source = e.getSource();
            // Without a FormShowParameter there is no parent page id to record against, so the
            // open is only cancelled.
            if (!(source instanceof FormShowParameter)) {
                return;
            }
            FormShowParameter fsp = (FormShowParameter) source;
            // 在父页面缓存中记录状态
            String parentPageId = fsp.getParentPageId();
            IdsPageCache parentCache = new IdsPageCache(parentPageId);
            // The key carries the form id, so for a form id "x" the parent page gets "is_online_x"
            // = "false"; saveChanges stores the entry.
            parentCache.put("is_online_" + fsp.getFormId(), "false");
            parentCache.saveChanges();
        } else {
            // 应用已上线，没有已上线的方案时禁止打开页面
            String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
            JSONArray dataJa = sfStandardService().getOnlineSchemeList(subServiceId);
            // A null list and an empty list both count as having no online scheme.
            if (dataJa == null || dataJa.size() == 0) {
                e.setCancel(true);
                Object source = e.getSource();
                if (!(source instanceof FormShowParameter)) {
                    return;
                }
                FormShowParameter fsp = (FormShowParameter) source;
                // 在父页面缓存中记录状态
                String parentPageId = fsp.getParentPageId();
                IdsPageCache parentCache = new IdsPageCache(parentPageId);
                // This prefix is different from the offline case, so the parent page can tell the
                // two reasons apart.
                parentCache.put("is_scheme_online_" + fsp.getFormId(), "false");
                parentCache.saveChanges();
            }

        }
    }

}
