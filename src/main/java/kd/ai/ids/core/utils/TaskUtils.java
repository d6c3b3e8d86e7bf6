/*
 * Creates and removes records of the host's "sch_schedule" entity that point at the app's
 * scheduled job class. createCommonTask derives a plan number from the tenant id and deletes any
 * plan with that number through deletePlan. It then saves a fresh record whose params field holds
 * JSON carrying the org, task type, tenant and task name. Because the delete comes before the
 * save, calling it again for the same tenant replaces the plan rather than adding a second one.
 */
package kd.ai.ids.core.utils;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.enumtype.TaskTypeEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Schedule plans of the app's scheduled job, kept as host "sch_schedule" records. */
public final class TaskUtils {
    private static final String ENTITY_SCHEDULE = "sch_schedule";
    private static final String JOB_CLASS = "kd.ai.ids.plugin.job.TaskExecutionJobPlugin";
    private static final String COMMON_TASK_NAME = "IDS常规定时任务";
    private static final String COMMON_TASK_PLAN = "每天 02:00 执行";

    private TaskUtils() {
    }

    /** (Re)creates the tenant's daily common-task plan. */
    public static void createCommonTask(TenantDTO tenantDTO, long userId, long orgId) {
        // For tenant id "t1" this gives "ids_common_t1". deletePlan matches on this same number,
        // so the two calls must keep deriving it the same way.
        String number = "ids_common_" + tenantDTO.getTenantId();
        deletePlan(number);
        // These values reach the schedule record only as the JSON text set on its params field
        // below.
        JSONObject params = new JSONObject();
        params.put("orgId", orgId);
        params.put("taskType", TaskTypeEnum.COMMON.getKey());
        params.put("tenantId", tenantDTO.getTenantId());
        params.put("taskName", COMMON_TASK_NAME);
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCHEDULE);
        plan.set("number", number);
        plan.set("name", COMMON_TASK_NAME);
        plan.set("repeatmode", "def");
        plan.set("plan", COMMON_TASK_PLAN);
        plan.set("txtdesc", COMMON_TASK_PLAN);
        plan.set("taskclassname", JOB_CLASS);
        plan.set("params", params.toJSONString());
        plan.set("creator", userId);
        SaveServiceHelper.save(new DynamicObject[] {plan});
    }

    /** Deletes the plan with that number. */
    public static void deletePlan(String executeId) {
        // The filter matches on the number field, the one createCommonTask fills. Passing that
        // plan number therefore removes every record that carries it.
        DeleteServiceHelper.delete(ENTITY_SCHEDULE, new QFilter("number", "=", executeId).toArray());
    }
}
