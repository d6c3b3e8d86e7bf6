/*
 * Runs a microservice test form: the user picks a service method, its parameter list is copied
 * into the parameter rows of the test cases, and the test operation calls the method once per case
 * row and writes the results back. Choosing a method, or adding a row, reloads the method from the
 * database, sets the service field to that method's service and rebuilds the parameter rows. The
 * method picker only lists methods of the chosen service. After a test run, the form saves itself
 * and redraws, so results are kept.
 */
package kd.ai.ids.plugin.test;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 微服务测试用例表单插件
 */
public class MserviceTestCaseFormPlugin extends BaseFormPlugin implements BeforeF7SelectListener {
	
	/*微服务平台*/
	private static final String KEY_CLOUD = "cloud";
	/*应用*/
	private static final String KEY_APP = "app";
	/*微服务*/
	private static final String KEY_SERVICE = "service";
	/*微服务方法*/
	private static final String KEY_METHOD = "method";
	/*测试用例实体单据体*/
	private static final String KEY_ENTRYENTITY = "entryentity";
	/*测试用例实体-子单据体*/
	private static final String KEY_SUBENTRYENTITY = "subentryentity";
	/*返回码*/
	private static final String KEY_ERRCODE = "errcode";
	/*返回信息*/
	private static final String KEY_DATA = "data";
	/*实际值*/
	private static final String KEY_DATA_TAG = "data_tag";
	/*描述*/
	private static final String KEY_DESCRIPTIONCN = "descriptioncn";
	/*耗时*/
	private static final String KEY_TIMECONSUMING = "timeconsuming";
	/*参数标识*/
	private static final String KEY_PARAKEY = "parakey";
	/*参数名称*/
	private static final String KEY_PARANAME = "paraname";
	/*参数类型*/
	private static final String KEY_PARATYPE = "paratype";
	/*参数值*/
	private static final String KEY_PARAVALUE = "paravalue";
	/*参数值来源*/
	private static final String KEY_PARAVALUE_TAG = "paravalue_tag";

	/*测试*/
	private static final String KEY_TEST = "test";

	/*新建行*/
	private static final String KEY_OP_NEWENTRY = "newentry";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//工具条、操作按钮、菜单项按钮的监听
		addItemClickListeners(new String[]{"toolbarap"});
		//微服务方法的下拉选择，动态过滤微服务下的方法
        BasedataEdit methodBD = (BasedataEdit)this.getView().getControl(KEY_METHOD);
        // Registering this plugin as the picker listener lets beforeF7Select narrow the method
        // list to the current service.
        methodBD.addBeforeF7SelectListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		evt.getItemKey();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Both branches run only after the platform has finished the operation, so the entries
		// already hold the user's edits.
		super.afterDoOperation(args);
		//操作名
		String operationKey = args.getOperateKey();
		//测试
		if (StringUtils.equalsIgnoreCase(operationKey, KEY_TEST)) {
			//页面上的数据
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			//微服务
			DynamicObject serviceDo = (DynamicObject)this.getModel().getValue(KEY_SERVICE);
			//DB中的数据
			serviceDo = BusinessDataServiceHelper.loadSingle(serviceDo.getPkValue(), IdsFormIdEnum.IDS_MSERVICE_SERVICE.getId());
			//微服务方法
			DynamicObject methodDo = (DynamicObject)this.getModel().getValue(KEY_METHOD);
			//微服务方法标识
			String methodNumber = methodDo.getString("number");
			//微服务平台标识
			String cloudId = serviceDo.getDynamicObject(KEY_CLOUD).getString("number");
			// The cloud number is lowercased before it is used as the cloud id for the dispatch
			// call.
			cloudId = StringUtils.lowerCase(cloudId);
			//微服务应用标识
			String appId = serviceDo.getDynamicObject(KEY_APP).getString("number");
			//微服务标识
			String serviceNumber = serviceDo.getString("number");
			//测试用例
			DynamicObjectCollection sceneDoc = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
			//开始时间
			long st = KDDateUtils.now().getTime();
			// Each row's end time becomes the next row's start time, so each row shows its own call's
			// time. Rows taking 100 ms and then 200 ms show 100 ms and 200 ms.
			if (sceneDoc != null && sceneDoc.size() > 0) {
				for (DynamicObject sceneDo : sceneDoc) {
					//清空耗时
					sceneDo.set(KEY_TIMECONSUMING, null);
					//参数
					DynamicObjectCollection parasDoc = sceneDo.getDynamicObjectCollection(KEY_SUBENTRYENTITY);
					//参数列表
					Object[] paras = null;
					// With no parameter rows, paras stays null and the method is called with no
					// arguments.
					if (parasDoc != null && parasDoc.size() > 0) {
						paras = new Object[parasDoc.size()];
						for (int i = 0; i < parasDoc.size(); i++) {
							DynamicObject parasDo = parasDoc.get(i);
							//参数类型
							String paratype = parasDo.getString(KEY_PARATYPE);
							//参数值
							String paravalue = parasDo.getString(KEY_PARAVALUE_TAG);
							//参数值强制转换类型
							Object paravalueObj = paravalue;
							// Only a type of "Integer" is converted, and a non-numeric value
							// throws NumberFormatException. Any other type is passed as the raw
							// string from the value field.
							if (StringUtils.equalsIgnoreCase(paratype, "Integer")) {
								paravalueObj = Integer.parseInt(paravalue);
							}
							paras[i] = paravalueObj;
						}
					}
					//请求返回信息
					String result = (String) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceNumber, methodNumber, paras);
					// The dispatch result is cast to String and parsed as JSON into the error
					// code, data and message written below.
					CustomApiResult customApiResult = JSONObject.parseObject(result, CustomApiResult.class);
					//返回码
					sceneDo.set(KEY_ERRCODE, customApiResult.getErrorCode());
					//实际值
					Object data = customApiResult.getData();
					// The visible data column only shows a fixed label, or "null" when there is no
					// data. The full result is kept as JSON in the tag field.
					sceneDo.set(KEY_DATA, data != null ? "请求结果概览" : "null");
					sceneDo.set(KEY_DATA_TAG, JSONObject.toJSONString(data));
					//描述
					sceneDo.set(KEY_DESCRIPTIONCN, customApiResult.getMessage());
					//结束时间
					long et = KDDateUtils.now().getTime();
					sceneDo.set(KEY_TIMECONSUMING, DateUtils.formatConsuming(et - st));
					st = et;
				}
			}
			// Saving here keeps the codes, results and times written above, and updateView then
			// redraws the entries with them.
			this.getView().invokeOperation("save");
			this.getView().updateView();
		}
		//新建行
		else if (StringUtils.equalsIgnoreCase(operationKey, KEY_OP_NEWENTRY)) {
			DynamicObject methodDo = (DynamicObject)this.getModel().getValue(KEY_METHOD);
			if (methodDo != null) {
				// A new row gets the selected method's parameter keys, names and types. Nothing
				// happens when no method is chosen.
				initMethodParas((Long) methodDo.getPkValue());
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		//禁止关闭时提示是否需要保存数据
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the method field is handled here, so the service value set inside initMethodParas
		// does not cause another rebuild.
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		//微服务方法
		if (StringUtils.equalsIgnoreCase(name, KEY_METHOD)) {
			//修改后的新值
			DynamicObject methodDo = (DynamicObject)changeData[0].getNewValue();
			if (methodDo != null) {
				initMethodParas((Long) methodDo.getPkValue());
			}
        }
	}

	/**
	 * 刷新微服务方法、参数下拉
	 * @param methodId
	 */
	private void initMethodParas(long methodId) {
		// Loads the method from the database so its service and parameter list are current, not
		// just the fields the picker shows.
		DynamicObject methodDo = BusinessDataServiceHelper.loadSingle(methodId, IdsFormIdEnum.IDS_MSERVICE_METHOD.getId());
		//微服务
		DynamicObject serviceDo = methodDo.getDynamicObject(KEY_SERVICE);
		// This keeps the service field in step with the method, so a later test calls the right
		// service and the picker filter uses it.
		this.getModel().setValue(KEY_SERVICE, serviceDo);
		//微服务方法参数
		DynamicObjectCollection parasDoc = methodDo.getDynamicObjectCollection(KEY_ENTRYENTITY);
		//将选中的方法参数覆盖用例子分录
		//清空现有用例分录
		EntryGrid subentryGrid = (EntryGrid)this.getControl(KEY_SUBENTRYENTITY);
		EntryData subentryData = subentryGrid.getEntryData();
		DynamicObject[] subdataEntitys = subentryData.getDataEntitys();
		if (subdataEntitys != null && subdataEntitys.length > 0) {
			// Old rows are removed first so that the new rows sit at indexes 0 to n-1, the indexes
			// the loop below writes to.
			this.getModel().deleteEntryData(KEY_SUBENTRYENTITY);
		};
		//引入新的参数
		if (parasDoc != null) {
			// Creates one row for each method parameter. Values stay empty, and only key, name and
			// type are copied.
			this.getModel().batchCreateNewEntryRow(KEY_SUBENTRYENTITY, parasDoc.size());
			for (int i = 0; i < parasDoc.size(); i++) {
				DynamicObject parasDo = parasDoc.get(i);
				this.getModel().setValue(KEY_PARAKEY, parasDo.getString(KEY_PARAKEY), i);
				this.getModel().setValue(KEY_PARANAME, parasDo.getString(KEY_PARANAME), i);
				this.getModel().setValue(KEY_PARATYPE, parasDo.getString(KEY_PARATYPE), i);
			}
		}
	}
	
	/**
	 * 动态调整{微服务方法}关联选择控件数据过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataEntityProperty property = evt.getProperty();
		if (property.getName().equalsIgnoreCase(KEY_METHOD)) {
			DynamicObject serviceDo = (DynamicObject)this.getModel().getValue(KEY_SERVICE);
			// With no service chosen, no filter is set and the picker lists methods of every
			// service.
			if (serviceDo != null) {
				ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> qFilters = new ArrayList<QFilter>();
				// Filters the method list to methods whose service matches the chosen service's
				// primary key.
				qFilters.add(new QFilter("service", "=", serviceDo.getPkValue()));
				formShowParameter.getListFilterParameter().setQFilters(qFilters);
			}
		}
	}
	
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		log.info("");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

}
