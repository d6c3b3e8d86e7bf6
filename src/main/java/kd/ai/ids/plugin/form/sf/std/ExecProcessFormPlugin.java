/*
 * Drives a three-step process page for one data application: data preparation (upload), model
 * calculation and model data calling (query), plus a final-result banner. Page-cached values link
 * the lifecycle hooks: preOpenForm cancels opening when the application is not online, and
 * afterCreateNewData resolves the sub-service and model version, fills both scheduled-task panels
 * from sch_schedule and paints each step's status. The upload and query operations run on
 * background threads through ThreadUtils. The upload run stores a fresh execute id that a later
 * query run reuses. The refresh controls re-read the per-node status map and toggle the matching
 * status panels.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.UUID;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.entity.model.sf.std.AppExecuteLogDTO;
import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.enumtype.ExecuteTypeEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.RetryTypeEnum;
import kd.ai.ids.core.enumtype.sf.std.AppExecuteLogNodeEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 执行流程插件
 */
public class ExecProcessFormPlugin extends BaseFormPlugin {
    // 提取重复字符串为常量
    private static final String KEY_WIZARDAP = "wizardap";
    /**
     * Control keys for the wizard and status decorations, grouped so each key is spelled in one
     * place.
     */
    private static final String KEY_VECTORAP_CONFIG = "vectorapconfig";
    private static final String KEY_VECTORAP_ENABLE = "vectorapenable";
    private static final String KEY_VECTORAP_DISABLE = "vectorapdisable";
    private static final String KEY_VECTORAP_VIEW = "vectorapview";
    private static final String KEY_IMAGEAP_MODEL_CALCULATE = "imageapmodelcalculate";

    /**
     * Model fields that show the number, name and rule text of the upload and query schedules.
     */
    private static final String KEY_UPLOAD_TASK_NUMBER = "uploadtasknumber";
    private static final String KEY_UPLOAD_TASK_NAME = "uploadtaskname";
    private static final String KEY_UPLOAD_TASK_RULE = "uploadtaskrule";
    private static final String KEY_QUERY_TASK_NUMBER = "querytasknumber";
    private static final String KEY_QUERY_TASK_NAME = "querytaskname";
    private static final String KEY_QUERY_TASK_RULE = "querytaskrule";

    /**
     * Toolbar items and operation keys; afterDoOperation matches the operation keys
     * case-insensitively.
     */
    private static final String KEY_TOOLBAR_UPLOAD = "toolbarupload";
    private static final String KEY_TOOLBAR_QUERY = "toolbarquery";
    private static final String KEY_TOOLBAR_CALCULATE = "toolbarcalculate";
    private static final String KEY_UPLOAD_TASK_EXECUTE = "uploadtaskexecute";
    private static final String KEY_QUERY_TASK_EXECUTE = "querytaskexecute";
    private static final String KEY_UPLOAD_REFRESH = "uploadrefresh";
    private static final String KEY_QUERY_REFRESH = "queryrefresh";
    private static final String KEY_CALCALATE_REFRESH = "calculaterefresh";

    /**
     * Plain buttons routed through click rather than afterDoOperation.
     */
    private static final String KEY_BTN_REFRESH = "btnrefresh";
    private static final String KEY_BTN_MODEL_ANALYSIS = "btnmodelanalysis";

    // 提取flexpanelap的number常量
    private static final String FLEX_NODE_STATUS_N = "flexnodestatus%s";
    /**
     * Format patterns filled with a 1-based step number, so step index 0 yields "flexnodestatus1",
     * "flexstatusinit1" and so on.
     */
    private static final String FLEX_STATUS_INIT_N = "flexstatusinit%s";
    private static final String FLEX_STATUS_EXECUTING_N = "flexstatusexecuting%s";
    private static final String FLEX_STATUS_SUCCESS_N = "flexstatussuccess%s";
    private static final String FLEX_STATUS_FAIL_N = "flexstatusfail%s";
    private static final String FLEX_ALL_SUCCESS = "flexallsuccess";
    private static final String FLEX_NO_RESULT = "flexnoresult";

    /**
     * 获取租户信息
     *
     * @return 租户DTO
     */
    public TenantDTO getTenantDTO() {
        // 从缓存中获取租户信息
        String tenantJson = getCache().get("tenantDTO");
        // 判断租户信息的字符串是否为空
        if (StringUtils.isEmpty(tenantJson)) {
            // 获取请求上下文
            RequestContext rc = RequestContext.get();
            // 调用getTenantDTO方法获取租户信息
            TenantDTO tenantDTO = Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            // 判断租户信息是否为空
            if (tenantDTO != null) {
                // 将租户信息放入缓存
                getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            // A null tenant is returned without caching, so the next call queries the tenant
            // service again.
            return tenantDTO;
        } else {
            // 将租户信息的字符串转换为租户DTO对象
            return JSON.parseObject(tenantJson, TenantDTO.class);
        }
    }

    /**
     * 获取产品的子服务id
     *
     * @return 子服务id
     */
    private String getSubServiceId() {
        // The cached value wins; the service lookup runs only when the cache holds nothing for
        // "subServiceId".
        String subServiceId = getCache().get("subServiceId");
        if (StringUtils.isEmpty(subServiceId)) {
            RequestContext rc = RequestContext.get();
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String appId = (String) fsp.getCustomParam("appId");
            TenantDTO tenantDTO = this.getTenantDTO();
            if (tenantDTO != null) {
                // The appId custom parameter passed when the form was opened, together with the
                // tenant, selects the sub-service; if no tenant resolves, the empty cached value
                // is returned unchanged.
                subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), appId);
                // 将子服务缓存到缓存中
                this.setSubServiceId(subServiceId);
            }
        }
        return subServiceId;
    }

    /**
     * Public so callers can seed the page cache; getSubServiceId then skips its service lookup.
     */
    public void setSubServiceId(String subServiceId) {
        // 将子服务缓存到缓存中
        getCache().put("subServiceId", subServiceId);
    }

    /**
     * Filled by afterCreateNewData; empty if the app model had no version and mock mode is off.
     */
    private String getModelVersionId() {
        return getCache().get("modelVersionId");
    }

    /**
     * Set only by the background upload run, so it stays empty until an upload has been triggered
     * on this page.
     */
    private String getExecuteId() {
        return getCache().get("executeId");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // TOOLBAR栏中的点击事件
        this.addItemClickListeners(KEY_TOOLBAR_UPLOAD, KEY_TOOLBAR_QUERY, KEY_TOOLBAR_CALCULATE);
        // 绑定点击事件
        this.addClickListeners(KEY_BTN_REFRESH, KEY_BTN_MODEL_ANALYSIS);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operatorKey = afterDoOperationEventArgs.getOperateKey();
        RequestContext rc = RequestContext.get();
        if (StringUtils.equalsIgnoreCase(operatorKey, KEY_UPLOAD_TASK_EXECUTE)) { // 执行数据准备（上传真实数据）
            // 异步执行
            ThreadUtils.execute(() -> {
                // Runs on a worker thread, so the notification and the disabled button below
                // appear before the upload finishes.
                log.info("execute upload task start ...");
                String modelVersionId = getModelVersionId();
                String subServiceId = this.getSubServiceId();
                FormShowParameter fsp = getView().getFormShowParameter();
                String appId = (String) fsp.getCustomParam("appId");
                // The upload schedule is the one whose number equals the model version id,
                // matching what showUploadTask displayed.
                String planNumber = modelVersionId;
                DynamicObject planDo = BusinessDataServiceHelper.loadSingle("sch_schedule"
                        , new QFilter("number", "=", planNumber).toArray());
                String planName = planDo.getString("name");
                // Each manual upload gets a new UUID, written to the page cache so a later query
                // on this page reuses the same execution.
                String executeId = UUID.randomUUID().toString();
                getCache().put("executeId", executeId);
                this.taskExecuteService().uploadData(rc.getOrgId(), modelVersionId
                        , this.getTenantDTO(), appId, planName, ExecuteTypeEnum.MANUAL.getKey()
                        , rc.getCurrUserId(), subServiceId, executeId);
                log.info("execute upload task end.");
            });
            // The execute button is disabled right after triggering to block a second submission;
            // it is re-enabled only by code outside this method.
            this.getView().showSuccessNotification("任务已成功触发");
            this.getView().setEnable(Boolean.FALSE, KEY_UPLOAD_TASK_EXECUTE);
        } else if (StringUtils.equalsIgnoreCase(operatorKey, KEY_QUERY_TASK_EXECUTE)) { // 执行模型数据调用
            String subServiceId = this.getSubServiceId();
            // Falls back to the newest execute log of the sub-service when this page has not run
            // an upload itself; with no log at all, the query is refused.
            String executeId = getExecuteId();
            if (StringUtils.isEmpty(executeId)) {
                AppExecuteLogDTO appExecuteLogDTO = sfStandardService().appEexecuteLogLast(subServiceId);
                if (appExecuteLogDTO == null) {
                    getView().showTipNotification("请先执行数据准备任务");
                    return;
                }
                executeId = appExecuteLogDTO.getExecuteId();
            }
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned executeId.
            String finalExecuteId = executeId;
            // 异步执行
            ThreadUtils.execute(() -> {
                log.info("execute query task start ...");
                FormShowParameter fsp = getView().getFormShowParameter();
                String appId = (String) fsp.getCustomParam("appId");
                // Unlike the upload, the query schedule is looked up by the sub-service id as its
                // number.
                String planNumber = subServiceId;
                DynamicObject planDo = BusinessDataServiceHelper.loadSingle("sch_schedule"
                        , new QFilter("number", "=", planNumber).toArray());
                String planName = planDo.getString("name");
                this.taskExecuteService().queryData(rc.getOrgId(), subServiceId, appId,
                        this.getTenantDTO(), planName, ExecuteTypeEnum.MANUAL.getKey()
                        , RetryTypeEnum.NORMAL.getKey(), rc.getCurrUserId(), finalExecuteId);
                log.info("execute query task end.");
            });
            this.getView().showSuccessNotification("任务已成功触发");
            this.getView().setEnable(Boolean.FALSE, KEY_QUERY_TASK_EXECUTE);
        } else if (StringUtils.equalsIgnoreCase(operatorKey, KEY_UPLOAD_REFRESH)
                || StringUtils.equalsIgnoreCase(operatorKey, KEY_QUERY_REFRESH)
                || StringUtils.equalsIgnoreCase(operatorKey, KEY_CALCALATE_REFRESH)) { // 刷新各节点的执行状态
            // All three refresh operations re-read every node, not just the one whose panel was
            // clicked.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...",
                    "Common_Loading", "ai-ids-plugin")));
            loadNodeStatus();
            this.getView().hideLoading();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String controlKey = ctl.getKey();
        // Keys other than the two registered buttons fall through without action.
        switch (controlKey) {
            case KEY_BTN_REFRESH:
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...",
                        "Common_Loading", "ai-ids-plugin")));
                loadNodeStatus();
                this.getView().hideLoading();
                break;
            case KEY_BTN_MODEL_ANALYSIS:
                // Opens the model analysis form in a new main tab with no custom parameters.
                FormShowParameter showParameter = new FormShowParameter();
                // 设置要打开的页面为模型分析页面
                showParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_MODEL_ANALYSIS.getId());
                // 打开方式：主页面新标签页
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 打开页面
                this.getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取子服务id
        String subServiceId = getSubServiceId();
        // 租户id
        String tenantId = getTenantDTO().getTenantId();
        // 加载各步骤的状态
        loadNodeStatus();
        // 查询模型版本id
        String modelVersionId = "";
        // Order matters: the sub-service must be resolved before the app model lookup, and
        // modelVersionId stays empty when no model is returned.
        JSONObject appModelJo = this.sfStandardService().appModelGet(subServiceId, tenantId);
        if (appModelJo != null) {
            modelVersionId = appModelJo.getString("modelVersionId");
        }
        // In mock mode both schedule numbers become the fixed "ids_unittestnumber", overriding the
        // real values for display only; the cached sub-service id keeps its real value.
        if (CommonUtil.useMock()) {
            modelVersionId = "ids_unittestnumber";
            subServiceId = "ids_unittestnumber";
        }
        // Cached before the panels are filled so the later upload operation can read it back
        // through getModelVersionId.
        getCache().put("modelVersionId", modelVersionId);
        // 显示数据准备任务信息
        showUploadTask(modelVersionId);
        // 勾画AI算力资源动图
        Image modelCalculateImage = this.getControl(KEY_IMAGEAP_MODEL_CALCULATE);
        // Points the calculation step's image control at the animated GIF shipped with the app's
        // static resources.
        modelCalculateImage.setUrl("kingdee/ai-ids/modelanalysic/img/model_calculate.gif");
        // 显示模型数据调用任务信息
        showQueryTask(subServiceId);
    }

    /**
     * 加载三个步骤及最终结果的状态
     */
    private void loadNodeStatus() {
        // Indices 0 to 2 are the three steps and 3 is the final-result banner; each call reads the
        // status map on its own.
        setNodeStatus(0);
        setNodeStatus(1);
        setNodeStatus(2);
        setNodeStatus(3);
    }

    /**
     * 显示数据准备任务信息
     * @param planNumber 计划编码
     */
    private void showUploadTask(String planNumber) {
        // 加载调度计划
        DynamicObject planDo = BusinessDataServiceHelper.loadSingle("sch_schedule"
                , new QFilter("number", "=", planNumber).toArray());
        // A missing schedule leaves the fields empty and disables the execute button, so the
        // upload cannot be triggered without a plan.
        if (planDo != null) {
            String planName = planDo.getString("name");
            // 重复方式
            String planDesc = "def".equalsIgnoreCase(planDo.getString("repeatmode"))
                    ? planDo.getString("plan") : planDo.getString("txtdesc");
            this.getModel().setValue(KEY_UPLOAD_TASK_NUMBER, planNumber);
            this.getModel().setValue(KEY_UPLOAD_TASK_NAME, planName);
            this.getModel().setValue(KEY_UPLOAD_TASK_RULE, planDesc);
        } else {
            this.getView().setEnable(Boolean.FALSE, KEY_UPLOAD_TASK_EXECUTE);
        }
    }

    /**
     * 显示模型数据调用任务信息
     * @param planNumber 计划编码
     */
    private void showQueryTask(String planNumber) {
        // 加载调度计划
        DynamicObject planDo = BusinessDataServiceHelper.loadSingle("sch_schedule"
                , new QFilter("number", "=", planNumber).toArray());
        // Mirrors showUploadTask for the query schedule and its execute button.
        if (planDo != null) {
            String planName = planDo.getString("name");
            // 重复方式
            String planDesc = "def".equalsIgnoreCase(planDo.getString("repeatmode"))
                    ? planDo.getString("plan") : planDo.getString("txtdesc");
            this.getModel().setValue(KEY_QUERY_TASK_NUMBER, planNumber);
            this.getModel().setValue(KEY_QUERY_TASK_NAME, planName);
            this.getModel().setValue(KEY_QUERY_TASK_RULE, planDesc);
        } else {
            this.getView().setEnable(Boolean.FALSE, KEY_QUERY_TASK_EXECUTE);
        }
    }

    /**
     * Applies one step's status to the page; nodes absent from the service's map count as INIT.
     */
    private void setNodeStatus(int stepIndex) {
        Map<String, Integer> appExecuteLogNodeStatusMap =
                sfStandardService().getAppExecuteLogNodeStatusMap(getSubServiceId());
        int uploadExecuteStatus = appExecuteLogNodeStatusMap
                .getOrDefault(AppExecuteLogNodeEnum.DATA_PREPARATION.getKey(), ExecuteStatusEnum.INIT.getKey());
        int modelCalculateExecuteStatus = appExecuteLogNodeStatusMap
                .getOrDefault(AppExecuteLogNodeEnum.MODEL_CALCULATE.getKey(), ExecuteStatusEnum.INIT.getKey());
        int queryExecuteStatus = appExecuteLogNodeStatusMap
                .getOrDefault(AppExecuteLogNodeEnum.DATA_CALLING.getKey(), ExecuteStatusEnum.INIT.getKey());

        // Stays -1 for step 3, so setFlexNodeStatusVisible hides the step-4 panels and shows them
        // again only if -1 matches one of the four status keys.
        int executeStatus = -1;
        if (stepIndex == 0) {
            executeStatus = uploadExecuteStatus;
        } else if (stepIndex == 1) {
            executeStatus = modelCalculateExecuteStatus;
        } else if (stepIndex == 2) {
            executeStatus = queryExecuteStatus;
        } else if (stepIndex == 3) {
            // Both banners are hidden first so exactly one ends up visible: all-success only when
            // all three nodes are SUCCESS, otherwise no-result, e.g. upload SUCCESS, calculate
            // EXECUTING gives no-result.
            this.getView().setVisible(Boolean.FALSE, FLEX_ALL_SUCCESS, FLEX_NO_RESULT);
            if (uploadExecuteStatus == ExecuteStatusEnum.SUCCESS.getKey()) {
                if (modelCalculateExecuteStatus == ExecuteStatusEnum.SUCCESS.getKey()) {
                    if (queryExecuteStatus == ExecuteStatusEnum.SUCCESS.getKey()) {
                        this.getView().setVisible(Boolean.TRUE, FLEX_ALL_SUCCESS);
                    } else {
                        this.getView().setVisible(Boolean.TRUE, FLEX_NO_RESULT);
                    }
                } else {
                    this.getView().setVisible(Boolean.TRUE, FLEX_NO_RESULT);
                }
            } else {
                this.getView().setVisible(Boolean.TRUE, FLEX_NO_RESULT);
            }
        }

        setFlexNodeStatusVisible(stepIndex, executeStatus);
    }

    private void setFlexNodeStatusVisible(int stepIndex, int executeStatus) {
        // stepIndex + 1 turns the 0-based step into the panel suffix, e.g. step 2 targets
        // "flexstatussuccess3".
        String flexNodeStatus = String.format(FLEX_NODE_STATUS_N, stepIndex + 1);
        String flexStatusInit = String.format(FLEX_STATUS_INIT_N, stepIndex + 1);
        String flexStatusExecuting = String.format(FLEX_STATUS_EXECUTING_N, stepIndex + 1);
        String flexStatusSuccess = String.format(FLEX_STATUS_SUCCESS_N, stepIndex + 1);
        String flexStatusFail = String.format(FLEX_STATUS_FAIL_N, stepIndex + 1);
        // Every panel of the step is hidden first, so a status that matches none of the four keys
        // leaves the whole node hidden.
        this.getView().setVisible(Boolean.FALSE, flexNodeStatus, flexStatusInit, flexStatusExecuting, flexStatusSuccess, flexStatusFail);

        if (executeStatus == ExecuteStatusEnum.INIT.getKey()) {
            this.getView().setVisible(Boolean.TRUE, flexNodeStatus, flexStatusInit);
        } else if (executeStatus == ExecuteStatusEnum.EXECUTING.getKey()) {
            this.getView().setVisible(Boolean.TRUE, flexNodeStatus, flexStatusExecuting);
        } else if (executeStatus == ExecuteStatusEnum.SUCCESS.getKey()) {
            this.getView().setVisible(Boolean.TRUE, flexNodeStatus, flexStatusSuccess);
        } else if (executeStatus == ExecuteStatusEnum.FAIL.getKey()) {
            this.getView().setVisible(Boolean.TRUE, flexNodeStatus, flexStatusFail);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        RequestContext rc = RequestContext.get();
        // Queries the tenant service directly instead of through getTenantDTO, so nothing is
        // cached here.
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        // 是否应用已上线
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        // Defaults to not online, so a missing tenant also cancels opening.
        boolean isOnline = false;
        if (tenantDTO != null) {
            isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        }
        if (!isOnline) {
            // Cancels opening the form; the flag below is written only when the event source is a
            // FormShowParameter.
            e.setCancel(true);
            // 获取传递的参数
            Object source = e.getSource();
            if (!(source instanceof FormShowParameter)) {
                return;
            }
            FormShowParameter fsp = (FormShowParameter) source;
            String parentPageId =  fsp.getParentPageId();
            // The flag goes into the parent page's cache keyed by form id, e.g. form id "X" gives
            // key "is_online_X", and saveChanges commits it so the parent can read it after the
            // cancel.
            IdsPageCache parentCache = new IdsPageCache(parentPageId);
            // 将判断时，应用未上线放入缓存中，供其他页面使用
            parentCache.put("is_online_" + fsp.getFormId(), "false");
            // 提交缓存，确保下个页面可以读取到
            parentCache.saveChanges();
        }
    }
}
