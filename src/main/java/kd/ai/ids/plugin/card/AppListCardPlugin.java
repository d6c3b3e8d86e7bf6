/*
 * Builds a home-page card that lists the tenant's data applications, grouped by application type.
 * From each card the user can apply to bring an app online or offline, open its settings, view its
 * execution process or enter it. When new data is created, the tenant's subscribed-app list is
 * fetched once and copied row by row into one card entry per type, and a fixed forecast-engine
 * record is added to the forecast group. A click on a button keyed as action_type is split back
 * into action and type; the focused row of that type's entry supplies the app fields, and a
 * permission check comes before dispatch. The tenant record is cached as JSON in the page cache
 * and read by loading, enabling, disabling and configuration.
 */
package kd.ai.ids.plugin.card;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.ids.core.enumtype.AppIdentifierEnum;
import kd.ai.ids.core.enumtype.AppStatusEnum;
import kd.ai.ids.core.enumtype.AppTypeEnum;
import kd.ai.ids.core.enumtype.DataappPvaEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.IdsPermissionEnum;
import kd.ai.ids.core.enumtype.IdsVersionEnum;
import kd.ai.ids.core.query.clientproxy.SubInitDashboardQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.response.server.TenantModelInfoDTO;
import kd.ai.ids.core.service.IDashboardService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.PermUtils;
import kd.ai.ids.core.utils.TaskUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.tool.CommonTools;
import kd.ai.ids.plugin.tool.FormTools;
import kd.ai.ids.plugin.tool.PopAppUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 应用列表
 */
public class AppListCardPlugin extends BaseCardPlugin {
    /**
     * Action prefixes; each is joined to a type key with an underscore to form a button key, which
     * click later splits back apart.
     */
    public final static String KEY_ENABLE = "enable";
    public final static String KEY_UNABLE = "unable";
    public final static String KEY_CONFIG = "config";
    public final static String KEY_PROCESS = "process";
    public final static String KEY_ENTER = "enter";
    /**
     * Field-key prefixes; each is joined directly to a type key, so for a type key "x" the entry
     * is list_x and the name field is name_x.
     */
    public final static String KEY_PREF_LIST = "list_";
    public final static String KEY_PREF_ID = "id_";
    public final static String KEY_PREF_NAME = "name_";
    public final static String KEY_PREF_STATUS = "status_";
    public final static String KEY_PREF_TYPE = "type_";
    public final static String KEY_PREF_IDSVERSION = "idsversion_";
    public final static String KEY_PREF_PIC = "pic_";
    public final static String KEY_PREF_CANSUBSCRIBE = "cansubscribe_";
    public final static String KEY_PREF_SUBSERVICEID = "subserviceid_";
    public final static String KEY_PREF_SHOWHOMEPAGE = "showhomepage_";
    public final static String KEY_PREF_PRODUCT = "product_";
    public final static String KEY_PREF_BIZ_NAME = "biz_name_";
    public final static String KEY_PREF_DESCRIPE = "descripe_";
    public final static String KEY_STATUS = "status";
    public final static String KEY_PREF_FLEXPANELAP = "flexpanelap_";
    public final static String KEY_REFRESH = "refresh";
    /**
     * Title panel is shown only in design mode; see refreshCard.
     */
    private static final String KEY_TITLE_PANEL = "flexpanelap";

    /**
     * Only these actions get click listeners per type, and click dispatches only these same five,
     * so a new action must be added both here and in click.
     */
    private static final String[] KEY_CONTROL_PREF_KEY = {KEY_ENABLE, KEY_UNABLE, KEY_CONFIG,KEY_ENTER,KEY_PROCESS};

    /**
     * Looks the service up in the registry on every call instead of keeping a reference.
     */
    public IDashboardService dashboardService(){
        return Services.get(IDashboardService.class);
    }

    /**
     * Returns the tenant from the page cache when present; on a miss it loads it for the current
     * org, tenant and account. A null result is not cached, so the next call queries again.
     */
    public TenantDTO getTenantDTO() {
        String json = this.getCache().get("tenantDTO");
        // An empty or absent cache entry both count as a miss.
        if (StringUtils.isEmpty(json)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = this.tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            if (tenantDTO != null) {
                this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(json, TenantDTO.class);
        }
    }

    @Override
    protected void refreshCard(Map<String, String> allConfigMap) {
        // The base refresh runs first, then the title panel visibility is set so it matches the
        // design mode flag.
        super.refreshCard(allConfigMap);
        if (this.isDesignMode()) {
            getView().setVisible(Boolean.TRUE, KEY_TITLE_PANEL);
        } else {
            getView().setVisible(Boolean.FALSE, KEY_TITLE_PANEL);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // endInit sits in the finally block, so init mode is closed even when a remote call throws
        // part way through.
        model.beginInit();
        try {
            // 查询已接入的应用
            JSONObject dataJo = null;
            RequestContext rc = RequestContext.get();
            // A trailing slash is added because getLogoUrl appends the relative logo path with no
            // separator.
            String clientFullContextPath = rc.getClientFullContextPath();
            if (!org.apache.commons.lang3.StringUtils.endsWith(clientFullContextPath, "/")) {
                clientFullContextPath = clientFullContextPath + "/";
            }
            // Without a tenant, dataJo stays null, so every group is empty except forecast, which
            // still receives the fixed record.
            TenantDTO tenantDTO = this.getTenantDTO();
            if (tenantDTO != null) {
                dataJo = dataAppService().getSubAppList(rc.getOrgId(), rc.getTenantId(), tenantDTO.getTenantId());
            }

            // Each type is handled in turn; a type whose card panel is not on this form is skipped
            // entirely.
            for (AppTypeEnum appType : AppTypeEnum.values()) {
                String cardKey = KEY_PREF_FLEXPANELAP + appType.getKey();

                if (this.getControl(cardKey) == null){
                    continue;
                }

                // The response holds one array per type, keyed by the type key.
                JSONArray appArray = dataJo == null ? null : dataJo.getJSONArray(appType.getKey());
                // Only the forecast group is changed; a missing array is replaced by an empty one
                // so the fixed record can always be appended.
                if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(appType.getKey(), AppTypeEnum.FORECAST.getKey())) {
                    if (appArray == null){
                        appArray = new JSONArray();
                    }
                    // 追加 gpt预测引擎
                    String jsonData = "{\"type\":1,\"descripe\":\"融合GPT各种技能，无代码智能预测产品。支持企业用户快速定制不同数据来源，针对不同业务场景，构建预测模型方案并实时给出预测结果，经过评估的预测结果可以引用到业务系统中。\",\"productName\":\"全部\",\"canSubscribe\":1,\"onLineTime\":\"2023-09-15 16:16:09\",\"appId\":\"1000\",\"dataCenterId\":\"\",\"customerId\":\"\",\"id\":0,\"applyTime\":\"2022-06-17 10:11:55\",\"subServiceId\":\"\",\"appVersionId\":\"\",\"clientId\":\"\",\"productId\":\"1001\",\"dataCenter\":\"\",\"appName\":\"GPT预测引擎\",\"bussinessName\":\"全部\",\"configure\":0,\"enterpriseType\":0,\"createTime\":\"2022-06-17 10:11:55\",\"modTime\":\"2023-09-15 16:16:09\",\"tenantId\":\"\",\"subServiceName\":\"\",\"status\":3}";
                    // The literal is parsed on every load and appended after the subscribed apps,
                    // so it is always the last row of the forecast entry.
                    JSONObject gpeJo = JSONObject.parseObject(jsonData);
                    appArray.add(gpeJo);
                }

                // An empty group hides its whole card instead of showing an empty list.
                if (appArray == null || appArray.isEmpty()) {
                    this.getView().setVisible(Boolean.FALSE, cardKey);
                    continue;
                } else {
                    int appCount = appArray.size();
                    // All rows are created first; the loop then fills row index 0 to appCount-1 in
                    // the order of the array.
                    model.batchCreateNewEntryRow(KEY_PREF_LIST + appType.getKey(), appCount);
                    for (int index = 0; index < appArray.size(); index++) {
                        JSONObject appJo = appArray.getJSONObject(index);
                        String appId = appJo.getString("appId");
                        String subServiceId = appJo.getString("subServiceId");
                        // The home-page flag stays 0 unless the app is a sales-forecast app and
                        // its sub-service record exists.
                        int showHomePage = 0;
                        if (dataAppService().appIsSalesForecast(appId)) {
                            JSONObject subServiceJo = this.dataAppService().getSubService(rc.getOrgId(), tenantDTO.getTenantId(), appId);
                            if (subServiceJo != null) {
                                showHomePage = subServiceJo.getIntValue("showHomePage");
                            }
                        }
                        model.setValue(KEY_PREF_ID + appType.getKey(), appId, index);
                        model.setValue(KEY_PREF_NAME + appType.getKey(), appJo.getString("appName"), index);
                        model.setValue(KEY_PREF_SUBSERVICEID + appType.getKey(), subServiceId, index);
                        model.setValue(KEY_PREF_SHOWHOMEPAGE + appType.getKey(), showHomePage, index);
                        model.setValue(KEY_PREF_PRODUCT + appType.getKey(), appJo.getString("productName"), index);
                        model.setValue(KEY_PREF_BIZ_NAME + appType.getKey(), appJo.getString("bussinessName"), index);
                        model.setValue(KEY_PREF_DESCRIPE + appType.getKey(), appJo.getString("descripe"), index);
                        // A missing status falls back to the INIT key, so later status checks
                        // always find a value.
                        Integer status = appJo.getInteger("status");
                        if (status == null) {
                            status = AppStatusEnum.INIT.getKey();
                        }
                        model.setValue(KEY_PREF_STATUS + appType.getKey(), status, index);
                        model.setValue(KEY_PREF_TYPE + appType.getKey(), appJo.getIntValue("type"), index);
                        // The same tenant version is written into every row, or null when no
                        // tenant was found.
                        model.setValue(KEY_PREF_IDSVERSION + appType.getKey(), tenantDTO == null ? null : tenantDTO.getIdsVersion(), index);
                        model.setValue(KEY_PREF_CANSUBSCRIBE + appType.getKey(), appJo.getIntValue("canSubscribe"), index);
                        String logoUrl = getLogoUrl(clientFullContextPath, appId);
                        model.setValue(KEY_PREF_PIC + appType.getKey(), logoUrl, index);
                    }
                }
            }
        } finally {
            model.endInit();
        }
        FormTools.cachePageId(this.getView());
    }

    private String getLogoUrl(String clientFullContextPath, String appId) {
        // SSF is the default logo. RFM, PVA and GPE are tested in that order and the first match
        // wins, so an app matching none of them shows the SSF logo.
        String logo = AppIdentifierEnum.SSF.getLogo();
        if (dataAppService().appIsRfm(appId)) {
            logo = AppIdentifierEnum.RFM.getLogo();
        } else if (dataAppService().appIsPva(appId)) {
            logo = AppIdentifierEnum.PVA.getLogo();
        } else if (dataAppService().appIsGpe(appId)) {
            logo = AppIdentifierEnum.GPE.getLogo();
        }

        // Joins the context path and logo with no separator; the caller has already made sure the
        // path ends in a slash.
        return String.format("%s%s", clientFullContextPath, logo);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for clicks on every action/type pair, e.g. enable + "_" + type
        // key; keys that resolve to no control, or to a non-clickable one, are skipped.
        super.registerListener(e);

        // register listener
        for (AppTypeEnum appType : AppTypeEnum.values()) {
            for (String prefKey : KEY_CONTROL_PREF_KEY) {
                Control c = this.getControl(prefKey + "_" + appType.getKey());
                if (c instanceof ISuportClick) {
                    ((ISuportClick) c).addClickListener(this);
                }
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Only the callback named refresh is handled; it reruns the form's refresh operation.
        if (KEY_REFRESH.equals(e.getName())) {
            // 更新表单容器
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void click(EventObject e) {
        // Dispatches a button click to the matching action for the row that has focus.
        super.click(e);

        // A source that is not a Control leaves the key empty; splitting it yields one part, so
        // nothing happens.
        String controlKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            controlKey = ((Control) source).getKey();
        }
        String[] skey = controlKey.split("_");
        int expectKeyLen = 2;
        // Only keys with exactly two parts are handled, e.g. "unable_x" gives action unable and
        // type x. A type key that itself contains an underscore makes more parts and the click is
        // ignored.
        if (skey.length == expectKeyLen) {
            String type = skey[1];
            AppTypeEnum typeEnum = AppTypeEnum.fromKey(type);
            // An unknown type key ends the click silently.
            if (typeEnum == null) {
                return;
            }

            // 点击的行数
            CardEntry cardEntry = this.getControl(KEY_PREF_LIST + typeEnum.getKey());
            // The focused row of that type's entry is taken as the row whose button was pressed;
            // every field below is read from it.
            int focusRow = cardEntry.getEntryState().getFocusRow();

            String appId = (String) this.getModel().getValue(KEY_PREF_ID + typeEnum.getKey(), focusRow);
            String appName = (String) this.getModel().getValue(KEY_PREF_NAME + typeEnum.getKey(), focusRow);
            int status = Integer.parseInt((String) this.getModel().getValue(KEY_PREF_STATUS + typeEnum.getKey(), focusRow));
            String subServiceId = (String) this.getModel().getValue(KEY_PREF_SUBSERVICEID + typeEnum.getKey(), focusRow);

            // The permission check runs before any action. Only enable and unable can fail it, so
            // the tip is always one of the two labels.
            if (!hasPermission(skey[0])) {
                String tip = "";
                if (KEY_ENABLE.equals(skey[0])) {
                    tip = "申请上线";
                } else if (KEY_UNABLE.equals(skey[0])) {
                    tip = "申请下线";
                }
                String message = String.format("无\"%s\"的\"%s\"权限，请联系管理员。", appName, tip);
                this.getView().showErrorNotification(message);
                return;
            }

            if (KEY_ENABLE.equals(skey[0])) {
                // 申请上线
                appEnable(appId, appName, status, subServiceId, typeEnum, focusRow);
            } else if (KEY_UNABLE.equals(skey[0])) {
                // 申请下线
                appUnable(appId, appName, status, subServiceId, typeEnum, focusRow);
            } else if (KEY_CONFIG.equals(skey[0])) {
                // 应用设置
                appConfig(appId);
            }else if (KEY_ENTER.equals(skey[0])) {
                //应用进入
                appEnter(appId);
            }else if (KEY_PROCESS.equals(skey[0])) {
                //执行过程
                appProcess(appId);
            }

        }
    }

    private boolean hasPermission(String type) {
        // Permissions are checked against the app id registered under "ids" and the applist
        // permission items; any other action returns true.
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        String appId = AppMetadataCache.getAppInfo("ids").getAppId();
        if (KEY_ENABLE.equals(type)) {
            return PermUtils.hasPermission(currentUserId, appId, "ids_apphome_applist", "APP_ONLINE");
        } else if (KEY_UNABLE.equals(type)) {
            return PermUtils.hasPermission(currentUserId, appId, "ids_apphome_applist", "APP_OFFLINE");
        }
        return true;
    }

    /**
     * Applies to bring an app online. Order: a tenant without permission gets the trial dialog; a
     * tenant without a signed agreement gets a tip and the agreement form; otherwise a request is
     * posted and the row status is updated.
     */
    private void appEnable(String appId, String appName, int status, String subServiceId, AppTypeEnum typeEnum, int focusRow) {
        // 申请上线
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = this.getTenantDTO();
        //授权校验不通过，提示申请试用
        if (tenantDTO.getIdsPermission() == IdsPermissionEnum.NO.getKey()) {
            showUnAuthorizedConfirmDlg();
            return;
        }
        if (agreementService().hasGrantAgreement(rc, tenantDTO.getTenantId())) {
            // The common task is created before the request is sent, so it exists whether or not
            // the request succeeds.
            TaskUtils.createCommonTask(tenantDTO, rc.getCurrUserId(), rc.getOrgId());
            JSONObject paramsJo = new JSONObject();
            paramsJo.put("appId", appId);
            paramsJo.put("customerId", tenantDTO.getCustomerId());
            paramsJo.put("tenantId", tenantDTO.getTenantId());

            // 返回目标状态
            AppStatusEnum successTargetStatus = AppStatusEnum.INIT;
            BaseResult baseResult;
            // An app that was taken offline is resubscribed through the online endpoint with its
            // existing sub-service id and moves to APPLY_ONLINE. Any other status goes through the
            // add endpoint with the data-center fields and moves to WAIT_ACTIVE.
            if (status == AppStatusEnum.OFFLINE.getKey()) {
                // 离线再上线
                paramsJo.put("subServiceId", subServiceId);
                baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/ids/app/customer/sub/online", paramsJo);
                successTargetStatus = AppStatusEnum.APPLY_ONLINE;
            } else {
                // 正常申请上线
                paramsJo.put("dataCenter", tenantDTO.getDataCenter());
                paramsJo.put("dataCenterId", tenantDTO.getDataCenterId());
                paramsJo.put("clientId", "");

                // 默认传ids
                paramsJo.put("subChannel", "ids");

                baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/ids/app/customer/sub/add", paramsJo);
                successTargetStatus = AppStatusEnum.WAIT_ACTIVE;
            }
            // Success is decided only by the error code equalling BaseResult.SUCCESS; any other
            // code shows the server's Chinese description.
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                // The cached sub-service is removed so the getSubService call below reads the
                // record the server has just changed, including its sub-service id.
                this.dataAppService().removeSubserviceCache(rc.getOrgId(), rc.getTenantId(), appId);
                this.getView().showSuccessNotification("“" + appName + "”" + ResManager.loadKDString("已申请上线。", "AppListCardPlugin_0", "ai-ids-plugin", new Object[0]));
                FormTools.notifyAppHomeMenuRefresh(this.getView());
                // Only the focused row's status is updated in place; the list is not reloaded.
                this.getModel().setValue(KEY_PREF_STATUS + typeEnum.getKey(), successTargetStatus.getKey(), focusRow);

                // 高级分析的，无代码分析插件需要新增一条空记录
                JSONObject subServiceJo = this.dataAppService().getSubService(rc.getOrgId(), tenantDTO.getTenantId(), appId);
                String newSubServiceId = subServiceJo.getString("subServiceId");
                // Only the statistics type starts dashboard initialisation, on a worker thread;
                // the request context captured here is passed in explicitly.
                if (typeEnum.getKey().equalsIgnoreCase(AppTypeEnum.STATISTICS.getKey())) {
                    ThreadUtils.execute(() -> subInit(rc, appId, newSubServiceId));
                }

                // 发异步消息，自动上传租户信息--begin
                uploadTenantModelOnce(appId, rc, tenantDTO);
                // 发异步消息，自动上传租户信息--end

                LogServiceHelper.addLog(this.getView(), "申请上线", String.format("应用:%s，申请上线-成功", appId));
            } else {
                this.getView().showErrorNotification(baseResult.getDescriptionCn());

                LogServiceHelper.addLog(this.getView(), "申请上线", String.format("应用:%s，申请上线-失败", appId));
            }
        } else {
            // Without a signed agreement no task is created and nothing is posted; the agreement
            // form opens as a modal.
            this.getView().showTipNotification(ResManager.loadKDString("申请上线应用前需签署《智能数据服务协议》。", "AppListCardPlugin_1", "ai-ids-plugin", new Object[0]));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ids_service_agreement");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    //显示未授权的确认条，进行免费试用申请的提示和操作
    private void showUnAuthorizedConfirmDlg() {
        // Opens the confirm form modally, giving the unauthorised tenant the trial-request prompt.
        FormShowParameter fsp = new FormShowParameter();
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        fsp.setOpenStyle(style);
        fsp.setFormId(IdsFormIdEnum.IDS_CONFIRM_DLG.getId());
        this.getView().showForm(fsp);
    }

    private void subInit(RequestContext rc, String appId, String subServiceId) {
        // Runs on a worker thread, so it uses the passed-in context rather than reading the
        // current one.
        SubInitDashboardQuery subInitDashboardQuery = new SubInitDashboardQuery();
        subInitDashboardQuery.setAppId(appId);
        subInitDashboardQuery.setSubServiceId(subServiceId);
        dashboardService().subInit(rc.getOrgId(), subInitDashboardQuery);
    }

    private void uploadTenantModelOnce(String appId, RequestContext rc, TenantDTO tenantDTO) {
        // The sync starts only when model info exists and its count is not positive; null info
        // skips the upload.
        TenantModelInfoDTO tenantModelInfoDTO = tenantModelService().getTenantModelInfo(rc.getOrgId(), tenantDTO.getTenantId());
        if (tenantModelInfoDTO != null && tenantModelInfoDTO.getCount() <= 0) {
            // The description names the user and the app id, and is passed both to the thread pool
            // and into the sync call.
            String description = String.format("%s%s(%s)%s", rc.getUserName(), ResManager.loadKDString("订阅应用", "AppListCardPlugin_2", "ai-ids-plugin", new Object[0]),
                    appId, ResManager.loadKDString("触发更新租户领域模型", "AppListCardPlugin_3", "ai-ids-plugin", new Object[0]));
            ThreadPools.executeOnceIncludeRequestContext(description,
                    () -> tenantModelService().syncTenantModel(rc.getOrgId(), description, tenantDTO.getTenantId(), CommonTools.getProductVersion()));
        }
    }

    /**
     * Applies to take an app offline. No agreement or tenant-permission check is made; the
     * existing sub-service id is sent to the cancel endpoint.
     */
    private void appUnable(String appId, String appName, int status, String subServiceId, AppTypeEnum typeEnum, int focusRow) {
        // 申请下线
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = getTenantDTO();
        JSONObject paramsJo = new JSONObject();
        paramsJo.put("appId", appId);
        paramsJo.put("subServiceId", subServiceId);
        paramsJo.put("customerId", tenantDTO.getCustomerId());
        paramsJo.put("tenantId", tenantDTO.getTenantId());

        BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/ids/app/customer/sub/cancel", paramsJo);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            // On success the cached sub-service is cleared, the app-home menu is notified, and the
            // focused row is set to APPLY_OFFLINE.
            this.dataAppService().removeSubserviceCache(rc.getOrgId(), rc.getTenantId(), appId);
            this.getView().showSuccessNotification("“" + appName + "”" + ResManager.loadKDString("已申请下线。", "AppListCardPlugin_4", "ai-ids-plugin", new Object[0]));
            FormTools.notifyAppHomeMenuRefresh(this.getView());
            this.getModel().setValue(KEY_PREF_STATUS + typeEnum.getKey(), AppStatusEnum.APPLY_OFFLINE.getKey(), focusRow);

            LogServiceHelper.addLog(this.getView(), "申请下线", String.format("申请下线-成功，应用:%s", appId));
        } else {
            this.getView().showErrorNotification(baseResult.getDescriptionCn());

            LogServiceHelper.addLog(this.getView(), "申请下线", String.format("申请下线-失败，应用:%s", appId));
        }
    }

    private void appConfig(String appId) {
        // Only sales-forecast apps have settings here; for other apps the click does nothing.
        if (this.dataAppService().appIsSalesForecast(appId)) {
            // 销售预测应用
            TenantDTO tenantDTO = this.getTenantDTO();
            // The BIC version needs the predict-target config permission before the config form
            // opens. Other versions open the standard config form with no extra check.
            if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(tenantDTO.getIdsVersion(), IdsVersionEnum.BIC.getKey())) {
                // 预测方案
                String idsAppId = AppMetadataCache.getAppInfo("ids").getAppId();
                boolean hasPemission = PermUtils.hasPermission(RequestContext.get().getCurrUserId(), idsAppId, "ids_application_config", "CONFIG-PREDICT-TARGET");
                if (hasPemission) {
                    String caption = ResManager.loadKDString("应用配置", "AppListCardPlugin_5", "ai-ids-plugin", new Object[0]);
                    PopAppUtils.showFormOnlyOnce(this.getView(), "ids_application_config",
                            caption, null);
                } else {
                    String tip = "配置预测对象范围";
                    // The message names the SSF identifier key rather than the app's display name.
                    String message = String.format("无\"%s\"的\"%s\"权限，请联系管理员。", AppIdentifierEnum.SSF.getKey(), tip);
                    this.getView().showErrorNotification(message);
                }
            } else {
                // 预测设置
                String caption = "应用配置-预测方案列表";
                PopAppUtils.showFormOnlyOnce(this.getView(), IdsFormIdEnum.IDS_SF_STD_APP_CONFIG.getId(),
                        caption, null);
            }
        }
    }
    private void appProcess(String appId) {
        // 执行过程
        if (this.dataAppService().appIsSalesForecast(appId)) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("appId", appId);
            PopAppUtils.showFormOnlyOnce(this.getView(), IdsFormIdEnum.IDS_SF_STD_EXEC_PROCESS.getId(),
                    null, customParams);
        }
    }

    private void appEnter(String dataappId) {
        //应用进入
        //预测进入首页
        if (this.dataAppService().appIsSalesForecast(dataappId)) {
            PopAppUtils.showFormOnlyOnce(this.getView(), "ids_sale_forecast_home",
                    null, null);
        }else if(this.dataAppService().appIsPva(dataappId)){
            //销售分析进入首页
            String appName = DataappPvaEnum.getIdAppById(dataappId).getName();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("appIdentifier",AppIdentifierEnum.PVA.getKey());
            PopAppUtils.showFormOnlyOnce(this.getView(), IdsFormIdEnum.IDS_DASHBOARD_ANA.getId(),
                    String.format("%s-主题分析",appName), customParams);
        } else if(this.dataAppService().appIsGpe(dataappId)){
            // GPE 引擎入口
            PopAppUtils.showFormOnlyOnce(this.getView(), IdsFormIdEnum.IDS_GPE_HOMEPAGE.getId(),null, null);
        }
    }
}
