/*
 * Builds a paged, read-only detail list of forecast results for one online forecast scheme, with
 * dimension filters, a date range, summaries and an export. preOpenForm cancels opening when the
 * app or any online scheme is missing. getEntityType, loadCustomControlMetas, onGetControl and
 * beforeBindData then shape grid columns and filter fields from the remote field list and from the
 * scheme data returned by getValueByKey. afterCreateNewData fills ctx, the scheme combo and the
 * first page, after which clicks refresh, reset, toggle the filter panel or export. State is
 * shared through the page cache and through ctx.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.AppCache;
import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.cache.SessionCache;
import kd.ai.ids.core.entity.model.sf.std.AppConfig;
import kd.ai.ids.core.entity.model.sf.std.Ftype;
import kd.ai.ids.core.entity.model.sf.std.ListCol;
import kd.ai.ids.core.entity.model.sf.std.SchemeConfig;
import kd.ai.ids.core.entity.model.sf.std.SfOnlineScheme;
import kd.ai.ids.core.enumtype.ClientProperitesEnum;
import kd.ai.ids.core.enumtype.DimEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.enumtype.sf.std.CosmicControlType;
import kd.ai.ids.core.query.sf.std.DimValuesDTO;
import kd.ai.ids.core.query.sf.std.StandardFilterItemQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.DynamicObjectUtils;
import kd.ai.ids.core.utils.SfAppConfigUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.job.IdsJobForm;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 功能：标准预测模型-结果明细列表插件类
 * 功能覆盖点：
 * 1. 结果明细列表加载数据，及按过滤项查询数据
 * 2. 结果明细列表导出，超过100万条不支持导出
 * 3. 预测模型变更过滤项变更
 */
public class PredictDetailListPlugin extends BaseFormPlugin {

    /**
     * 缓存用户选择的预测模型数据的key前缀，value为对应SfOnlineScheme的JSON对象
     */
    public static final String KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP = "modSchemeSelectMap_";
    /**
     * Page-cache key under which the JSON of the latest query is written by loadChartData,
     * resetQueryCondition and afterCreateNewData, each time right before the same query is handed
     * to ctx.
     */
    public static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";
    /**
     * Callback id checked in confirmCallBack, where a Cancel result closes the whole view instead
     * of running any query.
     */
    private static final String KEY_BTN_UN_ONLINE_OK = "btnunonlineok";
    private static final String KEY_BTN_REFRESH = "btnrefresh";
    private static final String KEY_BTN_RESET = "btnreset";
    private static final String KEY_BTN_EXPORT = "btnexport";
    private static final String KEY_COMBO_MOD_SCHEME_SELECT = "combomodschemeselect";
    private static final String KEY_LABEL_ORG_DIM = "labelorgdim";
    private static final String KEY_LABEL_CUST_DIM = "labelcustdim";
    private static final String KEY_LABEL_PRODUCT_DIM = "labelproductdim";
    private static final String KEY_LABEL_PREDICT_PERIOD = "labelpredictperiod";
    private static final String KEY_LABEL_PREDICT_LENGTH = "labelpredictlength";
    private static final String KEY_LABEL_PREDICT_VALUE = "labelpredictvalue";
    private static final String KEY_DATARANGEEDIT_TIME = "daterangeedittime";
    private static final String KEY_LABEL_LASTUPDATETIME = "labellastupdatetime";
    /**
     * 当前会话上下文
     */
    private ModelAnalysisContext ctx = null;
    private static final String KEY_FILTER_ITEM_QUERY = "filterItemQuery";
    private static final String KEY_FLEX_FILTER = "flexfilter";
    private static final String KEY_BTN_FILTER = "btnfilter";
    private static final String KEY_VECTOR_FILTER = "vectorfilter";
    /**
     * Key of the fold state of the filter panel, kept in AppCache rather than the page cache so it
     * outlives a single page; it holds "true" or "false", and an absent value is read as folded.
     */
    private static final String KEY_IS_FOLD_FILTER = "isFoldFilter";
    private static final String TASK_CLOSE_BACK = "taskcloseback";
    private static final String FLEX_ORG_DIM = "flexorgdim";
    private static final String FLEX_CUST_DIM = "flexcustdim";
    private static final String FLEX_PRODUCT_DIM = "flexproductdim";
    private static final String KEY_FLEXFILTERS = "flexfilters";
    /**
     * Key, inside the cached value map, of the ordered list of dimension field ids; the order
     * follows DimEnum.values(), so index 0 is the dimension that exportList requires as a filter
     * and the last index marks the most detailed column in onGetControl.
     */
    private static final String KEY_MULBD_FILTER_ID_LIST = "mulbdFilterIdList";
    private static final String KEY_SCHEME_CONFIG = "schemeConfig";
    private static final String KEY_APP_CONFIG = "appConfig";
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Page-cache key of the JSON map built by getValueByKey, holding the dimension id list, scheme
     * config, app config and resolved scheme id.
     */
    private static final String CACHE_KEY_VALUE_MAP = "valueMap";

    /**
     * Always calls the tenant and data-app services remotely and caches nothing, so it can be used
     * in hooks that run before the page cache holds a sub-service id, such as preOpenForm and the
     * entity-type hooks.
     */
    private String getSubServiceIdWithNoCache() {
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());

        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        return dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
    }

    /**
     * Caches the tenant as JSON under "tenantDTO"; a null result is not cached, so the next call
     * asks the service again.
     */
    public TenantDTO getTenantDTO() {
        String tenantJson = getCache().get("tenantDTO");
        if (StringUtils.isEmpty(tenantJson)) {
            //通过数据中心的【产品项目】接口获取当前租户，
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            if (tenantDTO != null) {
                getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(tenantJson, TenantDTO.class);
        }
    }

    /**
     * Cached variant used by onGetControl; when the tenant cannot be resolved it returns the empty
     * cached value and stores nothing, so a later call retries the lookup.
     */
    private String getSubServiceId() {
        String subServiceId = getCache().get("subServiceId");
        if (org.apache.commons.lang3.StringUtils.isEmpty(subServiceId)) {
            RequestContext rc = RequestContext.get();
            String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
            //通过数据中心的【产品项目】接口获取当前租户，
            TenantDTO tenantDTO = getTenantDTO();
            if (tenantDTO != null) {
                subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
                getCache().put("subServiceId", subServiceId);
            }
        }
        return subServiceId;
    }
    /**
     * Returns the raw map deserialized from the cache, or null when getValueByKey has not yet
     * stored it; its nested values are not yet typed, which is why getValueByKey converts them
     * again.
     */
    private Map<String, Object> getValueMap() {
        return getCache().getAsObject(CACHE_KEY_VALUE_MAP, Map.class);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Marks the entry grid as a custom control so its column metadata comes from
        // loadCustomControlMetas and its runtime control from onGetControl; ctx is rebuilt on
        // every initialize over the page cache, so anything it must keep between requests has to
        // live in that cache.
        this.getView().addCustomControls(new String[]{KEY_ENTRYENTITY});
        this.ctx = new ModelAnalysisContext(getCache());
    }

    /**
     * 注册结果明细插件各控件事件
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The filter button and the arrow icon next to it both toggle the same panel; the
        // remaining keys are refresh, reset and export.
        addClickListeners(new String[]{KEY_BTN_REFRESH, KEY_BTN_RESET, KEY_BTN_FILTER, KEY_VECTOR_FILTER, KEY_BTN_EXPORT});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey) {
            //查询刷新
            case KEY_BTN_REFRESH:
                // Refresh keeps the paging, sort and filter fields of the current query and only
                // replaces the dimension values, read as primary keys from each dynamic
                // multi-select field in filter-list order, so entry 0 always belongs to the first
                // dimension as exportList expects.
                StandardFilterItemQuery filterItemQuery = ctx.getCurFilterItemQuery();
                List<DimValuesDTO> dimValuesDTOList = new ArrayList<>();
                Map<String, Object> map = getValueByKey(this.ctx.getCurModelTypeId());
                List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
                if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
                    for (String fdimid : mulbdFilterList) {
                        DimValuesDTO dimValuesDTO = new DimValuesDTO();
                        dimValuesDTO.setLabelId(fdimid);
                        MulBasedataDynamicObjectCollection mulbdDoc = (MulBasedataDynamicObjectCollection) this.getModel().getValue(fdimid);
                        List<Object> valueList = DynamicObjectUtils.getPkValueListFromDoc(mulbdDoc);
                        dimValuesDTO.setValues(valueList);
                        dimValuesDTOList.add(dimValuesDTO);
                    }
                }

                filterItemQuery.setFdimvaluesList(dimValuesDTOList);
                // Passing false keeps the default query captured at load time, so reset can still
                // return to it.
                this.loadChartData(false, filterItemQuery, true);
                break;
            //重置
            case KEY_BTN_RESET:
                // Defaults and cleared fields are restored first so that loadChartData, which
                // reads the date range from the model, builds its fresh query from empty dates;
                // passing true makes that fresh query the new default.
                this.resetQueryCondition();
                this.loadChartData(true, null, true);
                break;
            //展开/折叠过滤条件，过滤面板
            case KEY_BTN_FILTER:
            case KEY_VECTOR_FILTER:
                this.expandOrFoldFilterPanel(true, false);
                break;
            //列表导出
            case KEY_BTN_EXPORT:
                this.exportList();
                break;
            default:
        }
    }

    /**
     * One key per form entity in the session cache, so only one export of this list can run per
     * session at a time, across all pages of the same form.
     */
    private String getSingleExportCacheKey() {
        return KEY_BTN_EXPORT + getView().getEntityId();
    }

    /**
     * 导出明细列表：
     * <pre>
     * 1. session中已有导出任务时，直接提示
     * 2. 查询记录数为0或超过100万条时，不支持导出
     * 3. 未按第一个维度过滤查询时，提示先过滤
     * 4. 否则弹出确认框，确认后执行导出
     * </pre>
     */
    private void exportList() {
        RequestContext rc = RequestContext.get();
        String requestId = SessionCache.get().get(getSingleExportCacheKey());
        if (StringUtils.isNotEmpty(requestId)) {
            //已有下载任务在执行，直接返回
            getView().showTipNotification(String.format("已有下载任务在执行，请等待下载完成或%s分钟后再试", 15));
            return;
        }
        // "total" is written by refreshChartData after each query, so a query must have run before
        // export; the bounds are inclusive at 1,000,000: a total of 1,000,000 may export,
        // 1,000,001 is refused and the filter panel is forced open.
        long total = Long.parseLong(ctx.getCache().get("total"));
        if (total == 0) {
            //查询记录为0条，不支持导出
            getView().showTipNotification("查询记录为0条，不支持导出");
        } else if (total > 1000000) {
            getView().showTipNotification(String.format("导出总记录数%s超过100万条，请过滤查询后再导出", total));
            this.expandOrFoldFilterPanel(true, true);
        } else {
            // Dimension metadata comes from the cached value map; mulbdFilterList must hold at
            // least one id here, since its first entry selects the dimension that must be filtered
            // before export.
            Map<String, Object> map = getValueByKey(this.ctx.getCurModelTypeId());
            SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
            AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);
            Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
            List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
            Ftype firstFtype = fidFtypeMap.get(mulbdFilterList.get(0));

            // Only the first entry of the dimension filter list is compared, ignoring case, with
            // the first dimension, and it must hold values. A filter on a later dimension alone
            // does not pass this check. When CommonUtil.useMock() is true the check is skipped
            // entirely.
            StandardFilterItemQuery curFilterItemQuery = this.ctx.getCurFilterItemQuery();
            List<DimValuesDTO> fdimvaluesList = curFilterItemQuery.getFdimvaluesList();
            //导出前必须已按第一个维度过滤
            if (!CommonUtil.useMock() && (CollectionUtils.isEmpty(fdimvaluesList) ||
                !fdimvaluesList.get(0).getLabelId().equalsIgnoreCase(firstFtype.getFid()) ||
                CollectionUtils.isEmpty(fdimvaluesList.get(0).getValues()))) {
                String dimName = firstFtype.getFname();
                getView().showTipNotification(String.format("导出前请先按【%s】进行过滤查询", dimName));
                this.expandOrFoldFilterPanel(true, true);
            } else {
                // The confirm dialog carries the total as custom data, but confirmCallBack reads
                // the total from the cache again rather than from the dialog.
                String msg = String.format("将导出%s条记录，\r\n是否继续执行操作？", total);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(KEY_BTN_EXPORT, this);
                getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBackListener, null, total + "");
            }
        }
    }

    /**
     * 导出任务结束后的回调，导出成功时下载文件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only callbacks from the export progress form are handled; its return data is a map whose
        // "taskinfo" entry is the serialized job state.
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_BACK)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        // The session export lock is released as soon as the task ends, whether it
                        // succeeded or not, so a failed export does not block the user for the
                        // full lock lifetime.
                        SessionCache.get().remove(getSingleExportCacheKey());

                        String data = taskInfo.getData();
                        JSONObject dataJo = JSONObject.parseObject(data);
                        // The file URL is looked up with the sub-service id and request id of the
                        // current query, which are the ids triggerExport sent to the job as long
                        // as no new query has run since.
                        if (dataJo.getIntValue("errcode") == BaseResult.SUCCESS.intValue()) {
                            RequestContext rc = RequestContext.get();
                            StandardFilterItemQuery curFilterItemQuery = this.ctx.getCurFilterItemQuery();
                            String exportUrl = sfStandardService().getLastDetailListExportFileUrl(curFilterItemQuery.getSubServiceId(), curFilterItemQuery.getRequestId());
                            getView().download(exportUrl);
                            getView().showMessage("已下载完成");
                        }

                    }
                }
            }
        }
    }

    /**
     * Builds, for each dimension id in the scheme config, a map from primary key text to name of
     * every record of that dimension's base entity; a dimension without an entity id gets an empty
     * map. Example: a dimension "x" whose entity holds records 1 and 2 yields {"x": {"1": name1,
     * "2": name2}}.
     */
    private Map<String, Map<String, String>> getFtypeFidFnameMap() {
        Map<String, Map<String, String>> ftypeFidFnameMap = new HashMap<>(4);

        //按维度获取基础资料id与名称的对应关系
        Map<String, Object> map = getValueByKey(this.ctx.getCurModelTypeId());
        SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
        AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);

        Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
        Iterator<Map.Entry<String, Ftype>> iterator = fidFtypeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            String fdimid = iterator.next().getKey();
            Ftype ftype = fidFtypeMap.get(fdimid);
            String fentityid = ftype.getFentityid();
            Map<String, String> fidFnameMap = new HashMap<>();
            if (!StringUtils.isEmpty(fentityid)) {
                fidFnameMap = this.getFidFnameMap(fentityid);
            }
            ftypeFidFnameMap.put(fdimid, fidFnameMap);
        }
        return ftypeFidFnameMap;

    }

    private Map<String, String> getFidFnameMap(String fentityid) {
        Map<String, String> fidFnameMap = new HashMap<>();
        // A null filter loads every record of the entity with only id and name, so the map size
        // grows with the whole base data table, not with the query result.
        DynamicObject[] allDo = BusinessDataServiceHelper.load(fentityid, "id, name", null);
        if (allDo != null && allDo.length > 0) {
            for (DynamicObject dynamicObject : allDo) {
                fidFnameMap.put(String.valueOf(dynamicObject.getPkValue()), dynamicObject.getString("name"));
            }
        }
        return fidFnameMap;
    }

    /**
     * 触发远程执行导出
     *
     * @param total 导出记录数
     */
    private void triggerExport(long total) {
        // The query object held by ctx is changed in place with the total and the current user, so
        // the same values are seen later by closedCallBack through ctx.
        RequestContext rc = RequestContext.get();

        StandardFilterItemQuery curFilterItemQuery = this.ctx.getCurFilterItemQuery();
        curFilterItemQuery.setTotal(total);
        curFilterItemQuery.setFcreator(String.valueOf(rc.getCurrUserId()));
        curFilterItemQuery.setFcreatorname(rc.getUserName());
        // Building the id-to-name maps and starting the remote export run on a background thread,
        // so the UI request returns while the export runs; the lambda works on the same query
        // object that is put into the job params below.
        ThreadUtils.execute(() -> {
            //异步执行远程导出任务
            Map<String, Map<String, String>> ftypeFidFnameMap = this.getFtypeFidFnameMap();
            curFilterItemQuery.setFtypeFidFnameMap(ftypeFidFnameMap);
            sfStandardService().getLastDetailListExport(curFilterItemQuery);
        });
        // 稍等片刻，待导出任务启动后再派发进度任务
        ThreadUtils.sleep(100L);
        JobInfo jobInfo = new JobInfo();

        //必填定义
        jobInfo.setAppId("ids");
        jobInfo.setJobType(JobType.REALTIME); // 实时任务
        jobInfo.setName("明细列表导出");
        jobInfo.setId(UUID.randomUUID().toString());

        //选填定义
        // 任务执行类
        jobInfo.setTaskClassname("kd.ai.ids.plugin.form.PredictDetailExportTask");
        // The job task receives the ids that tie it to the remote export, subServiceId and
        // requestId, plus the total for progress; the requestId is also stored as the session lock
        // value with a 900 second lifetime, matching the 15 minutes named in the tip shown by
        // exportList.
        Map<String, Object> params = new HashMap<>();
        params.put("subServiceId", curFilterItemQuery.getSubServiceId());
        params.put("requestId", curFilterItemQuery.getRequestId());
        params.put("total", total);
        // 设置session中导出锁的失效时间
        SessionCache.get().put(getSingleExportCacheKey(), curFilterItemQuery.getRequestId(), 900);
        jobInfo.setParams(params);

        // The close callback id routes the result of the progress form back to closedCallBack,
        // which downloads the file.
        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_BACK);
        IdsJobForm.dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * 展开或折叠过滤条件面板
     *
     * @param isAutoSwitch 是否需要自动切换，为true时表示如果原来是折叠的，需要展开，如果原来是展开的，则需要折叠；为false时按缓存的状态显示
     * @param forceExpand  是否强制展开面板，仅当{@code isAutoSwitch}为true时有效
     */
    private void expandOrFoldFilterPanel(boolean isAutoSwitch, boolean forceExpand) {
        // With isAutoSwitch false the cached state is applied as is; with true a folded panel is
        // expanded and an expanded one folded unless forceExpand holds. Example: cached "false"
        // (expanded) and a click gives fold, while the same state with forceExpand true stays
        // expanded.
        String isFoldFilter = AppCache.get().get(KEY_IS_FOLD_FILTER);
        boolean isFold = true;
        if (StringUtils.isNotEmpty(isFoldFilter)) {
            isFold = Boolean.parseBoolean(isFoldFilter);
        }

        Vector vector = getControl(KEY_VECTOR_FILTER);
        // Both maps are empty here and filled by the chosen helper, which builds the control
        // metadata update from them.
        Map textMap = new HashMap();
        Map updateMap = new HashMap();
        if (isAutoSwitch) {
            if (forceExpand || isFold) {
                expandFilterPanel(vector, textMap, updateMap);
            } else {
                foldFilterPanel(vector, textMap, updateMap);
            }
        } else {
            if (isFold) {
                foldFilterPanel(vector, textMap, updateMap);
            } else {
                expandFilterPanel(vector, textMap, updateMap);
            }
        }
    }

    private void foldFilterPanel(Vector vector, Map textMap, Map updateMap) {
        // Folding persists "true" before changing the view so the next page load restores the same
        // state; only the zh_CN button text is set.
        AppCache.get().put(KEY_IS_FOLD_FILTER, Boolean.TRUE.toString(), 604800);
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_FLEX_FILTER});
        textMap.put("zh_CN", "展开过滤");
        updateMap.put("text", textMap);
        this.getView().updateControlMetadata(KEY_BTN_FILTER, updateMap);
        vector.setFontClass("kdfont kdfont-zhankai4");
    }

    private void expandFilterPanel(Vector vector, Map textMap, Map updateMap) {
        // Mirror of foldFilterPanel: persists "false", shows the filter panel and switches the
        // button text and icon to their collapse form.
        AppCache.get().put(KEY_IS_FOLD_FILTER, Boolean.FALSE.toString(), 604800);
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_FLEX_FILTER});
        textMap.put("zh_CN", "收起过滤");
        updateMap.put("text", textMap);
        this.getView().updateControlMetadata(KEY_BTN_FILTER, updateMap);
        vector.setFontClass("kdfont kdfont-shouqi7");
    }

    /**
     * 重置过滤查询条件
     */
    private void resetQueryCondition() {
        //将当前过滤项恢复为默认值
        StandardFilterItemQuery defaultFilterItemQuery = ctx.getDefaultFilterItemQuery();
        // Resetting to page 1 and clearing sort and column filters matters because the default
        // query is the very object loadChartData stored, which may have picked up later sort or
        // filter settings.
        if (defaultFilterItemQuery != null) {
            //由于是重置，所以页码设置为1，另外排序和过滤需要设置为空，否则会采用原来的条件查询
            defaultFilterItemQuery.setCurrent(1L);
            defaultFilterItemQuery.setOrderByExpr(null);
            defaultFilterItemQuery.setFilters(null);
        }
        //将默认过滤项的查询条件同步到缓存和上下文中，以便后续执行查询逻辑
        this.getView().getPageCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, JSONObject.toJSONString(defaultFilterItemQuery));
        ctx.setCurFilterItemQuery(defaultFilterItemQuery);
        if (defaultFilterItemQuery != null) {
            DateRangeEdit timeDateRangeEdit = getView().getControl(KEY_DATARANGEEDIT_TIME);
            String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
            String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
            this.getModel().setValue(keyTimeStartDate, null);
            this.getModel().setValue(keyTimeEndDate, null);
        }
        // Clearing each dynamic dimension field by setting null so the next refresh sends no
        // dimension values.
        Map<String, Object> map = getValueByKey(this.ctx.getCurModelTypeId());
        List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
        if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
            for (String fdimid : mulbdFilterList) {
                this.getModel().setValue(fdimid, null);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Before binding, the grid items are replaced by controls built from the current remote
        // field list, each attached to this view; an absent fschemeid param falls back to whatever
        // getValueByKey resolves.
        IFormView formView = (IFormView) e.getSource();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");

        EntryAp entryAp = this.createEntryAp(fschemeid);
        PredictDetailEntryGrid entryGrid = formView.getControl(KEY_ENTRYENTITY);
        entryGrid.getItems().clear();
        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(formView);
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Asks the detail service for columns only (needRecord false) and maps each column by control
     * type: text and decimal fields fire update events and decimals get scale 2, base data fields
     * point at the column's base entity, and any other control type gets no column. All widths are
     * 120px and each column key equals its ListCol id.
     */
    private EntryAp createEntryAp(String fschemeid) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        Map<String, Object> map = getValueByKey(fschemeid);
        // The scheme id is replaced by the one in the value map, so a missing custom param still
        // resolves to a concrete scheme.
        fschemeid = (String) map.get("fschemeid");
        String subServiceId = getSubServiceIdWithNoCache();
        StandardFilterItemQuery standardFilterItemQuery = new StandardFilterItemQuery();
        standardFilterItemQuery.setSubServiceId(subServiceId);
        standardFilterItemQuery.setFschemeid(fschemeid);
        standardFilterItemQuery.setNeedRecord(Boolean.FALSE);
        JSONObject dataJo = sfStandardService().getLastDetailList(standardFilterItemQuery);
        JSONArray fields = dataJo.getJSONArray("fields");

        if (fields != null && fields.size() > 0) {
            List<ListCol> listColList = fields.toJavaList(ListCol.class);
            for (ListCol listCol : listColList) {
                String controlType = listCol.getControlType();
                if (controlType.equalsIgnoreCase(CosmicControlType.TEXT_EDIT.getId())) {
                    EntryFieldAp fieldAp = new EntryFieldAp();
                    fieldAp.setId(listCol.getId());
                    fieldAp.setKey(listCol.getId());
                    fieldAp.setWidth(new LocaleString("120px"));
                    fieldAp.setName(new LocaleString(listCol.getName()));
                    fieldAp.setFireUpdEvt(true);
                    TextField field = new TextField();
                    field.setId(listCol.getId());
                    field.setKey(listCol.getId());
                    fieldAp.setField(field);
                    entryAp.getItems().add(fieldAp);
                } else if (controlType.equalsIgnoreCase(CosmicControlType.BASEDATA_EDIT.getId())) {
                    EntryFieldAp apMat = new EntryFieldAp();
                    apMat.setId(listCol.getId());
                    apMat.setKey(listCol.getId());
                    apMat.setWidth(new LocaleString("120px"));
                    apMat.setName(new LocaleString(listCol.getName()));
                    BasedataField bdMat = new BasedataField();
                    bdMat.setBaseEntityNumber(listCol.getBaseEntityId());
                    apMat.setField(bdMat);
                    entryAp.getItems().add(apMat);
                } else if (controlType.equalsIgnoreCase(CosmicControlType.DECIMAL_EDIT.getId())) {
                    String colId = listCol.getId();
                    EntryFieldAp fieldAp = new EntryFieldAp();
                    fieldAp.setId(colId);
                    fieldAp.setKey(colId);
                    fieldAp.setWidth(new LocaleString("120px"));
                    fieldAp.setName(new LocaleString(listCol.getName()));
                    fieldAp.setFireUpdEvt(true);
                    DecimalField field = new DecimalField();
                    field.setId(colId);
                    field.setKey(colId);
                    field.setScale(2);
                    fieldAp.setField(field);
                    entryAp.getItems().add(fieldAp);
                }
            }
        }
        return entryAp;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Choosing another scheme reopens this same form in place with the new fschemeid param, so
        // every metadata hook rebuilds columns and filters for it; a cleared combo sends an empty
        // id.
        if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_MOD_SCHEME_SELECT)) {
            //切换预测模型后，按新模型重新打开当前页面
            String fschemeid = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("fschemeid", fschemeid);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_PRE_DETAIL.getId());
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * Fetches the app config remotely and stores its JSON under the appConfig key so later calls
     * to getAppConfig skip the service.
     */
    private String loadAppConfig(String subServiceId) {
        JSONObject dataJo = sfStandardService().appConfigGet(subServiceId);
        JSONObject appConfigJo = dataJo.getJSONObject("appConfig");
        String appConfigStr = appConfigJo.toJSONString();
        getCache().put(KEY_APP_CONFIG, appConfigStr);
        return appConfigStr;
    }

    /**
     * 从缓存获取appConfig数据，并转换为vo对象，缓存中没有时远程加载
     */
    private AppConfig getAppConfig(String subServiceId) {
        String appConfigStr = getCache().get(KEY_APP_CONFIG);
        if (org.apache.commons.lang3.StringUtils.isEmpty(appConfigStr)) {
            appConfigStr = loadAppConfig(subServiceId);
        }
        return JSONObject.parseObject(appConfigStr, AppConfig.class);
    }

    /**
     * Reads the scheme stored by loadOnlineModelTypeList; when the id has no entry nothing on the
     * toolbar changes. All three dimension panels are hidden first and each is shown again only
     * when the scheme has a name for that dimension, so stale panels from another scheme never
     * stay visible.
     */
    private void showCurrentModSelectAndFilterItem(String modelTypeId) {
        SfOnlineScheme sfOnlineScheme = getCache().getAsObject(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + modelTypeId, SfOnlineScheme.class);
        if (sfOnlineScheme != null) {
            AppConfig appConfig = this.getAppConfig(this.ctx.getSubServiceId());
            String fconfigTag = sfOnlineScheme.getFconfigTag();
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);
            String orgDimName = schemeConfig.getDimName(appConfig, DimEnum.ORG);
            String custDimName = schemeConfig.getDimName(appConfig, DimEnum.CUST);
            String productDimName = schemeConfig.getDimName(appConfig, DimEnum.PRODUCT);

            // Only the first time granularity is kept as the current prediction time type in ctx.
            String fpretimetype = schemeConfig.getFtimegranularity().get(0);
            String predictPeriodName = schemeConfig.getFtimegranularityName(appConfig);
            String predictLengthName = String.valueOf(schemeConfig.getFpredictlength());
            String predictValueName = schemeConfig.getFvaluetypeName(appConfig);
            this.ctx.setCurPreTimeType(fpretimetype);
            //先全部隐藏，再显示已配置的维度
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_ORG_DIM, FLEX_CUST_DIM, FLEX_PRODUCT_DIM});

            setLabelText(KEY_LABEL_ORG_DIM, orgDimName);
            if (!StringUtils.isEmpty(orgDimName)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_ORG_DIM});
            }

            setLabelText(KEY_LABEL_CUST_DIM, custDimName);
            if (!StringUtils.isEmpty(custDimName)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_CUST_DIM});
            }

            setLabelText(KEY_LABEL_PRODUCT_DIM, productDimName);
            if (!StringUtils.isEmpty(productDimName)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_PRODUCT_DIM});
            }

            setLabelText(KEY_LABEL_PREDICT_PERIOD, predictPeriodName);
            setLabelText(KEY_LABEL_PREDICT_LENGTH, predictLengthName);
            setLabelText(KEY_LABEL_PREDICT_VALUE, predictValueName);
        }

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * 1. 填充预测模型列表
     * 2. 将当前预测模型的数据显示到当前工具条和过滤项中
     */
    private void loadOnlineModelTypeList(RequestContext rc) {
        // An empty or missing scheme list returns early, leaving the combo without items and ctx
        // unchanged.
        JSONArray dataJa = sfStandardService().getOnlineSchemeList(this.ctx.getSubServiceId());
        if (dataJa == null || dataJa.isEmpty()) {
            return;
        }
        List<SfOnlineScheme> sfOnlineSchemeList = dataJa.toJavaList(SfOnlineScheme.class);
        ComboEdit comboEdit = this.getControl(KEY_COMBO_MOD_SCHEME_SELECT);
        int len = sfOnlineSchemeList.size();
        List<ComboItem> data = new ArrayList(len);
        Map<String, String> modSchemeSelectMap = new HashMap<>(len);
        for (int i = 0; i < len; i++) {
            SfOnlineScheme sfOnlineScheme = sfOnlineSchemeList.get(i);
            String modelTypeId = String.valueOf(sfOnlineScheme.getFschemeid());
            // Only the first scheme becomes current, and only when afterCreateNewData has not
            // already set one from the param or value map.
            if (StringUtils.isEmpty(this.ctx.getCurModelTypeId())) {
                //缺省第一个模型为选中
                this.ctx.setCurModelTypeId(modelTypeId);
            }

            //将每个预测模型数据存储在缓存中
            modSchemeSelectMap.put(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + modelTypeId, JSONObject.toJSONString(sfOnlineScheme));
            LocaleString comboItemText = new LocaleString(sfOnlineScheme.getFname());
            ComboItem comboItem = new ComboItem(comboItemText, modelTypeId);
            data.add(comboItem);
        }
        comboEdit.setComboItems(data);

        // All schemes are written to the cache in one batch, each under the prefix plus its id,
        // which showCurrentModSelectAndFilterItem relies on.
        getCache().put(modSchemeSelectMap);

        //显示当前选择的标准模型到工具栏中及相应的过滤项中
        this.showCurrentModSelectAndFilterItem(this.ctx.getCurModelTypeId());

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: the scheme id must be in ctx before initDimFilters, the sub-service id
        // before loadOnlineModelTypeList, and both before loadChartData builds the first query.
        super.afterCreateNewData(e);

        //按缓存状态展开或折叠过滤面板
        this.expandOrFoldFilterPanel(false, false);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String filterItemQueryStr = (String) formShowParameter.getCustomParam(KEY_FILTER_ITEM_QUERY);
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        // getValueByKey fills in the first online scheme when the param is empty, so the page can
        // open without an explicit scheme id.
        Map<String, Object> map = getValueByKey(fschemeid);
        fschemeid = (String) map.get("fschemeid");
        if (StringUtils.isNotEmpty(fschemeid)) {
            this.ctx.setCurModelTypeId(fschemeid);
        }

        this.initDimFilters();

        StandardFilterItemQuery filterItemQuery = null;
        // A serialized query passed as a custom param restores a previous view: its scheme id
        // overrides the one just resolved, and its yyyy-MM-dd dates and dimension values are
        // written back into the filter fields.
        if (StringUtils.isNotEmpty(filterItemQueryStr)) {
            filterItemQuery = JSON.toJavaObject(JSON.parseObject(filterItemQueryStr), StandardFilterItemQuery.class);
            getView().getPageCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, filterItemQueryStr);
            this.ctx.setCurFilterItemQuery(filterItemQuery);

            this.ctx.setCurModelTypeId(filterItemQuery.getFschemeid());
            DateRangeEdit timeDateRangeEdit = this.getView().getControl(KEY_DATARANGEEDIT_TIME);
            String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
            String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
            this.getModel().setValue(keyTimeStartDate, DateUtils.parseDate(filterItemQuery.getStartTime(), "yyyy-MM-dd"));
            this.getModel().setValue(keyTimeEndDate, DateUtils.parseDate(filterItemQuery.getEndTime(), "yyyy-MM-dd"));
            List<DimValuesDTO> fdimvaluesList = filterItemQuery.getFdimvaluesList();
            SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
            AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);
            Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
            //获取最明细维度
            Ftype lastFtype = SfAppConfigUtils.getLastDim(appConfig, schemeConfig.getFdatasource(), schemeConfig.getFschemetemplate());

            // Dimension values arrive as mixed text or numbers and are all parsed to Long, e.g.
            // ["1001", 1002] becomes [1001L, 1002L]; a dimension is restored only when it has
            // values and a base entity id.
            if (CollectionUtils.isNotEmpty(fdimvaluesList)) {
                for (DimValuesDTO dimValuesDTO : fdimvaluesList) {
                    String labelId = dimValuesDTO.getLabelId();
                    List<Object> valueList = dimValuesDTO.getValues();
                    if (CollectionUtils.isNotEmpty(valueList)) {
                        Ftype ftype = fidFtypeMap.get(labelId);
                        List<Long> pkList = valueList.stream().map(s -> {
                            return Long.parseLong(String.valueOf(s));
                        }).collect(Collectors.toList());
                        //用于设置基础资料字段值的Java对象，类型必须是字段的基础资料实体的主键值类型，
                        // 即 Number 类型字段，应当是 Long 或 String 类型对象，比如：new Object [] {1234323l,123534}。
                        // 目前简单处理，都采用long值
                        Object[] values = pkList.toArray(new Object[pkList.size()]);

                        String fentityid = ftype.getFentityid();
                        if (StringUtils.isNotEmpty(fentityid)) {
                            this.getModel().setValue(labelId, values);
                            this.getView().updateView(labelId);
                        }
                    }
                }
            }
        }

        //初始化当前会话上下文信息，包括子服务ID
        RequestContext rc = RequestContext.get();
        // The sub-service id is fetched again from the services here instead of through the cached
        // getSubServiceId.
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        this.ctx.setSubServiceId(subServiceId);
        //加载在线预测模型列表
        this.loadOnlineModelTypeList(rc);
        // The restored query, or a fresh one when none was passed, becomes both the current and
        // the default query for later resets.
        this.loadChartData(true, filterItemQuery, false);
        //设置预测模型选择值为当前预测模型
        this.getModel().setValue(KEY_COMBO_MOD_SCHEME_SELECT, this.ctx.getCurModelTypeId());
    }

    /**
     * 按过滤条件刷新明细列表数据
     *
     * @param filterItemQuery 过滤条件
     */
    private void refreshChartData(StandardFilterItemQuery filterItemQuery) {
        // Asks for records this time and rebuilds the grid from the answer: total, records and
        // field list come from the response, and the total is stored for exportList.
        filterItemQuery.setNeedRecord(Boolean.TRUE);
        JSONObject dataJo = sfStandardService().getLastDetailList(filterItemQuery);
        if (dataJo != null) {
            JSONArray fields = dataJo.getJSONArray("fields");
            JSONObject resultJo = dataJo.getJSONObject("result");
            String flastUpdateTime = resultJo.getString("flastUpdateTime");
            this.setLastUpdateTimeTips(flastUpdateTime);
            int total = resultJo.getIntValue("total");
            JSONArray records = resultJo.getJSONArray("records");
            ctx.getCache().put("total", String.valueOf(total));
            IDataModel model = this.getModel();

            PredictDetailEntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
            model.deleteEntryData(KEY_ENTRYENTITY);
            grid.getEntryState();
            int pageRow = grid.getPageRow();
            int startRowIndex = 0;
            //加载控件数据项
            DynamicObject dataEntity = model.getDataEntity(true);

            DynamicObjectCollection entryEntities = model.getEntryEntity(KEY_ENTRYENTITY);
            entryEntities.clear();

            // The row count is set to the full total while only one page of records is loaded, so
            // the grid pages through rows that stay on the server, starting at row index 0 with
            // the grid's own page size.
            int rowCount = total;
            dataEntity.getDataEntityState().setEntryRowCount(KEY_ENTRYENTITY, rowCount);
            dataEntity.getDataEntityState().setEntryPageSize(KEY_ENTRYENTITY, pageRow);
            dataEntity.getDataEntityState().setEntryStartRowIndex(KEY_ENTRYENTITY, startRowIndex);

            if (records != null && records.size() > 0 &&
                fields != null && fields.size() > 0) {
                List<ListCol> listColList = fields.toJavaList(ListCol.class);
                for (int i = 0; i < records.size(); i++) {
                    entryEntities.addNew();
                    JSONObject jo = records.getJSONObject(i);
                    for (ListCol listCol : listColList) {
                        // Record values are looked up under the column id with every "_lc"
                        // removed, e.g. column "a_lc" reads record key "a"; a missing key gives
                        // null.
                        String key = listCol.getId().replace("_lc", "");
                        Object value = jo.getOrDefault(key, null);
                        model.setValue(listCol.getId(), value, i);
                        if (!listCol.getVisible()) {
                            getView().setVisible(Boolean.FALSE, new String[]{listCol.getId()});
                        }

                    }
                }
            }
            // The raw records are kept in the page cache, then the grid is refreshed and disabled
            // so the list stays read-only.
            this.getPageCache().put("records", JSONObject.toJSONString(records));
            this.getView().updateView(KEY_ENTRYENTITY);
            this.getView().setEnable(Boolean.FALSE, new String[]{KEY_ENTRYENTITY});

            this.loadSummary(fields, grid);
        }
    }

    /**
     * Asks the summary service with the current query and, for every column allowed to sum, sends
     * its value, read under the id without "_lc", to the floating bottom row; a missing sum shows
     * as an empty string.
     */
    private void loadSummary(JSONArray fields, PredictDetailEntryGrid grid) {
        //加载汇总
        JSONObject summaryJo = sfStandardService().getLastDetailSummary(this.ctx.getCurFilterItemQuery());
        if (fields != null && fields.size() > 0) {
            List<ListCol> listColList = fields.toJavaList(ListCol.class);
            for (ListCol listCol : listColList) {
                if (listCol.getAllowSum()) {
                    String colId = listCol.getId();
                    BigDecimal value = summaryJo.getBigDecimal(getColIdWithoutLc(colId));
                    Map<String, String> map = new HashMap<>();
                    map.put(colId, (value != null ? value.toString() : ""));
                    grid.setFloatButtomData(map);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The custom grid is bound explicitly to the whole data entity after the standard binding.
        super.afterBindData(e);
        PredictDetailEntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        entryGrid.bindData(new BindingContext(this.getModel().getDataEntity(true)));
    }

    /**
     * Builds the query that every list load uses: dates from the range field as yyyy-MM-dd or
     * null, scheme and sub-service id from ctx, page 1 and the grid's page size. A new random
     * requestId per load ties a later export and its download to this exact query.
     */
    private void loadChartData(boolean isInit, StandardFilterItemQuery filterItemQuery, boolean showLoading) {
        if (showLoading) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin", new Object[0])));
        }

        if (filterItemQuery == null) {
            filterItemQuery = new StandardFilterItemQuery();
        }
        DateRangeEdit timeDateRangeEdit = this.getView().getControl(KEY_DATARANGEEDIT_TIME);
        String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
        String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
        Date timeStartDate = (Date) this.getModel().getValue(keyTimeStartDate);
        Date timeEndDate = (Date) this.getModel().getValue(keyTimeEndDate);
        if (timeStartDate != null) {
            filterItemQuery.setStartTime(DateFormatUtils.format(timeStartDate, "yyyy-MM-dd"));
        } else {
            filterItemQuery.setStartTime(null);
        }
        if (timeEndDate != null) {
            filterItemQuery.setEndTime(DateFormatUtils.format(timeEndDate, "yyyy-MM-dd"));
        } else {
            filterItemQuery.setEndTime(null);
        }
        filterItemQuery.setFschemeid(this.ctx.getCurModelTypeId());
        filterItemQuery.setSubServiceId(this.ctx.getSubServiceId());
        filterItemQuery.setCurrent(1L);
        PredictDetailEntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        long size = Long.parseLong(String.valueOf(entryGrid.getPageRow()));
        filterItemQuery.setSize(size);
        filterItemQuery.setRequestId(UUID.randomUUID().toString());
        this.getView().getPageCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, JSONObject.toJSONString(filterItemQuery));
        this.ctx.setCurFilterItemQuery(filterItemQuery);
        // Only initial and reset loads replace the default query; refresh keeps the earlier
        // default.
        if(isInit){
            this.ctx.setDefaultFilterItemQuery(filterItemQuery);
        }

        refreshChartData(filterItemQuery);

        if (showLoading) {
            this.getView().hideLoading();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (StringUtils.equals(KEY_BTN_UN_ONLINE_OK, callBackId)) {
            // The export runs only when the result equals Yes; any other result leaves the cached
            // total unused.
            if (e.getResult() == MessageBoxResult.Cancel) {
                this.getView().close();
            }
        } else if (StringUtils.equalsIgnoreCase(callBackId, KEY_BTN_EXPORT)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                //触发导出
                long total = Long.parseLong(this.ctx.getCache().get("total"));
                //远程调用后端执行导出
                this.triggerExport(total);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A null tenant counts as not online, so the form is cancelled.
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();

        boolean isOnline = false;
        if (tenantDTO != null) {
            isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        }

        //应用未上线时取消打开表单，并在父页面缓存中标识
        if (!isOnline) {
            // When the source is not a FormShowParameter the open is still cancelled, but no flag
            // is written for the parent page.
            e.setCancel(true);
            Object source = e.getSource();
            if (!(source instanceof FormShowParameter)) {
                return;
            }
            FormShowParameter fsp = (FormShowParameter) source;
            String parentPageId = fsp.getParentPageId();
            //服务端使用父页面ID的缓存对象
            IdsPageCache parentCache = new IdsPageCache(parentPageId);
            parentCache.put("is_online_" + fsp.getFormId(), "false");
            parentCache.saveChanges();
        } else {
            String subServiceId = getSubServiceIdWithNoCache();
            JSONArray dataJa = sfStandardService().getOnlineSchemeList(subServiceId);

            // With the app online but no online scheme, opening is cancelled too, and the parent
            // page gets the flag under "is_scheme_online_" plus this form id.
            if (dataJa == null || dataJa.size() == 0) {
                //没有在线的预测模型时取消打开表单，并在父页面缓存中标识
                e.setCancel(true);
                Object source = e.getSource();
                if (!(source instanceof FormShowParameter)) {
                    return;
                }
                FormShowParameter fsp = (FormShowParameter) source;
                String parentPageId = fsp.getParentPageId();
                //服务端使用父页面ID的缓存对象
                IdsPageCache parentCache = new IdsPageCache(parentPageId);
                parentCache.put("is_scheme_online_" + fsp.getFormId(), "false");
                parentCache.saveChanges();
            }
        }
    }

    /**
     * Adds a tip with the last data update time from the latest query to the label; the text is
     * shown as given by the service.
     */
    private void setLastUpdateTimeTips(String lastUpdateTime) {
        Label ftimeLabel = this.getControl(KEY_LABEL_LASTUPDATETIME);
        Tips tips = new Tips();
        tips.setShowIcon(true);
        tips.setType("text");
        tips.setIconClassName("kdfont kdfont-Toast-tishi");
        tips.setTitle(new LocaleString("数据更新时间"));
        tips.setContent(new LocaleString(lastUpdateTime));
        ftimeLabel.addTips(tips);
    }

    /**
     * 加载动态过滤项
     */
    public void initDimFilters() {
        // Inserts one multi-select base data field per dimension into the filter container at the
        // same index as in the dimension list, so the on-screen order matches the order used for
        // queries and the export check.
        Container container = this.getView().getControl(KEY_FLEXFILTERS);
        Map<String, Object> map = getValueByKey(this.ctx.getCurModelTypeId());
        SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
        AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);

        Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);

        List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
        if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
            for (int i = 0; i < mulbdFilterList.size(); i++) {
                String fdimid = mulbdFilterList.get(i);
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                Ftype ftype = fidFtypeMap.get(fdimid);
                FieldAp fieldAp = this.createDynamicFieldAp(ftype);
                items.add(fieldAp.createControl());
                container.insertControls(i, items);
            }
        }
    }

    /**
     * The field key is the dimension id itself, which must equal the property registered by
     * registBasedataEntityType and the key matched in onGetControl.
     */
    private FieldAp createDynamicFieldAp(Ftype ftype) {
        String fid = ftype.getFid();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(fid);
        fieldAp.setKey(fid);
        fieldAp.setName(new LocaleString(ftype.getFname()));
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
     * 运行时添加动态控件
     *
     * @param e {@link kd.bos.form.events.OnGetControlArgs#getKey()} 控件key
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Runs for each control key the view asks for; the remote field list is read from the
        // "fields" cache entry or fetched once, and is cached only when it is non-empty.
        super.onGetControl(e);
        String key = e.getKey();

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object> map = getValueByKey(fschemeid);

        List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
        getView().getPageCache().put(KEY_MULBD_FILTER_ID_LIST, JSONObject.toJSONString(mulbdFilterList));
        fschemeid = (String) map.get("fschemeid");
        String subServiceId = getSubServiceId();
        JSONArray fields = null;
        String fieldsStr = getCache().get("fields");
        if (StringUtils.isNotEmpty(fieldsStr)) {
            fields = JSONArray.parseArray(fieldsStr);
        } else {
            StandardFilterItemQuery standardFilterItemQuery = new StandardFilterItemQuery();
            standardFilterItemQuery.setSubServiceId(subServiceId);
            standardFilterItemQuery.setFschemeid(fschemeid);
            standardFilterItemQuery.setNeedRecord(Boolean.FALSE);
            JSONObject dataJo = sfStandardService().getLastDetailList(standardFilterItemQuery);
            fields = dataJo.getJSONArray("fields");

        }
        if (fields != null && fields.size() > 0) {
            getCache().put("fields", JSONObject.toJSONString(fields));
            List<ListCol> listColList = fields.toJavaList(ListCol.class);
            // The first column whose id equals the key, ignoring case, gets an editor bound to the
            // entry grid that matches its control type.
            listColList = listColList.stream().filter(col -> col.getId().equalsIgnoreCase(key)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(listColList)) {
                ListCol listCol = listColList.get(0);
                if (listCol != null) {
                    String controlType = listCol.getControlType();
                    if (controlType.equalsIgnoreCase(CosmicControlType.TEXT_EDIT.getId())) {
                        TextEdit textEdit = new TextEdit();
                        textEdit.setKey(listCol.getId());
                        textEdit.setEntryKey(KEY_ENTRYENTITY);
                        textEdit.setView(this.getView());
                        e.setControl(textEdit);
                    } else if (controlType.equalsIgnoreCase(CosmicControlType.BASEDATA_EDIT.getId())) {
                        BasedataEdit bdMatEdit = new BasedataEdit();
                        bdMatEdit.setKey(listCol.getId());
                        bdMatEdit.setEntryKey(KEY_ENTRYENTITY);
                        bdMatEdit.setView(this.getView());
                        e.setControl(bdMatEdit);
                    } else if (controlType.equalsIgnoreCase(CosmicControlType.DECIMAL_EDIT.getId())) {
                        DecimalEdit decimalEdit = new DecimalEdit();
                        decimalEdit.setKey(listCol.getId());
                        decimalEdit.setEntryKey(KEY_ENTRYENTITY);
                        decimalEdit.setView(this.getView());
                        e.setControl(decimalEdit);
                    }
                }
            }
        }
        // Dimension keys get a multi-select base data editor, replacing any editor set above, and
        // the entry grid key gets the custom grid.
        if (CollectionUtils.isNotEmpty(mulbdFilterList) && mulbdFilterList.contains(key)) {
            MulBasedataEdit basedataEdit = new MulBasedataEdit();
            basedataEdit.setKey(key);
            basedataEdit.setView(this.getView());
            e.setControl(basedataEdit);
        } else if (KEY_ENTRYENTITY.equals(key)) {
            PredictDetailEntryGrid entryGrid = new PredictDetailEntryGrid();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.setSplitPage(true);
            EntryGrid oGrid = (EntryGrid) e.getControl();
            //事件中未带出原控件时，从根控件中查找
            if (oGrid == null) {
                oGrid = (EntryGrid) findControl(KEY_ENTRYENTITY);
            }
            if (oGrid != null) {
                if (fields != null && fields.size() > 0) {
                    List<ListCol> listColList = fields.toJavaList(ListCol.class);
                    for (ListCol listCol : listColList) {
                        String colId = listCol.getId();
                        String controlType = listCol.getControlType();
                        if (controlType.equalsIgnoreCase(CosmicControlType.TEXT_EDIT.getId())) {
                            TextEdit textEdit = new TextEdit();
                            textEdit.setKey(listCol.getId());
                            textEdit.setEntryKey(KEY_ENTRYENTITY);
                            textEdit.setView(this.getView());
                            oGrid.getItems().add(textEdit);
                        } else if (controlType.equalsIgnoreCase(CosmicControlType.BASEDATA_EDIT.getId())) {
                            BasedataEdit bdMatEdit = new BasedataEdit();
                            bdMatEdit.setKey(colId);
                            bdMatEdit.setEntryKey(KEY_ENTRYENTITY);
                            bdMatEdit.setView(this.getView());
                            oGrid.getItems().add(bdMatEdit);
                        } else if (controlType.equalsIgnoreCase(CosmicControlType.DECIMAL_EDIT.getId())) {
                            DecimalEdit decimalEdit = new DecimalEdit();
                            decimalEdit.setKey(colId);
                            decimalEdit.setEntryKey(KEY_ENTRYENTITY);
                            decimalEdit.setView(this.getView());
                            oGrid.getItems().add(decimalEdit);
                        }
                    }

                    for (ListCol listCol : listColList) {
                        String colId = listCol.getId();
                        // The most detailed dimension is the last id of the list; e.g. list [a, b,
                        // c] and column "c_lc" gives that column the LN property, then every
                        // column gets filter and sort flags and a YES or NO sum flag from the
                        // field list.
                        String lastdim = mulbdFilterList.get(mulbdFilterList.size() - 1);
                        if (getColIdWithoutLc(colId).equalsIgnoreCase(lastdim)) {
                            //最明细维度列设置LN属性
                            oGrid.setColumnProperty(colId, ClientProperitesEnum.LN.getId(), Boolean.TRUE);
                        }
                        oGrid.setColumnProperty(colId, ClientProperitesEnum.FILTER.getId(), listCol.getAllowFilter());
                        oGrid.setColumnProperty(colId, ClientProperitesEnum.SORT.getId(), listCol.getAllowOrder());
                        oGrid.setColumnProperty(colId, ClientProperitesEnum.SUM.getId(), listCol.getAllowSum() ? YesNoEnum.YES.getKey() : YesNoEnum.NO.getKey());
                    }
                }

                // The custom grid takes over all columns of the original grid, including the
                // editors just added.
                entryGrid.getItems().addAll(oGrid.getItems());
            }
            e.setControl(entryGrid);
        }
    }

    /**
     * Removes every "_lc" in the id, not only a trailing one.
     */
    private String getColIdWithoutLc(String colId) {
        return colId.replace("_lc", "");
    }

    /**
     * Depth-first search from the form root through nested containers; the first control whose key
     * matches wins, null when none does.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) (this.getView().getRootControl());
        return findControl(key, root.getItems());
    }

    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (org.apache.commons.lang3.StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }

            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }

        return null;
    }


    /**
     * When the value map is cached, the argument is not consulted: the three typed entries are
     * rebuilt from their JSON form and the cached map is returned.
     */
    private Map<String, Object> getValueByKey(String fschemeid) {
        Map<String, Object> map = getValueMap();
        if (map != null) {
            for (String key : map.keySet()) {
                if (key.equalsIgnoreCase(KEY_MULBD_FILTER_ID_LIST)) {
                    List<String> mulbdFilterList = JSONArray.parseArray(JSONObject.toJSONString(map.get(KEY_MULBD_FILTER_ID_LIST)), String.class);
                    map.put(KEY_MULBD_FILTER_ID_LIST, mulbdFilterList);
                } else if (key.equalsIgnoreCase(KEY_SCHEME_CONFIG)) {
                    SchemeConfig schemeConfig = JSONObject.parseObject(JSONObject.toJSONString(map.get(KEY_SCHEME_CONFIG)), SchemeConfig.class);
                    map.put(KEY_SCHEME_CONFIG, schemeConfig);
                } else if (key.equalsIgnoreCase(KEY_APP_CONFIG)) {
                    AppConfig appConfig = JSONObject.parseObject(JSONObject.toJSONString(map.get(KEY_APP_CONFIG)), AppConfig.class);
                    map.put(KEY_APP_CONFIG, appConfig);
                } else if (key.equalsIgnoreCase("fschemeid")) {
                    map.put("fschemeid", map.get("fschemeid"));
                }
            }
            return map;
        } else {
            // Uncached path: the online schemes are fetched and an empty id falls back to the
            // first scheme; the id must parse as an integer and match an online scheme, otherwise
            // an exception is thrown.
            map = new HashMap<>(4);
            String subServiceId = getSubServiceIdWithNoCache();
            JSONArray dataJa = sfStandardService().getOnlineSchemeList(subServiceId);
            List<SfOnlineScheme> sfOnlineSchemeList = dataJa.toJavaList(SfOnlineScheme.class);
            if (StringUtils.isEmpty(fschemeid)) {
                if (CollectionUtils.isNotEmpty(sfOnlineSchemeList)) {
                    fschemeid = String.valueOf(sfOnlineSchemeList.get(0).getFschemeid());
                }
            }

            Integer finalFschemeid = Integer.parseInt(fschemeid);
            SfOnlineScheme sfOnlineScheme = sfOnlineSchemeList.stream().filter(scheme -> scheme.getFschemeid().equals(finalFschemeid)).findFirst().get();

            AppConfig appConfig = this.getAppConfig(subServiceId);
            String fconfigTag = sfOnlineScheme.getFconfigTag();
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);

            // Dimension ids are gathered per dimension in DimEnum.values() order, so earlier
            // dimensions come first in the filter list.
            List<String> mulbdFilterList = new ArrayList<>();
            for (DimEnum dim : DimEnum.values()) {
                List<String> fdimidList = schemeConfig.getFidListByDim(dim.getId(), appConfig);
                if (CollectionUtils.isNotEmpty(fdimidList)) {
                    mulbdFilterList.addAll(fdimidList);
                }
            }
            map.put(KEY_MULBD_FILTER_ID_LIST, mulbdFilterList);
            map.put(KEY_SCHEME_CONFIG, schemeConfig);
            map.put(KEY_APP_CONFIG, appConfig);
            map.put("fschemeid", fschemeid);
            // Stored as JSON, so later calls read typed objects back only through the conversion
            // above.
            getCache().put(CACHE_KEY_VALUE_MAP, JSONObject.toJSONString(map));
            return map;
        }
    }

    /**
     * 给表单动态添加单据体控件的列
     *
     * @param e {@link kd.bos.form.events.LoadCustomControlMetasArgs#getSource()},{@link kd.bos.form.events.LoadCustomControlMetasArgs#getItems()}
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // Supplies only the column metadata of the entry grid, taken from the same createEntryAp
        // result that beforeBindData uses.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object> mapEntry = new HashMap();
        EntryAp entryAp = this.createEntryAp(fschemeid);
        mapEntry.put("id", KEY_ENTRYENTITY);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * 注册动态的主实体类型：维度多选基础资料属性及单据体列属性
     *
     * @param e 实体类型事件参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is cloned so the added dimension and column properties change
        // only this page's copy; a clone failure surfaces as a KDException.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object> map = getValueByKey(fschemeid);
        fschemeid = (String) map.get("fschemeid");

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneException) {
            throw new KDException(cloneException, new ErrorCode("LoadCustomControlMetasSample", cloneException.getMessage()));
        }
        this.registBasedataEntityType(newMainType, fschemeid);
        this.registerEntityType(newMainType, fschemeid);

        e.setNewEntityType(newMainType);
    }

    /**
     * Registers one non-persisted entry property per remote column, keyed by column id to match
     * createEntryAp and onGetControl; other control types add nothing, and an empty scheme id
     * skips everything.
     */
    private void registerEntityType(MainEntityType newMainType, String fschemeid) {
        if (StringUtils.isNotEmpty(fschemeid)) {
            EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");

            Map<String, Object> map = getValueByKey(fschemeid);
            fschemeid = (String) map.get("fschemeid");
            String subServiceId = getSubServiceIdWithNoCache();
            StandardFilterItemQuery standardFilterItemQuery = new StandardFilterItemQuery();
            standardFilterItemQuery.setSubServiceId(subServiceId);
            standardFilterItemQuery.setFschemeid(fschemeid);
            standardFilterItemQuery.setNeedRecord(Boolean.FALSE);
            JSONObject dataJo = sfStandardService().getLastDetailList(standardFilterItemQuery);
            JSONArray fields = dataJo.getJSONArray("fields");

            if (fields != null && fields.size() > 0) {
                List<ListCol> listColList = fields.toJavaList(ListCol.class);
                for (ListCol listCol : listColList) {
                    String controlType = listCol.getControlType();
                    if (controlType.equalsIgnoreCase(CosmicControlType.TEXT_EDIT.getId())) {
                        TextProp textProp = new TextProp();
                        textProp.setName(listCol.getId());
                        textProp.setDisplayName(new LocaleString(listCol.getName()));
                        textProp.setDbIgnore(true);
                        textProp.setAlias("");
                        entryType.registerSimpleProperty(textProp);
                    } else if (controlType.equalsIgnoreCase(CosmicControlType.BASEDATA_EDIT.getId())) {
                        // Base data columns also get a reference id property named after the
                        // column, e.g. column "m" gives "m_id", which is added to the entry type
                        // alongside the base data property.
                        BasedataProp bdMatProp = new BasedataProp();
                        bdMatProp.setDbIgnore(true);
                        bdMatProp.setBaseEntityId(listCol.getBaseEntityId());
                        bdMatProp.setName(listCol.getId());
                        bdMatProp.setComplexType(EntityMetadataCache.getDataEntityType(listCol.getBaseEntityId()));
                        DynamicSimpleProperty pMatRefId = bdMatProp.createRefIDProp();
                        pMatRefId.setPrimaryKey(false);
                        pMatRefId.setName(String.format("%s_id", listCol.getId()));
                        pMatRefId.setDbIgnore(true);
                        bdMatProp.setRefIdProp(pMatRefId);
                        bdMatProp.setRefIdPropName(String.format("%s_id", listCol.getId()));
                        entryType.registerComplexProperty(bdMatProp);
                        entryType.addProperty(pMatRefId);
                    } else if (controlType.equalsIgnoreCase(CosmicControlType.DECIMAL_EDIT.getId())) {
                        String colId = listCol.getId();
                        DecimalProp decimalProp = new DecimalProp();
                        decimalProp.setName(colId);
                        decimalProp.setDisplayName(new LocaleString(listCol.getName()));
                        decimalProp.setDbIgnore(true);
                        decimalProp.setAlias("");
                        decimalProp.setScale(2);

                        entryType.registerSimpleProperty(decimalProp);
                    }
                }
            }
        }
    }

    /**
     * For each dimension id, adds a non-persisted multi-select base data collection whose rows use
     * a sub-type named after that id, pointing at the dimension's base entity and org function.
     */
    private void registBasedataEntityType(MainEntityType newMainType, String fschemeid) {
        if (StringUtils.isNotEmpty(fschemeid)) {
            Map<String, Object> map = getValueByKey(fschemeid);
            SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
            AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);

            Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);

            List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
            if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
                for (String key : mulbdFilterList) {
                    Ftype ftype = fidFtypeMap.get(key);
                    // 创建多选基础资料的子实体类型
                    DynamicObjectType type = new DynamicObjectType(key);
                    type.setDbIgnore(false);
                    this.registerProperties(type, ftype);
                    // 创建动态基础资料属性
                    MulBasedataProp prop = new MulBasedataProp(key, type);
                    prop.setDbIgnore(true);
                    prop.setBaseEntityId(ftype.getFentityid());
                    prop.setName(key);
                    prop.setDbIgnore(true);
                    prop.setDisplayName(new LocaleString(ftype.getFname()));
                    prop.setGroupControl(false);
                    prop.setOrgFunc(ftype.getForgfuncid());
                    // 新增属性到EntityType的Properties里
                    newMainType.registerCollectionProperty(prop);
                }
            }
        }
    }

    /**
     * Each sub-type row holds a long primary key "pkid" and a base data reference "fbasedataid" to
     * the dimension's entity shown by name, whose id is kept in "fbasedataid_id"; the dimension
     * must have an entity id known to the metadata cache.
     */
    private void registerProperties(DynamicObjectType type, Ftype ftype) {
        // 主键
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);

        // 字段属性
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

        // refIDProp
        String keyRef = "fbasedataid_id";
        DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
        refIdProp.setName(keyRef);
        refIdProp.setAlias("FBasedataId");
        refIdProp.setDbIgnore(false);

        baseProp.setRefIdProp(refIdProp);
        baseProp.setRefIdPropName(keyRef);
        type.registerComplexProperty(baseProp);
        type.registerSimpleProperty(refIdProp);
    }


}
