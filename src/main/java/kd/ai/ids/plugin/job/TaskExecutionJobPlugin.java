/*
 * A scheduled job that chooses one of four kinds of tenant work from the "taskType" parameter.
 * execute reads its parameters from the schedule map, with defaults, and resolves the tenant from
 * the request's tenant and account. It stops if no tenant is found or, outside unit tests, if that
 * tenant's id differs from the "tenantId" parameter. Common tasks sync the task list, push tenant
 * info to the IDS server, rebuild the default common task when the tenant's extra settings ask for
 * it, and may start an async forced model sync. Upload, query and app-execute-check tasks go to
 * the task execute service, the last two only while the app is online.
 */
package kd.ai.ids.plugin.job;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.entity.model.TenantExtra;
import kd.ai.ids.core.enumtype.ExecuteTypeEnum;
import kd.ai.ids.core.enumtype.ForceSyncEnum;
import kd.ai.ids.core.enumtype.RetryTypeEnum;
import kd.ai.ids.core.enumtype.TaskTypeEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.response.server.TenantModelInfoDTO;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ISfStandardService;
import kd.ai.ids.core.service.ITaskExecuteService;
import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.TaskUtils;
import kd.ai.ids.plugin.tool.CommonTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 任务执行
 *
 */
public class TaskExecutionJobPlugin extends AbstractTask {

	private final static Log log = LogFactory.getLog(TaskExecutionJobPlugin.class);

	private final ITaskExecuteService taskExecuteService = Services.get(ITaskExecuteService.class);

	private final ITenantService tenantService = Services.get(ITenantService.class);

	private final IDataappService dataappService = Services.get(IDataappService.class);

	private final ISfStandardService sfStandardService = Services.get(ISfStandardService.class);

	/**
	 * Treats a missing key and a null value alike; an empty string is kept and does not fall back
	 * to the default.
	 */
	private Object getOrDefault(Map<String, Object> paramsMap, String key, Object defaultVal){
		Object o = paramsMap.get(key);
		return o == null ? defaultVal : o;
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
		log.info("#####JobExecutionPlugin execute params: {} \n rc.getTenantId: {}, rc.getAccountId:{}",
				JSONObject.toJSONString(paramsMap), requestContext.getTenantId(), requestContext.getAccountId());
		// orgId defaults to 0; a non-numeric value throws NumberFormatException before any work
		// starts.
		long orgId = Long.parseLong(getOrDefault(paramsMap, "orgId", 0).toString());
		int taskType = Integer.parseInt(getOrDefault(paramsMap, "taskType", TaskTypeEnum.COMMON.getKey()).toString());
		String modelVersionId = getOrDefault(paramsMap, "modelVersionId", "").toString();
		String subServiceId = getOrDefault(paramsMap, "subServiceId", "").toString();
		String appId = getOrDefault(paramsMap, "appId", "").toString();
		String taskName = getOrDefault(paramsMap, "taskName", "").toString();
		String taskParamTenantId = getOrDefault(paramsMap, "tenantId", "").toString();
		// 运行账户默认设置为管理员
		long runByUserId = AppConstants.ADMINISTRATOR_FID;
		// Any text other than "true" in any letter case gives false.
		Boolean isUnitTest = Boolean.parseBoolean(getOrDefault(paramsMap, "isUnitTest", Boolean.FALSE).toString());
		//重试类型
		int retryType = paramsMap.get("retryType") != null ? Integer.parseInt(paramsMap.get("retryType").toString()) : RetryTypeEnum.NORMAL.getKey();

		// Used by the query and app-check branches; the upload branch replaces it with a fresh
		// UUID.
		String executeId = getOrDefault(paramsMap, "executeId", "").toString();

		TenantDTO executeTenantDTO = tenantService.getTenantDTO(orgId, requestContext.getTenantId(), requestContext.getAccountId());
		if(executeTenantDTO == null) {
			log.info("#####executeTenantDTO is null with customerId:{}, dbId:{}", requestContext.getTenantId(), requestContext.getAccountId());
			return;
		}
		// Compared ignoring case; a missing tenantId parameter becomes "" and never matches, so
		// such jobs run only in unit tests.
		if (!isUnitTest && !StringUtils.equalsIgnoreCase(executeTenantDTO.getTenantId(), taskParamTenantId)) {
			log.info("#####executeTenantDTO is null OR executeTenantId:{} different from setting taskParamTenantId:{} with paramsMap:{}",
					executeTenantDTO.getTenantId(), taskParamTenantId, JSONObject.toJSONString(paramsMap));
			return;
		}

		// The task list is synced first, then tenant info, then the task rebuild, then the model
		// sync check.
		if (taskType == TaskTypeEnum.COMMON.getKey()) {
			log.info("execute commonTask");
			//同步需要更新的任务列表
			taskExecuteService.syncNeedUpdateTaskList2K3Cloud(executeTenantDTO, runByUserId, orgId);
			//常规定时任务：同步租户信息，重建常规任务，强制同步租户领域模型
			syncTenantInfo(orgId, executeTenantDTO);
			rebuildCommonTask(orgId, runByUserId, executeTenantDTO);
			// The same description names the async thread and is passed to the model sync itself.
			forceSyncTenantModel(orgId, executeTenantDTO, ResManager.loadKDString("定时维护任务自动同步租户领域模型",
					"TaskExecutionJobPlugin_0", "ai-ids-plugin"));

		} else if (taskType == TaskTypeEnum.UPLOAD.getKey()) {
			log.info("execute uploadTask");
			//数据上传定时任务
			int executeType = ExecuteTypeEnum.CRONTAB.getKey();
			// Each upload run gets a new execution id, whatever id was passed in.
			executeId = UUID.randomUUID().toString();
			taskExecuteService.uploadData(orgId, modelVersionId, executeTenantDTO, appId, taskName, executeType, runByUserId, null, executeId);
		} else if (taskType == TaskTypeEnum.QUERY.getKey()) {
			log.info("execute queryTask");

			// An app that is not online ends the run without querying.
			if (!dataappService.appIsOnline(orgId, executeTenantDTO.getTenantId(), appId)) {
				log.info("The application is not online and queryTask {} interrupted.", subServiceId);
				return;
			}
			//数据查询定时任务
			taskExecuteService.queryData(orgId, subServiceId, appId, executeTenantDTO, taskName, ExecuteTypeEnum.CRONTAB.getKey(), retryType, runByUserId, executeId);
		} else if (taskType == TaskTypeEnum.APP_EXECUTE_CHECK.getKey()) {
			//21点后，删除应用校验计划
			String currDay21Clock = DateFormatUtils.format(KDDateUtils.now(), "yyyy-MM-dd 21:00:00");
			// After 21:00 on the current day the check plan is deleted, but this run still goes
			// on; a run at 21:30 deletes the plan and then still performs the check if the app is
			// online.
			if(KDDateUtils.now().after(KDDateUtils.parseDateTime(currDay21Clock))) {
				TaskUtils.deletePlan(executeId);
			}
			log.info("execute appExecuteCheckTask");
			// This online check comes after the deletion, so the plan is deleted even when the app
			// is offline.
			if (!dataappService.appIsOnline(orgId, executeTenantDTO.getTenantId(), appId)) {
				log.info("The application is not online and appExecuteCheckTask {} interrupted.", executeId);
				return;
			}
			taskExecuteService.appExecuteCheck(ExecuteTypeEnum.CRONTAB.getKey(), executeId, orgId, subServiceId, appId, executeTenantDTO, runByUserId);
		}
	}

    /**
     * 租户配置重建默认首页常规任务配置
     * @param orgId
     * @param runByUserId
     * @param executeTenantDTO
     */
    private void rebuildCommonTask(long orgId, long runByUserId, TenantDTO executeTenantDTO) {
        // The rebuild happens only when the tenant's extra record exists and its rebuild flag
        // equals the YES key.
        TenantExtra tenantExtra = tenantService.getTenantExtra(executeTenantDTO.getTenantId());
        //若租户需要重建默认首页常规任务
        if (tenantExtra != null && tenantExtra.getCommonTaskRebuild() == YesNoEnum.YES.getKey()) {
            TaskUtils.createCommonTask(executeTenantDTO, runByUserId, orgId);
        }
    }

	/**
	 * 同步租户信息到IDS服务端
	 * @param orgId
	 * @param tenantDTO 租户信息
	 */
	private void syncTenantInfo(Long orgId, TenantDTO tenantDTO) {
		//取得认证中心应用的ClientId
		IIdsParameterService idsParameterService = Services.get(IIdsParameterService.class);
		// The parameter's authority app id is sent to the server as authorityClientId.
		IdsParameter idsParameter = idsParameterService.getIdsParameter(orgId);
		String authorityClientId = idsParameter.getAuthorityAppId();
		JSONObject paramsJo = new JSONObject();
		paramsJo.put("tenantId", tenantDTO.getTenantId());
		paramsJo.put("tenantArea", null);
		paramsJo.put("authorityClientId", authorityClientId);

		String productVersion = CommonTools.getProductVersion();
		// Version fields are sent only when the tenant's stored version differs, ignoring case,
		// from the running one; stored "A" against running "B" sends "B" with the current time.
		if(!StringUtils.equalsIgnoreCase(tenantDTO.getProductVersion(), productVersion)) {
			paramsJo.put("productVersion", productVersion);
			paramsJo.put("productVersionUtime", KDDateFormatUtils.getDateTimeFormat().format(new Date()));
		}
		IIdsServerService idsServerService = Services.get(IIdsServerService.class);
		// The server's reply is not read.
		idsServerService.getBaseResultByPost(orgId, "/ids/ids/tenant/mod/baseInfo", paramsJo);
	}

	/**
	 * 租户领域模型强制更新
	 * @param orgId
	 * @param tenantDTO
	 * @param description
	 */
	private void forceSyncTenantModel(long orgId, TenantDTO tenantDTO, String description) {
		log.info("start forceSyncTenantModel...{}", tenantDTO.getTenantId());
		ITenantModelService tenantModelService = Services.get(ITenantModelService.class);
		TenantModelInfoDTO tenantModelInfoDTO = tenantModelService.getTenantModelInfo(orgId, tenantDTO.getTenantId());
		// A missing info record or a null flag only logs "forceSync is 0".
		if(tenantModelInfoDTO != null && tenantModelInfoDTO.getForceSync() != null) {
			int forceSync = tenantModelInfoDTO.getForceSync();
			// FORCE_UPDATE always starts a sync, UPGRADE_FORCE_UPDATE does so only when the
			// versions differ, and any other flag does nothing; the sync runs on a pool thread, so
			// the closing log line can come before it ends.
			if(forceSync == ForceSyncEnum.FORCE_UPDATE.getKey() || (forceSync == ForceSyncEnum.UPGRADE_FORCE_UPDATE.getKey()
					&& !StringUtils.equalsIgnoreCase(tenantDTO.getProductVersion(), CommonTools.getProductVersion())	)) {
				//异步发起租户领域模型同步
				ThreadPools.executeOnceIncludeRequestContext(description, () -> Services.get(ITenantModelService.class).syncTenantModel(orgId, description, tenantDTO.getTenantId(), CommonTools.getProductVersion()));
			}
		} else {
			log.info("#####{} forceSync is 0", tenantDTO.getTenantId());
		}
		log.info("end forceSyncTenantModel...{}", tenantDTO.getTenantId());
	}
}
