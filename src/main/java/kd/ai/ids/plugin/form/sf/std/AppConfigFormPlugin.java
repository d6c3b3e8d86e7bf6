/*
 * Builds a card-entry page that lists the current tenant's forecast schemes and sends its row
 * buttons either to new tabs or to enable/disable saves. On new data, loadOnlineSchemeList fetches
 * the online schemes. For the IDS sub-channel it merges them with every locally stored scheme, so
 * each row carries both an online flag and a published flag. Other channels show only the online
 * list. Tenant data and the sub-service id are looked up once and kept as strings in the page
 * cache, so later clicks reuse them. Each row action reads its scheme id from the card entry's
 * focused row.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.entity.model.sf.std.AppConfig;
import kd.ai.ids.core.entity.model.sf.std.SchemeConfig;
import kd.ai.ids.core.enumtype.DimEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.enumtype.sf.std.SubChannelEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 应用配置单据列表
 */

public class AppConfigFormPlugin extends BaseFormPlugin {

    /**
     * Key of the card entry that holds one row per scheme; every row action reads the focused row
     * of this entry.
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";

    /**
     * 各tab页按钮标识
     */
    private static final String KEY_VECTORAP_ADD = "vectorapadd";
    private static final String KEY_LABELAP_ADD = "labelapadd";
    private static final String KEY_FLEX_ADD = "flexadd";


    // 组织
    private static final String KEY_ORG_DIM_NAME = "orgdimname";

    // 客户
    private static final String KEY_CUST_DIM_NAME = "custdimname";

    // 单品
    private static final String KEY_PRODUCT_DIM_NAME = "productdimname";

    // 时间粒度
    private static final String KEY_FTIMEGRANULARITY_NAME = "ftimegranularityname";

    // 预测周期长度
    private static final String KEY_FPREDICTLENGTH_NAME = "fpredictlengthname";

    // 数值数据类型
    private static final String KEY_FVALUETYPE_NAME = "fvaluetypename";

    // 方案id
    private static final String KEY_FSCHEMEID = "fschemeid";

    // 是否启用 1 - 启用， 0 - 禁用
    private static final String KEY_FENABLE = "fenable";

    // 渠道
    private static final String KEY_SUB_CHANNEL = "subchannel";
    // 是否已上线
    private static final String KEY_IS_ONLINE = "isonline";

    // 是否已发布
    private static final String KEY_IS_ONLINE_TEMP = "isonlinetemp";

    // 配置预测对象范围
    private static final String KEY_VECTORAP_CONFIG = "vectorapconfig";

    // 启用
    private static final String KEY_VECTORAP_ENABLE = "vectorapenable";
    // 禁用
    private static final String KEY_VECTORAP_DISABLE = "vectorapdisable";
    // 查看
    private static final String KEY_VECTORAP_VIEW = "vectorapview";
    // 编辑
    private static final String KEY_VECTORAP_EDIT = "vectorapedit";

    /**
     * 普通管家设置
     */
    // 普通管家新建按钮
    private static final String KEY_CARD_FLEX_NEW_SCHEME = "cardflexnewscheme";

    /**
     * 灵动管家设置
     */
    private static final String KEY_FLEX_NEW_SCHEME = "flexnewscheme";                  // 灵动管家新建按钮

    /**
     * Serves the tenant from the page cache as JSON when present; otherwise it asks the tenant
     * service with the request's org, tenant and account ids. The result is cached only when it is
     * not null, so a null answer is fetched again on the next call.
     */
    public TenantDTO getTenantDTO(){
        String json = getCache().get("tenantDTO");
        if(StringUtils.isEmpty(json)){
            RequestContext ctx = RequestContext.get();
            ITenantService tenantSrv = Services.get(ITenantService.class);
            TenantDTO tenantDTO = tenantSrv.getTenantDTO(ctx.getOrgId(), ctx.getTenantId(), ctx.getAccountId());
            if(tenantDTO != null){
                getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        }else{
            return JSON.parseObject(json, TenantDTO.class);
        }
    }


    /**
     * Looks in the cache first. On a miss it needs the platform's sales-forecast app id and a
     * tenant, then caches the looked-up id through setSubServiceId. If getTenantDTO returns null,
     * nothing is cached and null is returned.
     */
    private String getSubServiceId() {
        String subServiceId = getCache().get("subServiceId");
        if(StringUtils.isEmpty(subServiceId)){
            RequestContext ctx = RequestContext.get();
            String salesForecastAppId = this.dataAppService().getSalesForecastAppIdByPlatformCode();
            TenantDTO tenantDTO = getTenantDTO();
            if(tenantDTO != null){
                subServiceId = this.dataAppService().getSubServiceId(ctx.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
                setSubServiceId(subServiceId);
            }
        }
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId){
        getCache().put("subServiceId", subServiceId);
    }

    @Override
    public void registerListener(EventObject e) {
        // Each key registered here needs a matching case in click, or its button has no effect.
        super.registerListener(e);

        // 注册1个或多个按钮的监听
        this.addClickListeners(KEY_VECTORAP_ADD, KEY_LABELAP_ADD, KEY_FLEX_ADD, KEY_VECTORAP_CONFIG, KEY_VECTORAP_ENABLE, KEY_VECTORAP_DISABLE, KEY_VECTORAP_VIEW, KEY_VECTORAP_EDIT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取当前点击的控件对象
        Control ctl = (Control) evt.getSource();
        // 取得该控件的标识
        String controlKey = ctl.getKey();
        // 根据不同控件做不同处理:
        switch (controlKey) {
            // All three add buttons open the scheme config page with a null scheme id, a null
            // online flag and editing allowed.
            case KEY_VECTORAP_ADD:              // 新增按钮
            case KEY_LABELAP_ADD:               // 新增按钮
            case KEY_FLEX_ADD:                  // 新增按钮
                enterSchemeConfigPage(null, null, true);
                break;
            case KEY_VECTORAP_ENABLE:           // 启用/禁用
                // The YES and NO keys are passed as ints; modSchemeStatus checks the matching
                // permission before it saves anything.
                modSchemeStatus(YesNoEnum.YES.getKey());
                break;
            case KEY_VECTORAP_DISABLE:          // 启用/禁用
                modSchemeStatus(YesNoEnum.NO.getKey());
                break;
            case KEY_VECTORAP_VIEW:             // 查看
                viewScheme();
                break;
            case KEY_VECTORAP_EDIT:             // 编辑
                editScheme();
                break;
            case KEY_VECTORAP_CONFIG:                  // 配置预测对象范围
                openPredictObjConfig();
                break;
        }
    }

    /**
     * 配置预测对象范围
     */
    private void openPredictObjConfig() {
        // The focused row of the card entry picks the scheme, and its id reaches the target form
        // as the fschemeid custom parameter.
        CardEntry cardEntry= this.getControl(KEY_ENTRY_ENTITY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        IDataModel model = this.getModel();

        String fschemeid = (String)model.getValue(KEY_FSCHEMEID, focusRow);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(KEY_FSCHEMEID, fschemeid);

        // The caption is loaded as a localized resource, unlike the fixed caption set in
        // enterSchemeConfigPage.
        String caption = ResManager.loadKDString("配置预测对象范围", "PredictObjConfigFormPlugin_0", "ai-ids-plugin");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_PRE_OBJ_CONF.getId());
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Edit and view differ only in the canEdit flag; both forward the focused row's scheme id and
     * online flag.
     */
    private void editScheme() {
        CardEntry cardEntry= this.getControl(KEY_ENTRY_ENTITY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        IDataModel model = this.getModel();

        String fschemeid = (String)model.getValue(KEY_FSCHEMEID, focusRow);
        String isOnline = (String)model.getValue(KEY_IS_ONLINE, focusRow);
        enterSchemeConfigPage(fschemeid, isOnline, true);
    }

    private void viewScheme() {
        CardEntry cardEntry= this.getControl(KEY_ENTRY_ENTITY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        IDataModel model = this.getModel();

        String fschemeid = (String)model.getValue(KEY_FSCHEMEID, focusRow);
        String isOnline = (String)model.getValue(KEY_IS_ONLINE, focusRow);
        enterSchemeConfigPage(fschemeid, isOnline, false);
    }

    /**
     * 进入方案配置页
     *
     * @param fschemeid 方案id
     * @param isOnline  是否上线
     * @param canEdit   是否可以编辑方案
     */
    private void enterSchemeConfigPage(String fschemeid, String isOnline, boolean canEdit) {
        // The target form receives three custom parameters: scheme id, online flag and canEdit.
        // When adding, the id and flag are passed as null.
        FormShowParameter showParameter = new FormShowParameter();
        //设置目标标识
        showParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_SCHEME_CONFIG.getId());

        // 参数传递
        showParameter.setCustomParam(KEY_FSCHEMEID, fschemeid);
        // 是否上线
        showParameter.setCustomParam(KEY_IS_ONLINE, isOnline);
        // 是否可编辑
        showParameter.setCustomParam("canEdit", canEdit);
        //在主页面新标签页中打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //页面标题
        String caption = "应用配置-预测方案";
        showParameter.setCaption(caption);
        //打开页面
        this.getView().showForm(showParameter);
    }

    /**
     * 启用、禁用方案
     *
     * @param enable 0禁用、1启用
     */
    private void modSchemeStatus(int enable) {
        // Enabling and disabling each check a separate permission item on the scheme form for the
        // current user. A failed check shows an error and returns before any data is touched.
        // Values other than the YES and NO keys skip both checks.
        RequestContext ctx = RequestContext.get();
        if (enable == YesNoEnum.YES.getKey()) {
            // 检查是否有启用权限
            if (!PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), "1ZY6U=RCHA6Y", IdsFormIdEnum.IDS_SF_SCHEME.getId(), "4730fc5d000000ac")) {
                this.getView().showErrorNotification(String.format("无\"%s\"的\"%s\"权限，请联系管理员。", IdsFormIdEnum.IDS_SF_SCHEME.getName(), "启用"));
                return;
            }
        } else if (enable == YesNoEnum.NO.getKey()) {
            // 检查是否有禁用权限
            if (!PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), "1ZY6U=RCHA6Y", IdsFormIdEnum.IDS_SF_SCHEME.getId(), "47160c2b000000ac")) {
                this.getView().showErrorNotification(String.format("无\"%s\"的\"%s\"权限，请联系管理员。", IdsFormIdEnum.IDS_SF_SCHEME.getName(), "禁用"));
                return;
            }
        }

        CardEntry cardEntry= this.getControl(KEY_ENTRY_ENTITY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        IDataModel model = this.getModel();

        String fschemeid = (String)model.getValue(KEY_FSCHEMEID, focusRow);
        // The scheme is loaded by its number, which holds the same value shown in the row's
        // fschemeid field.
        DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(IdsFormIdEnum.IDS_SF_SCHEME.getId(), new QFilter("number", "=", fschemeid).toArray());

        // Stored as a string, so the int 1 becomes "1".
        schemeDo.set("enable", String.valueOf(enable));
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{schemeDo});
        // The row and view are updated only when save returns at least one object; otherwise the
        // screen is left unchanged and no success message appears.
        if (saveObjs.length > 0) {
            // 更新前端界面
            this.getModel().setValue(KEY_FENABLE, enable, focusRow);
            this.getView().updateView(KEY_ENTRY_ENTITY, focusRow);

            // 启用时初始化子服务数据
            if (enable == YesNoEnum.YES.getKey()) {
                // Enabling also initializes the sub-service with the data source parsed from the
                // scheme's stored config JSON. This calls getSubServiceId and getTenantDTO, which
                // reach the services on a cache miss.
                String fconfigTag = schemeDo.getString("config_tag");
                SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);
                String fdatasource = schemeConfig.getFdatasource();

                sfStandardService().subServiceInit(getSubServiceId(), getTenantDTO().getTenantId(), fdatasource);
            }
            this.getView().showSuccessNotification("操作成功");
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // The flexible new-scheme button is hidden each time the page builds new data.
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_NEW_SCHEME);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the scheme rows once the base class has created the new data.
        loadOnlineSchemeList();
    }

    /**
     * 加载已上线方案
     */
    private void loadOnlineSchemeList() {
        String subServiceId = getSubServiceId();

        // beginInit and endInit wrap all row writes, so the many setValue calls are made in init
        // mode. The finally block makes endInit run even if a service call or a JSON parse throws.
        getModel().beginInit();
        try {
            // 待展示的方案列表
            JSONArray schemeJa = new JSONArray();

            // 已上线方案列表
            JSONArray dataJa = sfStandardService().getOnlineSchemeList(subServiceId);
            JSONObject subServiceJo = this.dataAppService().getSubService(subServiceId);

            // The sub-channel decides the list: IDS merges local and online schemes, and any other
            // channel shows only the online ones.
            String subChannel = subServiceJo.getString("subChannel");
            if (StringUtils.equalsIgnoreCase(subChannel, SubChannelEnum.IDS.getId())) {
                // 已上线方案列表（转map）
                Map<String, JSONObject> onlineSchemeJoMap = new HashMap<>();
                if (dataJa != null) {
                    for (Object schemeObj : dataJa) {
                        JSONObject schememJo = (JSONObject) schemeObj;
                        // Online schemes are keyed by their integer id as a string, so 12 becomes
                        // "12" and can be matched against the local scheme number below.
                        onlineSchemeJoMap.put(String.valueOf(schememJo.getIntValue("fschemeid")), schememJo);
                    }
                }

                // 方案列表
                DynamicObject[] schemeDoArr = BusinessDataServiceHelper.load(IdsFormIdEnum.IDS_SF_SCHEME.getId(),
                        "id,name,number,enable,config_tag,bizstatus", null, " id asc");

                // Every locally stored scheme, ordered by id, becomes a display row whether or not
                // it is online.
                if (schemeDoArr != null) {
                    for (DynamicObject schemeDo : schemeDoArr) {
                        JSONObject schemeJo = new JSONObject();
                        String fschemeid = schemeDo.getString("number");
                        schemeJo.put("fname", schemeDo.getString("name"));
                        // The number is parsed as an int so that fschemeid has the same type as in
                        // the online list, which is read later with getInteger.
                        schemeJo.put("fschemeid", Integer.parseInt(schemeDo.getString("number")));
                        schemeJo.put("fconfigTag", schemeDo.getString("config_tag"));

                        // 是否启用
                        String fenable = schemeDo.getBoolean("enable") ? YesNoEnum.YES.getKeyStr() : YesNoEnum.NO.getKeyStr();
                        schemeJo.put("fenable", fenable);

                        // bizstatus gives the published flag, and presence in the online map gives
                        // the online flag. For example, a published scheme number 7 missing from
                        // the online list gets isonlinetemp YES and isonline NO.
                        String isOnlineTemp = schemeDo.getBoolean("bizstatus") ? YesNoEnum.YES.getKeyStr() : YesNoEnum.NO.getKeyStr();
                        String isOnline = onlineSchemeJoMap.containsKey(fschemeid) ? YesNoEnum.YES.getKeyStr() : YesNoEnum.NO.getKeyStr();
                        schemeJo.put(KEY_IS_ONLINE, isOnline);
                        schemeJo.put(KEY_IS_ONLINE_TEMP, isOnlineTemp);

                        schemeJa.add(schemeJo);
                    }
                }
            } else {
                // 其他渠道只展示已上线方案
                schemeJa = dataJa;
                // In this branch the online rows are used as returned and marked both online and
                // published, and the card's new-scheme button is then hidden.
                if (schemeJa != null && schemeJa.size() > 0) {
                    for (Object obj : schemeJa) {
                        JSONObject schemeJo = (JSONObject) obj;
                        schemeJo.put(KEY_IS_ONLINE, YesNoEnum.YES.getKeyStr());
                        schemeJo.put(KEY_IS_ONLINE_TEMP, YesNoEnum.YES.getKeyStr());
                    }
                }
                this.getView().setVisible(Boolean.FALSE, KEY_CARD_FLEX_NEW_SCHEME);
            }

            // With no schemes, no rows are created and the app config is not fetched.
            if (schemeJa != null && schemeJa.size() > 0) {
                JSONObject dataJo = sfStandardService().appConfigGet(subServiceId);

                JSONObject appConfigJo = dataJo.getJSONObject("appConfig");
                // The app config is needed to turn each scheme's dimension, time granularity and
                // value type settings into display names.
                AppConfig appConfig = JSONObject.parseObject(appConfigJo.toJSONString(), AppConfig.class);

                int modelCount = schemeJa.size();
                // All rows are created in one batch, so item index of schemeJa writes entry row
                // index.
                getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, modelCount);

                for (int index = 0; index < schemeJa.size(); index++) {
                    JSONObject jo = (JSONObject) schemeJa.get(index);

                    String fschemeid = String.valueOf(jo.getInteger("fschemeid"));
                    String fname = jo.getString("fname");
                    String fenable = jo.getString(KEY_FENABLE);
                    String fconfigTag = jo.getString("fconfigTag");

                    String isOnlineTemp = jo.getString(KEY_IS_ONLINE_TEMP);
                    // Rows lacking an isonline key default to NO.
                    String isOnline = jo.containsKey(KEY_IS_ONLINE) ? jo.getString(KEY_IS_ONLINE) : YesNoEnum.NO.getKeyStr();

                    SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);
                    String orgDimName = schemeConfig.getDimName(appConfig, DimEnum.ORG);
                    String custDimName = schemeConfig.getDimName(appConfig, DimEnum.CUST);
                    String productDimName = schemeConfig.getDimName(appConfig, DimEnum.PRODUCT);
                    String ftimegranularityName = schemeConfig.getFtimegranularityName(appConfig);
                    String fvaluetypeName = schemeConfig.getFvaluetypeName(appConfig);

                    getModel().setValue(KEY_FSCHEMEID, fschemeid, index);
                    getModel().setValue("fname", fname, index);
                    getModel().setValue(KEY_ORG_DIM_NAME, orgDimName, index);
                    getModel().setValue(KEY_CUST_DIM_NAME, custDimName, index);
                    getModel().setValue(KEY_PRODUCT_DIM_NAME, productDimName, index);
                    getModel().setValue(KEY_FTIMEGRANULARITY_NAME, ftimegranularityName, index);
                    getModel().setValue(KEY_FPREDICTLENGTH_NAME, schemeConfig.getFpredictlength(), index);
                    getModel().setValue(KEY_FVALUETYPE_NAME, fvaluetypeName, index);
                    getModel().setValue(KEY_FENABLE, fenable, index);

                    // Every row gets the same sub-channel, read once from the sub-service.
                    getModel().setValue(KEY_SUB_CHANNEL, subChannel, index);
                    getModel().setValue(KEY_IS_ONLINE, isOnline, index);
                    getModel().setValue(KEY_IS_ONLINE_TEMP, isOnlineTemp, index);
                }
            }
        } finally {
            getModel().endInit();
        }

        // 缓存页面id
        FormTools.cachePageId(this.getView());
    }
}
