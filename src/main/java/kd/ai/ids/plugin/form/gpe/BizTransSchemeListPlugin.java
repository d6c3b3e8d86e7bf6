/*
 * Handles list-page operations on business association schemes: enable and disable write a status
 * to each selected row and save them, while execute starts a background job for one enabled
 * scheme. afterDoOperation loads the selected rows and branches on the operation key. The execute
 * branch calls asyncExecuteTask, which builds a real-time job and shows a progress form whose
 * close callback carries the action id TASK_CLOSE_BACK. When that form closes, closedCallBack
 * passes its return data to taskCallBack, which parses the finished task's result and shows a
 * success notice when the error code matches BaseResult.SUCCESS.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.job.IdsJobForm;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务关联方案_插件
 */
public class BizTransSchemeListPlugin extends AbstractListPlugin {
	
	private static final Log log = LogFactory.getLog(BizTransSchemeListPlugin.class);

	/**
	 * Operation keys are compared case-insensitively with the key of each finished Donothing
	 * operation; the refresh key is instead invoked on the view.
	 */
	private static final String KEY_BTN_ENABLE = "enable";
	private static final String KEY_BTN_DISABLE = "disable";
	private static final String KEY_BTN_EXECUTE = "execute";
	private static final String KEY_BTN_REFRESH = "refresh";
	
	private static final String KEY_TOOLBARAP = "toolbarap";
	
	/**
	 * Action id that links the job progress form's closing back to closedCallBack.
	 */
	private static final String TASK_CLOSE_BACK = "taskcloseback";
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listens for item clicks on the toolbar control keyed "toolbarap".
		addItemClickListeners(KEY_TOOLBARAP);
	}

	@Override
	public void createNewData(BizDataEventArgs e) {

		RequestContext ctx = RequestContext.get();
	}

	public void afterCreateNewData(EventObject e) {

	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Object source = args.getSource();
		RequestContext ctx = RequestContext.get();
		// Only operations of type Donothing are handled; any other source leaves the list without
		// the refresh below.
		if (source instanceof Donothing) {
			Donothing donothing = (Donothing) source;
			String operateKey = donothing.getOperateKey();
			
			ListSelectedRowCollection listSelectedData = donothing.getListSelectedData();
			// A null or empty selection shows a tip and returns before any load, save or refresh.
			if (listSelectedData == null || listSelectedData.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据", "Common_Select_Operation_Data", "ai-ids-plugin"));
				return;
			}
			
			Object[] pkArray = listSelectedData.getPrimaryKeyValues();
			// A new empty object is created only to get the scheme entity type, which the load
			// needs to fetch all selected rows by primary key.
			DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_GPE_BIZ_TRANS_SCHEME.getId());
			DynamicObject[] selectedDynamicObjectArray = BusinessDataServiceHelper.load(pkArray, newDynamicObject.getDynamicObjectType());
			
			// Matching ignores case, so "Enable" also takes this branch; a key matching no branch
			// still reaches the refresh.
			if (StringUtils.equalsIgnoreCase(KEY_BTN_ENABLE, operateKey)) {
				for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
					dynamicObject.set("status", EnableEnum.AVAIL.getKey());
				}
    			SaveServiceHelper.save(selectedDynamicObjectArray);
    			getView().showSuccessNotification(ResManager.loadKDString("操作成功", "Common_Operation_Success", "ai-ids-plugin"));
			} else if (StringUtils.equalsIgnoreCase(KEY_BTN_DISABLE, operateKey)) {
				for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
					dynamicObject.set("status", EnableEnum.INVALID.getKey());
				}
    			SaveServiceHelper.save(selectedDynamicObjectArray);
    			getView().showSuccessNotification(ResManager.loadKDString("操作成功", "Common_Operation_Success", "ai-ids-plugin"));
			} else if (StringUtils.equalsIgnoreCase(KEY_BTN_EXECUTE, operateKey)) {
				int maxCount = 1;
                int selectedDataSize = listSelectedData.size();
                // With maxCount 1, selecting two rows shows "at most 1, currently selected 2" and
                // returns without dispatching anything.
                if (selectedDataSize > maxCount) {
                	getView().showTipNotification(String.format("一次最多执行%s个业务关联方案，当前选中数量：%s。", maxCount, selectedDataSize));
                	return;
                }
                // All rows are checked before any job starts, so one row that is not enabled
                // blocks the whole execution.
                for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
                	int status = dynamicObject.getInt("status");
                	if (status != EnableEnum.AVAIL.getKey()) {
                		getView().showTipNotification("只允许执行已启用的方案。");
						return;
                	}
                }
				for (DynamicObject bizTransSchemeDo : selectedDynamicObjectArray) {
					asyncExecuteTask(bizTransSchemeDo);
				}
			}
			// Reached only when no branch returned early, so the list shows the statuses just
			// saved.
			getView().invokeOperation(KEY_BTN_REFRESH);
		}
	}
	
	/**
	 * 异步执行业务关联方案
	 * @param bizTransSchemeDo
	 */
	private void asyncExecuteTask(DynamicObject bizTransSchemeDo) {
		// Pauses 100 ms before reading the request context and building the job.
		ThreadUtils.sleep(100);
		RequestContext rc = RequestContext.get();
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("ids");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(String.format("「业务关联方案」 - %s", bizTransSchemeDo.getString("name")));
		jobInfo.setId(ID.genStringId());
		// The job runs under the language, organisation and user of the current request.
		jobInfo.setRunByLang(rc.getLang());
		jobInfo.setRunByOrgId(rc.getOrgId());
		jobInfo.setRunByUserId(rc.getCurrUserId());
		jobInfo.setRunConcurrently(true);
		jobInfo.setTaskClassname("kd.ai.ids.plugin.form.gpe.BizTransSchemeExecuteTask");
		Map<String, Object> params = new HashMap<String, Object>();
		// The task receives the scheme only as its primary key under "id".
		params.put("id", bizTransSchemeDo.getPkValue());
		jobInfo.setParams(params);
		
		CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_BACK);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption("业务关联方案执行进度");
		jobFormInfo.setCloseCallBack(closeCallBack);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(true);
		// 60 * 60 * 24 evaluates to 86400.
		jobFormInfo.setTimeout(60 * 60 * 24);
		jobFormInfo.setClickClassName("kd.ai.ids.plugin.form.gpe.BizTransSchemeExecuteClickTask");
		// The progress form is shown on the current view; its later close triggers closedCallBack
		// with the action id set above.
		IdsJobForm.dispatch(jobFormInfo, getView());
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		
		// Close events with any other action id are ignored after the parent handling.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_BACK)) {
			taskCallBack(closedCallBackEvent.getReturnData());
		}
	}
	
	/**
	 * 任务回调
	 * @param returnData 返回值
	 */
	private void taskCallBack(Object returnData) {
		// Each check below returns silently when it fails, so a null result, a missing or blank
		// task info, or an unfinished task shows nothing.
		if (returnData == null) {
			return;
		}
		if (returnData instanceof Map) {
			Map<String, Object> result = (Map<String, Object>) returnData;
			
			if (result.containsKey("taskinfo")) {
				String taskInfoStr = (String) result.get("taskinfo");
				if (StringUtils.isNotBlank(taskInfoStr)) {
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if (taskInfo.isTaskEnd()) {
						// 获取任务结果
						String data = taskInfo.getData();
						if (StringUtils.isNotEmpty(data)) {
							// getIntValue yields 0 when "errcode" is absent, so a result without
							// it is treated as code 0; any code other than SUCCESS produces no
							// notice.
							JSONObject dataJo = JSONObject.parseObject(data);
							int errcode = dataJo.getIntValue("errcode");
							if (errcode == BaseResult.SUCCESS) {
								long id = dataJo.getLong("id");
								getView().showSuccessNotification("执行成功");
							}
						}
					}
				}
			}
		}
	}
}
