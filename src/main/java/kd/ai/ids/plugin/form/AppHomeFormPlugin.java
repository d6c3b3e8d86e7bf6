/*
 * Home page plugin for the ids app. Before the page opens it looks up the tenant, creates it if it
 * is missing, and cancels the open when there is no tenant or no permission. It also prunes the
 * left navigation tree, using the tenant's version, its app subscriptions and its configuration
 * switches. The page cache (getCache) keeps the tenant JSON, the subscribed-app count and the
 * showHomePage setting, and SessionCache keeps the boolean switches and the third-party-app flag.
 * getUnSubServiceTreeMenuNodeIdList fills both caches, so it must run before the code that reads
 * them. Menu clicks check third-party-app permission, open the pre-evaluation dialog, whose close
 * result opens the analysis tab, or warn that something is not online; a refreshMenu client
 * callback clears session state and redraws the navigation.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.ids.core.cache.AppCache;
import kd.ai.ids.core.cache.SessionCache;
import kd.ai.ids.core.enumtype.AppConfigParameterEnum;
import kd.ai.ids.core.enumtype.AppStatusEnum;
import kd.ai.ids.core.enumtype.AppTypeEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.IdsPermissionEnum;
import kd.ai.ids.core.enumtype.IdsVersionEnum;
import kd.ai.ids.core.enumtype.ShowHomePageEnum;
import kd.ai.ids.core.enumtype.SubParameterScopeEnum;
import kd.ai.ids.core.enumtype.gpe.ErrorCodeEnum;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.core.utils.PermUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.tool.CommonTools;
import kd.ai.ids.plugin.tool.FormTools;
import kd.ai.ids.plugin.tool.PopAppUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 首页插件
 */
public class AppHomeFormPlugin
        extends BaseFormPlugin
        implements TreeMenuClickListener, TabSelectListener {

    /**
     * Client callback name that clientCallBack matches to rebuild the navigation menu.
     */
    private static final String KEY_REFRESH_MENU = "refreshMenu";
    /**
     * Key of the main tab page that treeMenuClick activates inside the KEY_TAB tab control.
     */
    private static final String KEY_APPMIANTAB = "appmiantab";
    private static final String KEY_APPID = "appid";
    private static final String CONS_NAVIGATIONBAR = "navigationbar";
    /**
     * Page-cache key that getUnSubServiceTreeMenuNodeIdList writes with the number of subscribed
     * apps and getSubCount reads back.
     */
    private static final String KEY_SUB_COUNT = "subcount";
    /**
     * Page-cache key holding the showHomePage value of the sales-forecast sub-service, stored as a
     * decimal string.
     */
    private static final String KEY_SALE_FORECAST_SHOW_HOME_PAGE = "saleForecastShowHomePage";
    private static final String KEY_TAB = "_submaintab_";// 应用首页tab分页

    /**
     * Whitelist of top-level menu node ids for BIC-version tenants; any top-level node whose id is
     * not listed here is removed from the navigation tree. Only the id fields are used; the text
     * fields just label them.
     */
    private static final JSONArray KEY_IDS_VERSION_BIC_TREE_MENU_ARRAY = JSONArray.parseArray(
            "[{\"id\":\"1372341349340203008\",\"text\":\"应用管理\"},{\"id\":\"1372405781785266176\",\"text\":\"智能销售预测\"},"
                    + "{\"id\":\"1705728749221195776\",\"text\":\"商品分析\"},"
                    + "{\"id\":\"1421714198320172032\",\"text\":\"业务关联方案\"},"
                    + "{\"id\":\"1545660613508791296\",\"text\":\"基础资料\"},"
                    + "{\"id\":\"1677610996102859776\",\"text\":\"销售计划\"},"
                    + "{\"id\":\"1681342993614784512\",\"text\":\"需求计划\"},"
                    + "{\"id\":\"1791941979488181248\",\"text\":\"GPT预测引擎\"},"
                    + "{\"id\":\"1ZY6YB43XFE#hpce\",\"text\":\"帮助中心\"}]");
    /**
     * Whitelist of top-level node ids for every tenant that is not BIC, including when no tenant
     * can be found. It is shorter than the BIC list, so base data, sales plan and requirement plan
     * never show for these tenants.
     */
    private static final JSONArray KEY_IDS_VERSION_STANDARD_TREE_MENU_ARRAY = JSONArray.parseArray(
            "[{\"id\":\"1372341349340203008\",\"text\":\"应用管理\"},{\"id\":\"1754263965904455680\",\"text\":\"智能销售预测\"},"
                    + "{\"id\":\"1705728749221195776\",\"text\":\"商品分析\"},"
                    + "{\"id\":\"1421714198320172032\",\"text\":\"业务关联方案\"},"
                    + "{\"id\":\"1791941979488181248\",\"text\":\"GPT预测引擎\"},"
                    + "{\"id\":\"1ZY6YB43XFE#hpce\",\"text\":\"帮助中心\"}]"
    );

    /**
     * Action id of the close callback on the pre-evaluation dialog; closedCallBack only acts on
     * callbacks with this id.
     */
    private static final String KEY_OP_EVALUATION = "evaluation";
    //第三方应用是否存在的缓存key
    private static final String CACHE_KEY_THIRD_APP_EXISTED = "thirdAppExisted";

    /**
     * 获取已订阅应用的数量
     */
    private int getSubCount() {
        // Missing key gives 0. A cached value is parsed with Integer.parseInt, so it must be a
        // plain integer string such as "3".
        String s = getCache().get(KEY_SUB_COUNT);
        return s != null ? Integer.parseInt(s) : 0;
    }

    /**
     * 获取销售预测绑定的showHomepage配置
     *
     * @return showHomePage配置，若未缓存，返回0
     */
    private int getSaleForecastShowHomePage() {
        // Returns 0 until getUnSubServiceTreeMenuNodeIdList has cached a value, so both the HIDE
        // and SHOW_AND_OPEN comparisons are false before then.
        String s = getCache().get(KEY_SALE_FORECAST_SHOW_HOME_PAGE);
        return s != null ? Integer.parseInt(s) : 0;
    }

    /**
     * 获取在服务端和平台绑定生成的租户信息
     */
    public TenantDTO getTenantDTO() {
        // The tenant is cached in the page cache as JSON after the first successful lookup. A null
        // result is not cached, so every later call queries tenantService again until a tenant
        // exists.
        String s = getCache().get("tenantDTO");
        if (StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = tenantService()
                    .getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            if (tenantDTO != null) {
                getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(s, TenantDTO.class);
        }
    }

    /**
     * 是否启用新品预测
     */
    private boolean enableNewProductForecast() {
        // Boolean.parseBoolean returns false for null, so each of these switches reads false until
        // getUnSubServiceTreeMenuNodeIdList has filled SessionCache. They also read false again
        // after preOpenForm or the refresh callback clear it.
        String s = SessionCache.get().get(AppConfigParameterEnum.ENABLE_NEW_PRODUCT_FORECAST.getId());
        return Boolean.parseBoolean(s);
    }

    /**
     * 是否启用NS实时预测
     */
    private boolean enableNsRealtimePredict() {
        String s = SessionCache.get()
                .get(AppConfigParameterEnum.ENABLE_NS_REALTIME_PREDICT.getId());
        return Boolean.parseBoolean(s);
    }

    /**
     * 是否启用销售计划
     */
    private boolean enableSalesPlan() {
        String s = SessionCache.get()
                .get(AppConfigParameterEnum.ENABLE_SALESPLAN.getId());
        return Boolean.parseBoolean(s);
    }

    /**
     * 是否启用需求计划
     */
    private boolean enableRequirePlan() {
        String s = SessionCache.get()
                .get(AppConfigParameterEnum.ENABLE_REQUIREPLAN.getId());
        return Boolean.parseBoolean(s);
    }

    @Override
    public void registerListener(EventObject e) {
        // The navigation bar is optional and only gets click listeners if the control exists; the
        // tab control is fetched and cast without a null check.
        super.registerListener(e);

        // 左侧导航菜单--将树形菜单监听事件插入Listener
        TreeMenu navigationBar = (TreeMenu) getView().getControl(CONS_NAVIGATIONBAR);
        if (navigationBar != null) {
            navigationBar.addTreeMenuClickListener(this);
            addClickListeners(new String[]{CONS_NAVIGATIONBAR});
        }
        Tab tab = (Tab) getView().getControl(KEY_TAB);
        tab.addTabSelectListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // showAllMenu is a fixed local false, so the menu filter listener is always registered
        // here.
        boolean showAllMenu = false;
        // 设置树形菜单过滤
        if (!showAllMenu) {
            initTreeMenuDataListener();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Caches the page id before the optional sales-forecast home page is opened.
        FormTools.cachePageId(getView());
        // Opens the sales-forecast home form through PopAppUtils.showFormOnlyOnce only when the
        // cached showHomePage equals SHOW_AND_OPEN; the 0 default skips it.
        if (getSaleForecastShowHomePage() == ShowHomePageEnum.SHOW_AND_OPEN.getId().intValue()) {
            PopAppUtils.showFormOnlyOnce(getView(), "ids_sale_forecast_home", null, null);
        }
    }

    /**
     * 初始化树形菜单数据监听
     */
    private void initTreeMenuDataListener() {
        // Registers a listener instead of filtering now, so the pruning runs each time the tree
        // menu adds nodes. The tenant's version is read once here and decides which of the two
        // listeners is installed.
        TreeMenu treeMenu = (TreeMenu) this.getControl("navigationbar");
        if (treeMenu != null) {
            TenantDTO tenantDTO = getTenantDTO();
            // The version check ignores case; a null tenant or any other version falls through to
            // the standard whitelist.
            if (tenantDTO != null && StringUtils.equalsIgnoreCase(tenantDTO.getIdsVersion(), IdsVersionEnum.BIC.getKey())) {
                Set<String> showTreeNodeIdList = getShowTreeNodeIdList(KEY_IDS_VERSION_BIC_TREE_MENU_ARRAY);
                treeMenu.addTreeMenuAddNodesListener(treeMenuAddNodesEvent -> {
                    List<TreeMenuNode> treeMenuNodeList = treeMenuAddNodesEvent.getNodes();
                    Set<TreeMenuNode> needRemove = new HashSet<>();

                    // Calling this first refreshes KEY_SUB_COUNT, KEY_SALE_FORECAST_SHOW_HOME_PAGE
                    // and the SessionCache switches, which getSubCount,
                    // getSaleForecastShowHomePage and the enable* methods read later in this loop.
                    Set<String> unSubServiceTreeMenuNodeIdList = this.getUnSubServiceTreeMenuNodeIdList();

                    // Nodes are only collected into needRemove during iteration and removed after
                    // the loop, so the list being iterated is never changed mid-loop. A HashSet
                    // keeps a node that matches several rules from being counted twice.
                    for (TreeMenuNode menuNode : treeMenuNodeList) {
                        if (!showTreeNodeIdList.contains(menuNode.getId())) {
                            needRemove.add(menuNode);
                        }
                        if (unSubServiceTreeMenuNodeIdList.contains(menuNode.getId())) {
                            needRemove.add(menuNode);
                        }
                        // This node is dropped when the subscribed count cached just above is zero
                        // or less. Its id is not in the BIC whitelist, so the whitelist check also
                        // removes it.
                        if (getSubCount() <= 0 && StringUtils.equalsIgnoreCase(menuNode.getId(), "1399091351399713792")) {
                            needRemove.add(menuNode);
                        }

                        // Top-level 智能销售预测 node: its children are pruned in place, even if the
                        // node itself was marked for removal above.
                        if (StringUtils.equalsIgnoreCase(menuNode.getId(), "1372405781785266176")) {
                            List<TreeMenuNode> sfTreeMenuNodeList = menuNode.getChildren();
                            List<TreeMenuNode> needRemoveSfTreeMenuNodeList = new ArrayList<>();
                            for (TreeMenuNode treeMenuNode : sfTreeMenuNodeList) {
                                if (StringUtils.equalsIgnoreCase(treeMenuNode.getId(), "1510043386243974144")) {
                                    List<TreeMenuNode> sfLevel3TreeMenuNodeList = treeMenuNode.getChildren();
                                    List<TreeMenuNode> needRemoveTreeMenuNodeList = new ArrayList<>();
                                    for (TreeMenuNode sfLevel3TreeMenuNode : sfLevel3TreeMenuNodeList) {
                                        // With showHomePage set to HIDE, child 1509488229718473728
                                        // is removed from under node 1510043386243974144. When
                                        // that happens the parent's text is replaced by the
                                        // localized 应用配置 label.
                                        if (getSaleForecastShowHomePage() == ShowHomePageEnum.HIDE.getId().intValue() && StringUtils.equalsIgnoreCase(sfLevel3TreeMenuNode.getId(), "1509488229718473728")) {
                                            needRemoveTreeMenuNodeList.add(sfLevel3TreeMenuNode);
                                        }
                                    }

                                    if (!needRemoveTreeMenuNodeList.isEmpty()) {
                                        sfLevel3TreeMenuNodeList.removeAll(needRemoveTreeMenuNodeList);

                                        String menuText = ResManager.loadKDString("应用配置", "AppHomeFormPlugin_4", "ai-ids-plugin");

                                        treeMenuNode.setText(menuText);
                                    }
                                } else if (StringUtils.equalsIgnoreCase(treeMenuNode.getId(), "1615961939677036544") && !this.enableNsRealtimePredict()) {
                                    needRemoveSfTreeMenuNodeList.add(treeMenuNode);
                                }
                            }

                            if (!needRemoveSfTreeMenuNodeList.isEmpty()) {
                                sfTreeMenuNodeList.removeAll(needRemoveSfTreeMenuNodeList);
                            }
                        } else if (StringUtils.equalsIgnoreCase(menuNode.getId(), "1545660613508791296")) {
                            List<TreeMenuNode> basedataTreeMenuNodeList = menuNode.getChildren();
                            List<TreeMenuNode> needRemoveBasedataTreeMenuNodeList = new ArrayList<>();
                            for (TreeMenuNode treeMenuNode : basedataTreeMenuNodeList) {
                                if (!this.enableSalesPlan() && StringUtils.equalsIgnoreCase(treeMenuNode.getId(), "1677415194004823040")) {
                                    needRemoveBasedataTreeMenuNodeList.add(treeMenuNode);
                                }
                                if (!this.enableNewProductForecast() && StringUtils.equalsIgnoreCase(treeMenuNode.getId(), "1615962277746328576")) {
                                    needRemoveBasedataTreeMenuNodeList.add(treeMenuNode);
                                }
                            }
                            if (!needRemoveBasedataTreeMenuNodeList.isEmpty()) {
                                basedataTreeMenuNodeList.removeAll(needRemoveBasedataTreeMenuNodeList);
                            }
                        }
                    }

                    treeMenuNodeList.removeAll(needRemove);
                });
            } else {
                Set<String> showTreeNodeIdList = getShowTreeNodeIdList(KEY_IDS_VERSION_STANDARD_TREE_MENU_ARRAY);
                // The standard listener only applies the whitelist and the unsubscribed set; it
                // does not prune children.
                treeMenu.addTreeMenuAddNodesListener(treeMenuAddNodesEvent -> {
                    List<TreeMenuNode> treeMenuNodeList = treeMenuAddNodesEvent.getNodes();
                    Set<TreeMenuNode> needRemove = new HashSet<>();
                    Set<String> unSubServiceTreeMenuNodeIdList = this.getUnSubServiceTreeMenuNodeIdList();

                    for (TreeMenuNode menuNode : treeMenuNodeList) {
                        if (!showTreeNodeIdList.contains(menuNode.getId())) {
                            needRemove.add(menuNode);
                        }

                        if (unSubServiceTreeMenuNodeIdList.contains(menuNode.getId())) {
                            needRemove.add(menuNode);
                        }
                    }

                    treeMenuNodeList.removeAll(needRemove);
                });
            }
        }
    }

    /**
     * 获取需显示的树形菜单节点ID集合
     */
    private Set<String> getShowTreeNodeIdList(JSONArray ja) {
        // A null array gives an empty set, which would make every listener remove all top-level
        // nodes.
        Set<String> nodeIdList = new HashSet<>();
        if (ja != null) {
            for (Object o : ja) {
                JSONObject jo = (JSONObject) o;
                nodeIdList.add(jo.getString("id"));
            }
        }
        return nodeIdList;
    }

    /**
     * 获取未订阅的树形菜单节点ID列表
     */
    private Set<String> getUnSubServiceTreeMenuNodeIdList() {
        // The two defaults only survive when no tenant is found. Once a tenant exists the set is
        // cleared and rebuilt from the subscription data.
        Set<String> unSubServiceTreeMenuNodeIdList = new HashSet<>();
        unSubServiceTreeMenuNodeIdList.add("1372405781785266176");// 智能销售预测
        unSubServiceTreeMenuNodeIdList.add("1705728749221195776");// 商品分析

        int subCount = 0;

        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = getTenantDTO();
        if (tenantDTO != null) {
            JSONObject dataJo = dataAppService()
                    .getSubAppList(rc.getOrgId(), rc.getTenantId(), tenantDTO.getTenantId());
            unSubServiceTreeMenuNodeIdList.clear();

            // Goes through every AppTypeEnum key in the service response; a null response or a
            // missing or empty array for a type is skipped.
            for (AppTypeEnum appType : AppTypeEnum.values()) {
                JSONArray subAppArray = dataJo == null ? null : dataJo.getJSONArray(appType.getKey());
                if (subAppArray != null && !subAppArray.isEmpty()) {
                    for (int index = 0; index < subAppArray.size(); index++) {
                        JSONObject appJo = subAppArray.getJSONObject(index);
                        String appId = appJo.getString("appId");

                        Integer status = appJo.getInteger("status");
                        // An app counts as unsubscribed when its status is missing, INIT or
                        // OFFLINE. For example, statuses [INIT, null, 5] leave subCount at 1 if 5
                        // is neither of those keys.
                        boolean isUnSubscribe =
                                status == null || status.intValue() == AppStatusEnum.INIT.getKey()
                                        || status.intValue() == AppStatusEnum.OFFLINE.getKey();

                        if (dataAppService().appIsSalesForecast(appId)) {
                            if (isUnSubscribe) {
                                // Both the BIC and the standard 智能销售预测 node ids are hidden, so the
                                // rule works for either whitelist.
                                unSubServiceTreeMenuNodeIdList.add("1372405781785266176");// 智能销售预测
                                unSubServiceTreeMenuNodeIdList.add("1754263965904455680");// 智能销售预测
                            }

                            // The sub-service is fetched for a sales-forecast app whether or not
                            // it is subscribed. When several sales-forecast apps are returned, the
                            // last one with a sub-service sets the cached values.
                            JSONObject subServiceJo = dataAppService()
                                    .getSubService(rc.getOrgId(),
                                            tenantDTO.getTenantId(), appId);
                            if (subServiceJo != null) {
                                int showHomePage = subServiceJo.getIntValue("showHomePage");
                                String subServiceId = subServiceJo.getString("subServiceId");

                                getCache().put(KEY_SALE_FORECAST_SHOW_HOME_PAGE,
                                        String.valueOf(showHomePage));

                                // Each of these four switches is read in the model-result
                                // parameter scope of the sub-service and stored in SessionCache as
                                // "true" or "false" for the enable* readers.
                                boolean enableNewProductForecast = this.commonService()
                                        .getBooleanValue(rc.getOrgId(), subServiceId,
                                                SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                                                AppConfigParameterEnum.ENABLE_NEW_PRODUCT_FORECAST.getId());
                                SessionCache.get()
                                        .put(AppConfigParameterEnum.ENABLE_NEW_PRODUCT_FORECAST.getId(),
                                                String.valueOf(enableNewProductForecast));

                                boolean enableNsRealtimePredict = this.commonService()
                                        .getBooleanValue(rc.getOrgId(), subServiceId,
                                                SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                                                AppConfigParameterEnum.ENABLE_NS_REALTIME_PREDICT.getId());
                                SessionCache.get()
                                        .put(AppConfigParameterEnum.ENABLE_NS_REALTIME_PREDICT.getId(),
                                                String.valueOf(enableNsRealtimePredict));

                                boolean enableSalesplan = this.commonService()
                                        .getBooleanValue(rc.getOrgId(), subServiceId,
                                                SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                                                AppConfigParameterEnum.ENABLE_SALESPLAN.getId());
                                SessionCache.get()
                                        .put(AppConfigParameterEnum.ENABLE_SALESPLAN.getId(),
                                                String.valueOf(enableSalesplan));

                                boolean enableRequireplan = this.commonService()
                                        .getBooleanValue(rc.getOrgId(), subServiceId,
                                                SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                                                AppConfigParameterEnum.ENABLE_REQUIREPLAN.getId());
                                SessionCache.get()
                                        .put(AppConfigParameterEnum.ENABLE_REQUIREPLAN.getId(),
                                                String.valueOf(enableRequireplan));
                            }
                        } else if (dataAppService().appIsPva(appId) && isUnSubscribe) {
                            unSubServiceTreeMenuNodeIdList.add("1705728749221195776");// 商品分析
                        }

                        if (!isUnSubscribe) {
                            subCount++;
                        }
                    }
                }
            }
        }

        // These checks come after the loop because they read the SessionCache switches written
        // inside it. With no tenant, or no sales-forecast sub-service, both plan nodes are hidden.
        if (!enableSalesPlan()) {
            unSubServiceTreeMenuNodeIdList.add("1677610996102859776");// 销售计划
        }

        if (!enableRequirePlan()) {
            unSubServiceTreeMenuNodeIdList.add("1681342993614784512");// 需求计划
        }

        // The count is rewritten on every call, so a tenant lookup that fails stores 0.
        getCache().put(KEY_SUB_COUNT, String.valueOf(subCount));
        return unSubServiceTreeMenuNodeIdList;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断source类型
        Object source = e.getSource();
        if (!(source instanceof FormShowParameter)) {
            e.setCancel(true);
            return;
        }
        FormShowParameter fsp = (FormShowParameter) source;
        String rootPageId = fsp.getRootPageId();

        if (StringUtils.isEmpty(rootPageId)) {
            e.setCancel(true);
            return;
        }

        // Coordinates a loading mask with the work below. Status 0 means pending, 2 means the
        // timer fired and showed the mask, and 1 means the work finished first. The lock makes
        // each getAndSet and its UI call one step, so the mask is shown and hidden in pairs. For
        // example, work taking 500 ms shows the mask at 300 ms and the finally block sees 2 and
        // hides it; work taking 100 ms sets 1 first, so the timer shows nothing.
        AtomicInteger showLoadingStatus = new AtomicInteger(0);
        Object lock = new Object();
        ThreadUtils.schedule(() -> {
            synchronized (lock) {
                int scheduledStatus = showLoadingStatus.getAndSet(2);
                if (scheduledStatus == 0) {
                    FormTools.showLoadingAsync(rootPageId);
                }
            }
        }, 300L, TimeUnit.MILLISECONDS);
        try {
            // Clears the session cache so the switches and the third-party-app flag are fetched
            // again for this open.
            SessionCache.get().clear();
            RequestContext rc = RequestContext.get();

            String platformCode = labelService().getPlatformCode();
            String productVesion = CommonTools.getProductVersion();
            log.info("{} platformCode: {} productVesion:{}", rc.getClientFullContextPath(),
                    platformCode,
                    productVesion);

            // 获取租户基础信息
            TenantDTO tenantDTO = tenantService()
                    .getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            boolean cancel = false;
            if (tenantDTO == null) {
                // Application-cache flag so concurrent opens do not all try to create the tenant
                // while it holds "true". The service is queried a second time before createTenant
                // to avoid creating a tenant that already exists.
                String cacheKey = "tenant/create/flag";
                String flag = AppCache.get().get(cacheKey);
                String expect = "true";
                if (!expect.equals(flag)) {
                    AppCache.get().put(cacheKey, expect, 20);
                    TenantDTO tmpTenantDTO = tenantService()
                            .getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
                    if (tmpTenantDTO == null) {
                        tenantService().createTenant(rc, productVesion);
                    }
                }
                // The open is cancelled whenever no tenant was found at the start, even if one is
                // created just above.
                cancel = true;
            } else if (tenantDTO.getIdsPermission() == IdsPermissionEnum.NO.getKey()
                    || tenantDTO.getIdsPermission() == IdsPermissionEnum.UNAVAILABLE.getKey()) {
                cancel = true;
            }
            if (cancel) {
                e.setCancel(true);
            }
        } finally {
            synchronized (lock) {
                // Setting 1 stops a timer that has not fired yet from showing the mask; the mask
                // is hidden only if the timer already showed it.
                int status = showLoadingStatus.getAndSet(1);
                if (status == 2) {
                    FormTools.hideLoadingAsync(rootPageId);
                }
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Other callback names are ignored. For refreshMenu, the service card is notified and the
        // session switches are cleared before the navigation is rebuilt.
        if (KEY_REFRESH_MENU.equals(e.getName())) {
            FormTools.notifyMyServiceCardRefresh(this.getView());
            SessionCache.get().clear();
            FormViewPluginProxy pluginProxy = this.getView()
                    .getService(FormViewPluginProxy.class);
            List<IFormPlugin> plugins = pluginProxy.getPlugIns();
            for (IFormPlugin formPlugin : plugins) {
                if (formPlugin instanceof BizAppHomePlugin) {
                    String appId = (String) this.getView().getFormShowParameter()
                            .getCustomParam(KEY_APPID);
                    // A default app id is set only when the page has none, before the menu is
                    // rebuilt.
                    if (StringUtils.isEmpty(appId)) {
                        this.getView().getFormShowParameter()
                                .setCustomParam(KEY_APPID, "1ZY6U=RCHA6Y");
                    }

                    // The filter listener is registered again before renderNavigation, so the
                    // redrawn menu is pruned with freshly fetched data.
                    this.initTreeMenuDataListener();

                    BizAppHomePlugin bizAppHomePlugin = (BizAppHomePlugin) formPlugin;
                    JSONArray menus = bizAppHomePlugin.getMenuArray();
                    JSONArray qingMenus = bizAppHomePlugin.getQingMenuArray();
                    // An empty Qing menu array is turned into null by CommonUtil.nullIfEmpty
                    // before rendering.
                    qingMenus = CommonUtil.nullIfEmpty(qingMenus);
                    bizAppHomePlugin.renderNavigation(menus, qingMenus);
                    // Only the first BizAppHomePlugin found is used.
                    break;
                }
            }

            FormTools.cachePageId(this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        RequestContext rc = RequestContext.get();
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Acts only on the pre-evaluation dialog's close with non-null return data. The parsed
        // object supplies number for the caption, and recordId and evaluationDatasetCacheId for
        // the analysis form opened in a new main tab.
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId, KEY_OP_EVALUATION) && returnData != null) {
            JSONObject dataJo = JsonUtils.parseObj(returnData);
            if (dataJo != null) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(IdsFormIdEnum.IDS_GPE_RESULT_ANALYSIS.getId());
                fsp.setCaption(String.format("预测评估-%s", dataJo.getString("number")));
                fsp.setCustomParam("recordId", dataJo.getLongValue("recordId"));
                fsp.setCustomParam("evaluationDatasetCacheId",
                        dataJo.getString("evaluationDatasetCacheId"));
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
            }
        }
    }

    public void treeMenuClick(TreeNodeEvent treeNodeEvent) {
        // The clicked node id is looked up as a menu of the "ids" app; a node with no menu
        // metadata does nothing.
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo("ids", treeNodeEvent.getNodeId().toString());
        if (menu != null) {
            String formId = menu.getFormId();
            // Runs before any navigation; if it throws, the rest of the click handling is skipped.
            judgeSaveThirdAppPerm(formId);
            // Clicking the menu entry that points at this home form just switches to the main tab
            // page.
            if (this.getView().getEntityId().equals(formId)) {
                Tab mainTab = (Tab) this.getView().getControl(KEY_TAB);
                if (mainTab != null) {
                    mainTab.activeTab(KEY_APPMIANTAB);
                }
            } else {
                // The pre-evaluation form opens as a 780x380 modal with a close callback tagged
                // KEY_OP_EVALUATION, which closedCallBack handles.
                if (IdsFormIdEnum.IDS_GPE_PRE_EVALUATION.getId().equals(formId)) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId(IdsFormIdEnum.IDS_GPE_PRE_EVALUATION.getId());

                    // 设置窗口的回调监听
                    fsp.setCloseCallBack(new CloseCallBack(this, KEY_OP_EVALUATION));
                    StyleCss css = new StyleCss();
                    css.setWidth("780px");
                    css.setHeight("380px");
                    fsp.getOpenStyle().setInlineStyleCss(css);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                    return;
                }

                // The cache is restored before the per-form flags are read.
                this.getCache().restore();
                String checkOnlineKey = "is_online_" + formId;
                String checkSchemeOnlineKey = "is_scheme_online_" + formId;
                String expect = "false";
                boolean showConfirm = false;
                String msg = "";
                String detail = "";
                // Only the exact string "false" triggers the warning, and the app-not-online flag
                // is checked before the scheme flag.
                if (expect.equals(this.getCache().get(checkOnlineKey))) {
                    showConfirm = true;
                    msg = ResManager.loadKDString("应用未上线，请等待上线后再查看！",
                            "AppHomeFormPlugin_2", "ai-ids-plugin");
                    detail = ResManager.loadKDString("您可以电话联系我们快速上线！010-00000000",
                            "AppHomeFormPlugin_3", "ai-ids-plugin");
                } else if (expect.equals(this.getCache().get(checkSchemeOnlineKey))) {
                    showConfirm = true;
                    msg = ResManager.loadKDString("暂无上线预测方案，请等待上线后再查看！",
                            "AppHomeFormPlugin_5", "ai-ids-plugin");
                    detail = ResManager.loadKDString("您可以电话联系我们快速上线！010-00000000",
                            "AppHomeFormPlugin_3", "ai-ids-plugin");
                }
                if (showConfirm) {
                    this.getView().showConfirm(msg, detail,
                            MessageBoxOptions.OK, ConfirmTypes.Wait, null);
                    // Both flags are removed after the warning, so it shows at most once per
                    // stored flag.
                    this.getCache().remove(checkOnlineKey);
                    this.getCache().remove(checkSchemeOnlineKey);
                }

            }
        }
    }

    /**
     * 打开ids_gpe相关表单时检查第三方应用:
     * 1.不存在且当前用户有保存权限,则创建第三方应用
     * 2.不存在且无权限,则抛异常
     * 3.已存在,则更新缓存标记
     */
    private void judgeSaveThirdAppPerm(String formId) {
        // The check is skipped once the session flag is "true", and it only applies to form ids
        // containing "ids_gpe".
        String thirdAppExisted = SessionCache.get().get(CACHE_KEY_THIRD_APP_EXISTED);
        if (!Boolean.parseBoolean(thirdAppExisted) && StringUtils.contains(formId, "ids_gpe")) {
            //查看IDS参数表内第三方应用是否存在
            IdsParameter idsParameter = this.idsParameterService().getIdsParameter(OrgUnitServiceHelper.getRootOrgId());
            String appId = idsParameter.getThirdAppId();
            long existedThirdAppId = openAPIService().findThirdApp(appId);
            // The permission is checked before knowing whether the app exists; it only decides the
            // outcome when the app is missing.
            boolean hasPermission = PermUtils
                    .hasPermission(RequestContext.get().getCurrUserId(), "open", "third_app", "QXX0009");
            if (existedThirdAppId <= 0) {
                //不存在则判断是否具有保存权限
                if (!hasPermission) {
                    log.info("第三方应用{}不存在且无权限", appId);
                    throw new KDBizException(new ErrorCode(ErrorCodeEnum.NO_SAVE_THIRD_APP_PERMISSION.getId(), ErrorCodeEnum.NO_SAVE_THIRD_APP_PERMISSION.getName()));
                }
                log.info("第三方应用{}不存在...开始创建", appId);
                // The session flag is set only when creation reports success; after a failure the
                // check runs again on the next click.
                boolean flag = openAPIService().initOpenAPIThirdApp(idsParameter);
                if (flag) {
                    SessionCache.get().put(CACHE_KEY_THIRD_APP_EXISTED, Boolean.TRUE.toString());
                }
            } else {
                log.info("第三方应用{}已存在", appId);
                //更新缓存标记
                SessionCache.get().put(CACHE_KEY_THIRD_APP_EXISTED, Boolean.TRUE.toString());
            }
        }
    }


    /**
     * Double clicks are ignored.
     */
    @Override
    public void treeMenuDoubleClick(TreeNodeEvent treeNodeEvent) {
    }

    /**
     * Tab selection needs no handling; the listener is registered only to satisfy
     * TabSelectListener.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }
}
