/*
 * Drives a four-tab wizard that creates or edits a sales-forecast scheme. Tab 1 picks a data
 * source and browses its entity model, tab 2 shows data counts and quality scores, tab 3 sets
 * dimensions, value type, time granularity and horizon, and tab 4 shows the save result or the
 * enable run. Option lists come from an application config fetched from a service and kept as JSON
 * in the page cache, next to the tenant, sub-service id, scheme number, step state, cached
 * entities and the keys of radios created at run time. Prev, Next and Save shift a cached step
 * index, and setControlVisible reacts to the new index, saving when it reaches step 3. Enabling
 * writes the scheme's enable flag, starts sub-service initialisation and then polls the node list
 * on a five-tick client countdown while any node is pending or running.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.entity.model.DataScore;
import kd.ai.ids.core.entity.model.DataScoreCheckItem;
import kd.ai.ids.core.entity.model.Dataapp;
import kd.ai.ids.core.entity.model.Entity;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.entity.model.EntityTable;
import kd.ai.ids.core.entity.model.Field;
import kd.ai.ids.core.entity.model.sf.std.AppConfig;
import kd.ai.ids.core.entity.model.sf.std.Fdatasources;
import kd.ai.ids.core.entity.model.sf.std.Fdim;
import kd.ai.ids.core.entity.model.sf.std.Fpricefield;
import kd.ai.ids.core.entity.model.sf.std.Fschemetemplate;
import kd.ai.ids.core.entity.model.sf.std.Ftimefield;
import kd.ai.ids.core.entity.model.sf.std.Ftimegranularity;
import kd.ai.ids.core.entity.model.sf.std.Ftype;
import kd.ai.ids.core.entity.model.sf.std.Fvaluetype;
import kd.ai.ids.core.entity.model.sf.std.SchemeConfig;
import kd.ai.ids.core.entity.model.sf.std.SubserviceInit;
import kd.ai.ids.core.enumtype.DimEnum;
import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.IncrementFieldEnum;
import kd.ai.ids.core.enumtype.XtypeEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IDataQualityService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.EntityUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TimeLineStyle;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineText;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 方案配置表单插件
 */
public class SchemeConfigFormPlugin extends BaseFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, BeforeBindDataListener, WizardStepsListener {
	private static final String KEY_COMBO_DATASOURCE = "combodatasource"; // 数据源
	private static final String KEY_COMBO_TIMEFIELD = "combotimefield"; // 时间字段
	private static final String KEY_COMBO_PRICEFIELD = "combopricefield"; // 预测值字段
	private static final String KEY_TEXT_SCHEMENAME = "tfschemename"; // 方案名称
	private static final String KEY_COMBO_SCHEME_TEMPLATE = "comboschemetemplate"; // 方案模版
	private static final String KEY_MUL_COMBO_ORG_DIM = "mulcomboorgdim"; // 组织维度
	private static final String KEY_RADIO_GROUP_CUST_DIM = "radiogroupcustdim"; // 客户维度
	private static final String KEY_COMBO_CUST_STANDARD = "combocuststandard"; // 客户标准
	private static final String KEY_RADIO_GROUP_PRODUCT_DIM = "radiogroupproductdim"; // 产品维度
	private static final String KEY_COMBO_PRODUCT_STANDARD = "comboproductstandard"; // 物料标准
	private static final String KEY_RADIO_GROUP_VALUETYPE = "radiogroupvaluetype"; // 预测数据
	private static final String KEY_RADIO_GROUP_TIMEGRANULARITY = "radiogrouptimegranularity"; // 预测时间粒度
	private static final String KEY_STEPPER_FPREDICTLENGTH = "stepperfpredictlength"; // 预测长度
	private static final String KEY_CHECKBOX_FPREDICTSTRIDE = "checkboxfpredictstride"; // 预测步长
	/**
	 * initSchemeStep1 disables all of these controls at once when the canEdit show parameter is
	 * not Boolean true. Values are still loaded into them, so the wizard can be browsed read-only.
	 */
	private static final String[] KEY_EDIT_CONTROLS = new String[] { KEY_COMBO_DATASOURCE, KEY_COMBO_TIMEFIELD, KEY_COMBO_PRICEFIELD, KEY_TEXT_SCHEMENAME, KEY_COMBO_SCHEME_TEMPLATE, KEY_MUL_COMBO_ORG_DIM, KEY_RADIO_GROUP_CUST_DIM, KEY_COMBO_CUST_STANDARD, KEY_RADIO_GROUP_PRODUCT_DIM, KEY_COMBO_PRODUCT_STANDARD, KEY_RADIO_GROUP_VALUETYPE, KEY_RADIO_GROUP_TIMEGRANULARITY, KEY_STEPPER_FPREDICTLENGTH, KEY_CHECKBOX_FPREDICTSTRIDE }; // 编辑控件
	private static final String KEY_FLEX_ORG_DIM_WRAPPER = "flexorgdimwrapper";// 组织维度动态行
	private static final String KEY_FLEX_CUST_DIM_WRAPPER = "flexcustdimwrapper"; // 客户维度动态行
	private static final String KEY_FLEX_PRODUCT_DIM_WRAPPER = "flexproductdimwrapper";// 物料维度动态行容器
	private static final String KEY_FLEX_CUST_DIM = "flexcustdim"; // 客户维列
	private static final String KEY_FLEX_PRODUCT_DIM = "flexproductdim";// 物料维列
	private static final String KEY_FLEX_VALUETYPE = "flexvaluetype"; // 预测数据
	private static final String KEY_FLEX_TIMEGRANULARITY = "flextimegranularity"; // 预测时间粒度
	private static final String KEY_FLEX_STEP_ACTION = "flexstepaction"; // 底部操作动态行
	private static final String KEY_FLEX_SAVE_RESULT = "flexsaveresult"; // 保存结果
	private static final String KEY_FLEX_ENABLE_STATUS = "flexenablestatus"; // 运行状态和结果
	private static final String KEY_LABELAP_REFRESH_TIME = "labelaprefreshtime"; // 倒计时刷新时间
	/**
	 * Delay passed to addClientCallBack for each countdown tick. loadSubserviceInitList starts the
	 * count at 5, so a reload follows five ticks after the status was last read.
	 */
	private static final Integer REFRESH_TIME = 1000; // 刷新时间间隔
	private static final String KEY_FLEX_REFRESH_TIME = "flexrefreshtime"; // 倒计时刷新flex
	private static final String KEY_FLEX_RESULT = "flexresult";// 运行后按钮容器
	private static final String KEY_FLEX_PROCESS = "flexprocess";// 查看过程管理
	private static final String KEY_TIMELINEAP = "timelineap"; // 时间线控件标识
	/**
	 * Name of the client callback. clientCallBack matches it, ignoring case, to run one countdown
	 * tick.
	 */
	private static final String KEY_UPDATE_REFRESH_TIME = "updateRefreshTime"; // 更新倒计时刷新时间
	/**
	 * Each of these cache keys lists the keys of radio controls created at run time for one
	 * container. The next rebuild deletes exactly those controls before it adds new ones, so
	 * options from an earlier data source or template do not pile up.
	 */
	private static final String KEY_EXIST_CUST_DIM_LIST = "existCustDimList"; // 已存在客户维列表
	private static final String KEY_EXIST_PRODUCT_DIM_LIST = "existProductDimList"; // 已存在物料维列表
	private static final String KEY_EXIST_VALUETYPE_LIST = "existValuetypeList"; // 已存在预测数据列表
	private static final String KEY_EXIST_TIMEGRANULARITY_LIST = "existTimegranularityList"; // 已存在预测时间粒度列表
	private static final String KEY_CURR_DATASOURCE = "currDatasource"; // 当前数据源
	/**
	 * Holds the fid of the last entry in the current template's dimension list, written by
	 * loadDim. Customer and product radio changes reload the value types only when their dimension
	 * is this one.
	 */
	private static final String KEY_LAST_DIM_FID = "lastDimFid"; // 最后维度id
	private static final String KEY_ID = "id"; // 主键标识
	private static final String KEY_FIELDTYPE = "fieldtype"; // 字段类型
	private static final String KEY_FIELDKEY = "fieldkey"; // 字段标识
	private static final String KEY_FIELDNAME = "fieldname"; // 字段名称
	private static final String KEY_FIELDCOMMENT = "fieldcomment"; // 字段注释
	private static final String KEY_INCREMENTFIELD = "incrementfield"; // 是否增量字段
	private static final String KEY_CUSTOMCONTROLAP = "customcontrolap"; // 数据质量得分及检测项控件
	private static final String KEY_CURRENT_STEP = "currentStep"; // 临时缓存当前步骤哪一步
	private static final String KEY_CURRENT_STATUS = "currentStatus"; // 当前状态
	private static final String PREDICT_TARGET_SCHEME = "predictTargetScheme"; // 预测目标方案
	/**
	 * Cache key of a JSON object that holds stepIndex and the loadedStepIndexN flags shared
	 * between button clicks.
	 */
	private static final String STEP_INFO = "stepInfo"; // 步骤信息
	private static final String KEY_SCORE = "Score"; // 数据质量分数
	private static final String KEY_CHECK_LIST = "checkList"; // 数据质量检测项
	private static final String KEY_WIZARDAP = "wizardap"; // 导航容器
	private static final String KEY_BTN_PREV = "btnprev"; // 上步
	private static final String KEY_BTN_NEXT = "btnnext"; // 下步
	private static final String KEY_BTN_SAVE = "btnsave"; // 保存
	private static final String KEY_BTN_TOLIST = "btntolist"; // 跳转到方案列表页，用于保存结果提示
	private static final String KEY_BTN_TOLIST2 = "btntolist2"; // 跳转到方案列表页，用于启用状态
	private static final String KEY_BTN_ENABLE = "btnenable"; // 启用按钮
	private static final String KEY_BTN_PROCESS = "btnprocess"; // 过程管理按钮
	private static final String KEY_BTN_RETRY = "btnretry"; // 重试按钮
	private static final String KEY_TAB_GUIDECONTENT = "guidecontent"; // 向导页签容器
	private static final String KEY_TAB_PAGE_AP_1 = "tabpageap1"; // 向导页签1
	private static final String KEY_TAB_PAGE_AP_2 = "tabpageap2"; // 向导页签2
	private static final String KEY_TAB_PAGE_AP_3 = "tabpageap3"; // 向导页签3
	private static final String KEY_TAB_PAGE_AP_4 = "tabpageap4"; // 向导页签4
	private static final String KEY_LABELAP_ENTITY_BASE_INFO = "labelapentitybaseinfo"; // 业务对象基本信息控件标识
	private static final String KEY_LABELAP_TABLE_BASE_INFO = "labelaptablebaseinfo"; // 表基本信息控件标识
	private static final String KEY_TREEVIEWAP_MODEL = "treeviewapmodel"; // 模型树控件标识
	private static final String KEY_LABELAP_DATA_CENTNER = "labelapdatacenter"; // 数据中心
	private static final String KEY_LABELAP_BIZ_ORG_COUNT = "labelapbizorgcount"; // 业务组织数
	private static final String KEY_LABELAP_MATERIAL_GROUP_COUNT = "labelapmaterialgroupcount"; // 物料分组数
	private static final String KEY_LABELAP_MATERIAL_COUNT = "labelapmaterialcount"; // 物料数
	private static final String KEY_LABELAP_CUSTOMER_COUNT = "labelapcustomercount"; // 客户数
	private static final String KEY_LABELAP_ORDER_COUNT = "labelapordercount"; // 销售订单数
	private static final String KEY_LABELAP_APP_NAME = "labelapappname"; // 应用名称
	private static final String KEY_LABELAP_BIZ_MODULE = "labelapbizmodule"; // 业务模块
	private static final String KEY_HTML_APP_DESCRIBE = "htmlapappdescribe"; // 应用描述（html控件）
	private static final String KEY_HTML_BIZOBJ = "htmlapbizobj"; // 业务对象说明（html控件）
	private static final String KEY_TF_APP_DESCRIBE = "tfappdescribe"; // 应用描述说明（输入框）
	private static final String KEY_TF_BIZOBJ = "tfbizobj"; // 业务对象说明（输入框）
	private static final String KEY_ENTITY_NAME_BIZ_ORG = "bos_org"; // 组织实体标识
	private static final String KEY_ENTITY_NAME_MATERIAL_GROUP = "bd_materialgroup"; // 物料分组实体标识
	private static final String KEY_ENTITY_NAME_MATERIAL = "bd_material"; // 物料实体标识
	private static final String KEY_ENTITY_NAME_CUSTOMER = "bd_customer"; // 客户实体标识
	private static final String KEY_ENTITY_NAME_ORDER = "sm_salorder"; // 订单实体标识
	private static final String KEY_BILLLISTAP_ENTITY_FIELD = "billlistapenityfield"; // 实体字段单据列表容器
	private static final String KEY_FLEX_CONFIG = "flexconfig"; // 配置
	private static final String KEY_FLEX_CONFIG_RESULT = "flexconfigresult"; // 配置结果
	/**
	 * Written by loadDim as the string "true" or "false", depending on whether the chosen template
	 * has an org dimension.
	 */
	private static final String CACHE_KEY_ORG_DIM_REQUIRED = "orgDimRequired"; // 组织维度是否必填标识
	/**
	 * Boolean.parseBoolean gives false for a missing entry. Until loadDim has run for a template,
	 * the org dimension is therefore treated as optional by the step-3 check.
	 */
	private boolean getOrgDimRequired() {
		String value = getCache().get(CACHE_KEY_ORG_DIM_REQUIRED);
		return Boolean.parseBoolean(value);
	}
	private String getLastDimFid() {
		return getCache().get(KEY_LAST_DIM_FID);
	}
	/**
	 * The cached sub-service id is used when present. Otherwise the data-app service is asked with
	 * the request's org id, the tenant id and the sales-forecast app id, and the answer is cached.
	 * When no tenant is found, nothing is stored and the value read from the cache is returned, so
	 * the lookup runs again on the next call.
	 */
	private String getSubServiceId() {
		String subServiceId = getCache().get("subServiceId");
		if (StringUtils.isEmpty(subServiceId)) {
			RequestContext rc = RequestContext.get();
			String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
			TenantDTO tenantDTO = getTenantDTO();
			if (tenantDTO != null) {
				subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
				setSubServiceId(subServiceId);
			}
		}
		return subServiceId;
	}
	private String getFschemeid() {
		return getCache().get("fschemeid");
	}
	public void setSubServiceId(String subServiceId) {
		getCache().put("subServiceId", subServiceId);
	}
	/**
	 * Serialises the entity with fastjson and drops its children array before storing it, so each
	 * entry holds one node only; child entities are cached under their own keys by loadModelData.
	 * Entries go into the passed map, which loadModelData writes to the page cache in one call.
	 * Example: an entity with key k is stored under EntityCache_k.
	 */
	private void putEntityToCache(Map<String, String> data, Entity entity) {
		JSONObject entityJo = (JSONObject) JSON.toJSON(entity);
		entityJo.remove("children");
		data.put("EntityCache_" + entity.getKey(), entityJo.toJSONString());
	}
	
	/**
	 * Returns null when the key was never cached, as for a catalog node rather than an entity
	 * node. A hit comes back without children, because they were removed at caching time.
	 */
	private Entity getEntityFromCache(String entityKey) {
		String entityJson = getCache().get("EntityCache_" + entityKey);
		if (StringUtils.isEmpty(entityJson)) {
			return null;			
		} else {
			return JSON.parseObject(entityJson, Entity.class);
		}
	}
	/**
	 * The tenant is read from the cache as JSON, or else fetched from ITenantService with the
	 * request context's org, tenant and account ids. A null result is not cached, so each later
	 * call repeats the service call until a tenant comes back.
	 */
	public TenantDTO getTenantDTO() {
		String tenantJson = getCache().get("tenantDTO");
		if (StringUtils.isEmpty(tenantJson)) {
			RequestContext rc = RequestContext.get();
			TenantDTO tenantDTO = Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
			if (tenantDTO != null) {
				getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
			}
			return tenantDTO;
		} else {
			return JSON.parseObject(tenantJson, TenantDTO.class);
		}
	}
	/**
	 * 注册监听器
	 *
	 * @param event
	 */
	@Override
	public void registerListener(EventObject event) {
		// Tree query and click events, the eight buttons and the wizard step events are all routed
		// to this plugin's own handlers.
		super.registerListener(event);
		TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
		tv.addTreeNodeQueryListener(this);
		tv.addTreeNodeClickListener(this);
		addClickListeners(KEY_BTN_PREV, KEY_BTN_NEXT, KEY_BTN_SAVE, KEY_BTN_TOLIST, KEY_BTN_TOLIST2, KEY_BTN_ENABLE, KEY_BTN_PROCESS, KEY_BTN_RETRY);
		final Wizard wizard = this.getControl(KEY_WIZARDAP);
		wizard.addWizardStepsListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		String name = event.getProperty().getName();
		ChangeData[] changeData = event.getChangeSet();
		// A data-source change reloads the time fields, model tree, templates and granularities
		// through datasourceChangeUpdate. A null new value becomes the empty string, which only
		// updates the cached current data source and loads nothing.
		if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_DATASOURCE)) {
			String datasource = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
			// 切换重新加载
			datasourceChangeUpdate(datasource);
		} else if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_SCHEME_TEMPLATE)) {
			String datasource = (String) this.getModel().getValue(KEY_COMBO_DATASOURCE);
			String schemetemplate = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
			// The dimension panel needs both a data source and a template. When either is empty,
			// the previous dimension controls stay as they are.
			if(StringUtils.isNotEmpty(datasource)&& StringUtils.isNotEmpty(schemetemplate)) {
				loadDim(datasource, schemetemplate);
			}
		} else if (StringUtils.equalsIgnoreCase(name, KEY_RADIO_GROUP_CUST_DIM)) {
			String custDimValue = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
			// Value types depend on the type chosen in the template's last dimension. A
			// customer-dimension change therefore reloads them only when customer is that last
			// dimension and a value is chosen; the product branch below follows the same rule.
			if (DimEnum.CUST.getId().equalsIgnoreCase(getLastDimFid()) && StringUtils.isNotEmpty(custDimValue)) {
				loadValuetype(custDimValue);
			}
		} else if (StringUtils.equalsIgnoreCase(name, KEY_RADIO_GROUP_PRODUCT_DIM)) {
			String productDimValue = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
			if (DimEnum.PRODUCT.getId().equalsIgnoreCase(getLastDimFid()) && StringUtils.isNotEmpty(productDimValue)) {
				loadValuetype(productDimValue);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		String btnKey = ctl.getKey();
		// Next and Save both move forward by one. Save is only shown on step 2, so its +1 reaches
		// step 3, where setControlVisible validates and saves. Prev moves back by one.
		switch (btnKey) {
			case KEY_BTN_PREV :
				setControlVisible(-1);
				break;
			case KEY_BTN_NEXT :
				setControlVisible(1);
				break;
			case KEY_BTN_SAVE :
				setControlVisible(1);
				break;
			case KEY_BTN_TOLIST :
			// Both list buttons replace this form in place with the app-config form, so the
			// wizard's cached state goes with it.
			case KEY_BTN_TOLIST2 :
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_APP_CONFIG.getId());
				showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
				this.getView().showForm(showParameter);
				break;
			case KEY_BTN_ENABLE :
			// Retry runs the same path as Enable: the permission check, the enable save and a new
			// subServiceInit call.
			case KEY_BTN_RETRY :
				modSchemeStatus(YesNoEnum.YES.getKey());
				break;
			case KEY_BTN_PROCESS :
				enterProcessManage();				
				break;
			default :
				break;
		}
	}
	/**
	 * Opens the execution-process form in a new main tab and passes the sales-forecast app id as
	 * the custom parameter appId.
	 */
	private void enterProcessManage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_EXEC_PROCESS.getId());
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("appId", dataAppService().getSalesForecastAppIdByPlatformCode());
		this.getView().showForm(showParameter);
	}
	private void modSchemeStatus(int enable) {
		// Only enabling is gated by this permission check for the current user on the scheme form.
		// Without the permission, an error notification is shown and nothing is saved.
		if (enable == YesNoEnum.YES.getKey() ) {
			RequestContext rc = RequestContext.get();
			boolean startSchemeTag = PermissionServiceHelper.checkPermission(rc.getCurrUserId(), "1ZY6U=RCHA6Y", IdsFormIdEnum.IDS_SF_SCHEME.getId(), "4730fc5d000000ac");// 是否有启用权限	
			if (!startSchemeTag) {
				this.getView().showErrorNotification(String.format("无\"%s\"的\"%s\"权限，请联系管理员。", IdsFormIdEnum.IDS_SF_SCHEME.getName(), "启用"));
				return;
			}
		}
		String fschemeid = getFschemeid();
		// The scheme is found by its number, which is the fschemeid cached when the scheme was
		// saved or when the form was opened. The enable field is written as the string form of the
		// passed key.
		DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(IdsFormIdEnum.IDS_SF_SCHEME.getId(), new QFilter("number", "=", fschemeid).toArray());
		schemeDo.set("enable", String.valueOf(enable));
		Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] { schemeDo });
		if (saveObjs != null && saveObjs.length > 0) {
			// The sub-service is initialised with the current data source only after a non-empty
			// save result, and only when enabling. Success switches tab 4 to the status timeline;
			// failure shows the result's description.
			if (enable == YesNoEnum.YES.getKey() ) {
				String fdatasource = (String) this.getModel().getValue(KEY_COMBO_DATASOURCE);
				BaseResult baseResult = sfStandardService().subServiceInit(getSubServiceId(), getTenantDTO().getTenantId(), fdatasource);
				if (baseResult.isSuccess()) {
					showEnableStatus();
				} else {
					this.getView().showErrorNotification(baseResult.getDescriptionCn());
				}
			}
			log.info("modSchemeStatus success");
		} else {
			log.info("modSchemeStatus fail");
		}
	}
	/**
	 * Swaps the save-result panel for the status panel and loads the node timeline without a
	 * loading mask. loadSubserviceInitList then starts the countdown if nodes are still running.
	 */
	private void showEnableStatus() {
		this.getView().setVisible(Boolean.FALSE, KEY_FLEX_SAVE_RESULT);
		this.getView().setVisible(Boolean.TRUE, KEY_FLEX_ENABLE_STATUS);
		loadSubserviceInitList(false);
	}
	/**
	 * Shows the panel that offers Enable. It is used when the saved scheme is not yet enabled.
	 */
	private void showSaveResult() {
		this.getView().setVisible(Boolean.TRUE, KEY_FLEX_SAVE_RESULT);
		this.getView().setVisible(Boolean.FALSE, KEY_FLEX_ENABLE_STATUS);
	}
	/**
	 * 加载子服务初始化列表
	 * @param showLoading
	 * @return
	 */
	private int loadSubserviceInitList(boolean showLoading) {
		// Only reloads triggered by the countdown pass true. The first load from showEnableStatus
		// runs without the mask.
		if (showLoading) {
			this.getView().showLoading(new LocaleString("查询状态中..."), 1000);
		}
		RequestContext rc = RequestContext.get();
		// The countdown panel is hidden before each load. It is shown again below only when the
		// aggregate status is still executing.
		this.getView().setVisible(Boolean.FALSE, KEY_FLEX_REFRESH_TIME);
		Timeline timeline = this.getView().getControl(KEY_TIMELINEAP);
		// The node list comes from sfStandardService as JSON and is parsed again into
		// SubserviceInit objects. The aggregate status is computed before drawing, and an empty
		// list yields FAIL.
		JSONArray subServiceInitNodeArr = sfStandardService().getSubsericeInitNodeList(getSubServiceId());
		List<SubserviceInit> subserviceInitList = JSONArray.parseArray(subServiceInitNodeArr.toJSONString(), SubserviceInit.class);
		
		int executeStatus = getInitExecuteStatus(subserviceInitList);
		if (subserviceInitList != null && subserviceInitList.size() > 0) {
			List<TimelineOption> newTimelineOptions = new ArrayList<>(subserviceInitList.size());
			// One timeline entry is made per node, in list order, and labelled by position.
			// Example: nodes with statuses success, executing and init render as step 1 green,
			// step 2 blue and step 3 grey. Any status other than executing, success or fail keeps
			// the grey colour and the INIT name.
			for (int i = 0; i < subserviceInitList.size(); i++) {
				SubserviceInit node = subserviceInitList.get(i);
				TimelineOption timelineOption = new TimelineOption();
				TimelineContentOption contentOption = new TimelineContentOption();
				TimelineText timelineText = new TimelineText();
				String nodeName = node.getNodeName();
				TimeLineStyle timeLineStyle = new TimeLineStyle();
				String color = "#999999";
				String text = String.format("%s（%s）", nodeName, ExecuteStatusEnum.INIT.getName());
				if (node.getExecuteStatus() == ExecuteStatusEnum.EXECUTING.getKey()) {
					color = "#5582F3";
					text = String.format("%s（%s）", nodeName, ExecuteStatusEnum.EXECUTING.getName());
				} else if (node.getExecuteStatus() == ExecuteStatusEnum.SUCCESS.getKey()) {
					color = "#1BA854";
					text = String.format("%s（%s）", nodeName, ExecuteStatusEnum.SUCCESS.getName());
				} else if (node.getExecuteStatus() == ExecuteStatusEnum.FAIL.getKey()) {
					color = "#FB2323";
					text = String.format("%s（%s）", nodeName, ExecuteStatusEnum.FAIL.getName());
				}
				timelineText.setText(new LocaleString(text));
				
				timeLineStyle.setColor(color);
				timelineText.setStyle(timeLineStyle);
				contentOption.setTimelineContentTitle(timelineText);
				timelineOption.setContent(contentOption );
				
				// 第X步标题
				TimelineLabelOption labelOption = new TimelineLabelOption();
				labelOption.setTitle(new LocaleString(String.format("第%s步", i+1)));
				labelOption.setDescription(new LocaleString(""));
				timelineOption.setLabel(labelOption );
				newTimelineOptions.add(timelineOption);
			}
			// When the node list is empty, the timeline keeps the options it already had.
			timeline.setClientTimelineOptions(newTimelineOptions);
		}
		
		// An executing aggregate starts a five-tick countdown: the cache and the label get 5, the
		// panel is shown and one client callback is queued. clientCallBack then decrements and
		// reloads at zero. Process and Retry stay hidden while nodes run.
		if (executeStatus == ExecuteStatusEnum.EXECUTING.getKey()) {
			getCache().put(KEY_LABELAP_REFRESH_TIME, String.valueOf(5)); // 倒计时5s
			setLabelText(KEY_LABELAP_REFRESH_TIME, String.valueOf(5));
			this.getView().setVisible(Boolean.TRUE, KEY_FLEX_REFRESH_TIME);
			this.getView().addClientCallBack(KEY_UPDATE_REFRESH_TIME, REFRESH_TIME); // 触发倒计时
			this.getView().setVisible(Boolean.FALSE, KEY_BTN_PROCESS, KEY_BTN_RETRY);
		} else if (executeStatus == ExecuteStatusEnum.SUCCESS.getKey()) {
			// 同步待更新任务列表
			taskExecuteService().syncNeedUpdateTaskList2K3Cloud(getTenantDTO(), AppConstants.ADMINISTRATOR_FID, rc.getOrgId());
			this.getView().setVisible(Boolean.FALSE, KEY_BTN_RETRY);
			this.getView().setVisible(Boolean.TRUE,  KEY_BTN_PROCESS);
		} else {
			this.getView().setVisible(Boolean.FALSE, KEY_BTN_PROCESS);
			this.getView().setVisible(Boolean.TRUE,  KEY_BTN_RETRY);
		}
		return executeStatus;
	}
	/**
	 * 客户端动作回调函数
	 *
	 * @param event
	 *            事件对象
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent event) {
		super.clientCallBack(event);
		RequestContext.get();
		String action = event.getName();
		// Each tick reads the remaining count (5 when none is cached), subtracts one, then stores
		// and shows it. Example: from 5 the ticks show 4, 3, 2, 1, 0. The tick that reaches 0
		// hides the panel and reloads with a mask, and that reload restarts at 5 if nodes are
		// still running.
		if (StringUtils.equalsIgnoreCase(action, KEY_UPDATE_REFRESH_TIME)) {
			int refreshTime = getRefrshTime() - 1;
			getCache().put(KEY_LABELAP_REFRESH_TIME, String.valueOf(refreshTime));
			setLabelText(KEY_LABELAP_REFRESH_TIME, String.valueOf(refreshTime));
			if (refreshTime > 0) {
				this.getView().addClientCallBack(KEY_UPDATE_REFRESH_TIME, REFRESH_TIME); // 触发倒计时
			} else {
				this.getView().setVisible(Boolean.FALSE, KEY_FLEX_REFRESH_TIME);
				loadSubserviceInitList(true);
			}
		}
	}
	/**
	 * Falls back to 5 when no count is cached, matching the start value used by
	 * loadSubserviceInitList.
	 */
	public int getRefrshTime() {
		String s = getCache().get(KEY_LABELAP_REFRESH_TIME);
		if(StringUtils.isNotEmpty(s)) {
			return Integer.parseInt(s);
		}
		return 5;
	}
	/**
	 * Reduces the node statuses to one value by precedence. Any FAIL node gives FAIL; otherwise
	 * any INIT or EXECUTING node gives EXECUTING; otherwise SUCCESS only when every node is
	 * SUCCESS. An empty list, or nodes with other status values, fall through to FAIL. Example:
	 * [SUCCESS, INIT, SUCCESS] gives EXECUTING, and [SUCCESS, FAIL, EXECUTING] gives FAIL.
	 */
	private int getInitExecuteStatus(List<SubserviceInit> subserviceInitList) {
		int executeStatus = ExecuteStatusEnum.FAIL.getKey();
		if (!CollectionUtils.isEmpty(subserviceInitList)) {
			Map<Integer, List<SubserviceInit>> subserviceInitListMap = subserviceInitList.stream().collect(Collectors.groupingBy(SubserviceInit::getExecuteStatus));
			// 存在失败节点则为失败
			List<SubserviceInit> failList = subserviceInitListMap.get(ExecuteStatusEnum.FAIL.getKey());
			if (!CollectionUtils.isEmpty(failList)) {
				return ExecuteStatusEnum.FAIL.getKey();
			}
			// 是否有处理中或者初始化
			List<SubserviceInit> initList = subserviceInitListMap.get(ExecuteStatusEnum.INIT.getKey());
			List<SubserviceInit> executingList = subserviceInitListMap.get(ExecuteStatusEnum.EXECUTING.getKey());
			if (!CollectionUtils.isEmpty(initList) || !CollectionUtils.isEmpty(executingList)) {
				return ExecuteStatusEnum.EXECUTING.getKey();
			}
			// 是否全部为成功
			List<SubserviceInit> successList = subserviceInitListMap.get(ExecuteStatusEnum.SUCCESS.getKey());
			if (!CollectionUtils.isEmpty(successList) && successList.size() == subserviceInitList.size()) {
				return ExecuteStatusEnum.SUCCESS.getKey();
			}
		}
		return executeStatus;
	}
	
	
	
	
	/**
	 * 获取步骤信息
	 * @return
	 */
	private JSONObject getStepInfo() {
		// Returns a fresh empty object when nothing is cached, so stepIndex reads as 0 and every
		// loaded flag reads as false. Changes persist only after they are written back with
		// setStepInfo.
		String stepInfoStr = getCache().get(STEP_INFO);
		if(StringUtils.isEmpty(stepInfoStr)) {
			return new JSONObject();
		} else {
			return JSON.parseObject(stepInfoStr);
		}
	}
	/**
	 * 设置步骤信息
	 * @param stepInfo
	 */
	public void setStepInfo(JSONObject stepInfo) {
		// Replaces the whole cached object, so callers must pass the complete step state they read
		// earlier.
		getCache().put(STEP_INFO, stepInfo.toJSONString());
	}
	/**
	 * Fills tab 2: record counts for five fixed entity keys and the account name go into labels.
	 * The app's name, module and description come from a POST to the dataapp proxy path; when it
	 * returns no data, an empty Dataapp is used and its null fields are shown.
	 */
	private void loadDataAssessData(TenantDTO tenantDTO) {
		RequestContext rc = RequestContext.get();
		IFormView view = this.getView();
		IDataQualityService dataQualityService = dataQualityService();
		int bizOrgCount = dataQualityService.count(KEY_ENTITY_NAME_BIZ_ORG);
		int materialGroupCount = dataQualityService.count(KEY_ENTITY_NAME_MATERIAL_GROUP);
		int materialCount = dataQualityService.count(KEY_ENTITY_NAME_MATERIAL);
		int customerCount = dataQualityService.count(KEY_ENTITY_NAME_CUSTOMER);
		int orderCount = dataQualityService.count(KEY_ENTITY_NAME_ORDER);
		// 加载账号信息
		Account account = AccountUtils.getAccountById(rc.getAccountId());
		setLabelText(KEY_LABELAP_DATA_CENTNER, account.getAccountName());
		setLabelText(KEY_LABELAP_BIZ_ORG_COUNT, String.valueOf(bizOrgCount));
		setLabelText(KEY_LABELAP_MATERIAL_GROUP_COUNT, String.valueOf(materialGroupCount));
		setLabelText(KEY_LABELAP_MATERIAL_COUNT, String.valueOf(materialCount));
		setLabelText(KEY_LABELAP_CUSTOMER_COUNT, String.valueOf(customerCount));
		setLabelText(KEY_LABELAP_ORDER_COUNT, String.valueOf(orderCount));
		
		// 加载应用信息
		JSONObject paramsJo = new JSONObject();
		paramsJo.put("appId", dataAppService().getSalesForecastAppIdByPlatformCode());
		BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/dataapp/get", paramsJo);
		Dataapp dataapp = new Dataapp();
		if (baseResult.getData() != null) {
			JSONObject jsonObject = baseResult.getDataAsJSONObject();
			dataapp = jsonObject.toJavaObject(Dataapp.class);
		}
		String datasource = (String) this.getModel().getValue(KEY_COMBO_DATASOURCE);
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(datasource);
		EntityCatalog entityCatalog  = dataAppService().getModelData(rc.getOrgId(), tenantDTO.getTenantId(), dataAppService().getSalesForecastAppIdByPlatformCode());
		// The business-object text starts as the data-source entity's name. When a model catalog
		// exists, it becomes the names of the catalog's head entity tables joined with "、".
		String entityNames = mainEntityType.getName();
		if (entityCatalog != null) {
			List<EntityTable> entityTableList = EntityUtils.getHeadEntityTableList(entityCatalog);
			List<String> entityNameList = entityTableList.stream().map(EntityTable::getName).collect(Collectors.toList());
			entityNames = StringUtils.join(entityNameList, "、");
		}

		Label appNameLabel = view.getControl(KEY_LABELAP_APP_NAME);
		appNameLabel.setText(dataapp.getAppName());
		Label bizModuleLabel = view.getControl(KEY_LABELAP_BIZ_MODULE);
		bizModuleLabel.setText(dataapp.getBussinessName());

		this.getModel().setValue(KEY_TF_APP_DESCRIBE, dataapp.getDescripe());
		this.getModel().setValue(KEY_TF_BIZOBJ, entityNames);
		CustomControl ctl = this.getControl(KEY_CUSTOMCONTROLAP);
		// The score panel is filled only when its control exists. The score is calculated on the
		// sales-order entity key, and the overall score plus four check items, each with a full
		// mark of 100, are sent as Score and checkList.
		if (ctl != null) {
			
			DataScore dataScore = dataQualityService().calcScore(KEY_ENTITY_NAME_ORDER);
			Map<String, Object> model = new HashMap<>();
			Double percent = 100D;
			
			DataScoreCheckItem item1 = new DataScoreCheckItem("aiy_sjlsdjc_20_20", ResManager.loadKDString("数据离散度检测", "ApplicationConfigPlugin_7", "ai-ids-plugin", new Object[0]), dataScore.getDispersionScore(), percent);
			DataScoreCheckItem item2 = new DataScoreCheckItem("aiy_sjycjc_20_20", ResManager.loadKDString("数据异常检测", "ApplicationConfigPlugin_8", "ai-ids-plugin", new Object[0]), dataScore.getOutlierScore(), percent);
			DataScoreCheckItem item3 = new DataScoreCheckItem("aiy_sjqsjc_20_20", ResManager.loadKDString("数据缺失度检测", "ApplicationConfigPlugin_9", "ai-ids-plugin", new Object[0]), dataScore.getMissingScore(), percent);
			DataScoreCheckItem item4 = new DataScoreCheckItem("aiy_sjljc_20_20",ResManager.loadKDString("数据量检测", "ApplicationConfigPlugin_10", "ai-ids-plugin", new Object[0]), dataScore.getSizeScore(), percent);
			List<DataScoreCheckItem> list = new ArrayList<>();
			
			list.add(item1);
			list.add(item2);
			list.add(item3);
			list.add(item4);
			model.put(KEY_SCORE, dataScore.getScore());
			model.put(KEY_CHECK_LIST, list);

			ctl.setData(model);
		}
	}
	
	
	
	/**
	 * 设置控件可见
	 * @param stepIndexOffset
	 */
	private void setControlVisible(int stepIndexOffset) {
		// Applies the offset to the cached step index, then switches tab, buttons and lazy loading
		// for the new index. Example: at step 1, Next gives 2, so tab 3 opens, the dimensions are
		// rebuilt, saved values are restored and Save replaces Next. The index is stored only at
		// the end, so a return from the step-3 checks leaves the cached index unchanged.
		TenantDTO tenantDTO = getTenantDTO();
		this.getView().setVisible(Boolean.TRUE, KEY_FLEX_CONFIG);
		this.getView().setVisible(Boolean.FALSE, KEY_FLEX_CONFIG_RESULT);
		JSONObject stepInfo = getStepInfo();
		// The index is not clamped. It stays within 0 to 3 only because Prev is disabled at step 0
		// and Next and Save are hidden on step 3.
		int stepIndex = stepInfo.getIntValue("stepIndex") + stepIndexOffset;
		stepInfo.put("stepIndex", stepIndex);
		// 这里需要与前端的步骤相关联
		if (stepIndex == 0) {
			// 切换到第1页
			Tab tab = this.getControl(KEY_TAB_GUIDECONTENT);
			tab.activeTab(KEY_TAB_PAGE_AP_1);
			if (!stepInfo.getBooleanValue("loadedStepIndex0")) {
				stepInfo.put("loadedStepIndex0", Boolean.TRUE);
			}
			this.getView().setVisible(Boolean.FALSE, KEY_BTN_SAVE);
			this.getView().setVisible(Boolean.TRUE, KEY_BTN_NEXT);
			this.getView().setEnable(Boolean.FALSE, KEY_BTN_PREV);
		} else if (stepIndex == 1) {
			// 数据评估页
			Tab tab = this.getControl(KEY_TAB_GUIDECONTENT);
			tab.activeTab(KEY_TAB_PAGE_AP_2);
			// Data assessment loads once per form session. Returning to tab 2 reuses the labels
			// and scores already shown.
			if (!stepInfo.getBooleanValue("loadedStepIndex1")) {
				loadDataAssessData(tenantDTO);
				stepInfo.put("loadedStepIndex1", Boolean.TRUE);
			}
			this.getView().setVisible(Boolean.FALSE, KEY_BTN_SAVE);
			this.getView().setVisible(Boolean.TRUE, KEY_BTN_NEXT);
			this.getView().setEnable(Boolean.TRUE, KEY_BTN_PREV);
		} else if (stepIndex == 2) {
			// 切换到方案配置页
			Tab tab = this.getControl(KEY_TAB_GUIDECONTENT);
			tab.activeTab(KEY_TAB_PAGE_AP_3);
			if (!stepInfo.getBooleanValue("loadedStepIndex2")) {
				stepInfo.put("loadedStepIndex2", Boolean.TRUE);
			}
			
			String datasource = (String) this.getModel().getValue(KEY_COMBO_DATASOURCE);
			String schemetemplate = (String) this.getModel().getValue(KEY_COMBO_SCHEME_TEMPLATE);
			// Every entry to tab 3 rebuilds the dimensions from the current data source and
			// template, which clears earlier choices. initSchemeStep2 then restores a saved
			// scheme's values on top when its data source matches.
			loadDim(datasource, schemetemplate);
			// 加载方案信息
			initSchemeStep2();
			
			this.getView().setVisible(Boolean.FALSE, KEY_BTN_NEXT);
			this.getView().setVisible(Boolean.TRUE, KEY_BTN_SAVE);
			this.getView().setEnable(Boolean.TRUE, KEY_BTN_SAVE);
		} else if (stepIndex == 3) {
			// 保存结果页面
			// 校验
			OrmLocaleValue fname = (OrmLocaleValue) this.getModel().getValue(KEY_TEXT_SCHEMENAME);
			// The scheme name must have a non-empty locale value. When the template has an org
			// dimension, at least one org must also be chosen. On failure a tip is shown and the
			// step is not stored.
			if (fname == null || fname.isEmpty() || StringUtils.isEmpty(fname.getLocaleValue())) {
				this.getView().showTipNotification("方案名称不能为空");
				return;
			}
			String forgdims = (String) this.getModel().getValue(KEY_MUL_COMBO_ORG_DIM);
			if(getOrgDimRequired() && StringUtils.isEmpty(forgdims)) {
				// 逻辑要求组织必填
				this.getView().showTipNotification("请按要求填写“组织维度”。");
				return;
			}
			
			FormShowParameter fsp = this.getView().getFormShowParameter();
			String isOnline = (String) fsp.getCustomParam("isonline");
			
			String fschemeid = getFschemeid();
			boolean enable = false;
			if (StringUtils.isNotEmpty(fschemeid)) {
				DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(IdsFormIdEnum.IDS_SF_SCHEME.getId(), new QFilter("number", "=", fschemeid).toArray());
				if (schemeDo != null) {
					enable = schemeDo.getBoolean("enable");
				}
			}
			// Saving is skipped when the form was opened with isonline equal to the YES key
			// string, or when the stored scheme is already enabled. Otherwise saveScheme runs, and
			// a false result keeps the user on tab 3.
			if (StringUtils.equalsIgnoreCase(isOnline, YesNoEnum.YES.getKeyStr()) || enable) {
				log.info("unexec saveScheme");
			} else {
				boolean saveResult = saveScheme();
				log.info("exec saveScheme");
				if (!saveResult) {
					return ;
				}
			}
			
			// 切换到结果页
			Tab tab = this.getControl(KEY_TAB_GUIDECONTENT);
			tab.activeTab(KEY_TAB_PAGE_AP_4);
			if (!stepInfo.getBooleanValue("loadedStepIndex3")) {
				stepInfo.put("loadedStepIndex3", Boolean.TRUE);
			}
			this.getView().setVisible(Boolean.FALSE, KEY_BTN_NEXT, KEY_BTN_SAVE, KEY_FLEX_STEP_ACTION, KEY_FLEX_ENABLE_STATUS);
			this.getView().setVisible(Boolean.TRUE, KEY_BTN_PREV);
			this.getView().setEnable(Boolean.TRUE, KEY_BTN_PREV);
			// An enabled scheme goes straight to the status timeline. Any other scheme gets the
			// save-result panel, which offers Enable.
			if (enable) {
				showEnableStatus();
			} else {
				showSaveResult();
			}
		}
		setStepInfo(stepInfo);
	}
	
	
	/**
	 * Collects every tab-3 value into a SchemeConfig and stores its JSON in config_tag. The same
	 * JSON serves as a uniqueness key in vaildSuccess and is parsed back by initSchemeStep1 and
	 * initSchemeStep2. Multi-value fields are split on commas, and a null field becomes an empty
	 * list. Example: an org value of "a,b" becomes ["a","b"].
	 */
	private boolean saveScheme() {
		RequestContext rc = RequestContext.get();
		AppConfig appConfig = getAppConfig();
		String subServiceId = getSubServiceId();
		String fschemeid = getFschemeid();
		OrmLocaleValue fname = (OrmLocaleValue) this.getModel().getValue(KEY_TEXT_SCHEMENAME);
		String fstatus = "C";
		String fenable = YesNoEnum.NO.getKeyStr();
		String fconfig = "预测方案配置";
		String fconfigTag = "";
		String fdatasource = (String) this.getModel().getValue(KEY_COMBO_DATASOURCE);
		String ftimefield = (String) this.getModel().getValue(KEY_COMBO_TIMEFIELD);
		String fpricefield = (String) this.getModel().getValue(KEY_COMBO_PRICEFIELD);
		String fschemetemplateNumber = (String) this.getModel().getValue(KEY_COMBO_SCHEME_TEMPLATE);
		String forgdims = (String) this.getModel().getValue(KEY_MUL_COMBO_ORG_DIM);
		String fcustdim = (String) this.getModel().getValue(KEY_RADIO_GROUP_CUST_DIM);
		String custstandardStr = (String) this.getModel().getValue(KEY_COMBO_CUST_STANDARD);
		String productstandardStr = (String) this.getModel().getValue(KEY_COMBO_PRODUCT_STANDARD);
		String fproductdim = (String) this.getModel().getValue(KEY_RADIO_GROUP_PRODUCT_DIM);
		String fvaluetype = (String) this.getModel().getValue(KEY_RADIO_GROUP_VALUETYPE);
		String ftimegranularity = (String) this.getModel().getValue(KEY_RADIO_GROUP_TIMEGRANULARITY);
		BigDecimal fpredictlength = (BigDecimal) this.getModel().getValue(KEY_STEPPER_FPREDICTLENGTH);
		// A checked box stores the YesNoEnum NO key and an unchecked box stores the YES key.
		// initSchemeStep2 restores the box as true when the stored value equals the NO key, so a
		// round trip keeps the box state.
		int fpredictstride = ((Boolean) this.getModel().getValue(KEY_CHECKBOX_FPREDICTSTRIDE)).booleanValue() ? YesNoEnum.NO.getKey() : YesNoEnum.YES.getKey();
		SchemeConfig schemeConfig = new SchemeConfig();
		schemeConfig.setFdatasource(fdatasource);
		schemeConfig.setFtimefield(ftimefield);
		schemeConfig.setFpricefield(fpricefield);
		schemeConfig.setFschemetemplate(fschemetemplateNumber);
		schemeConfig.setOrg(forgdims != null ? Arrays.asList(StringUtils.split(forgdims, ",")) : new ArrayList<>(0));
		schemeConfig.setCust(fcustdim != null ? Arrays.asList(StringUtils.split(fcustdim, ",")) : new ArrayList<>(0));
		JSONObject custstandardJo = new JSONObject();
		// The customer standard map has one key, the fid of the dimension's first group type, or
		// no key when there is no group type. Its list holds the chosen standard id only when the
		// first selected customer type is that group type. Example: group fid g, cust ["g"] and
		// combo "101" give {"g":[101]}, while cust ["h"] gives {"g":[]}. Long.parseLong requires a
		// decimal combo value.
		Ftype custstandardFtype = getStandardFtype(appConfig, fdatasource, fschemetemplateNumber, "cust");
		if (custstandardFtype != null) {
			if (!CollectionUtils.isEmpty(schemeConfig.getCust()) && custstandardFtype.getFid().equalsIgnoreCase(schemeConfig.getCust().get(0))) {
				custstandardJo.put(custstandardFtype.getFid(), custstandardStr != null ? Collections.singletonList(Long.parseLong(custstandardStr)) : new ArrayList<>(0));
			} else {
				custstandardJo.put(custstandardFtype.getFid(),  new ArrayList<>(0));
			}
		}
		schemeConfig.setCuststandard(custstandardJo);
		schemeConfig.setProduct(fproductdim != null ? Arrays.asList(StringUtils.split(fproductdim, ",")) : new ArrayList<>(0));
		JSONObject productstandardJo = new JSONObject();
		// Same rule as for customers, applied to the product dimension and the product standard
		// combo.
		Ftype productstandardFtype = getStandardFtype(appConfig, fdatasource, fschemetemplateNumber, "product");
		if (productstandardFtype != null) {
			if (!CollectionUtils.isEmpty(schemeConfig.getProduct()) && productstandardFtype.getFid().equalsIgnoreCase(schemeConfig.getProduct().get(0))) {
				productstandardJo.put(productstandardFtype.getFid(), productstandardStr != null ? Collections.singletonList(Long.parseLong(productstandardStr)) : new ArrayList<>(0));
			} else {
				productstandardJo.put(productstandardFtype.getFid(), new ArrayList<>(0));
			}
		}
		schemeConfig.setProductstandard(productstandardJo);
		schemeConfig.setFvaluetype(fvaluetype != null ? Arrays.asList(StringUtils.split(fvaluetype, ",")) : new ArrayList<>(0));
		schemeConfig.setFtimegranularity(ftimegranularity != null ? Arrays.asList(StringUtils.split(ftimegranularity, ",")) : new ArrayList<>(0));
		// intValue drops any fraction, so a stepper value of 6.5 is saved as 6.
		schemeConfig.setFpredictlength(fpredictlength.intValue());
		schemeConfig.setFpredictstride(fpredictstride);
		fconfigTag = JSONObject.toJSONString(schemeConfig);

		DynamicObject schemeDo = null;
		
		// For a new scheme, uniqueness is checked first, then a number is taken from
		// sfStandardService and cached as fschemeid. The record is created with creator, create
		// time, status C and the NO enable string. Later steps and enabling load the record by
		// this cached number.
		if (StringUtils.isEmpty(fschemeid)) {
			if (!vaildSuccess(fname, fconfigTag, null)) {
				return false;
			}
			fschemeid = String.valueOf(sfStandardService().newSchemeid(subServiceId));
			getCache().put("fschemeid", fschemeid);
			schemeDo = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_SF_SCHEME.getId());
			schemeDo.set("number", fschemeid);
			schemeDo.set("creator", rc.getCurrUserId());
			schemeDo.set("createtime", KDDateUtils.now());
			schemeDo.set("status", fstatus);
			schemeDo.set("enable", fenable);
		} else {
			// An existing scheme is checked for uniqueness against other records only, by
			// excluding its own primary key. Editing is refused once the scheme is enabled.
			schemeDo = BusinessDataServiceHelper.loadSingle(IdsFormIdEnum.IDS_SF_SCHEME.getId(), new QFilter("number", "=", fschemeid).toArray());
			if (!vaildSuccess(fname, fconfigTag, schemeDo.getPkValue())) {
				return false;
			}
			if (schemeDo.getBoolean("enable")) {
				this.getView().showTipNotification("方案已启用，不允许编辑");
				return false;
			}
		}
		// The name, modifier, modify time and config fields are written for new and existing
		// records alike. A null or empty save result shows an error and returns false.
		schemeDo.set("name", fname);
		schemeDo.set("modifier", rc.getCurrUserId());
		schemeDo.set("modifytime", KDDateUtils.now());
		schemeDo.set("config", fconfig);
		schemeDo.set("config_tag", fconfigTag);
		Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] { schemeDo });
		if (saveObjs != null && saveObjs.length > 0) {
			return true;
		} else {
			this.getView().showErrorNotification("保存失败");
			return false;
		}
	}
	/**
	 * Runs two queries on the scheme form: one for the same locale name, one for an identical
	 * config_tag string. pkValue excludes the record being edited. Because config_tag is compared
	 * as a whole string, settings match only when they serialise identically, including the order
	 * inside each list.
	 */
	private boolean vaildSuccess(OrmLocaleValue fname, String fconfigTag, Object pkValue) {
		// 校验方案名称
		QFilter nameQFilter = new QFilter("name", "=", fname.getLocaleValue());
		if (pkValue != null) {
			nameQFilter.and("id", "!=", pkValue);			
		}
		DynamicObject existSchemeDo = QueryServiceHelper.queryOne(IdsFormIdEnum.IDS_SF_SCHEME.getId(), "id", nameQFilter.toArray());
		if (existSchemeDo != null) {
			this.getView().showErrorNotification("方案名称已存在");
			return false;
		}
		// 校验方案配置
		QFilter configQFilter = new QFilter("config_tag", "=", fconfigTag);
		if (pkValue != null) {
			configQFilter.and("id", "!=", pkValue);
		}
		DynamicObject existConfigDo = QueryServiceHelper.queryOne(IdsFormIdEnum.IDS_SF_SCHEME.getId(), "id", configQFilter.toArray());
		if (existConfigDo != null) {
			this.getView().showErrorNotification("方案配置已存在，无需重复添加");
			return false;
		}
		return true;
	}
	/**
	 * Walks the config from data source to template to the dimension whose fid equals dimType,
	 * ignoring case. It returns that dimension's first group type, or null when the dimension is
	 * missing or has no group type. The data source and template must exist, because Optional.get
	 * throws NoSuchElementException otherwise.
	 */
	private Ftype getStandardFtype(AppConfig appConfig, String fdatasource, String fschemetemplateNumber, String dimType) {
		Ftype standardFtype = null;
		List<Fdatasources> fdatasourcesList = appConfig.getFdatasources();
		Fdatasources fdatasources = fdatasourcesList.stream().filter(e -> e.getFid().equalsIgnoreCase(fdatasource)).findFirst().get();
		List<Fschemetemplate> fschemetemplateList = fdatasources.getFschemetemplate();
		Fschemetemplate fschemetemplate = fschemetemplateList.stream().filter(e -> e.getFid().equalsIgnoreCase(fschemetemplateNumber)).findFirst().get();
		List<Fdim> fdimList = fschemetemplate.getFdim().stream().filter(e -> e.getFid().equalsIgnoreCase(dimType)).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(fdimList)) {
			Fdim fdim = fdimList.get(0);
			List<Ftype> dimFtypeList = fdim.getFtype().stream().filter(e -> e.isFisgroup()).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(dimFtypeList)) {
				standardFtype = dimFtypeList.get(0);
			}
		}
		return standardFtype;
	}
	@Override
	public void createNewData(BizDataEventArgs event) {

	}
	/**
	 * 创建完成数据后调用
	 *
	 * @param event
	 *            事件源
	 */
	@Override
	public void afterCreateNewData(EventObject event) {
		// Sets the initial state: Prev disabled, and Save, the process panel, the countdown and
		// Retry hidden. The order matters. The scheme number is cached first because
		// initSchemeStep1 reads it; loadDatasourceList then sets a default and cascades;
		// initSchemeStep1 finally overwrites the defaults with saved values.
		super.afterCreateNewData(event);
		this.getView().setEnable(Boolean.FALSE, KEY_BTN_PREV);
		this.getView().setVisible(Boolean.FALSE, KEY_BTN_SAVE, KEY_FLEX_PROCESS, KEY_FLEX_REFRESH_TIME, KEY_BTN_RETRY);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String fschemeid = (String) fsp.getCustomParam("fschemeid");
		getCache().put("fschemeid", fschemeid);
		// Clears the field rows only when no data source is set yet, which is the state of a
		// freshly created form before loadDatasourceList runs.
		clearEntityFieldBillListData();
		loadDatasourceList();
		loadPriceFieldList();
		initSchemeStep1();
		
	}
	
	/**
	 * 初始化方案第1步
	 */
	private void initSchemeStep1() {
		// Restores the name, data source, time field and price field of an existing scheme.
		// datasourceChangeUpdate is called directly after the data source is set. The time field
		// is set after that call because datasourceChangeUpdate resets the time field to its
		// default.
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String fschemeid = getFschemeid();
		Boolean canEdit = (Boolean) fsp.getCustomParam("canEdit");
		if (canEdit == null || !canEdit) {
			this.getView().setEnable(false, KEY_EDIT_CONTROLS);
		}
		if (StringUtils.isNotEmpty(fschemeid)) {
			DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(IdsFormIdEnum.IDS_SF_SCHEME.getId(), new QFilter("number", "=", fschemeid).toArray());
			if (schemeDo != null) {
				String name = schemeDo.getString("name");
				String fconfigTag = schemeDo.getString("config_tag");
				SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);
				
				this.getModel().setValue(KEY_TEXT_SCHEMENAME, name);
				this.getModel().setValue(KEY_COMBO_DATASOURCE, schemeConfig.getFdatasource());
				datasourceChangeUpdate(schemeConfig.getFdatasource());
				this.getModel().setValue(KEY_COMBO_TIMEFIELD, schemeConfig.getFtimefield());
				this.getModel().setValue(KEY_COMBO_PRICEFIELD, schemeConfig.getFpricefield());
			}
		}
	}
	/**
	 * 初始化方案第2步
	 */
	private void initSchemeStep2() {
		// Applies only when the saved data source equals the current one, ignoring case, so a user
		// who switched data source keeps the defaults built by loadDim. Empty lists and missing
		// standard ids leave the defaults in place.
		String fschemeid = getFschemeid();
		if (StringUtils.isNotEmpty(fschemeid)) {
			DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(IdsFormIdEnum.IDS_SF_SCHEME.getId(), new QFilter("number", "=", fschemeid).toArray());
			if (schemeDo != null) {
				String fconfigTag = schemeDo.getString("config_tag");
				SchemeConfig schemeConfig = JSONObject.parseObject(fconfigTag, SchemeConfig.class);
				String fdatasource = (String) this.getModel().getValue(KEY_COMBO_DATASOURCE);
				if (!schemeConfig.getFdatasource().equalsIgnoreCase(fdatasource)) {
					return;
				}
				this.getModel().setValue(KEY_COMBO_SCHEME_TEMPLATE, schemeConfig.getFschemetemplate());
				if (!CollectionUtils.isEmpty(schemeConfig.getOrg())) {
					this.getModel().setValue(KEY_MUL_COMBO_ORG_DIM, StringUtils.join(schemeConfig.getOrg(), ","));
				}
				if (!CollectionUtils.isEmpty(schemeConfig.getCust())) {
					this.getModel().setValue(KEY_RADIO_GROUP_CUST_DIM, StringUtils.join(schemeConfig.getCust(), ","));
				}
				String fcuststandardid = schemeConfig.getStandardId(schemeConfig.getCuststandard());
				if (StringUtils.isNotEmpty(fcuststandardid)) {
					this.getModel().setValue(KEY_COMBO_CUST_STANDARD, fcuststandardid);
				}
				if (!CollectionUtils.isEmpty(schemeConfig.getProduct())) {
					this.getModel().setValue(KEY_RADIO_GROUP_PRODUCT_DIM, StringUtils.join(schemeConfig.getProduct(), ","));
				}
				String fproductstandardid = schemeConfig.getStandardId(schemeConfig.getProductstandard());
				if (StringUtils.isNotEmpty(fproductstandardid)) {
					this.getModel().setValue(KEY_COMBO_PRODUCT_STANDARD, fproductstandardid);
				}
				if (!CollectionUtils.isEmpty(schemeConfig.getFvaluetype())) {
					this.getModel().setValue(KEY_RADIO_GROUP_VALUETYPE, StringUtils.join(schemeConfig.getFvaluetype(), ","));
				}
				if (!CollectionUtils.isEmpty(schemeConfig.getFtimegranularity())) {
					this.getModel().setValue(KEY_RADIO_GROUP_TIMEGRANULARITY, StringUtils.join(schemeConfig.getFtimegranularity(), ","));
				}
				this.getModel().setValue(KEY_STEPPER_FPREDICTLENGTH, schemeConfig.getFpredictlength());
				this.getModel().setValue(KEY_CHECKBOX_FPREDICTSTRIDE, schemeConfig.getFpredictstride() == YesNoEnum.NO.getKey());
			}
		}
		
	}
	/**
	 * 加载应用配置
	 * @return
	 */
	private String loadAppConfig() {
		// Fetches the app config for the sub-service and caches the appConfig object as JSON. When
		// the service returns null, nothing is cached and the empty string is returned, so the
		// next call fetches again.
		String appConfigStr = "";
		JSONObject dataJo = sfStandardService().appConfigGet(getSubServiceId());
		if (dataJo != null) {
			JSONObject appConfigJo = dataJo.getJSONObject("appConfig");
			appConfigStr = appConfigJo.toJSONString();
			getCache().put("appConfig", appConfigStr);
		}
		return appConfigStr;
	}
	/**
	 * Reads from the cache first. Every loader below gets the config through this method, so the
	 * service is called once per form session once a config has been found.
	 */
	private AppConfig getAppConfig() {
		String appConfigStr = getCache().get("appConfig");
		if (StringUtils.isEmpty(appConfigStr)) {
			appConfigStr = loadAppConfig();
		}
		return JSONObject.parseObject(appConfigStr, AppConfig.class);
	}
	/**
	 * When no data source is set, every row of the entity-field form is deleted (no filter is
	 * given) and the field list is refreshed so it shows the empty table.
	 */
	private void clearEntityFieldBillListData() {
		String datasource = (String) this.getModel().getValue(KEY_COMBO_DATASOURCE);
		if (StringUtils.isEmpty(datasource)) {
			DeleteServiceHelper.delete(IdsFormIdEnum.IDS_ENTITY_FIELD.getId(), null);
			BillList billList = this.getControl(KEY_BILLLISTAP_ENTITY_FIELD);
			if (billList != null) {
				billList.refreshData();
			}
		}
	}
	/**
	 * 点击树形节点事件
	 *
	 * @param treeNodeEvent
	 *            树形节点事件对象
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		// Node ids of entity nodes are entity keys. Catalog nodes find nothing in the cache, so
		// clicking them leaves the field list unchanged.
		String entityKey = (String) treeNodeEvent.getNodeId();
		
		log.info("#####treeNodeClick entityKey : {}"+ entityKey);
		Entity entity = getEntityFromCache(entityKey);
		if (entity != null) {
			log.info("##### entity:{}", JSONObject.toJSONString(entity));
			initEntityFieldData(entity);			
		}
	}

	/**
	 * 查询树节点子节点
	 *
	 * @param treeNodeEvent
	 *            树形节点事件对象
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
	}

	/**
	 * 下步切换时触发
	 *
	 * @param stepEvent
	 */
	@Override
	public void update(StepEvent stepEvent) {

	}
	/**
	 * 数据绑定前触发事件
	 *
	 * @param beforeBindDataEvent
	 */
	@Override
	public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

	}

	/**
	 * Fills the data-source combo. The last item flagged as default wins, and the first item is
	 * used when none is flagged. Example: [A, B*, C*] gives C, and [A, B, C] gives A. The value is
	 * set and datasourceChangeUpdate is called directly so that the dependent lists load.
	 */
	private void loadDatasourceList() {
		String defaultValue = null;
		AppConfig appConfig = getAppConfig();
		List<Fdatasources> fdatasourcesList = appConfig.getFdatasources();
		ComboEdit comboEdit = this.getControl(KEY_COMBO_DATASOURCE);
		int len = fdatasourcesList.size();
		List<ComboItem> comboItemList = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			Fdatasources fdatasources = fdatasourcesList.get(i);
			LocaleString comboItemText = new LocaleString(fdatasources.getFname());
			ComboItem comboItem = new ComboItem(comboItemText, fdatasources.getFid());
			comboItemList.add(comboItem);
			if (i == 0 || fdatasources.getFisdefault()) {
				defaultValue = fdatasources.getFid();
			}
		}
		comboEdit.setComboItems(comboItemList);
		this.getModel().setValue(KEY_COMBO_DATASOURCE, defaultValue);
		datasourceChangeUpdate(defaultValue);
	}
	private void datasourceChangeUpdate(String datasource) {
		// The current data source is cached even when it is empty. Loaders run only for a
		// non-empty one, in this order: time fields, model tree, templates with their default,
		// then granularities.
		getCache().put(KEY_CURR_DATASOURCE, datasource);
		if(StringUtils.isNotEmpty(datasource)) {		
			loadTimefieldList(datasource);
			loadDatasourceModelData(datasource);
			loadSchemeTemplate(datasource);
			loadTimegranularity();			
		}
	}
	
	/**
	 * The data source must exist in the config, because Optional.get throws otherwise. The default
	 * rule is the same as in loadDatasourceList: the last flagged item wins, else the first.
	 */
	private void loadTimefieldList(String datasource) {
		String defaultValue = null;
		AppConfig appConfig = getAppConfig();
		List<Fdatasources> fdatasourcesList = appConfig.getFdatasources();
		Fdatasources fdatasources = fdatasourcesList.stream().filter(e -> e.getFid().equalsIgnoreCase(datasource)
				).findFirst().get();
		List<Ftimefield> ftimefieldList = fdatasources.getFtimefield();
		ComboEdit comboEdit = this.getControl(KEY_COMBO_TIMEFIELD);
		int len = ftimefieldList.size();
		List<ComboItem> comboItemList = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			Ftimefield ftimefield = ftimefieldList.get(i);
			LocaleString comboItemText = new LocaleString(ftimefield.getFname());
			ComboItem comboItem = new ComboItem(comboItemText, ftimefield.getFid());
			comboItemList.add(comboItem);
			if (i == 0 || ftimefield.getFisdefault()) {
				defaultValue = ftimefield.getFid();
			}
		}
		comboEdit.setComboItems(comboItemList);
		this.getModel().setValue(KEY_COMBO_TIMEFIELD, defaultValue);
	}
	
	/**
	 * Lists the data source's templates and selects the default by the same rule. Dimensions for
	 * the selected template are built by loadDim, on a template change or on entering tab 3.
	 */
	private void loadSchemeTemplate(String datasource) {
		String defaultValue = null;
		AppConfig appConfig = getAppConfig();
		List<Fdatasources> fdatasourcesList = appConfig.getFdatasources();
		Fdatasources fdatasources = fdatasourcesList.stream().filter(e -> e.getFid().equalsIgnoreCase(datasource)
				).findFirst().get();
		List<Fschemetemplate> fschemetemplateList = fdatasources.getFschemetemplate();
		ComboEdit comboEdit = this.getControl(KEY_COMBO_SCHEME_TEMPLATE);
		int len = fschemetemplateList.size();
		List<ComboItem> comboItemList = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			Fschemetemplate fschemetemplate = fschemetemplateList.get(i);
			LocaleString comboItemText = new LocaleString(fschemetemplate.getFname());
			ComboItem comboItem = new ComboItem(comboItemText, fschemetemplate.getFid());
			comboItemList.add(comboItem);
			if (i == 0 || fschemetemplate.getFisdefault()) {
				defaultValue = fschemetemplate.getFid();
			}
		}
		comboEdit.setComboItems(comboItemList);
		this.getModel().setValue(KEY_COMBO_SCHEME_TEMPLATE, defaultValue);
	}
	
	/**
	 * Clears the selections first, so every rebuild starts from defaults. A data source or
	 * template missing from the config leaves the controls untouched. The last dimension is the
	 * last element of the template's list, so a template needs at least one dimension.
	 */
	private void loadDim(String datasource, String schemetemplate) {
		clearSelectedDimValue();
		AppConfig appConfig = getAppConfig();
		List<Fdatasources> fdatasourcesList = appConfig.getFdatasources();
		fdatasourcesList = fdatasourcesList.stream().filter(e -> e.getFid().equalsIgnoreCase(datasource)
				).collect(Collectors.toList());
		Fdatasources fdatasources = CollectionUtils.isEmpty(fdatasourcesList) ? null : fdatasourcesList.get(0);
		if (fdatasources != null) {
			List<Fschemetemplate> fschemetemplateList = fdatasources.getFschemetemplate();
			fschemetemplateList = fschemetemplateList.stream().filter(e -> e.getFid().equalsIgnoreCase(schemetemplate)
					).collect(Collectors.toList());
			Fschemetemplate fschemetemplate = CollectionUtils.isEmpty(fschemetemplateList)  ? null : fschemetemplateList.get(0);
			if (fschemetemplate != null) {
				List<Fdim> fdimList = fschemetemplate.getFdim();
				List<Fdim> orgDimList = fdimList.stream().filter(e -> e.getFid().equalsIgnoreCase(DimEnum.ORG.getId())).collect(Collectors.toList());
				Fdim orgDim = CollectionUtils.isEmpty(orgDimList) ? null : orgDimList.get(0);
				List<Fdim> custDimList = fdimList.stream().filter(e -> e.getFid().equalsIgnoreCase(DimEnum.CUST.getId())).collect(Collectors.toList());
				Fdim custDim = CollectionUtils.isEmpty(custDimList) ? null : custDimList.get(0);
				List<Fdim> productDimList = fdimList.stream().filter(e -> e.getFid().equalsIgnoreCase(DimEnum.PRODUCT.getId())).collect(Collectors.toList());
				Fdim productDim = CollectionUtils.isEmpty(productDimList) ? null : productDimList.get(0);
				Fdim lastDim = fdimList.get(fdimList.size() - 1);
				getCache().put(KEY_LAST_DIM_FID, lastDim.getFid());
				List<Fvaluetype> fvaluetypeList = fschemetemplate.getFvaluetype();
				// Value-type radios are built before the dimensions because generateDimRadioItems
				// may call loadValuetype, which shows and hides these radios by their fid.
				if(!CollectionUtils.isEmpty(fvaluetypeList)) {
					generateValuetypeRadioItems(fvaluetypeList);
				}
				// The presence of an org dimension both shows the org panel and sets the cached
				// flag that makes org selection required at step 3.
				if (orgDim != null) {
					getCache().put(CACHE_KEY_ORG_DIM_REQUIRED, String.valueOf(true));
					this.getView().setVisible(Boolean.TRUE, KEY_FLEX_ORG_DIM_WRAPPER);
					generateOrgMulComboItems(orgDim);
				} else {
					getCache().put(CACHE_KEY_ORG_DIM_REQUIRED, String.valueOf(false));
					this.getView().setVisible(Boolean.FALSE, KEY_FLEX_ORG_DIM_WRAPPER);
				}
				if (custDim != null) {
					this.getView().setVisible(Boolean.TRUE, KEY_FLEX_CUST_DIM_WRAPPER);
					generateDimRadioItems(custDim, KEY_FLEX_CUST_DIM, KEY_RADIO_GROUP_CUST_DIM, KEY_EXIST_CUST_DIM_LIST, KEY_COMBO_CUST_STANDARD);
				} else {
					this.getView().setVisible(Boolean.FALSE, KEY_FLEX_CUST_DIM_WRAPPER);
				}
				if (productDim != null) {
					this.getView().setVisible(Boolean.TRUE, KEY_FLEX_PRODUCT_DIM_WRAPPER);
					generateDimRadioItems(productDim, KEY_FLEX_PRODUCT_DIM, KEY_RADIO_GROUP_PRODUCT_DIM, KEY_EXIST_PRODUCT_DIM_LIST, KEY_COMBO_PRODUCT_STANDARD);
				} else {
					this.getView().setVisible(Boolean.FALSE, KEY_FLEX_PRODUCT_DIM_WRAPPER);
				}
			}
		}
	}
	
	/**
	 * Clears org, customer, product, both standard combos and the value type. Time granularity and
	 * prediction length keep their values.
	 */
	private void clearSelectedDimValue() {
		this.getModel().setValue(KEY_MUL_COMBO_ORG_DIM, null);
		this.getModel().setValue(KEY_RADIO_GROUP_CUST_DIM, null);
		this.getModel().setValue(KEY_COMBO_CUST_STANDARD, null);
		this.getModel().setValue(KEY_RADIO_GROUP_PRODUCT_DIM, null);
		this.getModel().setValue(KEY_COMBO_PRODUCT_STANDARD, null);
		this.getModel().setValue(KEY_RADIO_GROUP_VALUETYPE, null);
	}
	/**
	 * Finds the chosen type in the template's last dimension and keeps visible only the value
	 * types it lists, then selects the first of them. The last dimension and the type must exist,
	 * because Optional.get throws otherwise.
	 */
	private void loadValuetype(String ftypefid) {
		String lastDimFid = getLastDimFid();
		String fdatasource = (String) this.getModel().getValue(KEY_COMBO_DATASOURCE);
		String fschemetemplateNumber = (String) this.getModel().getValue(KEY_COMBO_SCHEME_TEMPLATE);
		AppConfig appConfig = getAppConfig();
		List<Fdatasources> fdatasourcesList = appConfig.getFdatasources();
		fdatasourcesList = fdatasourcesList.stream().filter(e -> e.getFid().equalsIgnoreCase(fdatasource)
				).collect(Collectors.toList());
		Fdatasources fdatasources = CollectionUtils.isEmpty(fdatasourcesList) ? null : fdatasourcesList.get(0);
		if (fdatasources != null) {
			List<Fschemetemplate> fschemetemplateList = fdatasources.getFschemetemplate();
			fschemetemplateList = fschemetemplateList.stream().filter(e -> e.getFid().equalsIgnoreCase(fschemetemplateNumber)
					).collect(Collectors.toList());
			Fschemetemplate fschemetemplate = CollectionUtils.isEmpty(fschemetemplateList)  ? null : fschemetemplateList.get(0);
			if (fschemetemplate != null) {
				List<Fvaluetype> fvaluetypeList = fschemetemplate.getFvaluetype();
				List<String> allfvaluetypeidList = fvaluetypeList.stream().map(Fvaluetype::getFid).collect(Collectors.toList());
				// All value-type radios are shown first, then those the type does not list are
				// hidden. Example: radios [v1, v2, v3] with the type listing [v2] select v2 and
				// hide v1 and v3. A type with no list leaves every radio visible and the selection
				// unchanged.
				this.getView().setVisible(Boolean.TRUE, allfvaluetypeidList.toArray(new String[allfvaluetypeidList.size()]));
				
				List<Fdim> fdimList = fschemetemplate.getFdim();
				Fdim lastDim = fdimList.stream().filter(e -> e.getFid().equalsIgnoreCase(lastDimFid)).findFirst().get();
				List<Ftype> ftypeList = lastDim.getFtype();
				Ftype ftype = ftypeList.stream().filter(e -> e.getFid().equalsIgnoreCase(ftypefid)).findFirst().get();
				List<String> fvaluetypeidList = ftype.getFvaluetypeid();
				if (!CollectionUtils.isEmpty(fvaluetypeidList)) {
					this.getModel().setValue(KEY_RADIO_GROUP_VALUETYPE, fvaluetypeidList.get(0));
					allfvaluetypeidList.removeAll(fvaluetypeidList);
				}
				if (!CollectionUtils.isEmpty(allfvaluetypeidList)) {
					this.getView().setVisible(Boolean.FALSE, allfvaluetypeidList.toArray(new String[allfvaluetypeidList.size()]));					
				}
			}
		}
	}
	/**
	 * Deletes the radios from the previous build, then adds a radio for each value type whose key
	 * is not already a control, in the shared value-type group. The new key list is cached for the
	 * next rebuild. The default rule is the same as for the combos: the last flagged item wins,
	 * else the first.
	 */
	private void generateValuetypeRadioItems(List<Fvaluetype> fvaluetypeList) {
		String defaultValue = null;
		Container flex = this.getControl(KEY_FLEX_VALUETYPE);
		List<String> existDimList = getCache().getAsList(KEY_EXIST_VALUETYPE_LIST, String.class);
		if (existDimList != null && !existDimList.isEmpty()) {
			flex.deleteControls(existDimList.toArray(new String[existDimList.size()]));
		}
		existDimList = new ArrayList<>(fvaluetypeList.size());
		for (int i = 0; i < fvaluetypeList.size(); i++) {
			Fvaluetype fvaluetype = fvaluetypeList.get(i);
			String fid = fvaluetype.getFid();
			String fname = fvaluetype.getFname();
			existDimList.add(fid);
			Control control = this.getView().getControl(fid);
			if (control == null) {
				FieldAp fieldAp = createRadioFieldAp(fid,  new LocaleString(fname), KEY_RADIO_GROUP_VALUETYPE);
				fieldAp.setHeight(new LocaleString("18px"));
				flex.addControls(Collections.singletonList(fieldAp.createControl()));
				flex.deleteControls();					
			}
			if (i == 0 || fvaluetype.getFisdefault()) {
				defaultValue = fvaluetype.getFid();
			}
		}
		getCache().put(KEY_EXIST_VALUETYPE_LIST, existDimList);
		this.getModel().setValue(KEY_RADIO_GROUP_VALUETYPE, defaultValue);
		
	}

	/**
	 * The org dimension allows several choices, so all default-flagged types are joined with
	 * commas, and the first type is used when none is flagged. Example: [a, b*, c*] gives "b,c",
	 * and [a, b, c] gives "a". An empty type list leaves the value null.
	 */
	private void generateOrgMulComboItems(Fdim orgDim) {
		String defaultValue = null;
		List<Ftype> ftypeList = orgDim.getFtype();
		MulComboEdit mulComboEdit = this.getControl(KEY_MUL_COMBO_ORG_DIM);
		int len = ftypeList.size();
		List<ComboItem> comboItemList = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			Ftype ftype = ftypeList.get(i);
			LocaleString comboItemText = new LocaleString(ftype.getFname());
			ComboItem comboItem = new ComboItem(comboItemText, ftype.getFid());
			comboItemList.add(comboItem);
			// 组织：选中全部默认项，用 , 连接
			if (ftype.getFisdefault()) {
				if (StringUtils.isEmpty(defaultValue)) {
					defaultValue = ftype.getFid();
				} else {
					defaultValue = String.format("%s,%s", defaultValue, ftype.getFid());
				}
			}
		}
		// 无默认，则选中第一个
		if (!CollectionUtils.isEmpty(ftypeList) && StringUtils.isEmpty(defaultValue)) {
			defaultValue = ftypeList.get(0).getFid();
		}
		mulComboEdit.setComboItems(comboItemList);
		this.getModel().setValue(KEY_MUL_COMBO_ORG_DIM, defaultValue);
	}
	
	/**
	 * Rebuilds the radios of one customer or product dimension inside its container, using the
	 * same delete, add and cache-keys cycle as the value types. Defaults follow the
	 * last-flagged-else-first rule. The radio group value is set last, after any value-type
	 * reload.
	 */
	private void generateDimRadioItems(Fdim dim, String containerFlexKey, String radioGroupKey, String existCacheKey, String standardComboKey) {
		String defaultValue = null;
		List<Ftype> ftypeList = dim.getFtype();
		Container flex = this.getControl(containerFlexKey);
		List<String> existDimList = getCache().getAsList(existCacheKey, String.class);
		if (existDimList != null && !existDimList.isEmpty()) {
			String keys[] = existDimList.toArray(new String[existDimList.size()]);
			flex.deleteControls(keys);
		}
		int size = ftypeList != null ? ftypeList.size() : 0;
		existDimList = new ArrayList<>(size);
		if (!CollectionUtils.isEmpty(ftypeList)) {
			for (int i = 0; i < ftypeList.size(); i++) {
				Ftype ftype = ftypeList.get(i);
				String fid = ftype.getFid();
				String fname = ftype.getFname();
				existDimList.add(fid);
				Control control = this.getView().getControl(fid);
				if (control == null) {
					FieldAp fieldAp = createRadioFieldAp(fid,  new LocaleString(fname), radioGroupKey);
					fieldAp.setHeight(new LocaleString("18px"));
					flex.addControls(Collections.singletonList(fieldAp.createControl()));
				}
				if (i == 0 || ftype.getFisdefault()) {
					defaultValue = ftype.getFid();
				}
				// A group type also fills the standard combo with the enabled records of its
				// standard entity, captioned with that entity's display name, and selects the
				// first record's id. When several types are groups, the last one processed fills
				// the combo.
				if (ftype.isFisgroup()) {
					MainEntityType standardMainEntityType = MetadataServiceHelper.getDataEntityType(ftype.getFstandardentityid());
					ComboEdit standardComboEdit = this.getControl(standardComboKey);
					List<ComboItem> comboItemList = new ArrayList<>();
					DynamicObject[] standardDoArr = BusinessDataServiceHelper.load(ftype.getFstandardentityid(), "id,number,name", new QFilter("enable", "=", YesNoEnum.YES.getKeyStr()).toArray());
					String defaultStandardId = null;
					if (standardDoArr != null && standardDoArr.length > 0) {
						for (DynamicObject standardDo : standardDoArr) {
							Object fstandardid = standardDo.get("id");
							String fstandardidStr = fstandardid.toString();
							ComboItem item = new ComboItem();
							item.setValue(fstandardidStr);
							item.setCaption(new LocaleString(standardDo.getString("name")));
							comboItemList.add(item);
							if (StringUtils.isEmpty(defaultStandardId)) {
								defaultStandardId = fstandardidStr;
							}
						}
					}
					standardComboEdit.setCaption(standardMainEntityType.getDisplayName());
					standardComboEdit.setComboItems(comboItemList);
					this.getModel().setValue(standardComboKey, defaultStandardId);
				}
			}
		}

		getCache().put(existCacheKey, existDimList);
		// When this dimension is the template's last one, the value types are filtered for the
		// default type before the radio group value is set.
		if (dim.getFid().equalsIgnoreCase(getLastDimFid())) {
			loadValuetype(defaultValue);
		}
		this.getModel().setValue(radioGroupKey, defaultValue);
	}
	/**
	 * Granularities come from the app-level config, not from the data source, yet they are rebuilt
	 * on every data-source change with the same delete, add and cache-keys cycle. An empty list
	 * leaves the current radios and value as they are.
	 */
	private void loadTimegranularity() {
		String defaultValue = null;
		AppConfig appConfig = getAppConfig();
		
		
		List<Ftimegranularity> ftimegranularityList = appConfig.getFtimegranularity();
		if (!CollectionUtils.isEmpty(ftimegranularityList)) {
			Container flex = this.getControl(KEY_FLEX_TIMEGRANULARITY);
			List<String> existDimList = getCache().getAsList(KEY_EXIST_TIMEGRANULARITY_LIST, String.class);
			if (existDimList != null && !existDimList.isEmpty()) {
				flex.deleteControls(existDimList.toArray(new String[existDimList.size()]));
			}
			existDimList = new ArrayList<>(ftimegranularityList.size());
			for (int i = 0; i < ftimegranularityList.size(); i++) {
				Ftimegranularity ftimegranularity = ftimegranularityList.get(i);
				String fid = ftimegranularity.getFid();
				String fname = ftimegranularity.getFname();
				existDimList.add(fid);
				Control control = this.getView().getControl(fid);
				if (control == null) {
					FieldAp fieldAp = createRadioFieldAp(fid,  new LocaleString(fname), KEY_RADIO_GROUP_TIMEGRANULARITY);
					fieldAp.setHeight(new LocaleString("18px"));
					flex.addControls(Collections.singletonList(fieldAp.createControl()));
				}
				if (i == 0 || ftimegranularity.getFisdefault()) {
					defaultValue = ftimegranularity.getFid();
				}
			}
			getCache().put(KEY_EXIST_TIMEGRANULARITY_LIST, existDimList);
			this.getModel().setValue(KEY_RADIO_GROUP_TIMEGRANULARITY, defaultValue);
		}
	}
	/**
	 * Builds a radio whose layout id, key and field id are all the same key, so later
	 * getControl(fid) and setVisible(fid) calls find it. Radios that share radioGroup let only one
	 * be selected, and the option value is the radio's own key, so the group's model value becomes
	 * the selected fid.
	 */
	private FieldAp createRadioFieldAp(String key, LocaleString name, String radioGroup) {
		FieldAp fieldAp = new FieldAp();
		fieldAp.setId(key); // 标识与key相同
		fieldAp.setKey(key);
		fieldAp.setName(name);
		fieldAp.setFireUpdEvt(true);
		RadioField radioField = new RadioField();
		radioField.setId(key);
		radioField.setKey(key);
		radioField.setName(name);
		radioField.setGroup(radioGroup); // 同组下的单选只能有唯一选项
		radioField.setItems(key);
		fieldAp.setField(radioField);
		fieldAp.setWidth(new LocaleString("80px"));
		return fieldAp;
	}
	/**
	 * Price fields come from the app-level config and use the same default rule as the other
	 * combos: the last flagged item wins, else the first.
	 */
	private void loadPriceFieldList() {
		String defaultValue = null;
		AppConfig appConfig = getAppConfig();
		List<Fpricefield> fpricefieldList = appConfig.getFpricefield();
		ComboEdit comboEdit = this.getControl(KEY_COMBO_PRICEFIELD);
		int len = fpricefieldList.size();
		List<ComboItem> comboItemList = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			Fpricefield fpricefield = fpricefieldList.get(i);
			LocaleString comboItemText = new LocaleString(fpricefield.getFname());
			ComboItem comboItem = new ComboItem(comboItemText, fpricefield.getFid());
			comboItemList.add(comboItem);
			if (i == 0 || fpricefield.getFisdefault()) {
				defaultValue = fpricefield.getFid();
			}
		}
		comboEdit.setComboItems(comboItemList);
		this.getModel().setValue(KEY_COMBO_PRICEFIELD, defaultValue);
	}
	/**
	 * 加载数据源模型
	 * @param datasource
	 */
	private void loadDatasourceModelData(String datasource) {
		
		// When isonline equals the YES key string, the tree comes from the model stored for the
		// sub-service. Otherwise a catalog is built locally for the data source's entity type:
		// root "0", then its business cloud, then its business app, then the entity itself. The
		// app is found by number and the cloud by the app's bizcloud id.
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String isOnline = (String) fsp.getCustomParam("isonline");
		if (StringUtils.equalsIgnoreCase(isOnline, YesNoEnum.YES.getKeyStr())) {
			JSONObject dataJo = sfStandardService().appModelGet(getSubServiceId(), getTenantDTO().getTenantId());
			if (dataJo != null) {
				JSONObject modelJo = dataJo.getJSONObject("model");
				if (modelJo != null) {
					EntityCatalog entityCatalog = modelJo.toJavaObject(EntityCatalog.class);
					loadModelData(entityCatalog);					
				}
			}
		} else {
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(datasource);
			EntityCatalog entityEntityCatalog = new EntityCatalog();
			entityEntityCatalog.setId(datasource);
			entityEntityCatalog.setText(mainEntityType.getName());
			entityEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
			entityEntityCatalog.setParentid(mainEntityType.getAppId());
			Entity entity = tenantModelService().getEntityStructByMainEntityType(entityEntityCatalog, mainEntityType);
			
			// 所属应用
			String bizAppNumber = mainEntityType.getBizAppNumber();
			QFilter filter = new QFilter("number", "=", bizAppNumber);
			DynamicObject bizAppDo = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible", filter.toArray());
			String bizAppId = bizAppDo.getString("id");
			
			// 所属业务云
			String bizCloudId = bizAppDo.getString("bizcloud");
			DynamicObject bizCloudDo = BizCloudServiceHelp.getBizCloudByID(bizCloudId);
			// 全部
			EntityCatalog allEntityCatalog = new EntityCatalog();
			allEntityCatalog.setId("0");
			allEntityCatalog.setParentid("0");
			allEntityCatalog.setText("全部");
			allEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
			allEntityCatalog.setEntity(null);
			allEntityCatalog.setChildren(null);
			List<EntityCatalog> bizCloudEntityCatalogList = new ArrayList<>();
			EntityCatalog bizCloudCatalog = new EntityCatalog();
			bizCloudCatalog.setXtype(XtypeEnum.CATALOG.getKey());
			bizCloudCatalog.setId(bizCloudDo.getString("id"));
			bizCloudCatalog.setParentid("0");
			bizCloudCatalog.setText(bizCloudDo.getString("name"));
			bizCloudCatalog.setEntity(null);
			List<EntityCatalog> bizAppEntityCatalogList = new ArrayList<>();
			// 所属应用
			EntityCatalog bizAppEntityCatalog = new EntityCatalog();
			bizAppEntityCatalog.setId(bizAppId);
			bizAppEntityCatalog.setParentid(bizCloudId);
			bizAppEntityCatalog.setText(bizAppDo.getString("name"));
			bizAppEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
			bizAppEntityCatalog.setEntity(null);
			// 业务对象
			List<EntityCatalog> bizObjectList = new ArrayList<>();

			EntityCatalog bizObjectEntityCatalog = new EntityCatalog();
			bizObjectEntityCatalog.setId(datasource);
			bizObjectEntityCatalog.setParentid(bizAppId);
			bizObjectEntityCatalog.setText(mainEntityType.getDisplayName().getLocaleValue());
			bizObjectEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
			bizObjectEntityCatalog.setEntity(entity);
			bizObjectEntityCatalog.setChildren(null);
			bizObjectList.add(bizObjectEntityCatalog);
			// 添加关系
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(bizObjectList)) {
				bizAppEntityCatalog.setChildren(bizObjectList);
				bizAppEntityCatalogList.add(bizAppEntityCatalog);
			}
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(bizAppEntityCatalogList)) {
				bizCloudCatalog.setChildren(bizAppEntityCatalogList);
			}
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(bizCloudCatalog.getChildren())) {
				bizCloudEntityCatalogList.add(bizCloudCatalog);
			}
			allEntityCatalog.setChildren(bizCloudEntityCatalogList);
			loadModelData(allEntityCatalog);
		}
	}
	/**
	 * 加载树状图
	 * @param entityCatalog
	 */
	private void loadModelData(EntityCatalog entityCatalog) { 
		// Replaces the whole tree. The catalog must be exactly three levels deep under the root
		// (cloud, app, entity), and the cloud and app children lists must not be null. Catalog
		// entries without an entity are skipped.
		TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
		tv.deleteAllNodes();
		String rootId = entityCatalog.getId();
		TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "ApplicationConfigPlugin_11", "ai-ids-plugin", new Object[0]), true);
		rootNode.setIsOpened(true);
		Entity initEntity = null; // 初始化实体
		TreeNode initTreeNode = null; // 初始化树节点（加载完成后聚焦第一个实体节点）
		List<EntityCatalog> bizCloudList = entityCatalog.getChildren();
		Map<String, String> cache = new HashMap<>();
		for (EntityCatalog bizCloudEntityCatalog : bizCloudList) {
			TreeNode tn1 = new TreeNode(bizCloudEntityCatalog.getParentid(), bizCloudEntityCatalog.getKey(), bizCloudEntityCatalog.getText(), true);
			tn1.setIcon("folder");
			tn1.setIsOpened(true);
			List<EntityCatalog> appList = bizCloudEntityCatalog.getChildren();
			for (EntityCatalog appEntityCatalog : appList) {
				TreeNode tn2 = new TreeNode(appEntityCatalog.getParentid(), appEntityCatalog.getKey(), appEntityCatalog.getText(), true);
				tn2.setIsOpened(true);
				List<EntityCatalog> entityList = appEntityCatalog.getChildren();
				for (EntityCatalog entityEntityCatalog : entityList) {
					// 以实体为数据源，无实体则跳过
					Entity entity = entityEntityCatalog.getEntity();
					if (entity == null) {
						continue;
					}
					String entityKey = entity.getKey();
					TreeNode tn3 = new TreeNode(entityEntityCatalog.getParentid(), entityKey, entityEntityCatalog.getText(), true);
					tn2.addChild(tn3);
					tn3.setIsOpened(true);
					// The first entity met in tree order fills the field list and is focused after
					// the tree is added.
					if (initEntity == null) {
						initEntity = entity;
						initTreeNode = tn3;
						// 初始化实体对象数据
						initEntityFieldData(initEntity);
					}
					// The top entity and every descendant get the top entity's id as entityId, so
					// a cached child entry still records which top entity it belongs to. Two
					// levels of children are added to the tree; deeper levels are not.
					entity.setEntityId(entity.getId());
					putEntityToCache(cache, entity);
					List<Entity> entityChildrenList = entity.getChildren();
					if(!CollectionUtils.isEmpty(entityChildrenList)) {
						for (Entity childrenEntity : entityChildrenList) {
							childrenEntity.setEntityId(entity.getId());
							putEntityToCache(cache, childrenEntity);
							List<Entity> subEntityChildrenList = childrenEntity.getChildren();
							boolean isParent = !CollectionUtils.isEmpty(childrenEntity.getChildren());
							TreeNode tn4 = new TreeNode(entity.getKey(), childrenEntity.getKey(), childrenEntity.getName(), isParent);
							tn3.addChild(tn4);
							tn4.setIsOpened(true);
							
							if(!CollectionUtils.isEmpty(subEntityChildrenList)) {
								for (Entity subChildrenEntity : subEntityChildrenList) {
									subChildrenEntity.setEntityId(entity.getId());
									putEntityToCache(cache, subChildrenEntity);
									List<Entity> subSubEntityChildrenList = subChildrenEntity.getChildren();
									boolean subEntityIsParent = !CollectionUtils.isEmpty(subSubEntityChildrenList);
									TreeNode tn5 = new TreeNode(childrenEntity.getKey(), subChildrenEntity.getKey(), subChildrenEntity.getName(), subEntityIsParent);
									tn4.addChild(tn5);
									tn5.setIsOpened(true);
								}
							}
						}
					}
				}
				tn1.addChild(tn2);
			}
			rootNode.addChild(tn1);
		}
		tv.addNode(rootNode);
		// The synthetic root is hidden, so business clouds appear as the top level.
		tv.setRootVisible(false);
		if (initTreeNode != null) {
			tv.focusNode(initTreeNode);
		}
		// All entity entries are written to the page cache in one batch, after the whole tree has
		// been built.
		getCache().put(cache);
	}
	
	/**
	 * Shows the entity's name, id and table name, and rebuilds the entity-field table with one new
	 * row per field. A row is flagged as the increment field when the entity's increment field
	 * equals the field key, ignoring case. Old rows are deleted with no filter just before the new
	 * array is saved, so the table only ever holds the current entity's fields.
	 */
	private void initEntityFieldData(Entity entity) {
		if (entity == null) {
			return;
		}
		// 加载业务对象
		Label entityBaseInfoLabel = this.getView().getControl(KEY_LABELAP_ENTITY_BASE_INFO);
		entityBaseInfoLabel.setText(String.format("%s：%s(%s)", ResManager.loadKDString("业务对象", "ApplicationConfigPlugin_12", "ai-ids-plugin", new Object[0]), entity.getName(), entity.getId()));
		// 加载表名
		Label tableBaseInfoLabel = this.getView().getControl(KEY_LABELAP_TABLE_BASE_INFO);
		tableBaseInfoLabel.setText(String.format("%s：%s", ResManager.loadKDString("表名", "ApplicationConfigPlugin_13", "ai-ids-plugin", new Object[0]), entity.getTableName()));
		// 加载实体对象字段，写入实体字段表
		List<Field> fieldList = CommonUtil.emptyIfNull(entity.getFields());
		DynamicObject[] dynamicObjects = new DynamicObject[fieldList.size()];
		int dynamicObjectsIndex = 0;
		for (Field field : fieldList) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_ENTITY_FIELD.getId());
			dynamicObject.set(KEY_ID, ID.genLongId());
			dynamicObject.set(KEY_FIELDTYPE, field.getFieldType());
			dynamicObject.set(KEY_FIELDKEY, field.getFieldName());
			dynamicObject.set(KEY_FIELDNAME, field.getKey());
			dynamicObject.set(KEY_FIELDCOMMENT, field.getName());
			dynamicObject.set(KEY_INCREMENTFIELD, StringUtils.equalsIgnoreCase(entity.getIncrementField(), field.getKey()) ? String.valueOf(IncrementFieldEnum.YES.getKey()) : String.valueOf(IncrementFieldEnum.NO.getKey()));
			dynamicObjects[dynamicObjectsIndex] = dynamicObject;
			dynamicObjectsIndex ++;
		}
		DeleteServiceHelper.delete(IdsFormIdEnum.IDS_ENTITY_FIELD.getId(), null);
		SaveServiceHelper.save(dynamicObjects);
		BillList billList = this.getControl(KEY_BILLLISTAP_ENTITY_FIELD);
		if (billList != null) {
			billList.refreshData();
		}
	}
	
	
}
