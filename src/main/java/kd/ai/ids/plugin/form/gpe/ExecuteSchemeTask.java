/*
 * Runs in the background to watch one predict record until its execution ends. It reloads the
 * record every 3 seconds and turns its executestatus into a progress value and description for the
 * UI. The loop ends on success, which also needs a result attachment with a URL, on failure, or on
 * a stop request while the record is executing. Afterwards it saves the final status, end time and
 * elapsed time on the record, then returns errcode, failMsg and id as custom data for
 * ExecuteSchemeClickTask.
 */
package kd.ai.ids.plugin.form.gpe;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IGpeServerService;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 说明：执行方案
 */
public class ExecuteSchemeTask extends AbstractTask {

	private final static Log log = LogFactory.getLog(ExecuteSchemeTask.class);
	private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

	public IGpeServerService gpeServerService() {
		return Services.get(IGpeServerService.class);
	}

	private IIdsParameterService idsParameterService() {
		return Services.get(IIdsParameterService.class);
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		int progress = 0;
		String desc = "成功触发执行...";
		// Reports 0% right away, before any parameter is read.
		this.feedbackProgress(progress, desc, null);
		String requestId = params.get("requestId").toString();
		// The predictRecordId parameter must be stored as a Long for this cast to unbox.
		long predictRecordId = (long)params.get("predictRecordId");
		DynamicObject predictRecordDo = null;
		int executeStatus = ExecuteStatusEnum.INIT.getKey();
		// errcode starts at FAIL, and only the success branch with a result file switches it to
		// SUCCESS.
		int errcode = BaseResult.FAIL;
		String failMsg = "";
		// An empty requestId skips polling, so the record is never loaded, nothing is saved, and
		// the result carries FAIL with an empty failMsg.
		if (StringUtils.isNotEmpty(requestId)) {
			// 轮询预测记录，等待执行结果
			boolean needRetry = false;
			do {
				// The record is reloaded on every pass so that status changes written elsewhere
				// are seen.
				predictRecordDo = BusinessDataServiceHelper.loadSingle(predictRecordId, IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
				String executeStatusStr = predictRecordDo.getString("executestatus");
				// The status is stored as a string, and a non-numeric value makes parseInt throw
				// and ends the task.
				executeStatus = Integer.parseInt(executeStatusStr);
				failMsg = predictRecordDo.getString("failmsg_tag");
				// 终止执行，将任务标记为失败
				if(this.isStop() && ExecuteStatusEnum.isExecuting(executeStatusStr)) {
					executeStatus = ExecuteStatusEnum.FAIL.getKey();
					failMsg = "执行失败 - 任务被终止";
					break;
				}
				//等待执行
				if (executeStatus == ExecuteStatusEnum.INIT.getKey()) {
					needRetry = true;
					progress = 0;
					desc = "等待执行...";
				// 执行中
				} else if (executeStatus == ExecuteStatusEnum.EXECUTING.getKey()) {
					needRetry = true;
					progress = 50;
					desc = "执行中...";
				// 执行成功
				} else if (executeStatus == ExecuteStatusEnum.SUCCESS.getKey()) {
					// 获取执行成功结果
					// 查询是否有预测结果附件
					DynamicObject attachmentDo = predictRecordDo.getDynamicObject("attachmentid");
					String dataSetFileUrl = null;
					if (attachmentDo != null) {
						long attachmentId = (long)attachmentDo.getPkValue();
						// The proxy IP comes from the parameters of the root organisation and is
						// used to build the attachment URL.
						IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
						//获取预测结果文件连接
						dataSetFileUrl = AttachmentTools.
						getAttachmentFileUrl(attachmentId, idsParameter.getCosmicProxyIp());
					}
					// Success counts only when a result file URL was resolved, and otherwise the
					// run is turned into a failure.
					if(StringUtils.isNotEmpty(dataSetFileUrl))
					{
						 executeStatus = ExecuteStatusEnum.SUCCESS.getKey();
						 needRetry = false;
						 progress = 100;
						desc = "执行成功，可前往「预测记录」中查看预测结果";
						errcode = BaseResult.SUCCESS;
					} else {
						// 没有执行结果文件，返回执行失败
						executeStatus = ExecuteStatusEnum.FAIL.getKey();
						needRetry = false;
						progress = 100;
						desc = "执行失败 - 无预测结果文件";
						failMsg = desc;
					}
				// 执行失败
				} else if (executeStatus == ExecuteStatusEnum.FAIL.getKey()) {
					// 获取执行失败的日志
					// 更新预测记录供查看
					executeStatus = ExecuteStatusEnum.FAIL.getKey();
					needRetry = false;
					progress = 100;
					// With an empty failmsg_tag, the description falls back to the text asking the
					// user to contact the administrator.
					desc = String.format("执行失败 - %s", StringUtils.isNotEmpty(failMsg) ? failMsg : "请联系管理员");
					failMsg = desc;
				}
				// 进度回调至前端，保证前端看到进度
				this.feedbackProgress(progress, desc, null);
				if (needRetry) {
					log.info("sleep 3s");
					// Waits 3000 ms between polls, and the number of passes has no limit.
					ThreadUtils.sleep(3000);
				}
			}
			while (needRetry);
		}
		// Runs even when polling was skipped, and it writes only when a loaded record reached
		// success or failure.
		this.updateExecuteExtraInfo(predictRecordDo, executeStatus, failMsg);
		//回传执行结果
		HashMap<String, Object> result = new HashMap<>();
		result.put("errcode", errcode);
		result.put("failMsg", failMsg);
		result.put("id", predictRecordId);
		this.feedbackCustomdata(result);
	}

	// 更新执行结束后的附加信息
	private void updateExecuteExtraInfo(DynamicObject predictRecordDo, int executeStatus, String failMsg) {
		// Only terminal statuses are written, so a record still waiting or executing is left
		// untouched.
		if (predictRecordDo != null && (executeStatus == ExecuteStatusEnum.SUCCESS.getKey() ||
				executeStatus == ExecuteStatusEnum.FAIL.getKey()) ) {
			if (executeStatus == ExecuteStatusEnum.FAIL.getKey()) {
				// A failed record is marked INVALID and stores a summary of the failure message
				// made by formatLargeTextSummary.
				predictRecordDo.set("enable", EnableEnum.INVALID.getKey());
				predictRecordDo.set("failmsg", StrUtils.formatLargeTextSummary(failMsg));
			} else if (executeStatus == ExecuteStatusEnum.SUCCESS.getKey()) {
				// A successful record has its bill status set to audited.
				predictRecordDo.set("status", BillStatusEnum.AUDITED.getId());
			}
			// 保存执行结束时间和耗时
			Date startTime = predictRecordDo.getDate("createtime");
			Date endTime = KDDateUtils.now();
			String timeConsuming = "";
			if (startTime != null) {
				// Elapsed time is now minus createtime in milliseconds, so a record created 90,000
				// ms earlier passes 90000 to formatConsuming.
				timeConsuming = DateUtils.formatConsuming(endTime.getTime() - startTime.getTime());
			}
			predictRecordDo.set("endtime", endTime);
			predictRecordDo.set("timecomsuming", timeConsuming);
			// All changes go out in a single save once both branches have set their fields.
			SaveServiceHelper.save(new DynamicObject[] {predictRecordDo});
		}
	}
}
