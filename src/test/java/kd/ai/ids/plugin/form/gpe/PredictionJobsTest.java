package kd.ai.ids.plugin.form.gpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.plugin.TestHost;
import kd.bos.context.RequestContext;

/** J38-J47, J35 and the home page's evaluation: schemes on synced datasets, predictions by the GPE engine stand-in, records, result analysis, evaluation. */
public class PredictionJobsTest {

    private static String tag;
    private static int files;
    /** CSV sales history 2024-01-01..10: S1 and S3 in East, S2 in West. */
    private static String salesDs;
    /** Actuals of 2024-01-10..12 and 01-20 (the prediction period is 01-11..01-17). */
    private static String actualsDs;
    /** A sales-order dataset (other fields). */
    private static String bizDs;
    /** A scheme on salesDs that has been executed once, and its record. */
    private static String scheme;
    private static String record;

    private static String last(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        String found = null;
        while (m.find()) {
            found = m.group(1);
        }
        assertTrue(out, found != null);
        return found;
    }

    private static String id(String out) {
        return last(out, "value: id = (\\d+)");
    }

    private static String csvDataset(String content, String... gridEdits) {
        String f = TestHost.file(tag + "-" + (++files) + ".csv", content);
        String src = id(TestHost.run("open ids_gpe_datasource", "set type=csv", "upload attachmentpanelap=" + f,
                "set firstlinecolname=true", "op saveds"));
        List<String> steps = new ArrayList<>(Arrays.asList("open ids_gpe_dataset", "set datasource=" + src));
        steps.addAll(Arrays.asList(gridEdits));
        steps.add(gridEdits.length == 0 ? "op syncdata" : "op saveds");
        return id(TestHost.run(steps.toArray(new String[0])));
    }

    /** J38's input: time, target, prediction object and dimension fields, two algorithms with their parameters. */
    private static List<String> scheme(String dataset, String start, String length) {
        return new ArrayList<>(Arrays.asList("open ids_gpe_scheme", "set dataset=" + dataset, "set", "timefield=fdate",
                "targetfield=qty", "preobjfield=region", "dimfield=store", "algorithm=arima,linearregression", "arimap=1",
                "arimad=1", "arimaq=0", "arimatrend=c", "lrfit_intercept=true", "predictlength=" + length, "validationlength=3",
                "timegranularity=fdate", "predictstartdate=" + start, "op saveds"));
    }

    private static String run(List<String> steps, String... more) {
        steps.addAll(Arrays.asList(more));
        return TestHost.run(steps.toArray(new String[0]));
    }

    @BeforeClass
    public static void data() {
        tag = "p2pr" + System.nanoTime();
        StringBuilder sales = new StringBuilder("fdate,store,region,qty\n");
        for (int i = 0; i < 10; i++) {
            String d = LocalDate.of(2024, 1, 1 + i).toString();
            sales.append(d).append(",S1,East,").append(10 + i).append('\n').append(d).append(",S2,West,").append(50 + i)
                    .append('\n').append(d).append(",S3,East,").append(20 + 2 * i).append('\n');
        }
        salesDs = csvDataset(sales.toString());
        actualsDs = csvDataset("fdate,store,region,qty\n2024-01-10,S1,East,900\n2024-01-11,S1,East,21\n2024-01-11,S3,East,42\n"
                + "2024-01-11,S2,West,61\n2024-01-12,S1,East,22\n2024-01-12,S3,East,44\n2024-01-20,S1,East,900\n");
        JSONObject picked = new JSONObject();
        picked.put("entityNumber", "sm_salorder");
        picked.put("metadata_tag", "{\"fieldInfoList\":[{\"entityNumber\":\"sm_salorder\",\"plainFieldList\":["
                + "{\"fieldKey\":\"billdate\",\"fieldId\":\"billdate\",\"displayName\":\"订单日期\",\"fieldType\":\"date\",\"fieldRole\":\"time\"},"
                + "{\"fieldKey\":\"org_number\",\"fieldId\":\"org.number\",\"displayName\":\"组织\",\"fieldType\":\"string\",\"fieldRole\":\"dim\"},"
                + "{\"fieldKey\":\"billentry_qty\",\"fieldId\":\"billentry.qty\",\"displayName\":\"数量\",\"fieldType\":\"decimal\",\"fieldRole\":\"metric\"}]}]}");
        String bizSrc = id(TestHost.run("open ids_gpe_datasource", "set type=bizobj", "set firstlinecolname=true",
                "closed selectfield " + picked.toJSONString(), "op saveds"));
        bizDs = id(TestHost.run("open ids_gpe_dataset", "set datasource=" + bizSrc, "op syncdata"));
        String out = run(scheme(salesDs, "2024-01-11", "7"), "op execute");
        scheme = id(out);
        record = last(out, "confirm\\[predictRecord-(\\d+)\\]");
    }

    @Test
    public void j38ConfigureAndReopenScheme() {
        String out = run(scheme(salesDs, "2024-01-11", "5"));
        assertTrue(out, out.contains("value: timefieldname = fdate\n"));
        assertTrue(out, out.contains("visible: tabpage_arima = true\nvisible: tabpage_pht = false\nvisible: tabpage_lr = true\n"));
        out = TestHost.run("open ids_gpe_scheme pk=" + id(out));
        for (String line : new String[]{"visible: tabpage_arima = true", "value: timefield = fdate", "value: targetfield = qty",
                "value: preobjfield = region", "value: dimfield = store", "value: predictstartdate = 2024-01-11",
                "value: predictlength = 5", "value: arimap = 1", "value: arimatrend = c", "value: lrfit_intercept = true"}) {
            assertTrue(out, out.contains(line + "\n"));
        }
    }

    @Test
    public void j39SaveSchemeAndFutureDatasetWithOtherKeys() {
        String out = run(scheme(salesDs, "2024-01-11", "7"));
        assertTrue(out, out.contains("success: 保存成功\n"));
        assertTrue(out, out.contains("value: status = C\nvalue: config = 方案配置\n"));
        assertTrue(out, out.contains("\"falgorithm\":[\"arima\",\"linearregression\"],\"falgorithmconfig\":{\"arima\":{\"p\":1,\"q\":0,\"d\":1,"));
        out = TestHost.run("open ids_gpe_scheme pk=" + id(out), "set futuredataset=" + bizDs, "op saveds");
        assertTrue(out, out.contains("> op saveds\nerror: 保存失败，数据集与未来数据集字段标识存在不一致\n"));
    }

    @Test
    public void futureDatasetRoleAndTypeChecks() {
        String roles = csvDataset("fdate,store,region,qty\n2024-01-11,S1,East,1\n", "set csvfieldentryentity.csvfieldrole#2=metric");
        String types = csvDataset("fdate,store,region,qty\n2024-01-11,S1,East,1\n", "set csvfieldentryentity.csvfieldtype#3=decimal");
        String same = csvDataset("fdate,store,region,qty\n2024-01-11,S1,East,1\n", "set csvfieldentryentity.csvdisplayname#3=数量");
        String out = run(scheme(salesDs, "2024-01-11", "7"), "set futuredataset=" + roles, "op saveds",
                "set futuredataset=" + types, "op saveds", "set futuredataset=" + same, "op saveds");
        assertTrue(out, out.contains("error: 保存失败，数据集与未来数据集字段角色存在不一致\n"));
        assertTrue(out, out.contains("error: 保存失败，数据集与未来数据集字段数据类型存在不一致\n"));
        assertTrue(out, out.substring(out.lastIndexOf("> op saveds")).contains("success: 保存成功\n"));
    }

    @Test
    public void j40j42ExecutePredictionAndOpenAnalysis() {
        String out = run(scheme(salesDs, "2024-01-11", "7"), "op execute", "op saveds", "confirm predictRecord=Yes");
        assertTrue(out, out.contains("task start: 预测执行进度\ntask: 0% 成功触发执行...\n"));
        assertTrue(out, out.contains("task end: 100% 执行成功，可前往「预测记录」中查看预测结果\ntask callback: taskcloseback\n"
                + "confirm[predictRecord-"));
        assertTrue(out, out.contains("> op saveds\ntip: “预测结果”的字段“预测模型方案”引用了此数据，不能被修改。\n"));
        assertTrue(out, out.contains("show form: ids_gpe_result_analysis \"\" MainNewTabPage {\"recordId\":"));
        assertTrue(out, out.contains("control: ai_gpe_model_analysis = {\"data\":[{\"x\":[\"2024-01-08\",\"2024-01-09\","));
    }

    @Test
    public void j40j42FailingPredictionShowsTheEngineMessage() {
        String out = run(scheme(salesDs, "2024-01-11", "0"), "op execute");
        assertTrue(out, out.contains("task end: 100% 执行失败 - 预测长度必须大于0\ntask callback: taskcloseback\n"
                + "message: 执行失败 - 预测长度必须大于0\n"));
    }

    @Test
    public void recordPollBranches() {
        String noFile = "92" + (System.nanoTime() % 1000000000L);
        String failed = "93" + (System.nanoTime() % 1000000000L);
        String out = TestHost.run("put ids_gpe_predict_record {\"id\":" + noFile + ",\"executestatus\":\"2\",\"enable\":\"1\"}",
                "job kd.ai.ids.plugin.form.gpe.ExecuteSchemeTask requestId=r1 predictRecordId=" + noFile,
                "put ids_gpe_predict_record {\"id\":" + failed + ",\"executestatus\":\"3\",\"enable\":\"1\"}",
                "job kd.ai.ids.plugin.form.gpe.ExecuteSchemeTask requestId=r2 predictRecordId=" + failed,
                "open ids_gpe_predict_record pk=" + failed, "show");
        assertTrue(out, out.contains("task end: 100% 执行失败 - 无预测结果文件\n"));
        assertTrue(out, out.contains("task end: 100% 执行失败 - 请联系管理员\n"));
        assertTrue(out, out.contains("value: enable = 0\n"));
        assertTrue(out, out.contains("value: failmsg = 执行失败 - 请联系管理员\n"));

        // a stopped task ends a still waiting record as failed
        String waiting = "94" + (System.nanoTime() % 1000000000L);
        TestHost.run("put ids_gpe_predict_record {\"id\":" + waiting + ",\"executestatus\":\"0\",\"enable\":\"1\"}");
        ExecuteSchemeTask task = new ExecuteSchemeTask();
        task.stop();
        Map<String, Object> ps = new HashMap<>();
        ps.put("requestId", "r3");
        ps.put("predictRecordId", Long.parseLong(waiting));
        task.execute(RequestContext.get(), ps);
        assertEquals("执行失败 - 任务被终止", task.getCustomData().get("failMsg"));
        assertTrue(TestHost.run("open ids_gpe_predict_record pk=" + waiting, "show").contains("value: enable = 0\n"));
    }

    @Test
    public void j41ListSchemeRecords() {
        String out = TestHost.run("open ids_gpe_scheme pk=" + scheme, "op predictrecord", "rows billlistap=0", "op resultanalysis");
        assertTrue(out, out.contains("show form: bos_list \"\" MainNewTabPage {\"billFormId\":\"ids_gpe_predict_record\",\"scheme\":"
                + scheme + "}\nlist: ids_gpe_predict_record 1 rows\nrow: list#0 {id=" + record + ", number=RECORD-"));
        assertTrue(out, out.contains("show form: ids_gpe_result_analysis \"结果分析-RECORD-"));
    }

    @Test
    public void j43ViewRecord() {
        String out = TestHost.run("open ids_gpe_predict_record pk=" + record, "tab tabap.tabfieldlist");
        assertTrue(out, out.contains("value: executestatus = 2\n"));
        assertTrue(out, out.contains("columns: datagridap = fdate fdate, region region, store store, qty qty, qty_arima qty_ARIMA, "
                + "qty_linearregression qty_线性回归\n"));
        assertTrue(out, out.contains("\"fdate\":\"2024-01-10\",\"region\":\"East\",\"store\":\"S3\",\"qty\":\"38\","));
        assertTrue(out, out.contains("row: csvfieldentryentity#5 {csvfieldkey=qty_linearregression, csvdisplayname=qty_线性回归, "
                + "csvfieldtype=int, csvfieldrole=metric}\n"));
    }

    @Test
    public void j44AnalyseResultsAndRefreshWithFilters() {
        String out = TestHost.run("open ids_gpe_result_analysis recordId=" + record, "set mulcombo_store=S3", "click btnrefresh");
        // first object East by default: S1 + S3 summed per day, in date order
        assertTrue(out, out.contains("value: combo_region = East\n"));
        assertTrue(out, out.contains("\"seq\":\"实际qty\",\"2024-01-08\":51.00,\"2024-01-09\":54.00,\"2024-01-10\":57.00}"));
        assertTrue(out, out.contains("\"value\":[34,36,38,40,"));
        assertTrue(out, out.contains("\"seq\":\"qty_ARIMA绝对百分比误差\",\"2024-01-08\":"));
        assertTrue(out, out.contains("\"seq\":\"实际qty\",\"2024-01-08\":34.00,\"2024-01-09\":36.00,\"2024-01-10\":38.00}"));
    }

    @Test
    public void resultAnalysisNeedsTargetAndAlgorithm() {
        String out = TestHost.run("open ids_gpe_result_analysis recordId=" + record, "set mulcombotargetfield=null", "click btnrefresh",
                "set mulcombotargetfield=qty", "set mulcomboalgorithm=null", "click btnrefresh");
        assertTrue(out, out.contains("> click btnrefresh\ntip: 请选择预测目标\n"));
        assertTrue(out, out.contains("> click btnrefresh\ntip: 请选择预测算法\n"));
    }

    @Test
    public void j45EvaluateFromHomePage() {
        String out = TestHost.run("open ids_gpe_homepage", "custom gpehomepage menuClick {\"formId\":\"ids_gpe_pre_evaluation\"}",
                "set predictrecord=" + record, "set evaluationdataset=" + actualsDs, "click btnok");
        assertTrue(out, out.contains("value: evaluationperiod = [2024-01-11 ~ 2024-01-17]\n"));
        assertTrue(out, out.contains("show form: ids_gpe_result_analysis \"预测评估-RECORD-"));
        // only the actuals inside the prediction period are kept (01-10 and 01-20 are not)
        assertTrue(out, out.contains("\"seq\":\"评估-实际qty\",\"2024-01-11\":63.00,\"2024-01-12\":66.00}"));
        // |60 - 63| / 63 and |63 - 66| / 66 (ARIMA continues the East line 51, 54, 57)
        assertTrue(out, out.contains("\"seq\":\"评估-qty_ARIMA绝对百分比误差\",\"2024-01-11\":4.800,\"2024-01-12\":4.500}"));
    }

    @Test
    public void evaluationDatasetChecks() {
        String outside = csvDataset("fdate,store,region,qty\n2023-12-01,S1,East,5\n2024-01-10,S3,East,6\n");
        String out = TestHost.run("open ids_gpe_pre_evaluation recordId=" + record, "set evaluationdataset=" + bizDs,
                "set evaluationdataset=" + outside, "click btnok");
        assertTrue(out, out.contains("error: 评估数据集和预测模型方案数据集字段标识存在不一致\n"));
        assertTrue(out, out.contains("> click btnok\ntip: 评估数据集时间范围至少包含预测结果评估周期中的一个预测日期\n"));
        assertFalse(out, out.contains("close: ids_gpe_pre_evaluation"));
    }

    @Test
    public void j35j46j47ExtractEvaluationDatasetFromSalesOrders() {
        String start = LocalDate.now().minusDays(20).toString();
        String out = TestHost.run("open ids_gpe_scheme", "set dataset=" + bizDs, "set timefield=billdate", "set", "targetfield=billentry_qty",
                "preobjfield=org_number", "algorithm=linearregression", "lrfit_intercept=true", "predictlength=7", "validationlength=0",
                "predictstartdate=" + start, "op saveds", "op execute", "taskclick", "op evaluation", "click btn_load_evaluation_ds",
                "click btnok");
        assertTrue(out, out.contains("value: timegranularity = fdate\n"));
        // the start defaults to the day after the newest order (the sample orders end today)
        assertTrue(out, out.contains("value: timefieldname = 订单日期\nvalue: predictstartdate = " + LocalDate.now().plusDays(1) + "\n"));
        assertTrue(out, out.contains("> taskclick\nshow form: ids_gpe_predict_record \"\" Modal {\"pkId\":"));
        assertTrue(out, out.contains("task end: 50% 抽取评估数据集 - 执行成功\n"));
        assertTrue(out, out.contains("value: evaluationdataset = "));
        assertTrue(out, out.contains("-评估\n"));
        assertTrue(out, out.contains("show form: ids_gpe_result_analysis \"预测评估-RECORD-"));
        assertTrue(out, out.contains("\"seq\":\"评估-实际数量\","));
    }
}
