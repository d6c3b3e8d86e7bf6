/*
 * Drives the sales-forecast forms through TestHost command scripts and checks the text transcript
 * each run returns, along with ids_sf_scheme records loaded back through
 * BusinessDataServiceHelper. The class setup opens the app home once so every test runs for that
 * tenant. Each test then builds its own command list, mostly starting from the scheme wizard.
 * Unique names from System.nanoTime and the shared LENGTH counter keep saved schemes apart,
 * because saving rejects both a repeated name and a repeated configuration.
 */
package kd.ai.ids.plugin.form.sf.std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.ai.ids.plugin.TestHost;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J53-J62, J65, J66, J68, J71, J14: the sales-forecast forms for a tenant that has no sub-service (trial check). */
public class SalesForecastFormsTest {

    /**
     * Opens the wizard at step 1 in edit mode. Two "click btnnext" commands after it reach step 3,
     * where the scheme can be named and saved.
     */
    private static final String WIZARD = "open ids_sf_std_scheme_config canEdit=true";
    /** Each saved scheme gets its own prediction length, so no two configurations match. */
    private static final AtomicInteger LENGTH = new AtomicInteger(100 + (int) (System.nanoTime() % 100000));

    @BeforeClass
    public static void tenant() {
        // Runs once before any test. Opening the app home sets up the tenant that the later form
        // checks depend on.
        TestHost.run("open ids_apphome");
    }

    private static String name() {
        // The nanoTime suffix gives each call a distinct name, so a save is not rejected as a
        // duplicate of a scheme saved by another test or an earlier run.
        return "方案" + System.nanoTime();
    }

    /** Steps that run the wizard to step 3 with this name and a configuration of its own. */
    private static String[] step3(String name) {
        // incrementAndGet gives every call the next prediction length, for example 150 and then
        // 151. Two schemes built this way therefore never share a configuration, even though the
        // other wizard values stay at their defaults.
        return new String[]{WIZARD, "click btnnext", "click btnnext", "set tfschemename=" + name,
            "set stepperfpredictlength=" + LENGTH.incrementAndGet()};
    }

    private static DynamicObject scheme(String name) {
        // Finds the saved scheme by name. The name is unique because it came from name().
        return BusinessDataServiceHelper.loadSingle("ids_sf_scheme", new QFilter("name", "=", name).toArray());
    }

    @Test
    public void listShowsOnlyOnlineSchemesWithoutSubService() {
        // One run produces a single transcript for all of its commands, so the wizard's own output
        // comes before the app-config output.
        String out = TestHost.run(step3(name()), "click btnsave", "open ids_sf_std_app_config");
        // Cuts the transcript at the last "> open", which is the app-config form. This stops text
        // from the earlier wizard steps from satisfying or breaking the checks below.
        out = out.substring(out.lastIndexOf("> open"));
        assertTrue(out, out.contains("visible: cardflexnewscheme = false"));
        // The scheme saved a moment ago is not online, so the list shows no entry rows at all.
        assertFalse(out, out.contains("entryentity"));
    }

    @Test
    public void addOpensEditableWizard() {
        String out = TestHost.run("open ids_sf_std_app_config", "click vectorapadd");
        // The add button opens the wizard in a new tab with canEdit true, and the data source
        // defaults to sm_salorder.
        assertTrue(out, out.contains("show form: ids_sf_std_scheme_config \"应用配置-预测方案\" MainNewTabPage {\"canEdit\":true}"));
        assertTrue(out, out.contains("value: combodatasource = sm_salorder"));
    }

    @Test
    public void objectRangeOpensAndEndsAtOnlineCheck() {
        String out = TestHost.run("open ids_sf_std_app_config", "click vectorapconfig");
        assertTrue(out, out.contains("show form: ids_sf_std_pre_obj_conf \"配置预测对象范围\" MainNewTabPage"));
        // The object-range form is shown and then its open is cancelled, because the online check
        // fails for this tenant.
        assertTrue(out, out.contains("cancel: open ids_sf_std_pre_obj_conf"));
    }

    @Test
    public void step1ModelNodeRewritesEntityFields() {
        // Picking the billentry node in the model tree rewrites the entity and table labels. The
        // entity-field list opened afterwards then has 26 rows.
        String out = TestHost.run(WIZARD, "node treeviewapmodel=sm_sm_salorder_billentry", "open bos_list billFormId=ids_entity_field");
        assertTrue(out, out.contains("control: labelapentitybaseinfo = 业务对象：物料明细(billentry)"));
        assertTrue(out, out.contains("control: labelaptablebaseinfo = 表名：sm_salorder_billentry"));
        assertTrue(out, out.contains("list: ids_entity_field 26 rows"));
    }

    @Test
    public void step2CountsSampleDataAndScoresSalesOrders() {
        String out = TestHost.run(WIZARD, "click btnnext");
        // Entering step 2 counts the sample data: 3 business orgs, 2 material groups, 6 materials,
        // 4 customers and 120 orders.
        assertTrue(out, out.contains("control: labelapbizorgcount = 3"));
        assertTrue(out, out.contains("control: labelapmaterialgroupcount = 2"));
        assertTrue(out, out.contains("control: labelapmaterialcount = 6"));
        assertTrue(out, out.contains("control: labelapcustomercount = 4"));
        assertTrue(out, out.contains("control: labelapordercount = 120"));
        // dispersion 88.9, no outliers, nothing missing, 120 of 1000 rows: (88.9 + 100 + 100 + 12) / 4
        assertTrue(out, out.contains("control: customcontrolap = {\"Score\":75.2,"));
        // Dispersion is the only check scoring below 100 apart from the row-volume term, which is
        // why the overall score drops to 75.2.
        assertTrue(out, out.contains("\"name\":\"数据离散度检测\",\"score\":88.9}"));
    }

    @Test
    public void step3LastDimensionLimitsValueTypes() {
        // Setting materialgroup as the last product dimension limits which value types can be
        // chosen.
        String out = TestHost.run(WIZARD, "click btnnext", "click btnnext", "set radiogroupproductdim=materialgroup");
        assertTrue(out, out.contains("enable: btnsave = true"));
        // The check starts from the set command, so the hidden qty and the switch to amount are
        // proven to be results of the change and not of the initial form load.
        String change = out.substring(out.indexOf("> set radiogroupproductdim"));
        assertTrue(change, change.contains("visible: qty = false"));
        assertTrue(change, change.contains("value: radiogroupvaluetype = amount"));
    }

    @Test
    public void saveSchemeChecksNameOrgDimAndDuplicates() {
        String name = name();
        // The first save has no name, which triggers the name tip. The org dimension is then
        // cleared before the second save, which triggers the org-dimension tip. Both tips appear
        // in one transcript.
        String out = TestHost.run(WIZARD, "click btnnext", "click btnnext", "click btnsave", "set tfschemename=" + name,
                "set mulcomboorgdim=", "click btnsave");
        assertTrue(out, out.contains("tip: 方案名称不能为空"));
        assertTrue(out, out.contains("tip: 请按要求填写“组织维度”。"));
        // A fresh length so that this save's configuration is new and the save succeeds.
        int length = LENGTH.incrementAndGet();
        out = TestHost.run(WIZARD, "click btnnext", "click btnnext", "set tfschemename=" + name,
                "set stepperfpredictlength=" + length, "click btnsave");
        assertTrue(out, out.contains("visible: flexsaveresult = true"));
        DynamicObject scheme = scheme(name);
        // A newly saved scheme has status "C" and is not enabled.
        assertEquals("C", scheme.getString("status"));
        assertFalse(scheme.getBoolean("enable"));
        assertTrue(scheme.getString("config_tag"), scheme.getString("config_tag").contains("\"fpredictlength\":" + length));
        // Throws NumberFormatException, and so fails the test, unless the generated scheme number
        // is a plain integer.
        Integer.parseInt(scheme.getString("number"));

        // Reuses the saved name with a new length, so only the duplicate-name check can reject
        // this save.
        out = TestHost.run(step3(name), "click btnsave");
        assertTrue(out, out.contains("error: 方案名称已存在"));
        // Uses a new name but the same length as the saved scheme. With the other values at their
        // defaults, the configuration matches and the duplicate-configuration error fires.
        out = TestHost.run(WIZARD, "click btnnext", "click btnnext", "set tfschemename=" + name(),
                "set stepperfpredictlength=" + length, "click btnsave");
        assertTrue(out, out.contains("error: 方案配置已存在，无需重复添加"));
    }

    @Test
    public void enableSavesFlagAndShowsServerAnswer() {
        String name = name();
        // Enabling a scheme for a tenant without a sub-service returns an error from the server.
        String out = TestHost.run(step3(name), "click btnsave", "click btnenable");
        assertTrue(out, out.contains("error: 应用未订阅，子服务不存在"));
        // The enable flag is still stored even though the server rejected the request.
        assertTrue(scheme(name).getBoolean("enable"));
    }

    @Test
    public void formsBehindOnlineCheckCancelOpen() {
        String out = TestHost.run("open ids_sf_std_exec_process appId=\"2001\"", "open ids_sale_forecast_home",
                "open ids_sf_std_model_analysis fschemeid=\"1\"", "open ids_sf_std_pre_detail fschemeid=\"1\"",
                "open ids_sf_std_pre_obj_conf fschemeid=\"1\"");
        // Each of the five forms must be cancelled by the online check, and none of the opens may
        // throw.
        for (String form : new String[] {"ids_sf_std_exec_process", "ids_sale_forecast_home", "ids_sf_std_model_analysis",
                "ids_sf_std_pre_detail", "ids_sf_std_pre_obj_conf"}) {
            assertTrue(out, out.contains("cancel: open " + form));
        }
        assertFalse(out, out.contains("exception"));
    }

    @Test
    public void modelExplainFillsLabelsAndShowsOnlyNamedDimensions() {
        // The org dimension name is passed but no influence factor is, so only the org-dimension
        // panel shows. The empty subServiceId leaves the algorithm entry unfilled.
        String out = TestHost.run("open ids_predict_model_explain subServiceId=\"\" fmodeltypeid=\"1\" fmodeltypeidName=\"方案一\""
                + " orgDimName=\"销售组织\" predictPeriodName=\"周\"");
        assertTrue(out, out.contains("control: labelfmodeltypeidfname = 方案一"));
        assertTrue(out, out.contains("visible: flexorgdim = true"));
        assertTrue(out, out.contains("visible: flexinfluencefactor = false"));
        assertFalse(out, out.contains("algorithmentryentity"));
        assertFalse(out, out.contains("exception"));
    }

    @Test
    public void modelExplainOpensWithoutIdsTenant() {
        String tenantId = RequestContext.get().getTenantId();
        // Switches to a fresh tenant id that has no ids tenant record. The form must still open
        // and fill its label.
        RequestContext.get().setTenantId("explain_new_" + System.nanoTime());
        try {
            String out = TestHost.run("open ids_predict_model_explain subServiceId=\"\" fmodeltypeid=\"1\" fmodeltypeidName=\"方案一\"");
            assertTrue(out, out.contains("control: labelfmodeltypeidfname = 方案一"));
            assertFalse(out, out.contains("exception"));
        } finally {
            // Restores the original tenant id even if an assertion fails, so later tests still run
            // for the app-home tenant.
            RequestContext.get().setTenantId(tenantId);
        }
    }
}
