/*
 * Runs TaskExecutionJobPlugin through TestHost "job" commands carrying a taskType and key=value
 * parameters. It checks the logged transcript, plus tenant, schedule-plan and model state read
 * through Services and BusinessDataServiceHelper. Setup opens the app home and resolves the ids
 * tenant id for the current request context, and every test passes that id as the tenantId
 * parameter. The tests cover task types 1 to 4, and the job stopping before any task when the
 * tenant parameter or the context account does not match.
 */
package kd.ai.ids.plugin.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.TaskUtils;
import kd.ai.ids.plugin.TestHost;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J74-J77: the scheduled job as the schedule service runs it, for the tenant the app home creates. */
public class TaskExecutionJobPluginTest {

    /**
     * Prefix of every job command; the task parameters follow it as space-separated key=value
     * pairs.
     */
    private static final String JOB = "job kd.ai.ids.plugin.job.TaskExecutionJobPlugin";

    private static String tenantId;

    @BeforeClass
    public static void tenant() {
        TestHost.run("open ids_apphome");
        RequestContext rc = RequestContext.get();
        // Looks up the ids tenant for the context's tenant and account ids and keeps its tenant id
        // for all tests.
        tenantId = Services.get(ITenantService.class).getTenantDTO(0L, rc.getTenantId(), rc.getAccountId()).getTenantId();
    }

    @Test
    public void commonTaskSyncsTasksTenantInfoCommonPlanAndModel() {
        String plan = "ids_common_" + tenantId;
        // Deleting the common plan first means the later schedule lookup can only succeed if this
        // run recreated the plan.
        TaskUtils.deletePlan(plan);
        // A version unique to this run, so the job always sees a product-version change.
        String version = "test-" + System.nanoTime();
        // The model count before the job runs, compared below with one added.
        int models = Services.get(ITenantModelService.class).getTenantModelInfo(0L, tenantId).getCount();
        // runWith sets the ids.product.version property to the new version for this single job
        // run.
        String out = TestHost.runWith("ids.product.version", version, JOB + " taskType=1 tenantId=" + tenantId);
        assertTrue(out, out.contains("execute commonTask"));
        assertTrue(out, out.contains("schedule plans updated for tenant " + tenantId));
        assertTrue(out, out.contains("end forceSyncTenantModel..." + tenantId));
        RequestContext rc = RequestContext.get();
        assertEquals(version, Services.get(ITenantService.class).getTenantDTO(0L, rc.getTenantId(), rc.getAccountId()).getProductVersion());
        assertNotNull(BusinessDataServiceHelper.loadSingle("sch_schedule", new QFilter("number", "=", plan).toArray()));
        // the version changed, so the upgrade-forced model sync ran before the step ended
        assertEquals(models + 1, Services.get(ITenantModelService.class).getTenantModelInfo(0L, tenantId).getCount());
    }

    @Test
    public void uploadTaskSendsFreshExecuteIdAndLogsAnswer() {
        // The command passes "given-id", but the logged upload request must carry a 36-character
        // id of hex digits and dashes. The job therefore sends an id of its own.
        String out = TestHost.run(JOB + " taskType=2 tenantId=" + tenantId + " appId=2001 executeId=given-id");
        assertTrue(out, out.contains("execute uploadTask"));
        assertTrue(out, out.matches("(?s).*/ids/clientproxy/task/upload executeId:[0-9a-f-]{36} -> errcode:1 未订阅该应用.*"));
    }

    @Test
    public void queryAndCheckTasksStopWhenAppIsNotOnline() {
        // App 2001 is not online for this tenant, so both the query task and the check task stop
        // early.
        String out = TestHost.run(JOB + " taskType=3 tenantId=" + tenantId + " appId=2001 subServiceId=SS-q",
                JOB + " taskType=4 tenantId=" + tenantId + " appId=2001 executeId=check-1");
        assertTrue(out, out.contains("The application is not online and queryTask SS-q interrupted."));
        assertTrue(out, out.contains("The application is not online and appExecuteCheckTask check-1 interrupted."));
        // Neither remote path appears in the transcript, which proves the stop happened before any
        // request was sent.
        assertTrue(out, !out.contains("/ids/clientproxy/task/query") && !out.contains("/ids/clientproxy/task/app/execute/check"));
    }

    @Test
    public void otherTenantParamOrUnknownTenantStops() {
        // The tenantId parameter differs from the context's tenant, so the job logs the mismatch
        // and runs no task.
        String out = TestHost.run(JOB + " taskType=1 tenantId=OTHER_TENANT");
        assertTrue(out, out.contains("executeTenantId:" + tenantId + " different from setting taskParamTenantId:OTHER_TENANT"));
        assertTrue(out, !out.contains("execute commonTask"));

        RequestContext rc = RequestContext.get();
        RequestContext other = rc.copy();
        // A copied context with an unused account id has no ids tenant, so the job's tenant lookup
        // returns null.
        other.setAccountId("no_ids_tenant_" + System.nanoTime());
        RequestContext.set(other);
        try {
            out = TestHost.run(JOB + " taskType=1 tenantId=" + tenantId);
        } finally {
            // Restores the original context even if the run throws, so later tests keep the real
            // account.
            RequestContext.set(rc);
        }
        assertTrue(out, out.contains("#####executeTenantDTO is null with customerId:" + rc.getTenantId()));
        assertTrue(out, !out.contains("execute commonTask"));
        // Checks that the failed run did not create a tenant for the unused account either.
        assertNull(Services.get(ITenantService.class).getTenantDTO(0L, rc.getTenantId(), other.getAccountId()));
    }
}
