/*
 * Fills a detail form for one model. Its labels and dimension panels come from the show
 * parameters. An algorithm-error entry grid and a joined algorithm description come from a remote
 * service. A two-level influence-factor chart is loaded on demand. The page cache holds the
 * current filter (subservice and model type ids), the tenant info, the description and a JSON map
 * from parent node id to influence-factor data. afterCreateNewData has to run before the button
 * click or the chart click, because both read what it cached. For standard-version tenants the
 * errors come from another service whose field names are adapted, and the influence-factor panel
 * is hidden.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.enumtype.IdsVersionEnum;
import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.CustomEventArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * 预测模型详情
 */
public class PredictModelExplainFormPlugin extends BaseFormPlugin {
    private static final String KEY_INFLUENCE_FACTOR_CUSTOMCONTROLAP = "if_customcontrolap";
    private static final String KEY_CLICK = "click";
    private static final String KEY_ENTRY_ENTITY_ALGORITHM = "algorithmentryentity";
    private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";
    private static final String KEY_CURRENT_ANA_INFLUENCE_FACTOR_DATA = "CurrentAnaInfluenceFactorData";
    //算法描述
    private static final String KEY_BTN_ALGORITHM_DESC = "btnalgorithdesc";
    private static final String KEY_CACHE_ALGORITHM_DESC = "algorithmDesc";
    private static final String KEY_FORMID_IDS_ALGORITHM_DESC = "ids_algorithm_desc";
    //标题内容
    private static final String KEY_LABELFMODELTYPEIDFNAME = "labelfmodeltypeidfname";
    private static final String KEY_LABELORGDIM = "labelorgdim";
    private static final String KEY_LABELCUSTDIM = "labelcustdim";
    private static final String KEY_LABELPRODUCTDIM = "labelproductdim";
    private static final String KEY_LABELPREDICTPERIOD = "labelpredictperiod";
    private static final String KEY_LABELPREDICTLENGTH = "labelpredictlength";
    private static final String KEY_LABELPREDICTVALUE = "labelpredictvalue";
    //维度的flex
    private static final String FLEX_ORG_DIM = "flexorgdim";
    private static final String FLEX_CUST_DIM = "flexcustdim";
    private static final String FLEX_PRODUCT_DIM = "flexproductdim";
    //影响因子隐藏
    private static final String FLEX_INFLUENCE_FACTOR = "flexinfluencefactor";

    /**
     * 获取缓存中的数据
     *
     * @return 筛选条件
     */
    public FilterItemQuery getCurFilterItemQuery() {
        // Rebuilds the filter that setCurFilterItemQuery stored as JSON.
        // loadAndRefreshAnaInfluenceFactorSecond uses it to repeat the server query for a clicked
        // node.
        return getCache().getAsObject(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, FilterItemQuery.class);
    }

    public void setCurFilterItemQuery(FilterItemQuery currentFilterItemQuery) {
        // The filter is serialised with fastjson so that getAsObject in getCurFilterItemQuery can
        // turn it back into a FilterItemQuery.
        getCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, JSON.toJSONString(currentFilterItemQuery));
    }

    public String getCurAnaInfluenceFactorData() {
        // The value is a JSON object keyed by parent node id, such as {"0":{...},"7":{...}}. Only
        // loadAnaInfluenceFactorFromRemote writes it.
        return getCache().get(KEY_CURRENT_ANA_INFLUENCE_FACTOR_DATA);
    }

    public void setCurAnaInfluenceFactorData(String anaInfluenceFactorData) {
        getCache().put(KEY_CURRENT_ANA_INFLUENCE_FACTOR_DATA, anaInfluenceFactorData);
    }

    /**
     * 获取租户信息，优先读缓存
     *
     * @return 租户信息
     */
    public TenantDTO getTenantDTO() {
        // The tenant is looked up in the cache first.
        String cachedTenantDTO = getCache().get("tenantDTO");
        if (StringUtils.isEmpty(cachedTenantDTO)) {
            RequestContext rc = RequestContext.get();
            ITenantService service = Services.get(ITenantService.class);
            TenantDTO tenantDTO = service.getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            // Only a non-null tenant is cached, so a null from the service leads to another
            // service call on the next lookup.
            if (tenantDTO != null) {
                getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(cachedTenantDTO, TenantDTO.class);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the click listener on the description button here is what lets click below
        // receive its event.
        Vector vector = (Vector) this.getControl(KEY_BTN_ALGORITHM_DESC);
        vector.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control source = (Control) evt.getSource();
        String evtKey = source.getKey();
        // The key is compared case-insensitively. Clicks on any other control do nothing here.
        if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(evtKey, KEY_BTN_ALGORITHM_DESC)) {
            FormShowParameter showParameter = new FormShowParameter();
            //设置弹出页面的表单ID
            showParameter.setFormId(KEY_FORMID_IDS_ALGORITHM_DESC);
            Map<String, Object> customParams = new HashMap<>();
            // This passes on the description built in afterCreateNewData. That description is only
            // cached when at least one algorithm row came back.
            customParams.put(KEY_CACHE_ALGORITHM_DESC, getCache().get(KEY_CACHE_ALGORITHM_DESC));
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //分固定(系统内置）与动态(用户维度选择)两种，动态的包括预测对象、时间序列、输出时长、预测字段等
        String subServiceId = (String) formShowParameter.getCustomParam("subServiceId");
        String fmodeltypeid = (String) formShowParameter.getCustomParam("fmodeltypeid");
        String fmodeltypeidName = (String) formShowParameter.getCustomParam("fmodeltypeidName");
        String orgDimName = (String) formShowParameter.getCustomParam("orgDimName");
        String custDimName = (String) formShowParameter.getCustomParam("custDimName");
        String productDimName = (String) formShowParameter.getCustomParam("productDimName");
        String predictPeriodName = (String) formShowParameter.getCustomParam("predictPeriodName");
        String predictLengthName = (String) formShowParameter.getCustomParam("predictLengthName");
        String predictValueName = (String) formShowParameter.getCustomParam("predictValueName");
        //初始化标签内容
        setLabelText(KEY_LABELFMODELTYPEIDFNAME, fmodeltypeidName);
        setLabelText(KEY_LABELORGDIM, orgDimName);
        setLabelText(KEY_LABELCUSTDIM, custDimName);
        setLabelText(KEY_LABELPRODUCTDIM, productDimName);
        setLabelText(KEY_LABELPREDICTPERIOD, predictPeriodName);
        setLabelText(KEY_LABELPREDICTLENGTH, predictLengthName);
        setLabelText(KEY_LABELPREDICTVALUE, predictValueName);

        // All three dimension panels are hidden first, and then each one whose name is non-empty
        // is shown again. For example, with only orgDimName set, only flexorgdim stays visible.
        getView().setVisible(Boolean.FALSE, FLEX_ORG_DIM, FLEX_CUST_DIM, FLEX_PRODUCT_DIM);
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(orgDimName)) {
            getView().setVisible(Boolean.TRUE, FLEX_ORG_DIM);
        }
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(custDimName)) {
            getView().setVisible(Boolean.TRUE, FLEX_CUST_DIM);
        }
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(productDimName)) {
            getView().setVisible(Boolean.TRUE, FLEX_PRODUCT_DIM);
        }
        //本地缓存一份信息
        FilterItemQuery filterItemQuery = new FilterItemQuery();
        // The filter carries just the subservice and model type ids. It is cached so that later
        // chart clicks can repeat the influence-factor query.
        filterItemQuery.setSubServiceId(subServiceId);
        filterItemQuery.setFmodeltypeid(fmodeltypeid);
        //放入缓存
        setCurFilterItemQuery(filterItemQuery);
        //从接口取数据
        TenantDTO tenantDTO = getTenantDTO();
        JSONArray algorithmJa = null;
        // For standard-version tenants, fmodeltypeid is passed as the scheme id to the standard
        // service. A null tenant or any other version uses anaResultService with the filter.
        if (tenantDTO != null && kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(tenantDTO.getIdsVersion(), IdsVersionEnum.STANDARD.getKey())) {
            algorithmJa = loadAlgorithmErrorFromRemoteForStd(subServiceId, fmodeltypeid);
        } else {
            algorithmJa = loadAlgorithmErrorFromRemote(filterItemQuery);
        }
        // A null or empty result leaves the existing entry rows and any cached description
        // untouched.
        if (algorithmJa != null && !algorithmJa.isEmpty()) {
            int rowCount = algorithmJa.size();
            //清空并新增行
            this.getModel().deleteEntryData(KEY_ENTRY_ENTITY_ALGORITHM);
            // batchCreateNewEntryRow returns the indexes of the new rows, and rowIndex[i] receives
            // JSON record i.
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY_ALGORITHM, rowCount);
            //算法描述用缓存
            StringBuilder algorithmDesc = new StringBuilder();
            for (int i = 0; i < rowCount; i++) {
                JSONObject jo = algorithmJa.getJSONObject(i);
                //拼算法描述
                String name = jo.getString("name");
                String desc = jo.getString("desc");
                // Entries are joined with "<br/>" and a full-width colon. For example, rows A/x
                // and B/y give "A：x<br/>B：y".
                if (i == 0) {
                    algorithmDesc.append(name).append('：').append(desc);
                } else {
                    algorithmDesc.append("<br/>").append(name).append('：').append(desc);
                }
                this.getModel().setValue("name", jo.getString("name"), rowIndex[i]);
                // Each key in ALGORITHM_ERROR_ARR names both the JSON field and the entry field.
                // For the standard service the values arrive as strings, and getDouble converts
                // them.
                for (String algorithmError : AppConstants.ALGORITHM_ERROR_ARR) {
                    this.getModel().setValue(algorithmError, jo.getDouble(algorithmError), rowIndex[i]);
                }
            }
            getCache().put(KEY_CACHE_ALGORITHM_DESC, algorithmDesc.toString());
        }
        // This repeats the version test. Non-standard tenants load only the root level "0" here,
        // and that load also resets the cached node map.
        if (tenantDTO != null && kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(tenantDTO.getIdsVersion(), IdsVersionEnum.STANDARD.getKey())) {
            getView().setVisible(Boolean.FALSE, FLEX_INFLUENCE_FACTOR);
        } else {
            //只取一级影响因子，第二级再根据前端点击情况，再取数据
            JSONObject dataJo = loadAnaInfluenceFactorFromRemote(filterItemQuery, "0");
            refreshAnaInfluenceFactor(dataJo, "0");
        }
    }

    /**
     * 刷新影响因子控件
     *
     * @param dataJo   影响因子数据
     * @param parentId 父节点ID
     */
    private void refreshAnaInfluenceFactor(JSONObject dataJo, String parentId) {
        // No data, for example a node the server returned nothing for, leaves the chart as it was.
        if (dataJo == null || dataJo.isEmpty()) {
            return;
        }
        CustomControl chart = getControl(KEY_INFLUENCE_FACTOR_CUSTOMCONTROLAP);
        if (chart != null) {
            //父节点信息也传进去
            dataJo.put("parentId", parentId);
            chart.setData(dataJo);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Only click events from the influence-factor control are handled. eventArgs must be JSON
        // with the clicked node's "id".
        if (KEY_INFLUENCE_FACTOR_CUSTOMCONTROLAP.equals(controlKey) && KEY_CLICK.equals(eventName)) {
            try {
                JSONObject args = JSON.parseObject(eventArgs);
                loadAndRefreshAnaInfluenceFactorSecond(args.getString("id"));
            } catch (Exception ex) {
                // A parse or load failure is only logged, and the chart keeps its current content.
                this.log.warn("", ex);
            }
        }
    }

    private void loadAndRefreshAnaInfluenceFactorSecond(String parentId) {
        //先看本地缓存有没有数据，有就直接读本地的
        String anaInfluenceFactorData = getCurAnaInfluenceFactorData();
        // When no root data was ever cached (standard version, or a null root response), clicks
        // are ignored.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(anaInfluenceFactorData)) {
            return;
        }
        JSONObject data = JSON.parseObject(anaInfluenceFactorData);
        // A cached node is shown without a server call. On a miss, the remote load merges the node
        // into the cache, and the map is read again.
        if (!data.containsKey(parentId)) {
            //本地找不到，调服务器获取
            FilterItemQuery currentFilterItemQuery = getCurFilterItemQuery();
            loadAnaInfluenceFactorFromRemote(currentFilterItemQuery, parentId);
            //pull最新数据
            anaInfluenceFactorData = getCurAnaInfluenceFactorData();
            data = JSON.parseObject(anaInfluenceFactorData);
        }
        // If the server returned nothing for the node, getJSONObject yields null and
        // refreshAnaInfluenceFactor returns early.
        refreshAnaInfluenceFactor(data.getJSONObject(parentId), parentId);
    }

    /**
     * 从服务端获取影响因子数据
     *
     * @param filterItemQuery 筛选条件
     * @param parentId        父节点ID
     */
    private JSONObject loadAnaInfluenceFactorFromRemote(FilterItemQuery filterItemQuery, String parentId) {
        RequestContext rc = RequestContext.get();
        JSONObject dataJo = anaResultService().getInfluenceFactor(rc.getOrgId(), filterItemQuery, parentId);
        if (dataJo != null) {
            JSONObject data;
            // The root id "0" starts a fresh map and drops earlier nodes. Other ids are merged
            // into the cached map: {"0":...} plus id "7" gives {"0":...,"7":...}. Only non-null
            // responses are stored.
            if ("0".equals(parentId)) {
                data = new JSONObject();
            } else {
                String cachedData = getCurAnaInfluenceFactorData();
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(cachedData)) {
                    data = JSON.parseObject(cachedData);
                } else {
                    data = new JSONObject();
                }
            }
            data.put(parentId, dataJo);
            setCurAnaInfluenceFactorData(data.toJSONString());
        }
        return dataJo;
    }

    private JSONArray loadAlgorithmErrorFromRemote(FilterItemQuery filterItemQuery) {
        RequestContext rc = RequestContext.get();
        return anaResultService().getAlgorithmError(rc.getOrgId(), filterItemQuery);
    }

    private JSONArray loadAlgorithmErrorFromRemoteForStd(String subServiceId, String fschemeid) {
        // Integer.parseInt throws NumberFormatException when fschemeid is null or not numeric, and
        // that exception reaches afterCreateNewData.
        JSONArray dataJa = sfStandardService().getAlgorithmError(subServiceId, Integer.parseInt(fschemeid));
        JSONArray newDataJa = new JSONArray();
        // A null or empty response yields an empty array, which afterCreateNewData treats as no
        // data.
        if (dataJa != null && dataJa.size() > 0) {
            JSONObject jo;
            JSONObject newJo;
            for (Object obj : dataJa) {
                jo = (JSONObject) obj;
                //适配字段
                newJo = new JSONObject();
                for (String oldKey : jo.keySet()) {
                    // A leading "f" is stripped so that keys match the non-standard names. For
                    // example, "fmape" becomes "mape", and "fwmapeamt" becomes "wmapeamt" and then
                    // "wmape_amt". Values are copied as strings.
                    String newKey = kd.bos.dataentity.utils.StringUtils.startsWith(oldKey, "f") ? oldKey.substring(1) : oldKey;
                    if (newKey.equalsIgnoreCase("wmapeamt")) {
                        newKey = "wmape_amt";
                    }
                    newJo.put(newKey, jo.getString(oldKey));
                }
                newDataJa.add(newJo);
            }
        }
        return newDataJa;
    }
}
