/*
 * Bridges a tenant's data tasks between the IDS server and local schedule plans. The upload, query
 * and execute-check methods share one body built by taskParams and send it through request, which
 * posts and logs the outcome by execute id. syncNeedUpdateTaskList2K3Cloud fetches the tasks
 * needing an update, upserts one sch_schedule plan per task number with the job class and a
 * parameter JSON, then confirms the saved numbers back to the server and returns how many it
 * saved.
 */
package kd.ai.ids.core.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ITaskExecuteService;
import kd.ai.ids.core.service.Services;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The IDS server drives the data tasks of a tenant: it lists the tasks whose schedule plans need an
 * update (kept locally in "sch_schedule", run by the scheduled job) and accepts the data-preparation,
 * model-data-call and execution-check requests.
 */
public class TaskExecuteServiceImpl implements ITaskExecuteService {

    private static final Log log = LogFactory.getLog(TaskExecuteServiceImpl.class);

    private static final String PLAN_ENTITY = "sch_schedule";

    /**
     * Written as taskclassname on every plan the sync saves, so the scheduled runs of those plans
     * go to this job class.
     */
    static final String JOB_CLASS = "kd.ai.ids.plugin.job.TaskExecutionJobPlugin";

    @Override
    public BaseResult uploadData(long orgId, String modelVersionId, TenantDTO tenantDTO, String appId, String taskName,
            int executeType, long runByUserId, String subServiceId, String executeId) {
        JSONObject params = taskParams(tenantDTO, appId, subServiceId, taskName, executeType, runByUserId, executeId);
        params.put("modelVersionId", modelVersionId);
        return request(orgId, "/ids/clientproxy/task/upload", params);
    }

    @Override
    public BaseResult queryData(long orgId, String subServiceId, String appId, TenantDTO tenantDTO, String taskName,
            int executeType, int retryType, long runByUserId, String executeId) {
        JSONObject params = taskParams(tenantDTO, appId, subServiceId, taskName, executeType, runByUserId, executeId);
        params.put("retryType", retryType);
        return request(orgId, "/ids/clientproxy/task/query", params);
    }

    @Override
    public BaseResult appExecuteCheck(int executeType, String executeId, long orgId, String subServiceId, String appId,
            TenantDTO tenantDTO, long runByUserId) {
        // The execute check sends no task name; the key is passed as null.
        JSONObject params = taskParams(tenantDTO, appId, subServiceId, null, executeType, runByUserId, executeId);
        return request(orgId, "/ids/clientproxy/task/app/execute/check", params);
    }

    @Override
    public int syncNeedUpdateTaskList2K3Cloud(TenantDTO tenantDTO, long runByUserId, long orgId) {
        IIdsServerService server = Services.get(IIdsServerService.class);
        BaseResult result = server.getBaseResultByPost(orgId, "/ids/clientproxy/task/needupdate/list",
                IdsServerServiceImpl.params("tenantId", tenantDTO.getTenantId()));
        IdsServerServiceImpl.logFailure("syncNeedUpdateTaskList", result);
        JSONArray tasks = IdsServerServiceImpl.dataArray(result);
        List<String> synced = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            String number = task.getString("number");
            // Plans are matched by number: an existing plan is updated in place, otherwise a new
            // one gets the task's number, so syncing the same task twice gives one plan.
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(PLAN_ENTITY, new QFilter("number", "=", number).toArray());
            if (plan == null) {
                plan = BusinessDataServiceHelper.newDynamicObject(PLAN_ENTITY);
                plan.set("number", number);
            }
            // Ordered object, so the params JSON keeps the insertion order below: orgId, tenantId,
            // the four copied keys, then taskName.
            JSONObject jobParams = new JSONObject(true);
            jobParams.put("orgId", orgId);
            jobParams.put("tenantId", tenantDTO.getTenantId());
            // These keys are copied with their server values as-is, null when the task lacks them.
            for (String key : new String[] {"taskType", "appId", "subServiceId", "modelVersionId"}) {
                jobParams.put(key, task.get(key));
            }
            jobParams.put("taskName", task.getString("name"));
            plan.set("name", task.getString("name"));
            plan.set("repeatmode", task.getString("repeatMode"));
            plan.set("plan", task.getString("plan"));
            plan.set("txtdesc", task.getString("txtdesc"));
            plan.set("taskclassname", JOB_CLASS);
            plan.set("params", jobParams.toJSONString());
            // Each plan is saved on its own; if a save throws, the loop stops and no confirm is
            // sent for the plans already saved.
            SaveServiceHelper.save(new DynamicObject[] {plan});
            synced.add(number);
        }
        // The server is told only the numbers saved in this run; nothing is confirmed when the
        // list is empty, and the confirm's result is not checked.
        if (!synced.isEmpty()) {
            server.getBaseResultByPost(orgId, "/ids/clientproxy/task/needupdate/confirm",
                    IdsServerServiceImpl.params("tenantId", tenantDTO.getTenantId(), "numbers", synced));
        }
        log.info("syncNeedUpdateTaskList: {} schedule plans updated for tenant {}", synced.size(), tenantDTO.getTenantId());
        return synced.size();
    }

    private static JSONObject taskParams(TenantDTO tenantDTO, String appId, String subServiceId, String taskName,
            int executeType, long runByUserId, String executeId) {
        return IdsServerServiceImpl.params("tenantId", tenantDTO.getTenantId(), "appId", appId, "subServiceId", subServiceId,
                "taskName", taskName, "executeType", executeType, "runByUserId", runByUserId, "executeId", executeId);
    }

    private static BaseResult request(long orgId, String path, JSONObject params) {
        BaseResult result = Services.get(IIdsServerService.class).getBaseResultByPost(orgId, path, params);
        // Every task request logs its path, execute id, error code and description whatever the
        // outcome.
        log.info("{} executeId:{} -> errcode:{} {}", path, params.getString("executeId"), result.getErrcode(),
                result.getDescriptionCn());
        return result;
    }
}
