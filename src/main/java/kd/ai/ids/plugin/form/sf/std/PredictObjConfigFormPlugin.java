/*
 * Drives a form that lists the forecast objects of one online sales-forecast scheme on two tabs:
 * the objects currently forecast, and a configuration tab where selected rows are added to or
 * removed from forecasting through toolbar items. The entry grid's columns come from the remote
 * "fields" list at runtime: loadCustomControlMetas and beforeBindData supply column layouts,
 * getEntityType registers matching entry properties plus the filter-field properties, and
 * onGetControl hands out control instances for those dynamic keys. getValueByKey splits the
 * scheme's dimensions into single-select and multi-select basedata filters and caches that split
 * with the scheme and app configs. The class keeps no instance state; the scheme id, sub-service
 * id, current query, last configured list and which list is showing all live in the cache as JSON
 * strings. afterCreateNewData stores the sub-service id first because the overview, scheme combo
 * and list loads it triggers all read it back.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.entity.model.sf.std.AppConfig;
import kd.ai.ids.core.entity.model.sf.std.Fdim;
import kd.ai.ids.core.entity.model.sf.std.Ftype;
import kd.ai.ids.core.entity.model.sf.std.ListCol;
import kd.ai.ids.core.entity.model.sf.std.SchemeConfig;
import kd.ai.ids.core.entity.model.sf.std.SfOnlineScheme;
import kd.ai.ids.core.enumtype.ActionEnum;
import kd.ai.ids.core.enumtype.ClientProperitesEnum;
import kd.ai.ids.core.enumtype.DimEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.enumtype.sf.std.CosmicControlType;
import kd.ai.ids.core.query.data.HomeOverviewQuery;
import kd.ai.ids.core.query.sf.std.DimValuesDTO;
import kd.ai.ids.core.query.sf.std.PreObjCheckQuery;
import kd.ai.ids.core.query.sf.std.PreObjConfigQuery;
import kd.ai.ids.core.query.sf.std.PreObjListQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.DynamicObjectUtils;
import kd.ai.ids.core.utils.MathUtils;
import kd.ai.ids.core.utils.SfAppConfigUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.ShowTipsTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.log.LogServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预测对象配置
 */
public class PredictObjConfigFormPlugin extends BaseFormPlugin implements TabSelectListener {
    /**
     * Prefix for per-scheme cache entries written by loadOnlineModelTypeList; the key is the
     * prefix plus the scheme id, and the value is that scheme serialized as JSON.
     */
    public static final String KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP = "modSchemeSelectMap_";
    //缓存键-预测对象配置列表结构信息
    public static final String CACHE_KEY_PREDICT_OBJ_CONFIG_LIST_JO = "predictObjConfigListJo";
    private static final String KEY_BTN_REFRESH = "btnrefresh";
    private static final String KEY_BTN_RESET = "btnreset";
    //销售预测方案下拉
    private static final String KEY_COMBO_MOD_SCHEME_SELECT = "combomodschemeselect";
    //筛选框
    private static final String KEY_FLEXFILTERS = "flexfilters";
    /**
     * Format key for the dimension name label, filled with a 1-based index, so the first dimension
     * uses "predimlevelname_1".
     */
    private static final String KEY_PRE_DIM_LEVEL_NAME_N = "predimlevelname_%s";
    /**
     * Format key for the per-dimension count label, using the same 1-based index as the name
     * label.
     */
    private static final String KEY_PRE_DIM_LEVEL_COUNT_N = "predimlevelcount_%s";
    //销售预测层级轴
    private static final String KEY_FLEX_DIM_LEVEL_N = "flexdimlevel_%s";
    //概览
    private static final String KEY_HOME_OVERVIEW_N = "homeoverview_%s";
    //当前数据量
    private static final String KEY_CURRENT_COUNT = "currentcount";
    private static final String KEY_CONTROL_FORGID = "forgid";
    //选项卡：当前预测对象
    private static final String KEY_TABPAGE_PREDICT = "tabpage_predict";
    //选项卡：预测对象配置
    private static final String KEY_TABPAGE_CONFIG = "tabpage_config";
    private static final String KEY_TABAP = "tabap";
    private static final String KEY_CONFIG_PREFIX = "config_";
    private static final String[] CONFIG_ENTRY_ENTITY_ALL_DIM_FIELD = {KEY_CONTROL_FORGID,
            "fwarehouseid",
            "fcustid",
            "fmaterialid"};
    //toolbar自定义菜单
    private static final String KEY_TOOLBARAP_CONFIG = "toolbarapconfig";

    /**
     * Toolbar item keys; itemClick compares them case-insensitively to choose between the add and
     * cancel actions.
     */
    private static final String KEY_BAR_ITEM_ADD_PREDICT = "baritemaddpredict";
    private static final String KEY_BAR_ITEM_CANCEL_PREDICT = "baritemcancelpredict";
    private static final String KEY_F_PREDIMTYPE_CODE = "fpredimtypecode";
    /**
     * Grid columns carry a "_lc" suffix, so itemClick reads this flag through the key
     * "fispredict_lc".
     */
    private static final String KEY_F_IS_PREDICT = "fispredict";
    /**
     * Cache flag holding "true" or "false"; loadPredictConfigList sets it, and itemClick uses it
     * to reload the same kind of list after a save.
     */
    private static final String KEY_IS_PREDICTED_LIST = "fispredictedlist";
    /**
     * Keys of the map that getValueByKey builds and caches: the multi-select filter ids, the
     * single-select filter ids, the scheme config, the app config and the current scheme.
     */
    private static final String KEY_MULBD_FILTER_ID_LIST = "mulbdFilterIdList";
    private static final String KEY_BD_FILTER_ID_LIST = "bdFilterIdList";
    private static final String KEY_SCHEME_CONFIG = "schemeConfig";
    private static final String KEY_APP_CONFIG = "appConfig";
    private static final String KEY_CURRENT_SCHEME = "currentScheme";
    /**
     * Key of the entry entity and of its grid control; the entity properties, column layouts and
     * control instances are all registered under it.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    //缓存键-方案过滤维度及配置
    private static final String CACHE_KEY_VALUE_MAP = "valueMap";
    /**
     * Written to the page cache on every tab switch; tab decisions in click read the Tab control
     * directly.
     */
    private static final String CACHE_KEY_CURRENT_TAB = "currentTab";
    /**
     * Cache key of the list query last sent to the service, stored as JSON so refresh, reset and
     * paging can reuse it.
     */
    private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";

    //当前销售预测方案ID
    public String getFschemeid() {
        // Reads only the plugin cache; setFschemeid writes both the view's page cache and that
        // cache, so the two stay in step.
        return getCache().get("fschemeid");
    }

    public void setFschemeid(String currentFmodeltypeid) {
        getView().getPageCache().put("fschemeid", currentFmodeltypeid);
        getCache().put("fschemeid", currentFmodeltypeid);
    }

    //当前预测对象筛选项数据
    public PreObjListQuery getCurFilterItemQuery() {
        // Returns a deserialized copy, so callers that change it must call setCurFilterItemQuery
        // or pass it to a loader that does, or the change is lost.
        return getCache().getAsObject(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, PreObjListQuery.class);
    }

    public void setCurFilterItemQuery(PreObjListQuery currentFilterItemQuery) {
        // Serialized once and written to both caches with the same value.
        String filter = JSON.toJSONString(currentFilterItemQuery);
        getView().getPageCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, filter);
        getCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, filter);
    }

    private JSONObject getHomeOverviewJo(String fmodeltypeid) {
        // The key is per scheme, for example "homeoverview_12" for scheme 12, as written by
        // loadHomeOverview.
        JSONObject jo = getCache().getAsObject(String.format(KEY_HOME_OVERVIEW_N, fmodeltypeid));
        // A scheme with no cached overview gets an empty one, so its counts show 0.
        return jo != null ? jo : new JSONObject();
    }

    /**
     * Resolves the sub-service id from the tenant and data-app services on every call and neither
     * reads nor writes the cache; the metadata hooks that build fields and entity types use this
     * form.
     */
    private String getSubServiceIdWithNoCache() {
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(),
                rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        return dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(),
                salesForecastAppId);
    }

    public TenantDTO getTenantDTO() {
        // Cache-first lookup; a null tenant from the service is returned but not cached, so the
        // next call asks the service again.
        String tenantJson = getCache().get("tenantDTO");
        if (StringUtils.isEmpty(tenantJson)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(),
                    rc.getAccountId());
            if (tenantDTO != null) {
                getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(tenantJson, TenantDTO.class);
        }
    }

    private String getSubServiceId() {
        // Lazily resolved and cached; when no tenant is found, nothing is stored and the empty
        // cached value is returned.
        String subServiceId = getCache().get("subServiceId");
        if (org.apache.commons.lang3.StringUtils.isEmpty(subServiceId)) {
            RequestContext rc = RequestContext.get();
            String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
            TenantDTO tenantDTO = getTenantDTO();
            if (tenantDTO != null) {
                subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(),
                        salesForecastAppId);
                getCache().put("subServiceId", subServiceId);
            }
        }
        return subServiceId;
    }

    /**
     * Always re-queries and overwrites the id in both caches; afterCreateNewData calls it first so
     * later getSubServiceId calls are served from the cache.
     */
    private void setSubServiceId() {
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(),
                rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(),
                salesForecastAppId);
        getView().getPageCache().put("subServiceId", subServiceId);
        getCache().put("subServiceId", subServiceId);
    }

    private boolean isPredictedList() {
        // An absent flag parses as false, so a freshly opened form counts as showing the
        // current-objects list.
        return Boolean.parseBoolean(getCache().get(KEY_IS_PREDICTED_LIST));
    }

    private String loadAppConfig(String subServiceId) {
        // Keeps only the appConfig section of the reply and caches it as a string for
        // getAppConfig.
        JSONObject dataJo = sfStandardService().appConfigGet(subServiceId);
        JSONObject appConfigJo = dataJo.getJSONObject(KEY_APP_CONFIG);
        String appConfigStr = appConfigJo.toJSONString();
        getCache().put(KEY_APP_CONFIG, appConfigStr);

        return appConfigStr;
    }

    private AppConfig getAppConfig(String subServiceId) {
        // Cache-first; only an empty cache entry triggers a remote load.
        String appConfigStr = getCache().get(KEY_APP_CONFIG);
        if (org.apache.commons.lang3.StringUtils.isEmpty(appConfigStr)) {
            appConfigStr = loadAppConfig(subServiceId);
        }
        return JSONObject.parseObject(appConfigStr, AppConfig.class);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Declares the entry grid a custom control, matching the column metadata
        // loadCustomControlMetas supplies under the same key.
        this.getView().addCustomControls(new String[]{KEY_ENTRYENTITY});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_BTN_REFRESH, KEY_BTN_RESET});
        // Tab switches drive which list is loaded and whether the toolbar and row checkboxes show,
        // through tabSelected.
        final Tab tab = this.getControl(KEY_TABAP);
        tab.addTabSelectListener(this);
        // Listens on the whole toolbar; itemClick tells add from cancel by item key.
        this.addItemClickListeners(new String[]{KEY_TOOLBARAP_CONFIG});
    }

    /**
     * 预测对象配置- 工具栏 加入预测/取消预测
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        RequestContext rc = RequestContext.get();
        String itemKey = evt.getItemKey();
        // Selected row indexes refer to the rows shown in the model's entry collection, so the
        // codes and flags are read straight from those rows.
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        DynamicObjectCollection entityDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据", "Common_Select_Operation_Data", "ai-ids-plugin", new Object[0]));
            return;
        }
        // Codes of the selected rows; the service acts on them as one batch.
        List<String> fpreobjcodeList = new ArrayList<>(10);
        boolean hasDifferentStatus = false;
        // -1 means no row checked yet; after the first row it holds that row's yes or no key.
        int fispredict = -1;
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entityDoc.get(selectRow);
            fpreobjcodeList.add(dynamicObject.getString("fpreobjcode_lc"));
            String ispredict = dynamicObject.getString(KEY_F_IS_PREDICT + "_lc");
            // Only the exact value "是" counts as predicted; any other text, including null, counts
            // as not predicted.
            int tempFispredict = org.apache.commons.lang3.StringUtils.equals(ispredict, "是") ? YesNoEnum.YES.getKey() : YesNoEnum.NO.getKey();
            // Stops at the first row whose status differs, e.g. rows yes, yes, no stop at the
            // third row, so a batch never mixes predicted and unpredicted objects.
            if (fispredict != -1 && fispredict != tempFispredict) {
                hasDifferentStatus = true;
                break;
            }
            fispredict = tempFispredict;
        }
        if (hasDifferentStatus) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择状态一致的数据进行操作", "Common_Select_Same_Status_Data", "ai-ids-plugin", new Object[0]));
            return;
        }
        PreObjConfigQuery preObjConfigQuery = new PreObjConfigQuery();
        preObjConfigQuery.setFschemeid(this.getFschemeid());
        preObjConfigQuery.setFuserid(rc.getUid());
        preObjConfigQuery.setFusername(rc.getUserName());
        preObjConfigQuery.setSubServiceId(getSubServiceId());
        preObjConfigQuery.setFpreobjcodeList(fpreobjcodeList);
        // Adding is refused when the whole batch is already predicted; the action id is set before
        // the check but the request is only sent if the check passes.
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(itemKey, KEY_BAR_ITEM_ADD_PREDICT)) {
            preObjConfigQuery.setFaction(ActionEnum.ADD.getId());
            if (fispredict == YesNoEnum.YES.getKey()) {
                this.getView().showTipNotification(ResManager.loadKDString("已加入预测的对象无需重复加入", "PredictObjConfigFormPlugin_1", "ai-ids-plugin", new Object[0]));
                return;
            }
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(itemKey, KEY_BAR_ITEM_CANCEL_PREDICT)) {
            // Cancelling is refused when the whole batch is not yet predicted.
            preObjConfigQuery.setFaction(ActionEnum.DELETE.getId());
            if (fispredict == YesNoEnum.NO.getKey()) {
                this.getView().showTipNotification(ResManager.loadKDString("未加入预测的对象无需取消", "PredictObjConfigFormPlugin_2", "ai-ids-plugin", new Object[0]));
                return;
            }
        }
        // One remote call applies the action to every selected code.
        BaseResult baseResult = sfStandardService().predictObjConfig(preObjConfigQuery);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            String msg = ResManager.loadKDString("保存成功", "Common_Save_Success", "ai-ids-plugin", new Object[0]);
            ShowTipsTools.showTipNotificationOnceIn2Seconds(getCache(), this.getView(), msg, BaseResult.SUCCESS);
            // One operation-log entry per object code, recording the toolbar item key and the
            // outcome.
            for (String fpredimentypeCode : fpreobjcodeList) {
                LogServiceHelper.addLog(this.getView(), itemKey, String.format("标识:%s，成功", fpredimentypeCode));
            }
            // Reloads the same kind of list that was showing: the configured list from the remote
            // with the stored query, or the candidate list rebuilt from the filters.
            if (isPredictedList()) {
                loadPredictConfigFromRemote(getCurFilterItemQuery(), true);
            } else {
                // Passes true so filters left empty do not raise the selection tip after a save.
                loadConfigPredictObjList(true);
            }
        } else {
            this.getView().showErrorNotification(baseResult.getDescriptionCn());
            for (String fpredimentypeCode : fpreobjcodeList) {
                LogServiceHelper.addLog(this.getView(), itemKey, String.format("标识:%s，失败", fpredimentypeCode));
            }
        }
    }

    @SuppressWarnings("all")
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        // The selected tab decides which list the button acts on.
        final Tab tab = this.getControl(KEY_TABAP);
        String currentTab = tab.getCurrentTab();
        switch (btnKey) {
            case KEY_BTN_REFRESH: {
                if (KEY_TABPAGE_PREDICT.equalsIgnoreCase(currentTab)) {
                    // Current-objects tab: reloads from the remote using the values now in the
                    // filter fields.
                    this.loadCurrentPredictObjList(true);
                } else if (KEY_TABPAGE_CONFIG.equals(currentTab)) {
                    // Configuration tab: rebuilds candidate rows from the filters; false makes
                    // empty required filters raise a tip instead of loading.
                    this.loadConfigPredictObjList(false);
                }
                break;
            }
            case KEY_BTN_RESET: {
                // Clears every filter field and the stored query's dimension values and page
                // before reloading.
                this.resetQueryCondition();
                if (KEY_TABPAGE_PREDICT.equalsIgnoreCase(currentTab)) {
                    this.loadCurrentPredictObjList(true);
                } else if (KEY_TABPAGE_CONFIG.equals(currentTab)) {
                    // Configuration tab reset shows the remote configured list again with the
                    // just-cleared query.
                    this.loadPredictConfigFromRemote(this.getCurFilterItemQuery(), true);
                }
                break;
            }
        }
    }

    //配置预测对象-刷新，调用缓存
    private void loadConfigPredictObjList(boolean isResetRefresh) {
        // Builds candidate objects locally instead of asking the service for a list: each set
        // single-select filter adds its primary key to a "->" joined code prefix, and each
        // selected value of the first multi-select filter becomes one row. For example org 101,
        // warehouse 7 and materials 5001 and 5002 give codes "101->7->5001" and "101->7->5002".
        // Only the predicted flag comes from the service.
        String fpreobjcode = null;
        String emptyDimTypes = "";
        List<String> fpreobjcodeitemList = new ArrayList<>();
        // Filter ids and configs come from the cached split built by getValueByKey.
        Map<String, Object> map = getValueByKey(getFschemeid());
        List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
        List<String> bdFilterList = (List<String>) map.get(KEY_BD_FILTER_ID_LIST);
        SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
        AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);
        Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
        JSONObject recordJo = new JSONObject();
        if (CollectionUtils.isNotEmpty(bdFilterList)) {
            // Set single filters add to both the code prefix and the shared record; unset ones add
            // their dimension name to the comma-separated list used in the tip.
            for (String fdimid : bdFilterList) {
                DimValuesDTO dimValuesDTO = new DimValuesDTO();
                dimValuesDTO.setLabelId(fdimid);
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(fdimid);
                if (dynamicObject != null) {
                    Object pkValue = dynamicObject.getPkValue();
                    List<Object> valueList = new ArrayList<>();
                    valueList.add(pkValue);
                    dimValuesDTO.setValues(valueList);
                    fpreobjcodeitemList.add(String.valueOf(pkValue));
                    recordJo.put(fdimid, pkValue);
                } else {
                    String fdimName = fidFtypeMap.get(fdimid).getFname();
                    emptyDimTypes = org.apache.commons.lang3.StringUtils.isEmpty(emptyDimTypes)
                            ? fdimName : String.format("%s,%s", emptyDimTypes, fdimName);
                }
            }
        }
        MulBasedataDynamicObjectCollection mulbdDoc = null;
        String multypeid = null;
        if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
            // Only the first multi-select filter produces rows; getValueByKey leaves exactly the
            // last dimension's final id in that list when the last dimension has several ids.
            multypeid = mulbdFilterList.get(0);
            mulbdDoc = (MulBasedataDynamicObjectCollection) this.getModel().getValue(multypeid);
        }
        // An empty multi-select filter counts as a missing selection just like an unset single
        // filter.
        if ((mulbdDoc == null || mulbdDoc.size() == 0) && org.apache.commons.lang3.StringUtils.isNotEmpty(multypeid)) {
            String fdimName = fidFtypeMap.get(multypeid).getFname();
            emptyDimTypes = org.apache.commons.lang3.StringUtils.isEmpty(emptyDimTypes)
                    ? fdimName : String.format("%s,%s", emptyDimTypes, fdimName);
        }
        // A reset-style refresh skips the check, and when no multi-select values exist the cached
        // list below is shown without its result being rewritten.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(emptyDimTypes) && !isResetRefresh) {
            String s = ResManager.loadKDString("请选择%s", "PredictObjConfigFormPlugin_3", "ai-ids-plugin", new Object[0]);
            this.getView().showTipNotification(String.format(s, emptyDimTypes));
            return;
        }
        fpreobjcode = org.apache.commons.lang3.StringUtils.join(fpreobjcodeitemList, "->");
        // Needs the list cached by loadPredictConfigFromRemote, which the configuration tab loads
        // on selection; the "fields" part of that reply is reused as the column definitions.
        JSONObject dataJo = this.getCache().getAsObject(CACHE_KEY_PREDICT_OBJ_CONFIG_LIST_JO);
        JSONObject resultJo = dataJo.getJSONObject("result");
        int total = 0;
        List<String> fpreobjcodeList = new ArrayList<>();
        if (mulbdDoc != null && mulbdDoc.size() > 0) {
            total = mulbdDoc.size();
            JSONArray recordJa = new JSONArray();
            for (Iterator<DynamicObject> mulbdItor = mulbdDoc.iterator(); mulbdItor.hasNext(); ) {
                DynamicObject mulDo = mulbdItor.next();
                // Index 1 follows the order in registerProperties, where the basedata property
                // fbasedataid is registered after the pkid key.
                Object pkValue = mulDo.getDynamicObject(1).getPkValue();
                String newFpreobjcode = String.format("%s%s%s", fpreobjcode, "->", pkValue);
                fpreobjcodeList.add(newFpreobjcode);
                // A JSON round trip gives each row its own copy of the shared single-filter values
                // before the row-specific fields are added.
                JSONObject newRecordJo = JSONObject.parseObject(recordJo.toJSONString());
                newRecordJo.put("fpreobjcode", newFpreobjcode);
                newRecordJo.put(multypeid, pkValue);
                recordJa.add(newRecordJo);
            }
            // One check call covers all generated codes instead of one call per row.
            Map<String, Integer> fpreobjcodeFispredictMap = getFpreobjcodeFispredictMap(fpreobjcodeList);
            for (Object recordObj : recordJa) {
                JSONObject jo = (JSONObject) recordObj;
                String code = jo.getString("fpreobjcode");
                // Codes missing from the service reply are shown as not predicted.
                int isPredict = fpreobjcodeFispredictMap != null
                        ? fpreobjcodeFispredictMap.getOrDefault(code, YesNoEnum.NO.getKey())
                        : YesNoEnum.NO.getKey();
                jo.put("fispredict",
                        isPredict == YesNoEnum.YES.getKey() ? "是" : "否");
            }
            // Paging figures are fixed at 20 per page, so 45 candidates give 45 / 20 = 2 remainder
            // 5, hence 3 pages; 40 candidates give exactly 2.
            resultJo.put("total", total);
            resultJo.put("size", 20);
            resultJo.put("pages", total % 20 == 0 ? total / 20 : total / 20 + 1);
            resultJo.put("records", recordJa);
        }
        // false marks the grid as the candidate list, so a later save reloads it through this
        // method.
        this.loadPredictConfigList(dataJo, false);
    }

    //加载当前预测对象
    private void loadCurrentPredictObjList(boolean showLoading) {
        if (showLoading) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin", new Object[0])));
        }
        // Starts from the stored query so the sub-service id, scheme and page carry over, and only
        // the dimension values are replaced.
        PreObjListQuery preObjListQuery = this.getCurFilterItemQuery();
        List<DimValuesDTO> dimValuesDTOList = new ArrayList<>();
        Map<String, Object> map = getValueByKey(getFschemeid());
        List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
        if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
            // Each multi-select filter is sent even when nothing is chosen; single-select filters
            // below are sent only when set.
            for (String fdimid : mulbdFilterList) {
                DimValuesDTO dimValuesDTO = new DimValuesDTO();
                dimValuesDTO.setLabelId(fdimid);
                MulBasedataDynamicObjectCollection mulbdDoc = (MulBasedataDynamicObjectCollection) getModel().getValue(fdimid);
                List<Object> valueList = DynamicObjectUtils.getPkValueListFromDoc(mulbdDoc);
                dimValuesDTO.setValues(valueList);
                dimValuesDTOList.add(dimValuesDTO);
            }
        }
        List<String> bdFilterList = (List<String>) map.get(KEY_BD_FILTER_ID_LIST);
        if (CollectionUtils.isNotEmpty(bdFilterList)) {
            for (String fdimid : bdFilterList) {
                DimValuesDTO dimValuesDTO = new DimValuesDTO();
                dimValuesDTO.setLabelId(fdimid);
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(fdimid);
                if (dynamicObject != null) {
                    List<Object> valueList = new ArrayList<>();
                    valueList.add(dynamicObject.getPkValue());
                    dimValuesDTO.setValues(valueList);
                    dimValuesDTOList.add(dimValuesDTO);
                }
            }
        }
        preObjListQuery.setFdimvaluesList(dimValuesDTOList);
        // Persists the updated query and replaces the grid rows with the reply.
        this.loadCurrPreObjListFromRemote(preObjListQuery);
        if (showLoading) {
            this.getView().hideLoading();
        }
    }

    /**
     * Clears every filter field on the form, then resets the stored query to page 1 with no
     * dimension values and saves it.
     */
    private PreObjListQuery resetQueryCondition() {
        Map<String, Object> map = getValueByKey(getFschemeid());
        List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
        if (CollectionUtils.isNotEmpty(mulbdFilterList)) {

            for (String fdimid : mulbdFilterList) {
                this.getModel().setValue(fdimid, null);
            }
        }
        List<String> bdFilterList = (List<String>) map.get(KEY_BD_FILTER_ID_LIST);
        if (CollectionUtils.isNotEmpty(bdFilterList)) {
            for (String fdimid : bdFilterList) {
                this.getModel().setValue(fdimid, null);
            }
        }
        PreObjListQuery preObjListQuery = this.getCurFilterItemQuery();
        preObjListQuery.setCurrent(1L);
        preObjListQuery.setFdimvaluesList(null);
        this.setCurFilterItemQuery(preObjListQuery);
        return preObjListQuery;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the scheme combo reacts; a cleared combo opens the form with an empty scheme id.
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(name, KEY_COMBO_MOD_SCHEME_SELECT)) {
            String fmodeltypeid = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            openPredictObjConfig(fmodeltypeid);
        }
    }

    /**
     * 打开预测对象配置
     *
     * @param fmodeltypeid 销售预测方案
     */
    private void openPredictObjConfig(String fmodeltypeid) {
        // Passes the scheme under the custom parameter "fschemeid", the key every lifecycle hook
        // here reads from the show parameter.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("fschemeid", fmodeltypeid);

        String caption = ResManager.loadKDString("配置预测对象范围", "PredictObjConfigFormPlugin_0", "ai-ids-plugin", new Object[0]);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_PRE_OBJ_CONF.getId());
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParams(customParams);
        // Shown in the current form, so the new scheme's page replaces this one.
        formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The form opens on the current-objects tab, where the add and cancel toolbar is hidden.
        this.getView().setVisible(Boolean.FALSE, KEY_TOOLBARAP_CONFIG);
        // Must run before the loads below, which all read the sub-service id from the cache.
        this.setSubServiceId();

        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // May be absent; loadOnlineModelTypeList then falls back to the first online scheme.
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        String subServiceId = this.getSubServiceId();
        // Overviews are cached before loadModelSummary runs inside the scheme-list load and reads
        // them.
        this.loadHomeOverview();
        this.loadOnlineModelTypeList(fschemeid);
        PreObjListQuery preObjListQuery = new PreObjListQuery();
        preObjListQuery.setSubServiceId(subServiceId);
        preObjListQuery.setFschemeid(fschemeid);
        // Uses the scheme id stored by loadOnlineModelTypeList to build the filter fields.
        this.initDimFilters();
        this.loadCurrPreObjListFromRemote(preObjListQuery);
    }

    //加载已经配置的预测对象
    private void loadPredictConfigFromRemote(PreObjListQuery preObjListQuery, boolean showLoading) {
        // Loads the configured list from the remote, caches the full reply for
        // loadConfigPredictObjList and marks the grid as the configured list.
        if (showLoading) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin", new Object[0])));
        }
        // Stores the query first so reset and save reloads reuse it.
        this.setCurFilterItemQuery(preObjListQuery);
        JSONObject predictObjConfigListJo = sfStandardService().getPredictObjConfigList(preObjListQuery);
        this.getCache().put(CACHE_KEY_PREDICT_OBJ_CONFIG_LIST_JO, JSONObject.toJSONString(predictObjConfigListJo));
        this.loadPredictConfigList(predictObjConfigListJo, true);
        if (showLoading) {
            this.getView().hideLoading();
        }
    }

    //加载当前预测对象/已配置
    private void loadPredictConfigList(JSONObject predictObjConfigListJo, boolean isPredicted) {
        this.getCache().put(KEY_IS_PREDICTED_LIST, String.valueOf(isPredicted));
        this.showPreObjList(predictObjConfigListJo);
    }

    /**
     * Maps each object code to its predicted flag; an empty or null reply gives an empty map, and
     * a code repeated in the reply keeps its last flag.
     */
    private Map<String, Integer> getFpreobjcodeFispredictMap(List<String> fpredimtypeCodeList) {
        Map<String, Integer> fpreobjcodeFispredictMap = new HashMap<>();
        PreObjCheckQuery preObjCheckQuery = new PreObjCheckQuery();
        preObjCheckQuery.setFpreobjcodeList(fpredimtypeCodeList);
        preObjCheckQuery.setFschemeid(getFschemeid());
        preObjCheckQuery.setSubServiceId(getSubServiceId());
        JSONArray dataJa = sfStandardService().predictObjCheck(preObjCheckQuery);
        if (dataJa != null && dataJa.size() > 0) {
            for (Object obj : dataJa) {
                JSONObject itemJo = (JSONObject) obj;
                fpreobjcodeFispredictMap.put(itemJo.getString("fpreobjcode"), itemJo.getIntValue("fispredict"));
            }
        }
        return fpreobjcodeFispredictMap;
    }

    /**
     * 加载在线销售预测方案下拉列表
     *
     * @param fmodeltypeid 默认选中的方案，为空时取第一个
     */
    private void loadOnlineModelTypeList(String fmodeltypeid) {
        // Builds the scheme combo, caches each scheme under its prefixed key, then stores the
        // selected scheme id, fills the summary labels and sets the combo value; nothing happens
        // when no scheme is online.
        JSONArray dataJa = sfStandardService().getOnlineSchemeList(this.getSubServiceId());
        if (dataJa != null && !dataJa.isEmpty()) {
            List<SfOnlineScheme> sfOnlineSchemeList = dataJa.toJavaList(SfOnlineScheme.class);
            final ComboEdit comboEdit = this.getControl(KEY_COMBO_MOD_SCHEME_SELECT);
            int len = sfOnlineSchemeList.size();
            List<ComboItem> data = new ArrayList<>(len);
            Map<String, String> modSchemeSelectMap = new HashMap<>(len);
            for (int i = 0; i < len; i++) {
                SfOnlineScheme sfOnlineScheme = sfOnlineSchemeList.get(i);
                String modelTypeId = String.valueOf(sfOnlineScheme.getFschemeid());
                // The first scheme becomes the default only when no id was passed; later schemes
                // do not overwrite it.
                if (org.apache.commons.lang3.StringUtils.isEmpty(fmodeltypeid)) {
                    fmodeltypeid = modelTypeId;
                }
                modSchemeSelectMap.put(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + modelTypeId, JSONObject.toJSONString(sfOnlineScheme));
                LocaleString comboItemText = new LocaleString(sfOnlineScheme.getFname());
                ComboItem comboItem = new ComboItem(comboItemText, modelTypeId);
                data.add(comboItem);
            }
            comboEdit.setComboItems(data);
            this.getCache().put(modSchemeSelectMap);
            // The scheme id is stored before loadModelSummary so the summary and the filters are
            // built for the same scheme.
            this.setFschemeid(fmodeltypeid);
            this.loadModelSummary(fmodeltypeid);
            this.getModel().setValue(KEY_COMBO_MOD_SCHEME_SELECT, fmodeltypeid);
        }
    }

    /**
     * 加载各方案概览数据并缓存
     */
    private void loadHomeOverview() {
        //调用接口
        RequestContext rc = RequestContext.get();
        HomeOverviewQuery homeOverviewQuery = new HomeOverviewQuery();
        homeOverviewQuery.setSubServiceId(getSubServiceId());
        // Fetches the overview for every scheme at once and caches each non-null overview under
        // its own scheme key; a failed or empty reply caches nothing, so summaries then show zero
        // counts.
        BaseResult baseResult = sfStandardService().getHomeOverview(rc.getOrgId(), homeOverviewQuery);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            JSONArray dataJa = baseResult.getDataAsJSONArray();
            int modelCount = dataJa != null ? dataJa.size() : 0;
            if (dataJa == null || modelCount <= 0) {
                return;
            }
            for (int index = 0; index < dataJa.size(); index++) {
                JSONObject jo = (JSONObject) dataJa.get(index);
                String fmodeltypeid = jo.getString("fschemeid");
                JSONObject homeOverviewJo = jo.getJSONObject("fhomeoverview");
                if (homeOverviewJo != null) {
                    this.getCache().put(String.format(KEY_HOME_OVERVIEW_N, fmodeltypeid), homeOverviewJo.toJSONString());
                }
            }
        }
    }

    private Map<String, Object> getValueMap() {
        // Returns the cached map with its values still as parsed JSON structures, which
        // getValueByKey converts back to typed objects.
        return (Map<String, Object>) this.getCache().getAsObject(CACHE_KEY_VALUE_MAP, Map.class);
    }

    /**
     * 加载模型方案信息
     *
     * @param fmodeltypeid 模型方案唯一ID
     */
    private void loadModelSummary(String fmodeltypeid) {
        // Fills the summary labels: one name and count per dimension of the scheme, the current
        // object count, and which dimension level rows are visible.
        Map<String, Object> map = getValueByKey(fmodeltypeid);
        SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
        AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);
        Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
        List<String> ftypeidList = schemeConfig.getAllFtypeidList(appConfig);
        JSONObject homeOverviewJo = getHomeOverviewJo(fmodeltypeid);
        int dimCount = 0;
        if (CollectionUtils.isNotEmpty(ftypeidList)) {
            dimCount = ftypeidList.size();
            for (int i = 0; i < dimCount; i++) {
                String ftypeid = ftypeidList.get(i);
                Ftype ftype = fidFtypeMap.get(ftypeid);
                String labelId = ftype.getFid();
                String labelName = ftype.getFname();
                this.setLabelText(String.format(KEY_PRE_DIM_LEVEL_NAME_N, i + 1), String.format("预测%s：", labelName));
                // Counts come from the overview key "<fid>Count", so dimension fid "fmaterialid"
                // reads "fmaterialidCount"; a missing key reads as 0.
                this.setLabelText(String.format(KEY_PRE_DIM_LEVEL_COUNT_N, i + 1), String.valueOf(homeOverviewJo.getIntValue(String.format("%sCount", labelId))));
            }
        }
        this.setLabelText(KEY_CURRENT_COUNT, MathUtils.normalNum(homeOverviewJo.getString("currentCount")));
        //显示预测层级轴
        for (int i = 0; i < 5; i++) {
            this.getView().setVisible((dimCount >= i + 1), String.format(KEY_FLEX_DIM_LEVEL_N, i + 1));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Builds runtime column controls from the same layout that loadCustomControlMetas sent and
        // attaches them to the grid, each bound to this view.
        IFormView formView = (IFormView) e.getSource();
        final FormShowParameter formShowParameter = formView.getFormShowParameter();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        EntryAp entryAp = createEntryAp(fschemeid);
        // The cast relies on onGetControl returning a CurrPredictObjEntryGrid for the entry key.
        CurrPredictObjEntryGrid entryGrid = formView.getControl(KEY_ENTRYENTITY);
        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(formView);
            entryGrid.getItems().add(fieldEdit);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CurrPredictObjEntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        // Binds the grid to the data entity once its dynamic columns are attached.
        entryGrid.bindData(new BindingContext(this.getModel().getDataEntity(true)));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Opening is cancelled when no tenant is found or the sales-forecast app is not online for
        // the tenant.
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(),
                rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        boolean isOnline = false;
        if (tenantDTO != null) {
            isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(),
                    salesForecastAppId);
        }
        if (!isOnline) {
            e.setCancel(true);
            Object source = e.getSource();
            if (source instanceof FormShowParameter) {
                FormShowParameter fsp = (FormShowParameter) source;
                String parentPageId = fsp.getParentPageId();
                IdsPageCache parentCache = new IdsPageCache(parentPageId);
                // Records the offline state in the parent page's cache under "is_online_" plus
                // this form id; saveChanges writes it to the parent cache.
                parentCache.put("is_online_" + fsp.getFormId(), "false");
                parentCache.saveChanges();
            }
        }
    }

    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        final String tabKey = tabSelectEvent.getTabKey();
        this.getView().getPageCache().put(CACHE_KEY_CURRENT_TAB, tabKey);
        // Every tab switch clears the filters and resets the stored query to page 1.
        this.resetQueryCondition();
        if (org.apache.commons.lang3.StringUtils.equals(tabKey, KEY_TABPAGE_PREDICT)) {
            this.getView().setVisible(Boolean.FALSE, KEY_TOOLBARAP_CONFIG);
            Map<String, Object> metadata = new HashMap<>();
            // Row checkboxes are hidden on the current-objects tab, which has no add or cancel
            // actions, and shown on the configuration tab.
            metadata.put("selchexkbox", Boolean.FALSE);
            metadata.put("ismul", Boolean.TRUE);
            this.getView().updateControlMetadata(KEY_ENTRYENTITY, metadata);
            this.loadCurrentPredictObjList(false);
        } else if (org.apache.commons.lang3.StringUtils.equals(tabKey, KEY_TABPAGE_CONFIG)) {
            this.getView().setVisible(Boolean.TRUE, KEY_TOOLBARAP_CONFIG);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("selchexkbox", Boolean.TRUE);
            metadata.put("ismul", Boolean.TRUE);
            this.getView().updateControlMetadata(KEY_ENTRYENTITY, metadata);
            PreObjListQuery preObjListQuery = getCurFilterItemQuery();
            preObjListQuery.setCurrent(1L);
            preObjListQuery.setFdimvaluesList(null);
            // false skips the loading mask during the tab switch.
            this.loadPredictConfigFromRemote(preObjListQuery, false);
        }
    }

    /**
     * 加载当前预测对象
     *
     * @param preObjListQuery
     */
    private void loadCurrPreObjListFromRemote(PreObjListQuery preObjListQuery) {
        // The query is stored before the fetch so refresh and paging reuse it even if the reply is
        // empty.
        this.setCurFilterItemQuery(preObjListQuery);
        JSONObject dataJo = sfStandardService().getCurrPredictObjList(preObjListQuery);
        this.showPreObjList(dataJo);
    }

    private void showPreObjList(JSONObject dataJo) {
        // Replaces all grid rows with the reply; a null reply leaves the grid as it was.
        if (dataJo != null) {
            JSONArray fields = dataJo.getJSONArray("fields");
            JSONObject resultJo = dataJo.getJSONObject("result");
            // The reported total, not the number of records, sets the row count, so the grid pages
            // over the full result while records hold one page.
            int total = resultJo.getIntValue("total");
            JSONArray records = resultJo.getJSONArray("records");
            CurrPredictObjEntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
            AbstractGrid.GridState entryState = grid.getEntryState();
            //客户端过滤
            entryState.getEntryFilter();
            entryState.getColumnQFilter();
            // The grid's own page size is used, with the start index fixed at 0.
            int pageRow = grid.getPageRow();
            int startRowIndex = 0;
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
            // Existing rows are cleared both in the collection and in the model before new rows
            // are added.
            entryEntities.clear();
            int rowCount = total;
            dataEntity.getDataEntityState().setEntryRowCount(KEY_ENTRYENTITY, rowCount);
            dataEntity.getDataEntityState().setEntryPageSize(KEY_ENTRYENTITY, pageRow);
            dataEntity.getDataEntityState().setEntryStartRowIndex(KEY_ENTRYENTITY, startRowIndex);
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            // Rows are added only when both records and column definitions exist; otherwise the
            // grid stays empty.
            if (records != null && records.size() > 0 && fields != null && fields.size() > 0) {
                List<ListCol> listColList = fields.toJavaList(ListCol.class);
                for (int i = 0; i < records.size(); i++) {
                    entryEntities.addNew();
                    JSONObject jo = records.getJSONObject(i);
                    for (ListCol listCol : listColList) {
                        // Record keys drop the column suffix, so column "fpreobjcode_lc" reads
                        // record key "fpreobjcode"; a missing key sets null.
                        String key = listCol.getId().replace("_lc", "");
                        Object value = jo.getOrDefault(key, null);
                        this.getModel().setValue(listCol.getId(), value, i);
                        // Each column's visibility follows the remote flag.
                        this.getView().setVisible(listCol.getVisible(), listCol.getId());
                    }
                }
            }
            // The grid is refreshed and then disabled so the loaded values cannot be edited.
            this.getView().updateView(KEY_ENTRYENTITY);
            //锁定分录
            this.getView().setEnable(Boolean.FALSE, KEY_ENTRYENTITY);
        }
    }

    /**
     * Adds one filter field per filter id to the flex container, single-select basedata fields
     * first and multi-select fields after, using the ids registered as entity properties in
     * getEntityType.
     */
    public void initDimFilters() {
        Container container = getView().getControl(KEY_FLEXFILTERS);
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> map = getValueByKey(getFschemeid());
        SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
        AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);
        Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
        List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
        List<String> bdFilterList = (List<String>) map.get(KEY_BD_FILTER_ID_LIST);
        if (CollectionUtils.isNotEmpty(bdFilterList)) {
            for (String fdimid : bdFilterList) {
                Ftype ftype = fidFtypeMap.get(fdimid);
                FieldAp fieldAp = this.createDynamicBdFieldAp(ftype);
                items.add(fieldAp.createControl());
            }
        }
        if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
            for (String fdimid : mulbdFilterList) {
                Ftype ftype = fidFtypeMap.get(fdimid);
                FieldAp fieldAp = this.createDynamicFieldAp(ftype);
                items.add(fieldAp.createControl());
            }
        }
        container.addControls(items);
    }

    /**
     * Id, key and property name are all the dimension id, so getModel().getValue(fid) reads the
     * property that createBasedataProp registers under that name.
     */
    private FieldAp createDynamicBdFieldAp(Ftype ftype) {
        String fid = ftype.getFid();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(fid);
        fieldAp.setKey(fid);
        fieldAp.setName(new LocaleString(ftype.getFname()));
        // Value changes raise update events.
        fieldAp.setFireUpdEvt(true);
        BasedataField ba = new BasedataField();
        ba.setId(fid);
        ba.setKey(fid);
        ba.setBaseEntityId(ftype.getFentityid());
        fieldAp.setField(ba);
        return fieldAp;
    }

    /**
     * Same shape as the single-select field, as a multi-basedata field restricted by the
     * dimension's org function.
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

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Resolves the scheme the same way the metadata hooks do, so the controls match the
        // registered properties.
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object> map = getValueByKey(fschemeid);
        List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
        List<String> bdFilterList = (List<String>) map.get(KEY_BD_FILTER_ID_LIST);
        fschemeid = (String) map.get("fschemeid");
        String subServiceId = this.getSubServiceId();
        // Column definitions are fetched once without records and cached under "fields" for later
        // control requests.
        String fieldsStr = this.getCache().get("fields");
        JSONArray fields = null;
        if (StringUtils.isNotEmpty(fieldsStr)) {
            fields = JSONArray.parseArray(fieldsStr);
        } else {
            PreObjListQuery preObjListQuery = new PreObjListQuery();
            preObjListQuery.setSubServiceId(subServiceId);
            preObjListQuery.setFschemeid(fschemeid);
            preObjListQuery.setNeedRecord(Boolean.FALSE);
            JSONObject dataJo = sfStandardService().getCurrPredictObjList(preObjListQuery);
            fields = dataJo.getJSONArray("fields");
        }
        if (fields != null && fields.size() > 0) {
            this.getCache().put("fields", JSONObject.toJSONString(fields));
            List<ListCol> listColList = fields.toJavaList(ListCol.class);
            // Matches the requested key to a column id case-insensitively; a text or basedata
            // column gets an edit control bound to the entry.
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
                    }
                }
            }
        }

        // Filter keys take precedence and get unbound multi-basedata or basedata edits.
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
        } else if (KEY_ENTRYENTITY.equals(key)) {
            CurrPredictObjEntryGrid entryGrid = new CurrPredictObjEntryGrid();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.setSplitPage(true);
            EntryGrid oGrid = (EntryGrid) e.getControl();
            if (oGrid == null) {
                oGrid = (EntryGrid) this.findControl(KEY_ENTRYENTITY);
            }
            if (oGrid != null) {
                // Column edits are added first, then each column's filter, sort and sum client
                // properties are set from the remote definition.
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
                        }
                    }
                    for (ListCol listCol : listColList) {
                        String colId = listCol.getId();
                        //filter
                        oGrid.setColumnProperty(colId, ClientProperitesEnum.FILTER.getId(), listCol.getAllowFilter());
                        //sort
                        oGrid.setColumnProperty(colId, ClientProperitesEnum.SORT.getId(), listCol.getAllowOrder());
                        //sum
                        oGrid.setColumnProperty(colId, ClientProperitesEnum.SUM.getId(), listCol.getAllowSum() ? YesNoEnum.YES.getKey() : YesNoEnum.NO.getKey());
                    }
                }
                // The custom grid takes over all items of the original grid, including the column
                // edits just added.
                entryGrid.getItems().addAll(oGrid.getItems());
            }
            e.setControl(entryGrid);
        }
    }

    private Control findControl(String key) {
        // Depth-first search from the form root, returning the first control whose key matches.
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Descends into containers in item order; returns null when no control has the key.
     */
    private Control findControl(String key, List<Control> items) {
        for (final Control ctl : items) {
            if (org.apache.commons.lang3.StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            } else if (ctl instanceof Container) {
                final Control subCtl = this.findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached split when one exists, converting its JSON values back to lists,
     * SchemeConfig, AppConfig and SfOnlineScheme in place; once cached, that map is returned
     * whatever fschemeid is passed. Otherwise the split is built for the given scheme, or for the
     * first online scheme when the id is empty.
     */
    private Map<String, Object> getValueByKey(String fschemeid) {
        Map<String, Object> map = getValueMap();
        if (map != null) {
            for (String key : map.keySet()) {
                if (key.equalsIgnoreCase(KEY_MULBD_FILTER_ID_LIST)) {
                    List<String> mulbdFilterList = JSONArray.parseArray(JSONObject.toJSONString(map.get(KEY_MULBD_FILTER_ID_LIST)), String.class);
                    map.put(KEY_MULBD_FILTER_ID_LIST, mulbdFilterList);
                } else if (key.equalsIgnoreCase(KEY_BD_FILTER_ID_LIST)) {
                    List<String> bdFilterList = JSONArray.parseArray(JSONObject.toJSONString(map.get(KEY_BD_FILTER_ID_LIST)), String.class);
                    map.put(KEY_BD_FILTER_ID_LIST, bdFilterList);
                } else if (key.equalsIgnoreCase(KEY_SCHEME_CONFIG)) {
                    SchemeConfig schemeConfig = JSONObject.parseObject(JSONObject.toJSONString(map.get(KEY_SCHEME_CONFIG)), SchemeConfig.class);
                    map.put(KEY_SCHEME_CONFIG, schemeConfig);
                } else if (key.equalsIgnoreCase(KEY_APP_CONFIG)) {
                    AppConfig appConfig = JSONObject.parseObject(JSONObject.toJSONString(map.get(KEY_APP_CONFIG)), AppConfig.class);
                    map.put(KEY_APP_CONFIG, appConfig);
                } else if (key.equalsIgnoreCase("fschemeid")) {
                    // Puts the scheme id back unchanged; the value was read from JSON without
                    // conversion.
                    map.put("fschemeid", map.get("fschemeid"));
                } else if (key.equalsIgnoreCase(KEY_CURRENT_SCHEME)) {
                    SfOnlineScheme sfOnlineScheme = JSONObject.parseObject(JSONObject.toJSONString(map.get(KEY_CURRENT_SCHEME)), SfOnlineScheme.class);
                    map.put(KEY_CURRENT_SCHEME, sfOnlineScheme);
                }
            }
            return map;
        }

        map = new HashMap<>(6);

        // Uses the uncached id because this can run from metadata hooks before the cache holds
        // one.
        String subServiceId = this.getSubServiceIdWithNoCache();
        JSONArray dataJa = sfStandardService().getOnlineSchemeList(subServiceId);
        List<SfOnlineScheme> sfOnlineSchemeList = dataJa.toJavaList(SfOnlineScheme.class);
        if (org.apache.commons.lang3.StringUtils.isEmpty(fschemeid) && CollectionUtils.isNotEmpty(sfOnlineSchemeList)) {
            fschemeid = String.valueOf(sfOnlineSchemeList.get(0).getFschemeid());
        }
        // The id must be numeric and match an online scheme, or parsing or the stream lookup
        // throws.
        Integer finalFschemeid = Integer.parseInt(fschemeid);
        SfOnlineScheme sfOnlineScheme = sfOnlineSchemeList.stream().filter(scheme -> scheme.getFschemeid().equals(finalFschemeid)).findFirst().get();
        AppConfig appConfig = this.getAppConfig(subServiceId);
        String fconfigTag = sfOnlineScheme.getFconfigTag();
        SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);
        // The last dimension of the scheme's data source and template decides which ids become
        // multi-select filters.
        Fdim lastDim = SfAppConfigUtils.getLastDim(appConfig, schemeConfig.getFdatasource(),
                schemeConfig.getFschemetemplate());
        List<String> mulbdFilterList = new ArrayList<>();
        List<String> bdFilterList = new ArrayList<>();
        // Ids of the last dimension go to the multi-select list; ids of every other dimension go
        // to the single-select list.
        for (DimEnum dim : DimEnum.values()) {
            List<String> fdimidList = schemeConfig.getFidListByDim(dim.getId(), appConfig);
            if (dim.getId().equalsIgnoreCase(lastDim.getFid())) {
                if (CollectionUtils.isNotEmpty(fdimidList)) {
                    mulbdFilterList.addAll(fdimidList);
                }
            } else {
                if (CollectionUtils.isNotEmpty(fdimidList)) {
                    bdFilterList.addAll(fdimidList);
                }

            }
        }
        //末级维度有多个时，倒数第二个加入单选预过滤
        if (mulbdFilterList != null && mulbdFilterList.size() > 1) {
            // For last-dimension ids [a, b, c], index size - 2 = 1 moves b to the single-select
            // list, leaving [a, c] as multi-select.
            bdFilterList.add(mulbdFilterList.get(mulbdFilterList.size() - 2));
            mulbdFilterList.remove(mulbdFilterList.size() - 2);
        }
        map.put(KEY_MULBD_FILTER_ID_LIST, mulbdFilterList);
        map.put(KEY_BD_FILTER_ID_LIST, bdFilterList);
        map.put(KEY_SCHEME_CONFIG, schemeConfig);
        map.put(KEY_APP_CONFIG, appConfig);
        map.put("fschemeid", fschemeid);
        map.put(KEY_CURRENT_SCHEME, sfOnlineScheme);
        // Cached as JSON, which is why the cached branch above converts each value back.
        this.getCache().put(CACHE_KEY_VALUE_MAP, JSONObject.toJSONString(map));

        return map;
    }

    //动态创建分录，并插入到表单配置中
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // The show parameter supplies the scheme id because the view's own parameter may not be
        // usable yet.
        final FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object> mapEntry = new HashMap<>();
        EntryAp entryAp = createEntryAp(fschemeid);
        mapEntry.put("id", KEY_ENTRYENTITY);
        // Only the "columns" part of the generated entry layout is sent, under the entry key.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Builds the entry layout from the remote column definitions: text columns become text fields,
     * basedata columns become basedata fields on the column's base entity, each 120 pixels wide;
     * other control types get no column.
     */
    private EntryAp createEntryAp(String fschemeid) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);

        Map<String, Object> map = getValueByKey(fschemeid);
        // Uses the resolved scheme id, which may be the first online scheme when none was passed.
        fschemeid = (String) map.get("fschemeid");

        String subServiceId = this.getSubServiceIdWithNoCache();
        //读取所有维度
        PreObjListQuery preObjListQuery = new PreObjListQuery();
        preObjListQuery.setSubServiceId(subServiceId);
        preObjListQuery.setFschemeid(fschemeid);
        //不需要加载记录集
        preObjListQuery.setNeedRecord(Boolean.FALSE);
        // Fetches only the column definitions without the records.
        JSONObject dataJo = sfStandardService().getCurrPredictObjList(preObjListQuery);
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
                    TextField textField = new TextField();
                    textField.setId(listCol.getId());
                    textField.setKey(listCol.getId());
                    fieldAp.setField(textField);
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
                }
            }
        }
        return entryAp;
    }

    /**
     * 动态注册过滤字段及分录字段的实体属性
     *
     * @param e
     */
    @Override
    public void getEntityType(final GetEntityTypeEventArgs e) {
        // Clones the original entity type, then registers the filter properties and the dynamic
        // entry columns on the clone and hands it back to the platform.
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object> map = getValueByKey(fschemeid);
        fschemeid = (String) map.get("fschemeid");
        final MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown wrapped in a KDException.
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()), new Object[]{});
        }
        this.registBasedataEntityType(newMainType, fschemeid);
        this.registerEntityType(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers one entry property per remote column with the same names createEntryAp uses, so
     * showPreObjList can set values by column id; none of them is stored in the database.
     */
    private void registerEntityType(MainEntityType newMainType) {
        final EntryType entryType = (EntryType) newMainType.getAllEntities().get(KEY_ENTRYENTITY);

        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fschemeid = (String) formShowParameter.getCustomParam("fschemeid");
        Map<String, Object> map = getValueByKey(fschemeid);
        fschemeid = (String) map.get("fschemeid");

        String subServiceId = this.getSubServiceIdWithNoCache();

        PreObjListQuery preObjListQuery = new PreObjListQuery();
        preObjListQuery.setSubServiceId(subServiceId);
        preObjListQuery.setFschemeid(fschemeid);
        //不需要加载记录集
        preObjListQuery.setNeedRecord(Boolean.FALSE);
        JSONObject dataJo = sfStandardService().getCurrPredictObjList(preObjListQuery);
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
                    BasedataProp bdMatProp = new BasedataProp();
                    bdMatProp.setDbIgnore(true);
                    bdMatProp.setBaseEntityId(listCol.getBaseEntityId());
                    bdMatProp.setName(listCol.getId());
                    // Basedata columns also get a reference id property named "<column id>_id"
                    // registered on the entry type.
                    bdMatProp.setComplexType(EntityMetadataCache.getDataEntityType(listCol.getBaseEntityId()));
                    DynamicSimpleProperty pMatRefId = bdMatProp.createRefIDProp();
                    pMatRefId.setPrimaryKey(false);
                    pMatRefId.setName(String.format("%s_id", listCol.getId()));
                    pMatRefId.setDbIgnore(true);
                    bdMatProp.setRefIdProp(pMatRefId);
                    bdMatProp.setRefIdPropName(String.format("%s_id", listCol.getId()));
                    entryType.registerComplexProperty(bdMatProp);
                    entryType.addProperty(pMatRefId);
                }
            }
        }
    }

    /**
     * 注册基础资料类型属性
     *
     * @param newMainType
     */
    private void registBasedataEntityType(MainEntityType newMainType, String fschemeid) {
        // Skipped when the scheme id is empty; otherwise each multi-select filter becomes a
        // collection property with its own row type and each single-select filter a basedata
        // property on the main type.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fschemeid)) {
            Map<String, Object> map = getValueByKey(fschemeid);
            SchemeConfig schemeConfig = (SchemeConfig) map.get(KEY_SCHEME_CONFIG);
            AppConfig appConfig = (AppConfig) map.get(KEY_APP_CONFIG);
            Map<String, Ftype> fidFtypeMap = schemeConfig.getFidFTypeMap(appConfig);
            List<String> mulbdFilterList = (List<String>) map.get(KEY_MULBD_FILTER_ID_LIST);
            if (CollectionUtils.isNotEmpty(mulbdFilterList)) {
                for (String key : mulbdFilterList) {
                    Ftype ftype = fidFtypeMap.get(key);
                    DynamicObjectType type = new DynamicObjectType(key);
                    // The row type is built by registerProperties with a long key and a basedata
                    // reference.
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

            List<String> bdFilterList = (List<String>) map.get(KEY_BD_FILTER_ID_LIST);
            if (CollectionUtils.isNotEmpty(bdFilterList)) {
                for (String key : bdFilterList) {
                    Ftype ftype = fidFtypeMap.get(key);
                    BasedataProp bdMatProp = createBasedataProp(newMainType,
                            ftype.getFid(),
                            ftype.getFentityid());
                    newMainType.registerComplexProperty(bdMatProp);
                }
            }
        }
    }

    /**
     * Builds a basedata property named by the field key with a reference id property "<key>_id";
     * the id property is added to the main type here, while the caller registers the basedata
     * property itself.
     */
    private BasedataProp createBasedataProp(MainEntityType newMainType, String fieldKey, String baseEntityId) {
        BasedataProp bdMatProp = new BasedataProp();
        bdMatProp.setDbIgnore(true);
        bdMatProp.setBaseEntityId(baseEntityId);
        bdMatProp.setName(fieldKey);
        bdMatProp.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        DynamicSimpleProperty pMatRefId = bdMatProp.createRefIDProp();
        pMatRefId.setPrimaryKey(false);
        pMatRefId.setName(fieldKey + "_id");
        pMatRefId.setDbIgnore(true);
        bdMatProp.setRefIdProp(pMatRefId);
        bdMatProp.setRefIdPropName(fieldKey + "_id");

        newMainType.addProperty(pMatRefId);
        return bdMatProp;
    }

    private void registerProperties(DynamicObjectType type, Ftype ftype) {
        // Row type for multi-select filters: long primary key "pkid", basedata "fbasedataid" on
        // the dimension's entity showing "name", and its reference id "fbasedataid_id".
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);

        BasedataProp baseProp = new BasedataProp();

        // The base entity id is taken from the metadata cache's entity name for the dimension's
        // entity.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ftype.getFentityid());
        baseProp.setBaseEntityId(dt.getName());
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDisplayProp("name");
        baseProp.setDisplayName(new LocaleString(ftype.getFname()));
        baseProp.setEditSearchProp("name");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(dt);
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
