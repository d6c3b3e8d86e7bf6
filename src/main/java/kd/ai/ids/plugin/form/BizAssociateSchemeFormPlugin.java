/*
 * Backs the form that edits a scheme mapping a business object's fields to the fields of a model
 * result, and validates it before saving. Opening builds a chain of dependent combos: app, then
 * model type, then result type, then the mapping-entry and filter-field combos. When a field in
 * that chain changes, the chain is rebuilt from that level down. The steps share state through the
 * page cache: the tenant, subServiceId, the raw result config and id-to-name maps. The app step
 * must run first because it caches the subServiceId that later steps read. The tenant's IDS
 * version picks the source: for BIC, the cached result config; otherwise, lineage data from the
 * data model service.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.entity.model.BizObjField;
import kd.ai.ids.core.entity.model.ResultConfig;
import kd.ai.ids.core.entity.model.ResultField;
import kd.ai.ids.core.entity.model.ResultType;
import kd.ai.ids.core.entity.model.sf.std.LineageGraphDTO;
import kd.ai.ids.core.entity.model.sf.std.SfOnlineScheme;
import kd.ai.ids.core.enumtype.AppTypeEnum;
import kd.ai.ids.core.enumtype.DataappSalesForecastEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.IdsVersionEnum;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizAssociateSchemeFormPlugin extends BaseFormPlugin {
	
	/**
	 * Page-cache keys for JSON maps from option id to display name, written when a combo is filled
	 * and read in propertyChanged to fill the matching name field.
	 */
	private static final String KEY_APPID_NAME_MAP = "appid_name_map";
	private static final String KEY_FMODELTYPEID_NAME_MAP = "fmodeltypeid_name_map";
	private static final String KEY_RESULTTYPEID_NAME_MAP = "resulttypeid_name_map";
	/**
	 * Operate key of the Donothing operation that afterDoOperation checks before it invokes the
	 * real save.
	 */
	private static final String KEY_BTN_SAVESCHEME = "savescheme";
	/**
	 * Container shown only when the org's IDS parameter enables MQ config.
	 */
	private static final String KEY_ADVCONAP_QUEUE = "advconapqueue";
	/**
	 * Panel whose visibility follows the receivenotice checkbox.
	 */
	private static final String KEY_FLEX_RECEIVENOTICE = "flexreceivenotice";
	/**
	 * Page-cache key under which beforeBindData stores the primary key of an opened record as a
	 * string.
	 */
	private static final String KEY_PKID = "pkId";
	/**
	 * Button that appends the selected filter field to the filter condition text.
	 */
	private static final String KEY_INSERT_FIELD_BTN = "insertfieldbtn";
	
	/**
	 * Memoizes the tenant as JSON in the page cache, keyed by "tenantDTO". The first call asks
	 * ITenantService using the org, tenant and account of the current request. A null result is
	 * not cached, so the next call queries again.
	 */
	public TenantDTO getTenantDTO() {
		String s = getCache().get("tenantDTO");
		if (StringUtils.isEmpty(s)) {
			RequestContext rc = RequestContext.get();
			ITenantService tenantService = Services.get(ITenantService.class);
			TenantDTO tenantDTO = tenantService.getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
			if (tenantDTO != null) {
				getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
			}
			return tenantDTO;
		}
		return JSON.parseObject(s, TenantDTO.class);
	}
	
	/**
	 * Set only by initFmodeltypeidComEdit, so it is null until an app has been resolved; result
	 * config and lineage lookups pass it to the services.
	 */
	private String getSubServiceId() {
		return getCache().get("subServiceId");
	}
	
	/**
	 * Raw JSON array string written by loadResultConfig on the BIC path; absent until a non-empty
	 * config has been loaded.
	 */
	private String getResultConfig() {
		return getCache().get("resultConfig");
	}
	
	/**
	 * 初始化视图控件
	 */
	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * 注册按钮和控件的监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the insert-field button needs a click listener; the combos react through
		// propertyChanged.
		this.addClickListeners(new String [] {KEY_INSERT_FIELD_BTN});
	}
	
	/**
	 * 按钮和控件的点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl=(Control)evt.getSource();
		String evtKey= ctl.getKey();
		super.click(evt);
		// Joins with a single space: condition "amount >" plus field "price" gives "amount >
		// price", and an empty condition gives just "price".
		if(evtKey.equals(KEY_INSERT_FIELD_BTN)) {
			String filterField = (String) getModel().getValue("filterfield");
			String filterCondition = (String) getModel().getValue("filtercondition");
			filterCondition = StringUtils.isEmpty(filterCondition) ? filterField : String.format("%s %s", filterCondition, filterField);
			getModel().setValue("filtercondition", filterCondition);
		}
		
	}
	
	/**
	 * 控件的值发生变化事件
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// Each cascade branch shows a loading mask, rebuilds the dependent combos and calls
    	// initMappingFieldComboEdit(true). That call returns early until model type, result type
    	// and bizobj are all set, so mapping rows are reset only once the chain is complete.
    	String name = e.getProperty().getName();
    	ChangeData[] changeData = e.getChangeSet();
    	if (StringUtils.equalsIgnoreCase(name, "appid")) {
			getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
    		// A cleared value becomes an empty string, so the name lookup below yields null and
    		// clears appname.
    		String appId = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
    		// Resolves and caches the subServiceId for the new app and refills the model type
    		// options; the app name map itself comes from loadDataappList.
    		initFmodeltypeidComEdit(appId);
    		JSONObject idNameJo = getCache().getAsObject(KEY_APPID_NAME_MAP);
    		getModel().setValue("appname", idNameJo.getString(appId));
    		initMappingFieldComboEdit(true);
    		getView().hideLoading();
    	}
    	else if (StringUtils.equalsIgnoreCase(name, "modeltypeid")) {
			getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
    		String fmodeltypeid = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
    			// Result type options depend on the chosen model type and refresh the result type
    			// id-to-name map read on the next line.
    			initResultTypeComboEdit(fmodeltypeid);
    			JSONObject idNameJo = getCache().getAsObject(KEY_FMODELTYPEID_NAME_MAP);
    			getModel().setValue("modeltypename", idNameJo.getString(fmodeltypeid));
    			initMappingFieldComboEdit(true);
    		getView().hideLoading();
    	}
    	else if (StringUtils.equalsIgnoreCase(name, "resulttype")) {
			getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
    		String resultTypeId = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
    		// Stored in the page cache under "resultTypeId"; the combo initializers read the
    		// result type from the model instead.
    		getCache().put("resultTypeId", resultTypeId);
    		JSONObject idNameJo = getCache().getAsObject(KEY_RESULTTYPEID_NAME_MAP);
    		getModel().setValue("resulttypename", idNameJo.getString(resultTypeId));
    		initMappingFieldComboEdit(true);
    		// Filter field options come from the same result field list that feeds the quotefield
    		// options.
    		initFilterFieldComboEdit();
    		getView().hideLoading();
    	} else if (StringUtils.equalsIgnoreCase(name, "bizobj")) {
			getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
    		// A new business object only changes the bizobjfield options and the set of mapping
    		// rows.
    		initMappingFieldComboEdit(true);
    		getView().hideLoading();
    	} else if (StringUtils.equalsIgnoreCase(name, "bizobjfield")) {
    		// Duplicate check: collect every non-empty bizobjfield across all rows, including the
    		// changed one. If the distinct count is smaller, this row goes back to its previous
    		// value. For example, rows A, B, A give 3 against 2 distinct, so the change is
    		// reverted.
    		int rowIndex = changeData[0].getRowIndex();
    		String oldValue = changeData[0].getOldValue() != null ? changeData[0].getOldValue().toString() : null;
    		EntryGrid entryGrid = this.getView().getControl("field_mapping_entry");
    		EntryData entryData = entryGrid.getEntryData();
    		DynamicObject[] dataEntitys = entryData.getDataEntitys();
    		List<String> bizobjfieldList = new ArrayList<>();
    		if (dataEntitys != null && dataEntitys.length > 0) {
    			for (DynamicObject dynamicObject : dataEntitys) {
    				String bizobjfield = dynamicObject.getString("bizobjfield");
    				if (StringUtils.isNotEmpty(bizobjfield)) {
    					bizobjfieldList.add(bizobjfield);
    				}
    			}
    			long oldCount = bizobjfieldList.size();
    			long newCount = bizobjfieldList.stream().distinct().count();
    			if (oldCount > newCount) {
    				getView().showTipNotification(ResManager.loadKDString("业务对象字段不能重复", "BizAssociateSchemeFormPlugin_0", "ai-ids-plugin"));
    				getModel().setValue("bizobjfield", oldValue, rowIndex);
    				return;
    			}
    		}
    	} else if (StringUtils.equalsIgnoreCase(name, "receivenotice")) {
    		// Expects a non-null new value; Boolean.parseBoolean returns true only for "true",
    		// ignoring case.
    		boolean receiveNotice = Boolean.parseBoolean(changeData[0].getNewValue().toString());
    		setReceiveNoticeVisible(receiveNotice);
    	}
    }

	/**
	 * 按钮操作后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Only the savescheme operation is handled. Each failed check shows a notification and
		// returns, so the real save runs only when every check passes.
		super.afterDoOperation(args);
		Object source = args.getSource();
		if (source instanceof Donothing) {
			Donothing donothing = (Donothing) source;
			String operateKey = donothing.getOperateKey();
			if (StringUtils.equalsIgnoreCase(KEY_BTN_SAVESCHEME, operateKey)) {
				Object pkValue = getModel().getDataEntity().getPkValue();
				// A positive key means the record is already persisted; its status is reloaded
				// from the database, and an enabled scheme is refused.
				if (pkValue != null && Long.parseLong((pkValue.toString())) > 0) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "ids_biz_associate_scheme");
					if (dynamicObject.getInt("status") == EnableEnum.AVAIL.getKey()) {
						getView().showTipNotification(ResManager.loadKDString("不支持编辑已启用的方案", "BizAssociateSchemeFormPlugin_1", "ai-ids-plugin"));
						return;
					}
				}
				// The cast unboxes, so receivenotice must hold a value here.
				boolean receiveNotice = (boolean) getModel().getValue("receivenotice");
				String eventNumber = (String) getModel().getValue("eventnumber");
				if (receiveNotice && StringUtils.isEmpty(eventNumber)) {
					this.getView().showTipNotification("启用事件通知时，事件编码不能为空");
					return;
				}
				EntryGrid entryGrid = this.getView().getControl("field_mapping_entry");
				EntryData entryData = entryGrid.getEntryData();
				DynamicObject[] dataEntitys = entryData.getDataEntitys();
				// Rows that only carry a bizobjfield do not count; at least one row needs a
				// quotefield.
				List<String> quotefieldList = new ArrayList<>();
				if (dataEntitys != null && dataEntitys.length > 0) {
					for (DynamicObject dynamicObject : dataEntitys) {
						String quotefield = dynamicObject.getString("quotefield");
						if (StringUtils.isNotEmpty(quotefield)) {
							quotefieldList.add(quotefield);
						}
					}
				}
				if (quotefieldList.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请至少配置一个引用数据字段", "BizAssociateSchemeFormPlugin_2", "ai-ids-plugin"));
					return;
				}
				String customparams = (String) getModel().getValue("customparams");
				// Custom params must parse to a JSON object. Arrays or scalars such as "[1]" or
				// "5" are rejected, and a parse exception is logged, leaving the result null so
				// the same error is shown.
				if (StringUtils.isNotEmpty(customparams)) {
					Object customparamsObj = null;
					try {
						customparamsObj = JSON.parse(customparams);
					} catch (Exception e) {
						this.log.info(String.format("%s不是JSON字符串", customparams));
					}
					if (customparamsObj == null || !(customparamsObj instanceof JSONObject)) {
						this.getView().showErrorNotification(ResManager.loadKDString("自定义参数必须为JSON字符串", "BizAssociateSchemeFormPlugin_3", "ai-ids-plugin"));
						return;
					}
				}
				// Runs the entity's real save operation once all checks have passed.
				this.getView().invokeOperation("save");
			}
		}
	}
	
	/**
	 * Turns lineage table columns into result fields: column "name" becomes the id and
	 * "description" the display name. Returns null, not an empty list, when there is no table or
	 * it has no columns; callers check for null.
	 */
	private List<ResultField> getResultFieldListFromLineageTable(String fschemeid, String resultTypeId) {
		List<ResultField> resultFieldList = null;
		// The fschemeid argument receives the modeltypeid value from the form.
		JSONObject lineageTableJo = dataModelService().getLineageTable(getSubServiceId(), fschemeid, resultTypeId);
		if (lineageTableJo != null) {
			LineageGraphDTO lineageGraphDTO = lineageTableJo.toJavaObject(LineageGraphDTO.class);
			JSONArray tblColumns = lineageGraphDTO.getTblColumns();
			if (tblColumns != null && tblColumns.size() > 0) {
				resultFieldList = new ArrayList<>(tblColumns.size());
				for (Object colObj : tblColumns) {
					JSONObject colJo = (JSONObject) colObj;
					ResultField resultField = new ResultField();
					resultField.setId(colJo.getString("name"));
					resultField.setName(colJo.getString("description"));
					resultFieldList.add(resultField);
				}
			}
		}
		return resultFieldList;
	}
	
	/**
	 * Fills the quotefield combo with result fields and the bizobjfield combo with business object
	 * fields. When asked, it also replaces the mapping rows with one row per business object
	 * field. Needs modeltypeid, resulttype and bizobj to be set.
	 */
	private void initMappingFieldComboEdit(boolean deleteEntryData) {
		Object fmodeltypeidObj = getModel().getValue("modeltypeid");
		Object resultTypeIdObj = getModel().getValue("resulttype");
		Object bizobj = getModel().getValue("bizobj");
		if (fmodeltypeidObj == null || resultTypeIdObj == null || bizobj == null) {
			return;
		}
		String fmodeltypeid = fmodeltypeidObj.toString();
		String resultTypeId = resultTypeIdObj.toString();
		
		String entityNumber = null;
		if (bizobj != null) {
			DynamicObject bizobjDynamicObject = (DynamicObject) bizobj;
			entityNumber = bizobjDynamicObject.getString("number");
		}
		List<ResultField> resultFieldList = null;
		// The BIC version reads fields from the cached result config; any other version reads the
		// lineage table.
		if (getTenantDTO().getIdsVersion().equalsIgnoreCase(IdsVersionEnum.BIC.getKey())) {
			resultFieldList = getResultFieldList(fmodeltypeid, resultTypeId);
		} else {
			resultFieldList = getResultFieldListFromLineageTable(fmodeltypeid, resultTypeId);
		}
    	// With no result fields, the combos and rows stay as they were, even when deleteEntryData
    	// is true.
    	if (resultFieldList == null || resultFieldList.isEmpty()) {
    		return;
    	}
    	EntryGrid entryGrid = this.getView().getControl("field_mapping_entry");
		List<Control> controls = entryGrid.getControls();
		List<BizObjField> bizObjFieldList = getBizObjAllFieldList(entityNumber);
		for (Control control : controls) {
			if (control instanceof ComboEdit) {
				ComboEdit comboEdit = (ComboEdit) control;
				List<ComboItem> comboItemList = new ArrayList<>();
				if (comboEdit.getKey().equals("quotefield")) {
					for (int i = 0; i < resultFieldList.size(); i++) {
						ResultField resultField = resultFieldList.get(i);
						String id = resultField.getId();
						String quoteFieldName = resultField.getName();
						LocaleString comboItemText = new LocaleString(quoteFieldName);
						ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
						comboItemList.add(comboItem);
					}
				} else if (comboEdit.getKey().equals("bizobjfield")) {
					// Only fields whose db type is in one of the six AppConstants type lists
					// become options.
					for (int i = 0; i < bizObjFieldList.size(); i++) {
						BizObjField bizObjField = bizObjFieldList.get(i);
						int fieldType = bizObjField.getFieldType();
						String fieldName = bizObjField.getFieldName();
						String fieldCaption = bizObjField.getFieldCaption();
						if (AppConstants.INT_LIST.contains(fieldType) 
								|| AppConstants.LONG_LIST.contains(fieldType)
								|| AppConstants.FLOAT_LIST.contains(fieldType)
								|| AppConstants.CHAR_LIST.contains(fieldType)
								|| AppConstants.DATE_LIST.contains(fieldType)
								|| AppConstants.DATETIME_LIST.contains(fieldType)) {
							LocaleString comboItemText = new LocaleString(fieldCaption);
							ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(fieldName));
							comboItemList.add(comboItem);
							comboEdit.setEnable("s", false, i);
						}
					}
				}
				comboEdit.setComboItems(comboItemList);
			}
		}
		// True for user changes, discarding existing mappings; false when an existing scheme
		// opens, keeping its saved rows. One row is created per business object field, including
		// types not offered as options. Five fields, for example, give five new rows whose
		// bizobjfield is pre-filled with the field name.
		if (deleteEntryData) {
			getModel().deleteEntryData("field_mapping_entry");
			int rowCount = bizObjFieldList.size();
			int[] rowIndex = getModel().batchCreateNewEntryRow("field_mapping_entry", rowCount);
			for (int i = 0; i < rowCount; i++) {
				BizObjField bizObjField = bizObjFieldList.get(i);
				getModel().setValue("bizobjfield", bizObjField.getFieldName(), rowIndex[i]);
			}
		}
	}
	
	/**
	 * Builds the filter-field options from the current result type. When no fields are found, the
	 * previous options stay. Both values are cast to String.
	 */
	private void initFilterFieldComboEdit() {
		String fmodeltypeid = (String) getModel().getValue("modeltypeid");
		String resultTypeId = (String) getModel().getValue("resulttype");
		List<ResultField> resultFieldList = null;
		if (getTenantDTO().getIdsVersion().equalsIgnoreCase(IdsVersionEnum.BIC.getKey())) {
			resultFieldList = getResultFieldList(fmodeltypeid, resultTypeId);
		} else {
			resultFieldList = getResultFieldListFromLineageTable(fmodeltypeid, resultTypeId);
		}
		if (resultFieldList != null && resultFieldList.size() > 0) {
			ComboEdit filterFieldComboEdit = (ComboEdit) getControl("filterfield");
			List<ComboItem> comboItemList = new ArrayList<>(resultFieldList.size());
			for (ResultField resultField : resultFieldList) {
				String id = resultField.getId();
				String fieldName = resultField.getName();
				LocaleString comboItemText = new LocaleString(fieldName);
				ComboItem comboItem = new ComboItem(comboItemText, id);
				comboItemList.add(comboItem);
			}
			filterFieldComboEdit.setComboItems(comboItemList);
		}
	}
	
	/**
	 * For BIC, result types come from the cached result config for this model type. Otherwise they
	 * come from lineage graphs tagged "exportS3" whose tagsConfig value names this fmodeltypeid.
	 * Each branch caches an id-to-name map, and only when at least one result type is found.
	 */
	private void initResultTypeComboEdit(String fmodeltypeid) {
		if (getTenantDTO().getIdsVersion().equalsIgnoreCase(IdsVersionEnum.BIC.getKey())) {
			Map<String, String> idNameMap = new HashMap<>(3);
			Map<String, List<ResultType>> fmodeltypeidResultTypeListMap = getFmodeltypeidResultTypeListMap();
			List<ResultType> resultTypeList = fmodeltypeidResultTypeListMap.get(fmodeltypeid);
			ComboEdit resultTypeComboEdit = (ComboEdit) getControl("resulttype");
			if (resultTypeList != null && !resultTypeList.isEmpty()) {
				List<ComboItem> resultTypeComboItemList = new ArrayList<>(resultTypeList.size());
				for (ResultType resultType : resultTypeList) {
					String id = resultType.getId();
					String resultTypeName = resultType.getName();
					LocaleString comboItemText = new LocaleString(resultTypeName);
					ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
					resultTypeComboItemList.add(comboItem);
					idNameMap.put(id, resultTypeName);
				}
				resultTypeComboEdit.setComboItems(resultTypeComboItemList);
				getCache().put(KEY_RESULTTYPEID_NAME_MAP, JSON.toJSONString(idNameMap));
			}
		} else {
			String subServiceId = getSubServiceId();
			List<ResultType> resultTypeList = new ArrayList<>();
			JSONArray lineageGraphJa = dataModelService().getLineageGraph(subServiceId);
			if (lineageGraphJa != null && lineageGraphJa.size() > 0) {
				List<LineageGraphDTO> lineageGraphDTOList = lineageGraphJa.toJavaList(LineageGraphDTO.class);
				// Keeps only graph entries that have tags and whose tags contain "exportS3".
				lineageGraphDTOList = lineageGraphDTOList.stream()
						.filter(e -> e.getTags() != null
								&& e.getTags().toJavaList(String.class).contains("exportS3"))
				    	.collect(Collectors.toList());
				for (LineageGraphDTO lineageGraphDTO : lineageGraphDTOList) {
					JSONArray tagsConfigJa = lineageGraphDTO.getTagsConfig();
					if (tagsConfigJa != null && tagsConfigJa.size() > 0) {
						for (Object tagsConfigObj : tagsConfigJa) {
							JSONObject tagsConfigJo = (JSONObject) tagsConfigObj;
							JSONObject tagsConfigValueJo = tagsConfigJo.getJSONObject("value");
							String fmodeltypeidValue = tagsConfigValueJo.getString("fmodeltypeid");
							// Skips configs for other model types, matched ignoring case; one
							// graph can contribute several result types.
							if (!StringUtils.equalsIgnoreCase(fmodeltypeidValue, fmodeltypeid)) {
								continue;
							}
							JSONObject resultTypeJo = tagsConfigValueJo.getJSONObject("resultType");
							ResultType resultType = new ResultType();
							resultType.setId(resultTypeJo.getString("id"));
							resultType.setName(resultTypeJo.getString("name"));
							resultTypeList.add(resultType);
						}
					}
				}
			}
			Map<String, String> idNameMap = new HashMap<>(3);
			ComboEdit resultTypeComboEdit = (ComboEdit) getControl("resulttype");
			if (resultTypeList != null && !resultTypeList.isEmpty()) {
				List<ComboItem> resultTypeComboItemList = new ArrayList<>(resultTypeList.size());
				for (ResultType resultType : resultTypeList) {
					String id = resultType.getId();
					String resultTypeName = resultType.getName();
					LocaleString comboItemText = new LocaleString(resultTypeName);
					ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
					resultTypeComboItemList.add(comboItem);
					idNameMap.put(id, resultTypeName);
				}
				resultTypeComboEdit.setComboItems(resultTypeComboItemList);
				getCache().put(KEY_RESULTTYPEID_NAME_MAP, JSON.toJSONString(idNameMap));
			}
		}
	}
	
	/**
	 * Resolves the subServiceId for the app and caches it before anything reads it. For BIC, it
	 * loads the result config and offers its id and name; otherwise it offers the online schemes'
	 * fschemeid and fname. The model type name map is always rewritten, and is empty when nothing
	 * is found.
	 */
	private void initFmodeltypeidComEdit(String appId) {
		RequestContext rc = RequestContext.get();
		TenantDTO tenantDTO = getTenantDTO(); 
		String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), appId);
		if (tenantDTO.getIdsVersion().equalsIgnoreCase(IdsVersionEnum.BIC.getKey())) {
			Map<String, String> idNameMap = new HashMap<>();
			getCache().put("subServiceId", subServiceId);
			// loadResultConfig reads subServiceId from the cache, so it must follow the put above.
			loadResultConfig();
			List<ResultConfig> resultConfigList = getResultConfigList();
			if (resultConfigList != null && !resultConfigList.isEmpty()) {
				ComboEdit comboEdit = (ComboEdit) getControl("modeltypeid");
				List<ComboItem> comboItemList = new ArrayList<>(resultConfigList.size());
				for (ResultConfig resultConfig : resultConfigList) {
					String id = resultConfig.getId();
					String name = resultConfig.getName();
					LocaleString comboItemText = new LocaleString(name);
					ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
					comboItemList.add(comboItem);
					idNameMap.put(id, name);
				}
				comboEdit.setComboItems(comboItemList);
			}
			getCache().put(KEY_FMODELTYPEID_NAME_MAP, JSON.toJSONString(idNameMap));
		} else {
			Map<String, String> idNameMap = new HashMap<>();
			getCache().put("subServiceId", subServiceId);
			JSONArray dataJa = sfStandardService().getOnlineSchemeList(subServiceId);
			// The online scheme list is converted directly, so a null response from the service is
			// not handled here.
			List<SfOnlineScheme> sfOnlineSchemeList = dataJa.toJavaList(SfOnlineScheme.class);
			if (sfOnlineSchemeList != null && !sfOnlineSchemeList.isEmpty()) {
				ComboEdit comboEdit = (ComboEdit) getControl("modeltypeid");
				List<ComboItem> comboItemList = new ArrayList<>(sfOnlineSchemeList.size());
				for (SfOnlineScheme sfOnlineScheme : sfOnlineSchemeList) {
					String id = String.valueOf(sfOnlineScheme.getFschemeid());
					String name = sfOnlineScheme.getFname();
					LocaleString comboItemText = new LocaleString(name);
					ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
					comboItemList.add(comboItem);
					idNameMap.put(id, name);
				}
				comboEdit.setComboItems(comboItemList);
			}
			getCache().put(KEY_FMODELTYPEID_NAME_MAP, JSON.toJSONString(idNameMap));
		}
	}

	/**
	 * 新建单据事件
	 */
	@Override
	public void createNewData(BizDataEventArgs e) {
		
	}

	/**
	 * 在打开表单之前做一次性处理事件(注意：该事件在表单预加载后，模型创建之前)
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// For an existing record, runs before the model is created. It appends mapping rows for
		// business object fields that the saved scheme lacks and saves them, so the form then
		// loads the added rows.
		super.preOpenForm(e);
		BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
		Object pkId = billShowParameter.getPkId();
		if (pkId != null) {
			String entityId = billShowParameter.getFormId();
			DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(pkId, entityId);
			// The stored scheme is expected to reference a business object, whose number selects
			// the entity metadata.
			String bizobj = schemeDo.getDynamicObject("bizobj").getString("number");
			checkIfNewField(bizobj, schemeDo);
		}
	}
	
	/**
	 *  在model创建后触发事件
	 */
	@Override
	public void beforeBindData(EventObject e) {	
		// Order matters: queue visibility, then the app list, which fills the app name map, then
		// the cascade for an existing record. The cascade runs app, model type, result type,
		// mapping and filter field, keeping the saved rows. A new record defaults receiveNotice to
		// true, so the notice panel is shown.
		super.beforeBindData(e);
		RequestContext rc = RequestContext.get();
		BillView billView = (BillView)e.getSource();
		BillShowParameter billShowParameter = (BillShowParameter)billView.getFormShowParameter();
		Object pkId = billShowParameter.getPkId();
		String entityId = billShowParameter.getFormId();
		boolean receiveNotice = true;
		setQueueConfigVisible(rc);
		loadDataappList();
		if (pkId != null) {
			getCache().put(KEY_PKID, pkId.toString());
			DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(pkId, entityId);
			String appId = schemeDo.getString("appid");
			String fmodeltypeid = schemeDo.getString("modeltypeid");
			receiveNotice = schemeDo.getBoolean("receivenotice");
			// Must come first because it caches subServiceId and, for BIC, the result config that
			// the later calls read.
			initFmodeltypeidComEdit(appId);
			initResultTypeComboEdit(fmodeltypeid);
			initMappingFieldComboEdit(false);
			initFilterFieldComboEdit();
		}
		setReceiveNoticeVisible(receiveNotice);
	}
	
	/**
	 * Compares the entity's field names with the stored rows' bizobjfield values. Each missing
	 * field is appended with seq continuing from the current row count. For example, three rows
	 * plus two new fields get seq 4 and 5. Saves only when something was added; rows for fields no
	 * longer on the entity stay.
	 */
	private void checkIfNewField(String bizobj, DynamicObject schemeDo) {
		List<BizObjField> bizObjFieldList = getBizObjAllFieldList(bizobj);
		DynamicObjectCollection fieldMappingEntryDoc = schemeDo.getDynamicObjectCollection("field_mapping_entry");
		List<String> oldFieldList = new ArrayList<>();
		for (DynamicObject fieldMappingEntryDo : fieldMappingEntryDoc) {
			oldFieldList.add(fieldMappingEntryDo.getString("bizobjfield"));
		}
		boolean ifNewField = false;
		if (bizObjFieldList != null && bizObjFieldList.size() > 0) {
			int oldSeq = oldFieldList.size();
			for (BizObjField bizObjField : bizObjFieldList) {
				String fieldName = bizObjField.getFieldName();
				if (!oldFieldList.contains(fieldName)) {
					oldSeq = oldSeq + 1;
					DynamicObject fieldMappingDo = fieldMappingEntryDoc.addNew();
					fieldMappingDo.set("seq", oldSeq);
					fieldMappingDo.set("bizobjfield", fieldName);
					ifNewField = true;
				}
			}
		}
		if (ifNewField) {
			SaveServiceHelper.save(new DynamicObject[] { schemeDo });
		}
	}
	
	/**
	 * 获取业务对象下所有的字段
	 */
	private List<BizObjField> getBizObjAllFieldList(String bizobj) {
		// Walks every entity of the type, main and entries, emitting its primary key and each
		// aliased FieldProp or BasedataProp. Fields of non-bill entities are prefixed with the
		// entity name, for example "entryentity.id" with caption "<entry display name>.ID".
		// Returns an empty list when the type is null or has no alias.
		List<BizObjField> bizObjFieldList = new ArrayList<>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizobj);
		if (mainEntityType != null && StringUtils.isNotEmpty(mainEntityType.getAlias())) {
			Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
			for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
				EntityType entityType = entry.getValue();
				String entityName = entityType.getName();
				//获取主键字段
				ISimpleProperty primaryKey = entityType.getPrimaryKey();
				if (primaryKey != null) {
					BizObjField bizObjPkField = new BizObjField();
					bizObjPkField.setEntryEntity(entityName);
					bizObjPkField.setFieldType(primaryKey.getDbType());
					String pkFieldName = primaryKey.getName();
					String pkFieldCaption = "ID";
					if (!(entityType instanceof BillEntityType)) {
						pkFieldName = String.format("%s.%s", entityName, pkFieldName);
						pkFieldCaption = String.format("%s.%s", entityType.getDisplayName().getLocaleValue(), pkFieldCaption); 
					}
					bizObjPkField.setFieldName(pkFieldName);
					bizObjPkField.setFieldCaption(pkFieldCaption);
					bizObjFieldList.add(bizObjPkField);
				}
				//获取除主键字段之外所有字段
				Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
				if (fieldMap != null && !fieldMap.isEmpty()) {
					Iterator<Map.Entry<String, IDataEntityProperty>> iterator = fieldMap.entrySet().iterator();
					while (iterator.hasNext()) {
						String fieldName = iterator.next().getKey();
						IDataEntityProperty dp = fieldMap.get(fieldName);
						// Properties without an alias are left out.
						if (StringUtils.isEmpty(dp.getAlias())) {
							continue;
						}
						String fieldCaption = dp.getDisplayName().getLocaleValue();
						if (!(entityType instanceof BillEntityType)) {
							fieldName = String.format("%s.%s", entityName, fieldName);
							fieldCaption = String.format("%s.%s", entityType.getDisplayName().getLocaleValue(), fieldCaption); 
						}
						BizObjField bizObjField = new BizObjField();
						bizObjField.setFieldName(fieldName);
						bizObjField.setFieldCaption(fieldCaption);
						bizObjField.setEntryEntity(entityName);
						//需要注意getDbType的版本
						if (dp instanceof FieldProp) {
							FieldProp fieldProp = (FieldProp) dp;
							bizObjField.setFieldType(fieldProp.getDbType());
						} else if (dp instanceof BasedataProp) {
							BasedataProp basedataProp = (BasedataProp) dp;
							bizObjField.setFieldType(basedataProp.getDbType());
						} else {
							continue;
						}
						bizObjFieldList.add(bizObjField);
					}
				}
			}
		}
		return bizObjFieldList;
	}
	
	private void setQueueConfigVisible(RequestContext rc) {
		IIdsParameterService parameterService = Services.get(IIdsParameterService.class);
		IdsParameter idsParameter = parameterService.getIdsParameter(rc.getOrgId());
		// The org's IDS parameter alone decides whether the queue settings are visible.
		if (idsParameter.getMqConfig()) {
			getView().setVisible(Boolean.TRUE, new String[]{KEY_ADVCONAP_QUEUE});
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{KEY_ADVCONAP_QUEUE});
		}
	}
	
	private void setReceiveNoticeVisible(boolean receiveNotice) {
		getView().setVisible(receiveNotice, new String[]{KEY_FLEX_RECEIVENOTICE});
	}
	
	/**
	 *  在控件绑定数据后触发事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);	
	}
	
	/**
	 * 在model creator.createNewData 中新建数据后事件，注意：对于非简单类型的字段赋缺省值，或自定义字段赋缺省值，务必在打开表单前事件赋值
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The number is "SCHEME-" plus the current epoch milliseconds, and the field is then
		// locked against editing.
		getModel().setValue("number", "SCHEME-" + new Date().getTime());
		getView().setEnable(Boolean.FALSE, new String[]{"number"});
	}

	/**
	 * Fetches the result config for the current org and the cached subServiceId.
	 */
	private void loadResultConfig() {
		RequestContext rc = RequestContext.get();
		JSONArray dataJa = modelResultService().getResultConfig(rc.getOrgId(), getSubServiceId());
		if (dataJa != null && !dataJa.isEmpty()) { //防止每次初始化都获取到了空值
			getCache().put("resultConfig", JSON.toJSONString(dataJa));
		}
	}
	
	/**
	 * 获取缓存中的结果配置列表
	 */
	private List<ResultConfig> getResultConfigList() {
		// Returns an empty list when nothing is cached.
		List<ResultConfig> resultConfigList = new ArrayList<>();
		String resultConfig = getResultConfig();
		if (StringUtils.isNotEmpty(resultConfig)) {
			resultConfigList = JSON.parseArray(resultConfig, ResultConfig.class); 
		}
		return resultConfigList;
	}
	
	/**
	 * Keys each result config's result types by the config id, which is the model type id; on
	 * duplicate ids the later config wins.
	 */
	private Map<String, List<ResultType>> getFmodeltypeidResultTypeListMap() {
		Map<String, List<ResultType>> fmodeltypeidResultTypeListMap = new HashMap<>();
		List<ResultConfig> resultConfigList = getResultConfigList();
		if (resultConfigList != null && !resultConfigList.isEmpty()) {
			for (ResultConfig resultConfig : resultConfigList) {
				fmodeltypeidResultTypeListMap.put(resultConfig.getId(), resultConfig.getResultTypeList());
			}
		}
		return fmodeltypeidResultTypeListMap;
	}
	
	/**
	 * Returns the fields of the result type whose id matches, ignoring case, within the given
	 * model type. If several match, the last one wins; with no match the result is an empty list.
	 */
	private List<ResultField> getResultFieldList(String fmodeltypeid, String resultTypeId) {
		List<ResultField> resultFieldList = new ArrayList<>();
		Map<String, List<ResultType>> fmodeltypeidResultTypeListMap = getFmodeltypeidResultTypeListMap();
		if (fmodeltypeidResultTypeListMap != null) {
			List<ResultType> resultTypeList = fmodeltypeidResultTypeListMap.get(fmodeltypeid);
			if (resultTypeList != null && !resultTypeList.isEmpty()) {
				for (ResultType resultType : resultTypeList) {
					if (StringUtils.equalsIgnoreCase(resultTypeId, resultType.getId())) {
						resultFieldList = resultType.getFields();
					}
				}
			}
		}
		return resultFieldList;
	}
	
	/**
	 * Collects the sub-apps under every AppTypeEnum key. Apps outside the sales forecast id set
	 * stay in the combo as hidden items. The id-to-name map covers all apps and is cached even
	 * when empty.
	 */
	private void loadDataappList() {
		Map<String, String> idNameMap = new HashMap<>();
		RequestContext rc = RequestContext.get();
		TenantDTO tenantDTO = getTenantDTO();
		JSONObject dataJo = null;
		// Without a tenant no service call is made, and the app combo is left unfilled.
		if (tenantDTO != null) {
			dataJo = dataAppService().getSubAppList(rc.getOrgId(), rc.getTenantId(), tenantDTO.getTenantId());
		}
		List<JSONObject> appJoList = new ArrayList<>();
		for (AppTypeEnum appType : AppTypeEnum.values()) {
			JSONArray subAppArray = dataJo == null ? null : dataJo.getJSONArray(appType.getKey());
			if (subAppArray != null && !subAppArray.isEmpty()) {
				for (int index = 0; index < subAppArray.size(); index++){
					JSONObject appJo = subAppArray.getJSONObject(index);
					appJoList.add(appJo);
				}
			}
		}
		if (appJoList != null && !appJoList.isEmpty()) {
			ComboEdit comboEdit = (ComboEdit) getControl("appid");
			List<ComboItem> dataappComboItemList = new ArrayList<>(appJoList.size());
			Set<String> allSfAppIdSet = DataappSalesForecastEnum.getAllAppIdSet();
			for (JSONObject jo : appJoList) {
				String appId = jo.getString("appId");
				String appName = jo.getString("appName");
				idNameMap.put(appId, appName);
				LocaleString comboItemText = new LocaleString(appName);
				ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(appId));
				if (!allSfAppIdSet.contains(appId)) {
					comboItem.setItemVisible(false);
				}
				dataappComboItemList.add(comboItem);
			}
			comboEdit.setComboItems(dataappComboItemList);
		}
		getCache().put(KEY_APPID_NAME_MAP, JSON.toJSONString(idNameMap));
	}
}
