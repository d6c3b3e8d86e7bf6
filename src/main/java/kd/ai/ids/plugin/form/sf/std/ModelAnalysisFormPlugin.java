/*
 * Runs a model analysis page for one online forecast scheme. It builds that scheme's dimension
 * filter fields at runtime and shows a year-trend chart, a recent-trend chart and a recent-trend
 * detail grid. afterCreateNewData resolves the scheme, adds the filter controls, loads the scheme
 * combo and calls loadChartData. loadChartData starts three background fetches that write their
 * JSON results into ctx, which is backed by the page cache, and registers client callbacks that
 * poll ctx until a result appears and then render it. getValueByKey keeps the scheme's filter id
 * lists and configs in the page cache; getEntityType and onGetControl use them to register
 * matching properties and edit controls for the runtime fields.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.entity.model.sf.std.AppConfig;
import kd.ai.ids.core.entity.model.sf.std.Fdim;
import kd.ai.ids.core.entity.model.sf.std.Ftype;
import kd.ai.ids.core.entity.model.sf.std.SchemeConfig;
import kd.ai.ids.core.entity.model.sf.std.SfOnlineScheme;
import kd.ai.ids.core.enumtype.DimEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.query.sf.std.DimValuesDTO;
import kd.ai.ids.core.query.sf.std.StandardFilterItemQuery;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.DynamicObjectUtils;
import kd.ai.ids.core.utils.SfAppConfigUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.FieldAp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Implements BeforeBindDataListener, but its beforeBindData does nothing; all setup happens in
 * afterCreateNewData and the entity-type and control hooks.
 */
public class ModelAnalysisFormPlugin extends BaseFormPlugin implements BeforeBindDataListener {
    /**
     * Prefix for per-scheme page cache entries: the key is this prefix plus the scheme id, and the
     * value is the scheme serialized as JSON. loadOnlineModelTypeList writes them;
     * showPredictModelExplain and showCurrentModSelectAndFilterItem read them.
     */
    public final static String KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP = "modSchemeSelectMap_";
    //获取年度趋势的标识
    public final static String KEY_LOAD_ANA_YEAR_TREND = "LoadAnaYearTrend";
    //获取经营情况分析的标识
    public final static String KEY_LOAD_ANA_LAST_TREND = "LoadAnaLastTrend";
    /**
     * Client callback name that polls for the recent-trend detail data and fills the grid once it
     * arrives.
     */
    public final static String KEY_LOAD_ANA_LAST_TREND_DETAIL = "LoadAnaLastTrendDetail";
    /**
     * Marker stored in ctx when a remote fetch returns null. The callbacks treat it as finished,
     * so polling stops, but they skip rendering.
     */
    public final static String KEY_ERROR_DATA = "error";
    /**
     * Client callback that re-queues itself until both the year-trend and recent-trend strings are
     * non-empty, then hides the loading mask.
     */
    public final static String KEY_CHECK_AND_HIDE_LOADING = "CheckAndHideLoading";
    /**
     * Key of the custom chart control that receives the recent-trend data; customEvent also
     * matches it when handling bar clicks.
     */
    public final static String KEY_LAST_TREND_GRAPH1 = "lasttrendgraph1";
    /**
     * Value-map key for the scheme object resolved in getValueByKey.
     */
    public final static String KEY_CURRENT_SCHEME = "currentScheme";

    /**
     * Callback id checked in confirmCallBack; choosing Cancel on the message box with this id
     * closes the view.
     */
    private static final String KEY_BTN_UN_ONLINE_OK = "btnunonlineok";
    private static final String KEY_BTN_REFRESH = "btnrefresh";
    private static final String KEY_BTN_RESET = "btnreset";
    private static final String KEY_BTN_PREDICT_MODEL_EXPLAIN = "btnmodelexplain";
    /**
     * Combo whose items are the online schemes, with their ids as string values; changing it
     * reopens this form with the new scheme.
     */
    private static final String KEY_COMBO_MODSCHEME_SELECT = "combomodschemeselect";

    private static final String KEY_LABEL_ORG_DIM = "labelorgdim";
    private static final String KEY_LABEL_CUST_DIM = "labelcustdim";
    private static final String KEY_LABEL_PRODUCT_DIM = "labelproductdim";

    private static final String KEY_LABEL_PREDICT_PERIOD = "labelpredictperiod";
    private static final String KEY_LABEL_PREDICT_LENGTH = "labelpredictlength";
    private static final String KEY_LABEL_PREDICT_VALUE = "labelpredictvalue";

    private static final String KEY_POINTLINE_CHART_YEAR_TREND = "pointlinechartyeartrend";

    private static final String KEY_CUSTOME_CHART_LAST_TREND = "customchartlasttrend";
    private static final String KEY_LABEL_PREDICT_DETAIL_TITLE = "labelpredictdetailtitle";
    private static final String KEY_FORMID_IDS_PREDICT_MODEL_EXPLAIN = "ids_predict_model_explain";
    /**
     * Custom parameter key for a StandardFilterItemQuery serialized as JSON. It is sent to the
     * detail form on a bar click and read back in afterCreateNewData when this form is opened with
     * one.
     */
    private static final String KEY_FILTER_ITEM_QUERY = "filterItemQuery";

    private static final String KEY_LABEL_YEAR_TREND_TITLE = "labelapyeartrendtitle";
    private static final String KEY_LABEL_LAST_TREND_LIST_TITLE = "labelaplasttrendlisttitle";
    private static final String KEY_VECTOR_LAST_TREND_GRAPH = "vectoraplasttrendgraph";
    private static final String KEY_VECTOR_LAST_TREND_LIST = "vectoraplasttrendlist";

    /**
     * Entry entity behind the detail grid; its rows are deleted and rebuilt on every detail load.
     */
    private static final String KEY_ENTRY_ENTITY_LAST_TREND = "lasttrendentryentity";

    private static final String FLEX_ORG_DIM = "flexorgdim";
    private static final String FLEX_CUST_DIM = "flexcustdim";
    private static final String FLEX_PRODUCT_DIM = "flexproductdim";
    /**
     * Container into which initDimFilters adds the runtime filter controls.
     */
    private static final String KEY_FLEXFILTERS = "flexfilters";

    /**
     * Value-map key for the filter ids shown as multi-value fields; the ids double as field,
     * property and control keys.
     */
    private static final String KEY_MULBD_FILTER_ID_LIST = "mulbdFilterIdList";
    private static final String KEY_BD_FILTER_ID_LIST = "bdFilterIdList";
    private static final String KEY_SCHEME_CONFIG = "schemeConfig";
    private static final String KEY_APP_CONFIG = "appConfig";
    /**
     * Page cache key under which getValueByKey stores the value map as one JSON string.
     */
    private static final String CACHE_KEY_VALUE_MAP = "valueMap";

    /**
     * Resolves the sub-service id by querying the tenant and app services on every call instead of
     * reading ctx. That lets it work in preOpenForm and getValueByKey, where ctx may not have the
     * id yet.
     */
    private String getSubServiceIdWithNoCache() {
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        return dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
    }


    /**
     *  key : mulbdFilterIdList  多值过滤器的id列表
     *  key : bdFilterIdList  单值过滤器的id列表
     *  key : schemeConfig
     *  key : appConfig
     *  key : fschemeid
     *  key : currentScheme
     */
    private Map<String, Object> getValueMap() {
        // Returns null when no map has been cached yet; getValueByKey then builds and stores one.
        // Entries come back as generic JSON structures, which getValueByKey re-parses into typed
        // objects.
        return getCache().getAsObject(CACHE_KEY_VALUE_MAP, Map.class);
    }

    /**
     * Helper that draws the year-trend series into the point-line chart; see refreshAnaYearTrend.
     */
    private final ModelAnalysisChart modelAnalysisChart = new ModelAnalysisChart();
    /**
     * 销量预测的上下文。
     */
    private ModelAnalysisContext ctx = null;
    /**
     * Base delay for re-queued callbacks. getCallBackDuration adds a random extra of 0 to 299, so
     * each delay falls between 300 and 599.
     */
    private static final int CALL_BACK_DEFAULT_DURATION = 300;

    @Override
    public void initialize() {
        super.initialize();
        // ctx wraps the page cache. The background loaders call getCache().saveChanges() after
        // writing into it, which is how their results reach later client callback requests.
        ctx = new ModelAnalysisContext(getCache());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the refresh, reset and explain keys have cases in click; clicks on the chart and
        // vector controls fall through to the empty default.
        this.addClickListeners(KEY_BTN_REFRESH, KEY_BTN_RESET, KEY_BTN_PREDICT_MODEL_EXPLAIN,
                               KEY_CUSTOME_CHART_LAST_TREND, KEY_VECTOR_LAST_TREND_LIST, KEY_VECTOR_LAST_TREND_GRAPH);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String evtKey = ctl.getKey();

        switch (evtKey) {
            case KEY_BTN_REFRESH:
                // Refresh keeps the current query (scheme, times, paging) and replaces only its
                // dimension values with what the filter fields hold now.
                StandardFilterItemQuery filterItemQuery = ctx.getCurFilterItemQuery();
                List<DimValuesDTO> dimValuesDTOList = new ArrayList<>();
                // Field values are read under the filter ids because registBasedataEntityType
                // registered properties with those same names.
                Map<String, Object> map = getValueByKey(ctx.getCurModelTypeId());
                List<String> mulbdFilterList = (List<String>)map.get(KEY_MULBD_FILTER_ID_LIST);
                if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
                    for (String fdimid : mulbdFilterList) {
                        DimValuesDTO dimValuesDTO = new DimValuesDTO();
                        dimValuesDTO.setLabelId(fdimid);
                        MulBasedataDynamicObjectCollection mulbdDoc =
                            (MulBasedataDynamicObjectCollection)getModel().getValue(fdimid);

                        List<Object> valueList = DynamicObjectUtils.getPkValueListFromDoc(mulbdDoc);
                        dimValuesDTO.setValues(valueList);
                        dimValuesDTOList.add(dimValuesDTO);
                    }
                }
                // Single-value filters are added after the multi-value ones, matching the order
                // that initDimFilters and setDimDefaultValue use.
                List<String> bdFilterList = (List<String>)map.get(KEY_BD_FILTER_ID_LIST);
                if (CollectionUtils.isNotEmpty(bdFilterList)) {
                    for (String fdimid : bdFilterList) {
                        DimValuesDTO dimValuesDTO = new DimValuesDTO();
                        dimValuesDTO.setLabelId(fdimid);

                        DynamicObject dynamicObject  = (DynamicObject)getModel().getValue(fdimid);
                        // An empty single-value field adds no entry, so that dimension is left out
                        // of the query entirely.
                        if (dynamicObject != null) {
                            List<Object> valueList = new ArrayList<>();
                            valueList.add(dynamicObject.getPkValue());

                            dimValuesDTO.setValues(valueList);
                            dimValuesDTOList.add(dimValuesDTO);
                        }
                    }
                }

                // Passing false keeps the stored default query untouched, so a later reset still
                // has it to fall back on.
                filterItemQuery.setFdimvaluesList(dimValuesDTOList);
                this.loadChartData(false, filterItemQuery);
                break;
            case KEY_BTN_RESET:
                // Passing null makes loadChartData start from an empty query, so
                // setDimDefaultValue re-derives the dimension defaults and writes them back into
                // the fields. That new query then replaces what resetQueryCondition just set, as
                // both the current and the default query.
                this.resetQueryCondition();
                this.loadChartData(true, null);
                break;
            case KEY_BTN_PREDICT_MODEL_EXPLAIN:
                showPredictModelExplain();
                break;
            default:
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        String fpretimetype = StringUtils.EMPTY;
        StandardFilterItemQuery filterItemQuery = null;

        // Only a barClick on the recent-trend chart is handled. Its args are JSON carrying the
        // x-axis label (fdate), the time granularity and the filterQuery that setCustomChart
        // embedded in the chart data.
        if (controlKey.equalsIgnoreCase(ModelAnalysisFormPlugin.KEY_LAST_TREND_GRAPH1)
            && eventName.equalsIgnoreCase("barClick")) {
            JSONObject menuObj = JSON.parseObject(args);
            String name = menuObj.getString("fdate"); //fdate传的是年-月-日，也就是横坐标
            fpretimetype = menuObj.getString("fpretimetype");
            String filterQueryStr = menuObj.getString("filterQuery");
            // The query comes back from the client exactly as setCustomChart sent it, so its
            // dimension values are strings here.
            filterItemQuery = JSON.toJavaObject(JSON.parseObject(filterQueryStr), StandardFilterItemQuery.class);

            Date startDate = null;
            Date endDate = null;
            Date now = new Date();

            // Day granularity: a label in the form yy.MM.dd has its dots turned into dashes and is
            // parsed with a two-digit year; the start and end are the same day.
            if (StringUtils.equalsIgnoreCase("fdate", fpretimetype)) {
                name = name.replace('.', '-');
                String dateStr = name; //format:yy-MM-dd
                startDate = DateUtils.parseDate(dateStr, "yy-MM-dd");
                endDate = startDate;

            } else if (StringUtils.equalsIgnoreCase("fweek", fpretimetype)) {
                // Week granularity: the label is the first day of the week, and the end is six
                // days later, giving a seven-day inclusive range.
                name = name.replace('.', '-');
                String beginOfWeek = name;
                startDate = DateUtils.parseDate(beginOfWeek, "yy-MM-dd");
                endDate = org.apache.commons.lang3.time.DateUtils.addDays(startDate, 6);

            } else if (StringUtils.equalsIgnoreCase("fmonth", fpretimetype)) {
                name = name.replace('.', '-');
                // Month granularity: today's day-of-month is appended so the month label reads as
                // a full date for DateUtils.beginOfMonth and endOfMonth. Only the month affects
                // the result.
                String dateStr = name + DateFormatUtils.format(now, "-dd");
                startDate = DateUtils.beginOfMonth(dateStr);
                endDate = DateUtils.endOfMonth(dateStr);
            }

            // The range is sent on with a four-digit year, even though the label was parsed with a
            // two-digit one.
            filterItemQuery.setStartTime(DateFormatUtils.format(startDate, "yyyy-MM-dd"));
            filterItemQuery.setEndTime(DateFormatUtils.format(endDate, "yyyy-MM-dd"));

            // The detail form opens in a new main tab and gets both the scheme id and the full
            // narrowed query as JSON.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_PRE_DETAIL.getId());
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("fschemeid", filterItemQuery.getFschemeid());
            customParams.put(KEY_FILTER_ITEM_QUERY, JSON.toJSONString(filterItemQuery));
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }

    /**
     * Opens the model explanation form as a modal. It shows nothing when the current scheme has no
     * cached entry, for example when the online scheme list came back empty.
     */
    private void showPredictModelExplain() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ModelAnalysisFormPlugin.KEY_FORMID_IDS_PREDICT_MODEL_EXPLAIN);
        Map<String, Object> customParams = new HashMap<>();

        // The scheme is looked up through the cache entries that loadOnlineModelTypeList wrote,
        // keyed by prefix plus id.
        String fmodeltypeid = ctx.getCurModelTypeId();
        SfOnlineScheme sfOnlineScheme = getCache().getAsObject(
                KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + fmodeltypeid, SfOnlineScheme.class);
        // The display names come from the scheme's JSON config resolved against the app config,
        // the same way showCurrentModSelectAndFilterItem labels the page.
        if (sfOnlineScheme != null) {
            AppConfig appConfig = getAppConfig(ctx.getSubServiceId());
            String fconfigTag = sfOnlineScheme.getFconfigTag();
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);
            String orgDimName = schemeConfig.getDimName(appConfig, DimEnum.ORG);
            String custDimName = schemeConfig.getDimName(appConfig, DimEnum.CUST);
            String productDimName = schemeConfig.getDimName(appConfig, DimEnum.PRODUCT);
            String predictPeriodName = schemeConfig.getFtimegranularityName(appConfig);
            // The predict length is a number passed as text.
            String predictLengthName = String.valueOf(schemeConfig.getFpredictlength());
            String predictValueName = schemeConfig.getFvaluetypeName(appConfig);

            customParams.put("fmodeltypeidName", sfOnlineScheme.getFname());
            customParams.put("orgDimName", orgDimName);
            customParams.put("custDimName", custDimName);
            customParams.put("productDimName", productDimName);

            customParams.put("predictPeriodName", predictPeriodName);
            customParams.put("predictLengthName", predictLengthName);
            customParams.put("predictValueName", predictValueName);

            customParams.put("subServiceId", ctx.getSubServiceId());
            customParams.put("fmodeltypeid", fmodeltypeid);

            showParameter.setCustomParams(customParams);
            //设置为模态窗口打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    /**
     * 当点击重置默认查询条件的时候，要还原默认查询条件。
     */
    private void resetQueryCondition() {
        // Mutates the stored default in place: it is reset to page 1 with no ordering and then
        // made the current query. It stays null if no initial load ever stored a default.
        StandardFilterItemQuery defaultFilterItemQuery = ctx.getDefaultFilterItemQuery();
        if (defaultFilterItemQuery != null) {
            defaultFilterItemQuery.setCurrent(1L);
            defaultFilterItemQuery.setOrderByExpr(null);
        }
        ctx.setCurFilterItemQuery(defaultFilterItemQuery);
    }


    /**
     * 当切换模型类型的时候，重置查询条件，刷新图形显示等。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every field change reaches this method, including the dynamic filter fields, because
        // they set fireUpdEvt. Only a change of the scheme combo is acted on.
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_MODSCHEME_SELECT)) {
            // A cleared combo yields an empty id, which is still passed on as the fschemeid
            // parameter.
            String fmodeltypeid = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            // 以新选择的方案重新打开本窗口
            Map<String, Object> customParams = new HashMap<>();
            // Reopening the form in place reruns the full open sequence (preOpenForm,
            // getEntityType, afterCreateNewData) for the new scheme. Because fschemeid is always
            // present here, afterCreateNewData treats the reopened page as a non-initial load.
            customParams.put("fschemeid", fmodeltypeid);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ids_sf_std_model_analysis");
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * Fetches the app config from the remote service and caches its JSON under the appConfig page
     * cache key; getAppConfig checks this key first, so one fetch serves the whole page.
     */
    private String loadAppConfig(String subServiceId) {
        JSONObject dataJo = sfStandardService().appConfigGet(subServiceId);
        JSONObject appConfigJo = dataJo.getJSONObject(KEY_APP_CONFIG);

        String appConfigStr = appConfigJo.toJSONString();
        getCache().put(KEY_APP_CONFIG, appConfigStr);
        return appConfigStr;
    }

    /**
     * Cache-first lookup: the remote load happens only when the cached string is missing or empty.
     */
    private AppConfig getAppConfig(String subServiceId) {
        String appConfigStr = getCache().get(KEY_APP_CONFIG);

        if (StringUtils.isEmpty(appConfigStr)) {
            appConfigStr = loadAppConfig(subServiceId);
        }

        return JSONObject.parseObject(appConfigStr, AppConfig.class);
    }

    /**
     * Shows the scheme's dimension, period, length and value-type names in the header labels and
     * sets the current time granularity. It does nothing when the scheme id has no cached entry.
     */
    private void showCurrentModSelectAndFilterItem(String modelTypeId) {
        SfOnlineScheme sfOnlineScheme = getCache().getAsObject(
                KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + modelTypeId, SfOnlineScheme.class);
        if (sfOnlineScheme != null) {
            AppConfig appConfig = getAppConfig(ctx.getSubServiceId());

            String fconfigTag = sfOnlineScheme.getFconfigTag();
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);
            String orgDimName = schemeConfig.getDimName(appConfig, DimEnum.ORG);
            String custDimName = schemeConfig.getDimName(appConfig, DimEnum.CUST);
            String productDimName = schemeConfig.getDimName(appConfig, DimEnum.PRODUCT);
            //预测时间粒度多值预测方案默认取用销售预测时间粒度的第一个值作为默认值
            String fpretimetype = schemeConfig.getFtimegranularity().get(0);
            String predictPeriodName = schemeConfig.getFtimegranularityName(appConfig);
            String predictLengthName = String.valueOf(schemeConfig.getFpredictlength());
            String predictValueName = schemeConfig.getFvaluetypeName(appConfig);

            ctx.setCurPreTimeType(fpretimetype);

            // All three dimension panels are hidden first and then only those with a non-empty
            // name are shown again, so a panel from a previous scheme never stays visible.
            getView().setVisible(Boolean.FALSE, FLEX_ORG_DIM, FLEX_CUST_DIM, FLEX_PRODUCT_DIM);
            setLabelText(KEY_LABEL_ORG_DIM, orgDimName);
            if (!StringUtils.isEmpty(orgDimName)) {
                getView().setVisible(Boolean.TRUE, FLEX_ORG_DIM);
            }
            setLabelText(KEY_LABEL_CUST_DIM, custDimName);
            if (!StringUtils.isEmpty(custDimName)) {
                getView().setVisible(Boolean.TRUE, FLEX_CUST_DIM);
            }
            setLabelText(KEY_LABEL_PRODUCT_DIM, productDimName);
            if (!StringUtils.isEmpty(productDimName)) {
                getView().setVisible(Boolean.TRUE, FLEX_PRODUCT_DIM);
            }
            setLabelText(KEY_LABEL_PREDICT_PERIOD, predictPeriodName);
            setLabelText(KEY_LABEL_PREDICT_LENGTH, predictLengthName);
            setLabelText(KEY_LABEL_PREDICT_VALUE, predictValueName);
        }
    }

    /**
     * Only delegates to the base class; the model data is filled in afterCreateNewData.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * Loads the online schemes into the combo and the page cache. A null or empty list returns
     * early, leaving the combo empty and the header labels unset.
     */
    private void loadOnlineModelTypeList(RequestContext rc) {
        JSONArray dataJa = sfStandardService().getOnlineSchemeList(ctx.getSubServiceId());

        if (dataJa == null || dataJa.isEmpty()) {
            return;
        }

        List<SfOnlineScheme> sfOnlineSchemeList = dataJa.toJavaList(SfOnlineScheme.class);
        ComboEdit comboEdit = getControl(KEY_COMBO_MODSCHEME_SELECT);

        int len = sfOnlineSchemeList.size();
        List<ComboItem> data = new ArrayList<ComboItem>(len);

        Map<String, String> modSchemeSelectMap = new HashMap<>(len);

        for (int i =0; i<len; i++) {
            SfOnlineScheme sfOnlineScheme = sfOnlineSchemeList.get(i);

            String modelTypeId = String.valueOf(sfOnlineScheme.getFschemeid());

            // The current id is set only while it is empty, so the first scheme is chosen only
            // when no id came from the form parameters.
            if (StringUtils.isEmpty(ctx.getCurModelTypeId())) {
                ctx.setCurModelTypeId(modelTypeId);
            }
            // Each scheme is cached as JSON under prefix plus id; the map is written to the page
            // cache in one batch after the loop.
            modSchemeSelectMap.put(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + modelTypeId, JSONObject.toJSONString(sfOnlineScheme));

            LocaleString comboItemText = new LocaleString(sfOnlineScheme.getFname());
            ComboItem comboItem = new ComboItem(comboItemText, modelTypeId);

            data.add(comboItem);
        }
        comboEdit.setComboItems(data);

        getCache().put(modSchemeSelectMap);
        // Labels are shown for the current scheme, which may have been chosen just above.
        showCurrentModSelectAndFilterItem(ctx.getCurModelTypeId());
    }

    /**
     * Runs on a background thread and touches only ctx, never the view. A null response is stored
     * as the error marker so that the polling callback stops.
     */
    private void loadAnaYearTrendFromRemote(StandardFilterItemQuery filterItemQuery) {
        JSONObject dataJo = sfStandardService().getYearTrend(filterItemQuery);

        if (dataJo != null) {
            ctx.setCurAnaYearTrendData(dataJo.toJSONString());
        } else {
            ctx.setCurAnaYearTrendData(KEY_ERROR_DATA);
        }
    }

    /**
     * Sets the title from the response and delegates the drawing to modelAnalysisChart, labelled
     * with the scheme's value-type name. It does nothing when the control is not a PointLineChart.
     */
    private void refreshAnaYearTrend(JSONObject dataJo, StandardFilterItemQuery filterItemQuery) {

        Control yearTrendChart = getControl(KEY_POINTLINE_CHART_YEAR_TREND);

        if (yearTrendChart instanceof PointLineChart) {
            String subServiceId = ctx.getSubServiceId();
            setLabelText(KEY_LABEL_YEAR_TREND_TITLE, dataJo.getString("title"));
            PointLineChart pointLineChart = (PointLineChart)yearTrendChart;

            // When the value map is already cached, getValueByKey ignores this id and returns the
            // map built for the scheme in use when the page first created it.
            Map<String, Object>  map = getValueByKey(filterItemQuery.getFschemeid());
            AppConfig appConfig = getAppConfig(subServiceId);
            SchemeConfig schemeConfig = (SchemeConfig)map.get(KEY_SCHEME_CONFIG);
            String fvaluetypeName = schemeConfig.getFvaluetypeName(appConfig);
            modelAnalysisChart.refreshAnaYearTrend(dataJo, filterItemQuery, pointLineChart,  fvaluetypeName);
        }
    }

    /**
     * Same pattern as the year-trend loader: the JSON string or the error marker goes into ctx for
     * the polling callback.
     */
    private void loadAnaLastTrendFromRemote(StandardFilterItemQuery filterItemQuery) {
        JSONObject dataJo = sfStandardService().getLastTrend(filterItemQuery);
        if (dataJo != null) {
            ctx.setCurAnaLastTrendData(dataJo.toJSONString());
        } else {
            ctx.setCurAnaLastTrendData(KEY_ERROR_DATA);
        }
    }

    /**
     * Same pattern for the detail data that fills the grid.
     */
    private void loadAnaLastTrendDetailFromRemote(StandardFilterItemQuery filterItemQuery) {
        JSONObject dataJo = sfStandardService().getLastTrendDetail(filterItemQuery);
        if (dataJo != null) {
            ctx.setCurAnaLastTrendDetailData(dataJo.toJSONString());
        } else {
            ctx.setCurAnaLastTrendDetailData(KEY_ERROR_DATA);
        }
    }

    /**
     * Packs the recent-trend data for the custom chart control, adding the current query and time
     * granularity so that a bar click can send them back to customEvent.
     */
    private void setCustomChart(JSONObject dataJo) {
        Date now = new Date();
        HashMap<String, Object> customData = new HashMap<String, Object>();

        StandardFilterItemQuery filterItemQuery = ctx.getCurFilterItemQuery();
        // Each dimension value is rewritten in place to its String form in the query that ctx
        // returned.
        ArrayList<DimValuesDTO> list =(ArrayList<DimValuesDTO>) filterItemQuery.getFdimvaluesList();
        List<Object> values = null;

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                values = list.get(i).getValues();
                if (values != null) {
                    for (int j = 0; j < values.size(); j++) {
                        Object value = values.get(j);
                        if (value != null) {
                            values.set(j, String.valueOf(value));
                        }
                    }
                }
            }
        }
        // These two keys are exactly what customEvent reads from a barClick payload as filterQuery
        // and fpretimetype.
        dataJo.put("filterQuery", filterItemQuery);
        String fpretimetype = ctx.getCurPreTimeType();
        dataJo.put("fpretimetype", fpretimetype);

        customData.put("data", dataJo);
        // The timestamp and a unique code (page id plus a random UUID) differ on every call, so
        // each payload is distinct even when the data is the same.
        customData.put("timestamp", now.getTime());
        customData.put("chartType", "analysic_trend");
        customData.put("pageId", this.getView().getPageId());
        String uniqueCode = String.format("%s_%s", this.getView().getPageId(), UUID.randomUUID().toString());
        customData.put("uniqueCode", uniqueCode);

        CustomControl customControl = getControl(KEY_LAST_TREND_GRAPH1);
        customControl.setData(customData);
    }

    /**
     * Sets the detail title, then rebuilds the grid; the grid is filled from the string in ctx,
     * not from the object passed in here.
     */
    private void refreshAnaLastTrendDetail(JSONObject dataJo) {
        String title = dataJo.getString("title");
        setLabelText(KEY_LABEL_LAST_TREND_LIST_TITLE, title);
        this.showLastTrendDetailList();
    }

    /**
     * Expects JSON with ftimeList as the column headers and valueArray as the rows, each row
     * holding a label and a value array.
     */
    private void showLastTrendDetailList() {
        JSONObject dataJo = JSON.parseObject(ctx.getCurAnaLastTrendDetailData());
        JSONArray valueArrayJa = dataJo.getJSONArray("valueArray");
        JSONArray ftimeListJa = dataJo.getJSONArray("ftimeList");

        // Existing rows are removed first, so a response with no time list leaves the grid empty
        // instead of showing stale rows.
        getModel().deleteEntryData(KEY_ENTRY_ENTITY_LAST_TREND);
        if (ftimeListJa == null || ftimeListJa.isEmpty()) {
            return;
        }

        // One entry row is created per element of valueArray, and rowIndex maps each position to
        // its new row.
        int rowCount = valueArrayJa.size();
        int[] rowIndex = getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY_LAST_TREND, rowCount);
        EntryGrid entry = this.getView().getControl(KEY_ENTRY_ENTITY_LAST_TREND);

        // The grid has fixed columns value1 to value43; column i+1 is visible and titled only when
        // ftimeList has an element at i. For example, 12 times show value1 to value12 and hide
        // value13 to value43.
        for (int i = 0; i < 43; i++) {
            final int  finalI = i;
            boolean colVisible = finalI < ftimeListJa.size()? true : false; //只有在有值的范围内，是可见的

            // If the grid control is not found, only the header and visibility updates are
            // skipped; the rows below are still filled.
            Optional.ofNullable(entry).ifPresent(e -> {
                String valueColName = String.format("value%s", finalI+1);
                e.setColumnProperty(valueColName, "header", colVisible ? new LocaleString(ftimeListJa.getString(finalI)) : "");
                e.setColumnProperty(valueColName, "vi", colVisible);
            });
        }

        // The row label goes into statindicators, and value j of the row goes into column
        // value(j+1).
        for (int i = 0; i < rowCount; i++) {
            JSONObject valueJo = valueArrayJa.getJSONObject(i);
            JSONArray valueJa = valueJo.getJSONArray("value");

            getModel().setValue("statindicators", valueJo.getString("label"), rowIndex[i]);
            for (int j = 0; j < valueJa.size(); j++) {
                getModel().setValue(String.format("value%s", j+1), valueJa.getDouble(j), rowIndex[i]);
            }
        }
    }

    /**
     * Order matters here. The scheme id is set before initDimFilters and getValueByKey read it,
     * the filter controls exist before their values are set, and the sub-service id is stored in
     * ctx before loadOnlineModelTypeList and loadChartData read it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String filterItemQueryStr = (String) formShowParameter.getCustomParam(KEY_FILTER_ITEM_QUERY);
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");

        if (StringUtils.isNotEmpty(fschemeid)) {
            ctx.setCurModelTypeId(fschemeid);
        }

        // Builds one field control per filter id of the current scheme inside the filters
        // container.
        initDimFilters();  //初始化需要显示那些过滤界面

        StandardFilterItemQuery filterItemQuery = null;

        // Opened with a serialized query: the query becomes current, its scheme wins, and each
        // dimension's ids are written back into the matching filter fields.
        if (StringUtils.isNotEmpty(filterItemQueryStr)) {
            filterItemQuery = JSON.toJavaObject(JSON.parseObject(filterItemQueryStr), StandardFilterItemQuery.class);
            ctx.setCurFilterItemQuery(filterItemQuery);
            ctx.setCurModelTypeId(filterItemQuery.getFschemeid());
            List<DimValuesDTO> fdimvaluesList = filterItemQuery.getFdimvaluesList();

            Map<String, Object>  map = getValueByKey(fschemeid);
            SchemeConfig schemeConfig = (SchemeConfig)map.get(KEY_SCHEME_CONFIG);
            AppConfig appConfig = (AppConfig)map.get(KEY_APP_CONFIG);
            Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);

            List<String> bdFilterList = (List<String>)map.get(KEY_BD_FILTER_ID_LIST);
            List<String> mulbdFilterList = (List<String>)map.get(KEY_MULBD_FILTER_ID_LIST);

            if (CollectionUtils.isNotEmpty(fdimvaluesList)) {
                for (int i = 0; i < fdimvaluesList.size(); i++) {
                    DimValuesDTO dimValuesDTO = fdimvaluesList.get(i);
                    String labelId = dimValuesDTO.getLabelId();
                    List<Object> valueList = dimValuesDTO.getValues();
                    if (CollectionUtils.isNotEmpty(valueList)) {
                        Ftype ftype = fidFtypeMap.get(labelId);
                        // Values may arrive as strings, since setCustomChart converts them, so
                        // each goes through String.valueOf before Long.parseLong.
                        List<Long> pkList = valueList.stream().map(s -> Long.parseLong(String.valueOf(s))).collect(Collectors.toList());

                        Object[] values = pkList.toArray(new Object[pkList.size()]);

                        // Dimensions whose field type has no entity id are skipped.
                        String fentityid = ftype.getFentityid();
                        if (StringUtils.isNotEmpty(fentityid)) {
                            // Multi-value fields take the whole id array; single-value fields take
                            // only the first id.
                            if (mulbdFilterList.contains(labelId)) {
                                getModel().setValue(labelId, values);
                                getView().updateView(labelId);
                            } else if (bdFilterList.contains(labelId)) {
                                getModel().setValue(labelId, values[0]);
                                getView().updateView(labelId);
                            }
                        }
                    }
                }

            }
        }

        // The sub-service id is resolved again from the tenant and app services and stored in ctx
        // for the loaders that follow.
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);

        ctx.setSubServiceId(subServiceId);
        this.loadOnlineModelTypeList( rc);
        // isInit is true only when no fschemeid parameter was passed, and only then is the loaded
        // query stored as the reset default. A page reopened by a combo change always carries the
        // parameter, even an empty one.
        this.loadChartData(fschemeid == null, filterItemQuery);

        // The combo is set after its items have been filled and the current id has been chosen.
        getModel().setValue(KEY_COMBO_MODSCHEME_SELECT, ctx.getCurModelTypeId());
    }

    /**
     * 加载三张图标的数据，如果是初始化则设置加载默认查询条件。
     */
    private void loadChartData(boolean isInit, StandardFilterItemQuery filterItemQuery) {
        // Without a query, a new empty one is created; scheme and sub-service ids always come from
        // ctx, overriding whatever the query carried.
        if (filterItemQuery == null) {
            filterItemQuery = new StandardFilterItemQuery();
        }
        filterItemQuery.setFschemeid(ctx.getCurModelTypeId());
        filterItemQuery.setSubServiceId(ctx.getSubServiceId());

        List<DimValuesDTO> fdimvaluesList = filterItemQuery.getFdimvaluesList();
        // Only an empty dimension list triggers the defaults, so a query restored from a parameter
        // or built by refresh keeps its own values.
        if (CollectionUtils.isEmpty(fdimvaluesList)) {
            //根据extraInfo中的值来设置默认值
            this.setDimDefaultValue(filterItemQuery);
        }

        // The same object is stored as current and, on the initial load, as default, so later
        // changes to one are seen through the other.
        ctx.setCurFilterItemQuery(filterItemQuery);
        if (isInit) {
            ctx.setDefaultFilterItemQuery(filterItemQuery);
        }

        // The loading mask and all four callbacks are registered before the fetches start; each
        // data callback keeps re-queuing until its fetch has written a result.
        FormTools.showLoading(getView(), getView().getPageId(), null);
        getView().addClientCallBack(ModelAnalysisFormPlugin.KEY_LOAD_ANA_YEAR_TREND);
        getView().addClientCallBack(ModelAnalysisFormPlugin.KEY_LOAD_ANA_LAST_TREND);
        getView().addClientCallBack(ModelAnalysisFormPlugin.KEY_LOAD_ANA_LAST_TREND_DETAIL);
        getView().addClientCallBack(ModelAnalysisFormPlugin.KEY_CHECK_AND_HIDE_LOADING);
        // Emptying the ctx strings makes the callbacks poll instead of rendering the previous
        // results.
        clearData();
        // Saves the query and the cleared data before the threads start; each thread saves again
        // after writing its result.
        getCache().saveChanges();

        StandardFilterItemQuery finalFilterItemQuery = filterItemQuery;
        // The three fetches run independently and can finish in any order; each callback waits
        // only for its own result.
        ThreadUtils.execute(() -> {
            loadAnaYearTrendFromRemote(finalFilterItemQuery);
            getCache().saveChanges();
        });

        ThreadUtils.execute(() -> {
            loadAnaLastTrendFromRemote(finalFilterItemQuery);
            getCache().saveChanges();
        });
        ThreadUtils.execute(() -> {
            loadAnaLastTrendDetailFromRemote(finalFilterItemQuery);
            getCache().saveChanges();
        });
    }

    /**
     * Builds default dimension values from the sub-service's extraInfo JSON, which is keyed by
     * scheme id and then by filter id. If extraInfo is empty, it asks the remote service instead.
     * With no defaults found, the query keeps an empty dimension list.
     */
    private void setDimDefaultValue(StandardFilterItemQuery filterItemQuery) {
        JSONObject resultJo = dataAppService().getSubService(ctx.getSubServiceId());
        String extraInfo = resultJo.getString("extraInfo");
        Map<String, Object>  map = getValueByKey(ctx.getCurModelTypeId());
        List<String> preDimList = new ArrayList<>(5);

        List<String> bdFilterList = (List<String>)map.get(KEY_BD_FILTER_ID_LIST);
        List<String> mulbdFilterList = (List<String>)map.get(KEY_MULBD_FILTER_ID_LIST);
        // Multi-value ids come first, then single-value ids, so the defaults follow the same order
        // as the filter controls.
        preDimList.addAll(mulbdFilterList);
        preDimList.addAll(bdFilterList);

        JSONObject extraInfoJo = null;
        if (StringUtils.isNotEmpty(extraInfo)) {
            extraInfoJo = JSONObject.parseObject(extraInfo).getJSONObject(ctx.getCurModelTypeId());
        } else {
            extraInfoJo = sfStandardService().getAnaExtraInfo(filterItemQuery);
        }

        // A null result leaves both the query and the fields unchanged.
        if (extraInfoJo == null) {
            return;
        }

        List<DimValuesDTO> fdimvaluesList = new ArrayList<>(5);
        for (String labelId : preDimList) {
            // getLongValue yields 0 for a missing filter id, so every filter still gets a
            // one-element list.
            Long value = extraInfoJo.getLongValue(labelId);
            List<Object> valueList = Collections.singletonList(value);
            DimValuesDTO dimValuesDTO = new DimValuesDTO();
            dimValuesDTO.setLabelId(labelId);
            dimValuesDTO.setValues(valueList);

            fdimvaluesList.add(dimValuesDTO);

            //需要同时更新下界面上的值
            if (CollectionUtils.containsAny(mulbdFilterList, labelId)) {
                getModel().setValue(labelId, valueList.toArray(new Object[valueList.size()]));
                getView().updateView(labelId);
            } else if (CollectionUtils.containsAny(bdFilterList, labelId)) {
                getModel().setValue(labelId, value);
                getView().updateView(labelId);
            }
        }
        // The dimension values shown on screen and those sent in the query are set from the same
        // defaults.
        filterItemQuery.setFdimvaluesList(fdimvaluesList);
    }

    /**
     * Empty strings in ctx mean "not loaded yet" to the callbacks; the detail title label and both
     * charts are cleared as well.
     */
    private void clearData() {
        ctx.setCurAnaYearTrendData(StringUtils.EMPTY);
        ctx.setCurAnaLastTrendData(StringUtils.EMPTY);
        ctx.setCurAnaLastTrendDetailData(StringUtils.EMPTY);
        setLabelText(KEY_LABEL_PREDICT_DETAIL_TITLE, StringUtils.EMPTY);
        clearChartData(ModelAnalysisFormPlugin.KEY_POINTLINE_CHART_YEAR_TREND,
                       ModelAnalysisFormPlugin.KEY_CUSTOME_CHART_LAST_TREND);
    }

    /**
     * 清空图表的数据
     *
     * @param keys 图表的key数组。
     */
    private void clearChartData(String... keys) {
        // Each key must name a control of type Chart, because the cast happens on assignment.
        for (String key : keys) {
            Chart chart = getControl(key);
            chart.clearData();
            chart.refresh();
        }
    }

    /**
     * Intentionally empty; it only satisfies the listener interface.
     */
    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Only Cancel on the message box with this callback id closes the view; every other result
     * keeps the page open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(KEY_BTN_UN_ONLINE_OK, messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            this.getView().close();
        }
    }

    /**
     * Decides before opening whether the page can be shown at all. If the app is not online, or no
     * tenant is found, opening is cancelled and the parent page cache is flagged under is_online_
     * plus the form id.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();

        boolean isOnline = false;
        if (tenantDTO != null) {
            isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        }
        if (!isOnline) {
            e.setCancel(true);//取消打开页面
            Object source = e.getSource();
            // When the source is not a FormShowParameter, opening is still cancelled but no flag
            // is written.
            if (!(source instanceof FormShowParameter)) {
                return;
            }
            FormShowParameter fsp = (FormShowParameter)source;
            String parentPageId = fsp.getParentPageId();
            IdsPageCache parentCache = new IdsPageCache(parentPageId);
            parentCache.put("is_online_" + fsp.getFormId(), "false");
            parentCache.saveChanges();
        } else {

            //当已上线时，在此处以不缓存subServiceId的方式重新查询一次方案列表，
            //若方案为空，则取消打开页面
            String subServiceId = getSubServiceIdWithNoCache();

            // When the app is online but has no online scheme, opening is cancelled and the parent
            // page is flagged under is_scheme_online_ plus the form id instead.
            JSONArray dataJa = sfStandardService().getOnlineSchemeList(subServiceId);
            if (dataJa == null || dataJa.size() == 0) {
                e.setCancel(true);//取消打开页面
                Object source = e.getSource();
                if (!(source instanceof FormShowParameter)) {
                    return;
                }
                FormShowParameter fsp = (FormShowParameter)source;
                String parentPageId = fsp.getParentPageId();
                IdsPageCache parentCache = new IdsPageCache(parentPageId);
                parentCache.put("is_scheme_online_" + fsp.getFormId(), "false");
                parentCache.saveChanges();
            }
        }
    }

    /**
     * Each callback reads all three data strings fresh from ctx and routes to the handler for its
     * name; an empty name is ignored.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();

        if (StringUtils.isEmpty(name)) {
            return;
        }

        String anaYearTrendData = ctx.getCurAnaYearTrendData();
        String anaLastTrendData = ctx.getCurAnaLastTrendData();
        String anaLastTrendDetailData = ctx.getCurAnaLastTrendDetailData();
        switch (name) {
            case ModelAnalysisFormPlugin.KEY_LOAD_ANA_YEAR_TREND:
                clientCallBackLoadAnaYearTrend(name, anaYearTrendData);
                break;
            case ModelAnalysisFormPlugin.KEY_LOAD_ANA_LAST_TREND:
                clientCallBackLoadAnaLastTrend(name, anaLastTrendData);
                break;
            case ModelAnalysisFormPlugin.KEY_LOAD_ANA_LAST_TREND_DETAIL:
                clientCallBackLoadAnaLastTrendDetail(name, anaLastTrendDetailData);
                break;
            case ModelAnalysisFormPlugin.KEY_CHECK_AND_HIDE_LOADING:
                clientCallBackCheckAndHideLoading(name, anaYearTrendData, anaLastTrendData);
                break;
            default:
        }
    }

    /**
     * Returns a delay between 300 and 599; the random part spreads the retries of the several
     * polling callbacks apart.
     */
    private int getCallBackDuration() {
        //增加等待和随机值
        return ModelAnalysisFormPlugin.CALL_BACK_DEFAULT_DURATION + RandomUtils.nextInt(ModelAnalysisFormPlugin.CALL_BACK_DEFAULT_DURATION);
    }

    /**
     * Only the two charts are awaited, so the detail grid may still be polling after the mask is
     * gone. The error marker counts as non-empty, so the mask also hides after a failed fetch.
     */
    private void clientCallBackCheckAndHideLoading(String name, String anaYearTrendData, String anaLastTrendData) {
        //直到获取到两个图表的值，再取消loading
        if (StringUtils.isNotEmpty(anaYearTrendData) && StringUtils.isNotEmpty(anaLastTrendData)) {
            FormTools.hideLoading(getView(), getView().getPageId());
        } else {
            getView().addClientCallBack(name, getCallBackDuration());
        }
    }

    /**
     * Empty means the fetch has not finished, so the callback re-queues itself; the error marker
     * ends polling without touching the grid.
     */
    private void clientCallBackLoadAnaLastTrendDetail(String name, String anaLastTrendDetailData) {
        if (StringUtils.isEmpty(anaLastTrendDetailData)) {
            getView().addClientCallBack(name, getCallBackDuration());
        } else {
            if (!ModelAnalysisFormPlugin.KEY_ERROR_DATA.equals(anaLastTrendDetailData)) {
                refreshAnaLastTrendDetail(JSON.parseObject(anaLastTrendDetailData));
            }
        }
    }

    /**
     * Same polling rule for the recent-trend chart.
     */
    private void clientCallBackLoadAnaLastTrend(String name, String anaLastTrendData) {
        if (StringUtils.isEmpty(anaLastTrendData)) {
            getView().addClientCallBack(name, getCallBackDuration());
        } else {
            if (!ModelAnalysisFormPlugin.KEY_ERROR_DATA.equals(anaLastTrendData)) {
                setCustomChart(JSON.parseObject(anaLastTrendData));
            }
        }
    }

    /**
     * Same polling rule; the chart is drawn against the current query from ctx.
     */
    private void clientCallBackLoadAnaYearTrend(String name, String anaYearTrendData) {
        if (StringUtils.isEmpty(anaYearTrendData)) {  //取不到数据，则继续发起回调
            getView().addClientCallBack(name, getCallBackDuration());
        } else { //否则，刷新年度趋势图
            if (!ModelAnalysisFormPlugin.KEY_ERROR_DATA.equals(anaYearTrendData)) {
                StandardFilterItemQuery currentFilterItemQuery = ctx.getCurFilterItemQuery();
                refreshAnaYearTrend(JSON.parseObject(anaYearTrendData), currentFilterItemQuery);
            }
        }
    }

    /**
     * 初始化所有的维度过滤条件。
     */
    public void initDimFilters() {
        // Adds a multi-value basedata field for each multi-value filter id, then a single-value
        // one for each single-value id. Their keys equal the property names that getEntityType
        // registered and the keys that onGetControl serves.
        Container container = getView().getControl(KEY_FLEXFILTERS);
        List<Map<String, Object>> items = new ArrayList<>();

        Map<String, Object>  map = getValueByKey(ctx.getCurModelTypeId());
        SchemeConfig schemeConfig = (SchemeConfig)map.get(KEY_SCHEME_CONFIG);
        AppConfig appConfig = (AppConfig)map.get(KEY_APP_CONFIG);
        Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
        List<String> mulbdFilterList = (List<String>)map.get(KEY_MULBD_FILTER_ID_LIST);

        // Each filter id is looked up in the scheme's id-to-field-type map to get its name and
        // entity.
        if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
        for (String fdimid : mulbdFilterList) {
            Ftype ftype = fidFtypeMap.get(fdimid);
            FieldAp fieldAp = this.createDynamicFieldAp(ftype);
            items.add(fieldAp.createControl());
            }
        }

        List<String> bdFilterList = (List<String>)map.get(KEY_BD_FILTER_ID_LIST);
        if (CollectionUtils.isNotEmpty(bdFilterList)) {
            for (String fdimid : bdFilterList) {
                Ftype ftype = fidFtypeMap.get(fdimid);
                FieldAp fieldAp = this.createDynamicBdFieldAp(ftype);
                items.add(fieldAp.createControl());
            }
        }
        // All controls are added in one call after both lists are built.
        container.addControls(items);
    }

    /**
     * 通过控件注册信息构造动态多值控件类型
     *
     * @param ftype 控件注册信息
     * @return 实例化的多值控件参数。
     */
    private FieldAp createDynamicFieldAp(Ftype ftype){
        String fid = ftype.getFid();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(fid);
        fieldAp.setKey(fid);
        fieldAp.setName(new LocaleString(ftype.getFname()));
        // With fireUpdEvt set, every change is posted back to the server and reaches
        // propertyChanged.
        fieldAp.setFireUpdEvt(true);
        MulBasedataField ba = new MulBasedataField();
        ba.setId(fid);
        ba.setKey(fid);
        ba.setBaseEntityId(ftype.getFentityid());
        ba.setOrgFuncs(ftype.getForgfuncid());
        fieldAp.setField(ba);
        return fieldAp;
    }

    /**
     * Single-value counterpart of createDynamicFieldAp; it sets no org functions.
     */
    private FieldAp createDynamicBdFieldAp(Ftype ftype){
        String fid = ftype.getFid();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(fid);
        fieldAp.setKey(fid);
        fieldAp.setName(new LocaleString(ftype.getFname()));
        fieldAp.setFireUpdEvt(true);
        BasedataField ba = new BasedataField();
        ba.setId(fid);
        ba.setKey(fid);
        ba.setBaseEntityId(ftype.getFentityid());
        fieldAp.setField(ba);
        return fieldAp;
    }

    /**
     * Supplies edit controls for the runtime filter keys, which the form metadata does not define;
     * any other key is left to the base class.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The lists come from the value map; once that map is cached, the id passed here is not
        // consulted.
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object>  map = getValueByKey(fschemeid);
        List<String> mulbdFilterList = (List<String>)map.get(KEY_MULBD_FILTER_ID_LIST);
        List<String> bdFilterList = (List<String>)map.get(KEY_BD_FILTER_ID_LIST);
        // Multi-value keys get a MulBasedataEdit and single-value keys a BasedataEdit, each bound
        // to this view.
        if (CollectionUtils.isNotEmpty(mulbdFilterList) && mulbdFilterList.contains(key)) {
            MulBasedataEdit basedataEdit = new MulBasedataEdit();
            basedataEdit.setKey(key);
            basedataEdit.setView(this.getView());
            e.setControl(basedataEdit);
        } else if (CollectionUtils.isNotEmpty(bdFilterList) && bdFilterList.contains(key)) {
            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setKey(key);
            basedataEdit.setView(this.getView());
            e.setControl(basedataEdit);
        }
    }

    /**
     * Returns the page's value map, building it on the first call. On later calls the argument is
     * ignored and the cached map is returned with its entries re-parsed into typed objects.
     */
    private Map<String, Object> getValueByKey(String fschemeid) {

        // Each call reads a new copy from the page cache and converts it in place. Replacing
        // existing keys does not change the key set being iterated, and the single-value id list
        // is left as deserialized.
        Map<String, Object> map = getValueMap();
        if (map != null) {
            for(String key :  map.keySet()) {
                if (key.equalsIgnoreCase(KEY_MULBD_FILTER_ID_LIST)) {
                    List<String> mulbdFilterList = JSONArray.parseArray(JSONObject.toJSONString(map.get(KEY_MULBD_FILTER_ID_LIST)), String.class);
                    map.put(KEY_MULBD_FILTER_ID_LIST, mulbdFilterList);
                    continue;
                }

                if (key.equalsIgnoreCase(KEY_SCHEME_CONFIG)) {
                    SchemeConfig schemeConfig = JSONObject.parseObject(JSONObject.toJSONString(map.get(KEY_SCHEME_CONFIG)), SchemeConfig.class);
                    map.put(KEY_SCHEME_CONFIG, schemeConfig);
                    continue;
                }

                if (key.equalsIgnoreCase(KEY_APP_CONFIG)) {
                    AppConfig appConfig = JSONObject.parseObject(JSONObject.toJSONString(map.get(KEY_APP_CONFIG)), AppConfig.class);
                    map.put(KEY_APP_CONFIG, appConfig);
                    continue;
                }

                // The scheme id is put back unchanged.
                if (key.equalsIgnoreCase("fschemeid")) {
                    map.put("fschemeid", map.get("fschemeid"));
                    continue;
                }

                if(key.equalsIgnoreCase(KEY_CURRENT_SCHEME)){
                    SfOnlineScheme sfOnlineScheme = JSONObject.parseObject(JSONObject.toJSONString(map.get(KEY_CURRENT_SCHEME)), SfOnlineScheme.class);
                    map.put(KEY_CURRENT_SCHEME, sfOnlineScheme);
                    continue;
                }
            }
        } else {
            // Cache miss: loads the online schemes, picks the requested one or the first, and
            // derives the two filter id lists from its config.
            map =  new HashMap<>(4);
            String subServiceId = getSubServiceIdWithNoCache();
            JSONArray dataJa = sfStandardService().getOnlineSchemeList(subServiceId);
            List<SfOnlineScheme> sfOnlineSchemeList = dataJa.toJavaList(SfOnlineScheme.class);
            // The first online scheme is used only when no id was given.
            if(StringUtils.isEmpty(fschemeid) && CollectionUtils.isNotEmpty(sfOnlineSchemeList)){
                fschemeid = String.valueOf(sfOnlineSchemeList.get(0).getFschemeid());
            }
            // A non-numeric or empty id throws NumberFormatException here, and the next line
            // throws NoSuchElementException when no scheme matches.
            Integer finalFschemeid = Integer.parseInt(fschemeid);
            SfOnlineScheme sfOnlineScheme = sfOnlineSchemeList.stream().filter(e -> e.getFschemeid().equals(finalFschemeid)).findFirst().get();

            AppConfig appConfig = getAppConfig(subServiceId);
            String fconfigTag = sfOnlineScheme.getFconfigTag();
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);

            // The last dimension of the scheme's data source and template decides which filters
            // are single-value.
            Fdim lastDim = SfAppConfigUtils.getLastDim(appConfig, schemeConfig.getFdatasource(),
                    schemeConfig.getFschemetemplate());

            List<String> mulbdFilterList = new ArrayList<>();
            List<String> bdFilterList = new ArrayList<>();
            // Filter ids of the dimension whose id equals the last dimension's fid become
            // single-value fields, and all other dimensions' ids become multi-value. For example,
            // if the last dimension matches PRODUCT, the product filters are single-value and the
            // org and customer filters are multi-value.
            for (DimEnum dim : DimEnum.values()) {
                List<String> fdimidList = schemeConfig.getFidListByDim(dim.getId(), appConfig);

                if (dim.getId().equalsIgnoreCase(lastDim.getFid())) {
                    if (CollectionUtils.isNotEmpty(fdimidList)) {
                        bdFilterList.addAll(fdimidList);
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(fdimidList)) {
                        mulbdFilterList.addAll(fdimidList);
                    }
                }
            }

            map.put(KEY_MULBD_FILTER_ID_LIST, mulbdFilterList);
            map.put(KEY_BD_FILTER_ID_LIST, bdFilterList);
            map.put(KEY_SCHEME_CONFIG, schemeConfig);
            map.put(KEY_APP_CONFIG, appConfig);
            map.put("fschemeid", fschemeid);
            map.put(KEY_CURRENT_SCHEME, sfOnlineScheme);
            // Only this path writes the cache, so later calls on the same page reuse the map.
            getCache().put(CACHE_KEY_VALUE_MAP,  JSONObject.toJSONString(map));
        }
        // On the build path the map returned already holds typed objects, with no re-parsing
        // needed.
        return map;
    }

    /**
     * Gives the form a cloned entity type with properties added for the runtime filter fields, so
     * the model can hold their values under the filter ids.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object>  map = getValueByKey(fschemeid);
        // The id is taken from the value map, which has already fallen back to the first online
        // scheme when the parameter was empty.
        fschemeid = (String)map.get("fschemeid");
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        // The original type is cloned rather than changed; a clone failure is rethrown as a
        // KDException.
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneException) {
            throw new KDException(cloneException, new ErrorCode("LoadCustomControlMetasSample", cloneException.getMessage()), new Object[0]);
        }
        // Adds nothing when the resolved id is empty.
        registBasedataEntityType(newMainType, fschemeid);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers one property per filter id. Multi-value ids become MulBasedataProp collections
     * over a small row type; single-value ids become BasedataProp fields with an id property on
     * the main type. All are marked dbIgnore.
     */
    private void registBasedataEntityType(MainEntityType newMainType, String fschemeid) {
        if (StringUtils.isNotEmpty(fschemeid)) {
            Map<String, Object> map = getValueByKey(fschemeid);
            SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
            AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);
            Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
            List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
            // Each multi-value collection's row type is built by registerProperties and named
            // after the filter id.
            if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
                for (String key : mulbdFilterList) {
                    Ftype ftype = fidFtypeMap.get(key);
                    DynamicObjectType type = new DynamicObjectType(key);
                    type.setDbIgnore(false);
                    registerProperties(type, ftype);
                    MulBasedataProp prop = new MulBasedataProp(key, type);
                    prop.setDbIgnore(true);
                    prop.setBaseEntityId(ftype.getFentityid());
                    prop.setOrgFunc(ftype.getForgfuncid());
                    prop.setName(key);
                    prop.setDbIgnore(true);
                    prop.setDisplayName(new LocaleString(ftype.getFname()));
                    prop.setGroupControl(false);
                    newMainType.registerCollectionProperty(prop);
                }
            }

            // Single-value ids become plain basedata fields named after the field type's fid.
            List<String> bdFilterList = (List<String>) map.get(KEY_BD_FILTER_ID_LIST);
            if (CollectionUtils.isNotEmpty(bdFilterList)) {
                for (String key : bdFilterList) {
                    Ftype ftype = fidFtypeMap.get(key);
                    // The reference property is registered inside createBasedataProp; only the
                    // complex property is registered here.
                    BasedataProp bdMatProp = createBasedataProp(newMainType, ftype.getFid(), ftype.getFentityid());
                    newMainType.registerComplexProperty(bdMatProp);
                }
            }
        }
    }

    /**
     * Builds a basedata property over the given entity, plus a companion property fieldKey plus
     * _id that holds the referenced primary key; both are marked dbIgnore.
     */
    private BasedataProp createBasedataProp(MainEntityType newMainType,  String fieldKey, String baseEntityId) {
        BasedataProp bdMatProp = new BasedataProp();
        bdMatProp.setDbIgnore(true);
        bdMatProp.setBaseEntityId(baseEntityId);
        bdMatProp.setName(fieldKey);
        bdMatProp.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        // The reference id property is added to the main type and linked to the basedata property
        // by name, so the model can store the selected id.
        DynamicSimpleProperty pMatRefId = bdMatProp.createRefIDProp();
        pMatRefId.setPrimaryKey(false);
        pMatRefId.setName(fieldKey+"_id");
        pMatRefId.setDbIgnore(true);
        bdMatProp.setRefIdProp(pMatRefId);
        bdMatProp.setRefIdPropName(fieldKey +"_id");
        newMainType.addProperty(pMatRefId);
        return bdMatProp;
    }

    /**
     * Defines each row of a multi-value collection: a Long primary key pkid and a basedata field
     * fbasedataid pointing at the filter's entity and shown by its name property.
     */
    private void registerProperties(DynamicObjectType type, Ftype ftype) {
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);

        // The base entity id is taken from the loaded entity type's name, which also serves as the
        // field's complex type.
        BasedataProp baseProp = new BasedataProp();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ftype.getFentityid());
        baseProp.setBaseEntityId(dt.getName());
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDisplayProp("name");
        baseProp.setDisplayName(new LocaleString(ftype.getFname()));
        baseProp.setEditSearchProp("name");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(dt);
        // The row's reference id is stored as fbasedataid_id and registered both as the basedata
        // field's reference and as a simple property of the row.
        String key_ref = "fbasedataid_id";
        DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
        refIdProp.setName(key_ref);
        refIdProp.setAlias("FBasedataId");
        refIdProp.setDbIgnore(false);
        baseProp.setRefIdProp(refIdProp);
        baseProp.setRefIdPropName(key_ref);
        type.registerComplexProperty(baseProp);
        type.registerSimpleProperty(refIdProp);
    }

}
