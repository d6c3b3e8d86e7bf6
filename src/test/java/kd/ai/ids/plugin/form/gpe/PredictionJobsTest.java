/*
 * Runs the prediction workflow through TestHost scripts: schemes on synced datasets, execution
 * into prediction records, result analysis, and evaluation against actual figures. A @BeforeClass
 * method builds shared fixtures once, namely a sales-history dataset, an actuals dataset, a
 * business-object dataset and one executed scheme with its record, and most tests read these
 * static fields rather than making their own. Other tests insert records directly with
 * TestHost.put to reach the failure branches of the polling task and the empty states of the
 * analysis forms. Each assertion matches a fragment of the transcript that TestHost returns.
 */
package kd.ai.ids.plugin.form.gpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.ai.ids.plugin.TestHost;
import kd.bos.context.RequestContext;

/** J38-J47, J35 and the home page's evaluation: schemes on synced datasets, predictions by the GPE engine stand-in, records, result analysis, evaluation. */
public class PredictionJobsTest {

    /**
     * Run-unique prefix for every file name, so repeated runs against the same host never reuse a
     * name.
     */
    private static String tag;
    /**
     * Counter appended to tag; each dataset or source built here takes the next value, which keeps
     * file names distinct within one run.
     */
    private static int files;
    /** CSV sales history 2024-01-01..10: S1 and S3 in East, S2 in West. */
    private static String salesDs;
    /** Actuals of 2024-01-10..12 and 01-20 (the prediction period is 01-11..01-17). */
    private static String actualsDs;
    /** A sales-order dataset (other fields). */
    private static String bizDs;
    /** A scheme on salesDs executed once (then saved again and its result analysis opened), and its record. */
    private static String executed;
    /**
     * Id of the executed scheme; after execution it is referenced by its record, so saving it
     * again is refused.
     */
    private static String scheme;
    /**
     * Id of the record produced by executing the scheme, read from the confirm prompt.
     */
    private static String record;

    /**
     * Builds a synced dataset from CSV text under a fresh tag-N name.
     */
    private static String csvDataset(String content) {
        return TestHost.csvDataset(tag + "-" + (++files), content);
    }

    /** A saved (not synced) dataset of a CSV source, with one grid edit. */
    private static String editedDataset(String content, String gridEdit) {
        // Unlike csvDataset, this stops at a saved source and a saved dataset without syncing, so
        // the one grid edit is what the scheme's future-dataset checks compare.
        String src = TestHost.csvSource(tag + "-" + (++files), content);
        return TestHost.id(TestHost.run("open ids_gpe_dataset", "set datasource=" + src, gridEdit, "op saveds"));
    }

    /** J38's input on salesDs: time, target, prediction object and dimension fields, two algorithms with their parameters; saved. */
    private static String[] scheme(String length) {
        // Two algorithms with ARIMA p=1, d=1, q=0 and a linear regression with intercept;
        // validation length 3 before a start on the eleventh makes the analysis chart begin three
        // days earlier, on the eighth.
        return TestHost.scheme(salesDs, "timefield=fdate", "targetfield=qty", "preobjfield=region", "dimfield=store",
                "algorithm=arima,linearregression", "arimap=1", "arimad=1", "arimaq=0", "arimatrend=c", "lrfit_intercept=true",
                "predictlength=" + length, "validationlength=3", "timegranularity=fdate", "predictstartdate=2024-01-11", "op saveds");
    }

    /**
     * Runs once before every test in the class; all static fixtures are filled here.
     */
    @BeforeClass
    public static void data() {
        tag = "p2pr" + System.nanoTime();
        // Ten days, three stores a day: S1 gives 10+i, S2 gives 50+i and S3 gives 20+2i, so East
        // (S1 plus S3) sums to 30+3i, which is 51, 54, 57 on days i=7, 8, 9.
        StringBuilder sales = new StringBuilder("fdate,store,region,qty\n");
        for (int i = 0; i < 10; i++) {
            String d = LocalDate.of(2024, 1, 1 + i).toString();
            sales.append(d).append(",S1,East,").append(10 + i).append('\n').append(d).append(",S2,West,").append(50 + i)
                    .append('\n').append(d).append(",S3,East,").append(20 + 2 * i).append('\n');
        }
        salesDs = csvDataset(sales.toString());
        // The rows dated the tenth and the twentieth, with qty 900, lie outside the seven-day
        // prediction period and must be ignored by evaluation; the others give East totals of
        // 21+42=63 and 22+44=66.
        actualsDs = csvDataset("fdate,store,region,qty\n2024-01-10,S1,East,900\n2024-01-11,S1,East,21\n2024-01-11,S3,East,42\n"
                + "2024-01-11,S2,West,61\n2024-01-12,S1,East,22\n2024-01-12,S3,East,44\n2024-01-20,S1,East,900\n");
        // Three picked fields (a date as time, an org number as dimension and a quantity as
        // metric), giving a dataset whose field keys differ from the CSV datasets.
        String bizSrc = TestHost.bizSource(TestHost.field("billdate", "billdate", "订单日期", "date", "time"),
                TestHost.field("org_number", "org.number", "组织", "string", "dim"),
                TestHost.field("billentry_qty", "billentry.qty", "数量", "decimal", "metric"));
        bizDs = TestHost.id(TestHost.run("open ids_gpe_dataset", "set datasource=" + bizSrc, "op syncdata"));
        // Executes, tries a save that the new record blocks, then answers Yes to opening the
        // record's analysis; the whole transcript is kept for the execution assertions.
        executed = TestHost.run(scheme("7"), "op execute", "op saveds", "confirm predictRecord=Yes");
        // Only the output before execution is searched, so the id read is the scheme's, not one
        // produced later in the run.
        scheme = TestHost.id(executed.substring(0, executed.indexOf("> op execute")));
        // The record id appears in the confirm prompt key predictRecord-N.
        record = TestHost.last(executed, "confirm\\[predictRecord-(\\d+)\\]");
    }

    @Test
    public void j38j39ConfigureSaveAndReopenScheme() {
        // A length of 5 distinguishes this scheme from the fixture's 7 when it is reopened below.
        String out = TestHost.run(scheme("5"));
        assertTrue(out, out.contains("value: timefieldname = fdate\n"));
        assertTrue(out, out.contains("visible: tabpage_arima = true\nvisible: tabpage_pht = false\nvisible: tabpage_lr = true\n"));
        assertTrue(out, out.contains("success: 保存成功\n"));
        assertTrue(out, out.contains("value: status = C\nvalue: config = 方案配置\n"));
        assertTrue(out, out.contains("\"falgorithm\":[\"arima\",\"linearregression\"],\"falgorithmconfig\":{\"arima\":{\"p\":1,\"q\":0,\"d\":1,"));
        out = TestHost.run("open ids_gpe_scheme pk=" + TestHost.id(out));
        // Reopening must restore each configured field, algorithm tab and parameter from the
        // stored config.
        for (String line : new String[]{"visible: tabpage_arima = true", "value: timefield = fdate", "value: targetfield = qty",
                "value: preobjfield = region", "value: dimfield = store", "value: predictstartdate = 2024-01-11",
                "value: predictlength = 5", "value: arimap = 1", "value: arimatrend = c", "value: lrfit_intercept = true"}) {
            assertTrue(out, out.contains(line + "\n"));
        }
    }

    @Test
    public void futureDatasetFieldChecks() {
        String row = "fdate,store,region,qty\n2024-01-11,S1,East,1\n";
        // Columns are fdate, store, region, qty: index 2 (region) changes role, index 3 (qty)
        // changes type, and the last edit changes only qty's display name.
        String roles = editedDataset(row, "set csvfieldentryentity.csvfieldrole#2=metric");
        String types = editedDataset(row, "set csvfieldentryentity.csvfieldtype#3=decimal");
        String same = editedDataset(row, "set csvfieldentryentity.csvdisplayname#3=数量");
        // Each future dataset is saved in turn: bizDs differs in field keys, roles in a role,
        // types in a data type, and same only in a display name, which is not compared, so the
        // final save succeeds.
        String out = TestHost.run(scheme("7"), "set futuredataset=" + bizDs, "op saveds", "set futuredataset=" + roles, "op saveds",
                "set futuredataset=" + types, "op saveds", "set futuredataset=" + same, "op saveds");
        assertTrue(out, out.contains("> op saveds\nerror: 保存失败，数据集与未来数据集字段标识存在不一致\n"));
        assertTrue(out, out.contains("error: 保存失败，数据集与未来数据集字段角色存在不一致\n"));
        assertTrue(out, out.contains("error: 保存失败，数据集与未来数据集字段数据类型存在不一致\n"));
        assertTrue(out, out.substring(out.lastIndexOf("> op saveds")).contains("success: 保存成功\n"));
    }

    @Test
    public void j40j42ExecutePredictionAndOpenAnalysis() {
        // Execution reports progress as a task that starts at 0% and ends at 100% with a callback,
        // followed by a confirm to open the record.
        assertTrue(executed, executed.contains("task start: 预测执行进度\ntask: 0% 成功触发执行...\n"));
        assertTrue(executed, executed.contains("task end: 100% 执行成功，可前往「预测记录」中查看预测结果\n"
                + "task callback: taskcloseback\nconfirm[predictRecord-"));
        // The scheme now has a record pointing at it, so saving it again is refused.
        assertTrue(executed, executed.contains("> op saveds\ntip: “预测结果”的字段“预测模型方案”引用了此数据，不能被修改。\n"));
        assertTrue(executed, executed.contains("show form: ids_gpe_result_analysis \"\" MainNewTabPage {\"recordId\":"));
        // The chart's x axis starts three days before the prediction start because of
        // validationlength=3.
        assertTrue(executed, executed.contains("control: ai_gpe_model_analysis = {\"data\":[{\"x\":[\"2024-01-08\","));
        String shown = TestHost.run("open ids_gpe_predict_record pk=" + record, "show");
        // createtime must begin with a four-digit year and timecomsuming must be digits followed
        // by a unit.
        assertTrue(shown, shown.matches("(?s).*value: createtime = \\d{4}-.*value: timecomsuming = \\d+\\D+\n.*"));
    }

    @Test
    public void xgbRegressorWithUntouchedParametersSavesAndPredicts() {
        // Only the algorithm is chosen; the parameter tab is left as it is, and the stored config
        // must still carry defaults such as grow_policy 0.
        String out = TestHost.run(TestHost.scheme(salesDs, "timefield=fdate", "targetfield=qty", "preobjfield=store",
                "algorithm=xgbregressor", "predictlength=3", "validationlength=2", "timegranularity=fdate",
                "predictstartdate=2024-01-11", "op saveds"), "op execute");
        assertTrue(out, out.contains("\"xgbregressor\":{\"grow_policy\":0,"));
        assertTrue(out, out.contains("task end: 100% 执行成功，可前往「预测记录」中查看预测结果\n"));
    }

    @Test
    public void j40j42FailingPredictionShowsTheEngineMessage() {
        // A prediction length of 0 comes back from the engine as a failure whose message is shown
        // both in the task end and as a message.
        String out = TestHost.run(scheme("0"), "op execute");
        assertTrue(out, out.contains("task end: 100% 执行失败 - 预测长度必须大于0\ntask callback: taskcloseback\n"
                + "message: 执行失败 - 预测长度必须大于0\n"));
    }

    @Test
    public void recordPollBranches() {
        // Status 2 without an attachment means the run finished but has no result file; status 3
        // means the run failed.
        String noFile = TestHost.put("ids_gpe_predict_record", "{\"executestatus\":\"2\",\"enable\":\"1\"}");
        String failed = TestHost.put("ids_gpe_predict_record", "{\"executestatus\":\"3\",\"enable\":\"1\"}");
        String out = TestHost.run("job kd.ai.ids.plugin.form.gpe.ExecuteSchemeTask requestId=r1 predictRecordId=" + noFile,
                "job kd.ai.ids.plugin.form.gpe.ExecuteSchemeTask requestId=r2 predictRecordId=" + failed,
                "open ids_gpe_predict_record pk=" + failed, "show");
        // Both branches end the task at 100% with their own failure text; the failed record is
        // then disabled and keeps the text in failmsg.
        assertTrue(out, out.contains("task end: 100% 执行失败 - 无预测结果文件\n"));
        assertTrue(out, out.contains("task end: 100% 执行失败 - 请联系管理员\n"));
        assertTrue(out, out.contains("value: enable = 0\n"));
        assertTrue(out, out.contains("value: failmsg = 执行失败 - 请联系管理员\n"));

        // a stopped task ends a still waiting record as failed
        String waiting = TestHost.put("ids_gpe_predict_record", "{\"executestatus\":\"0\",\"enable\":\"1\"}");
        // stop() before execute() makes the task's first poll see a stopped task; the record is
        // still waiting (status 0), so it is closed as failed with the terminated message.
        ExecuteSchemeTask task = new ExecuteSchemeTask();
        task.stop();
        Map<String, Object> ps = new HashMap<>();
        ps.put("requestId", "r3");
        ps.put("predictRecordId", Long.parseLong(waiting));
        task.execute(RequestContext.get(), ps);
        // The failure text is handed back through the task's custom data under failMsg.
        assertEquals("执行失败 - 任务被终止", task.getCustomData().get("failMsg"));
        assertTrue(TestHost.run("open ids_gpe_predict_record pk=" + waiting, "show").contains("value: enable = 0\n"));
    }

    @Test
    public void recordWhoseResultFileHasNoLinkFails() {
        // An attachment row with a name but no stored file.
        String noLink = TestHost.put("ids_gpe_attachment", "{\"name\":\"" + tag + ".csv\"}");
        String rec = TestHost.put("ids_gpe_predict_record", "{\"executestatus\":\"2\",\"enable\":\"1\",\"attachmentid\":" + noLink + "}");
        String out = TestHost.run("job kd.ai.ids.plugin.form.gpe.ExecuteSchemeTask requestId=r4 predictRecordId=" + rec,
                "open ids_gpe_predict_record pk=" + rec, "show");
        // Pointing at an attachment without a file counts the same as having no result file at
        // all.
        assertTrue(out, out.contains("task end: 100% 执行失败 - 无预测结果文件\n"));
        assertTrue(out, out.contains("value: enable = 0\n"));
    }

    @Test
    public void j41ListSchemeRecords() {
        // From the scheme, the record list is opened filtered by this scheme, its first row is
        // selected and its analysis is opened.
        String out = TestHost.run("open ids_gpe_scheme pk=" + scheme, "op predictrecord", "rows billlistap=0", "op resultanalysis");
        // Only the fixture's execution produced a record for this scheme, so the list holds
        // exactly one row.
        assertTrue(out, out.contains("show form: bos_list \"\" MainNewTabPage {\"billFormId\":\"ids_gpe_predict_record\",\"scheme\":"
                + scheme + "}\nlist: ids_gpe_predict_record 1 rows\nrow: list#0 {id=" + record + ", number=RECORD-"));
        assertTrue(out, out.contains("show form: ids_gpe_result_analysis \"结果分析-RECORD-"));
    }

    @Test
    public void j43ViewRecord() {
        String out = TestHost.run("open ids_gpe_predict_record pk=" + record, "tab tabap.tabfieldlist");
        assertTrue(out, out.contains("value: executestatus = 2\n"));
        // Result columns are the dataset fields plus one column per algorithm, keyed
        // target_algorithm; their display names use the algorithm's display name.
        assertTrue(out, out.contains("columns: datagridap = fdate fdate, region region, store store, qty qty, qty_arima qty_ARIMA, "
                + "qty_linearregression qty_线性回归\n"));
        // S3's actual on the tenth is 20+2*9 = 38.
        assertTrue(out, out.contains("\"fdate\":\"2024-01-10\",\"region\":\"East\",\"store\":\"S3\",\"qty\":\"38\","));
        // Index 5 is the sixth column, the linear-regression result, typed int with role metric
        // like qty.
        assertTrue(out, out.contains("row: csvfieldentryentity#5 {csvfieldkey=qty_linearregression, csvdisplayname=qty_线性回归, "
                + "csvfieldtype=int, csvfieldrole=metric}\n"));
    }

    /** A result file with a column that is no field of the scheme, before the scheme's columns. */
    @Test
    public void j43j44ColumnsOutsideTheSchemeAreSkipped() {
        // note is not a field of the scheme and sits before region, so the grid and the analysis
        // must skip it while keeping the later columns aligned.
        String file = TestHost.csvFile(tag + "-x", "fdate,note,region,store,qty,qty_arima,qty_linearregression\n2024-01-11,n1,East,S1,5,6,7\n");
        String rec = TestHost.put("ids_gpe_predict_record", "{\"scheme\":" + TestHost.id(TestHost.run(scheme("7"))) + ",\"attachmentid\":" + file + "}");
        String out = TestHost.run("open ids_gpe_predict_record pk=" + rec);
        assertTrue(out, out.contains("{\"rk\":0,\"seq\":1,\"fdate\":\"2024-01-11\",\"region\":\"East\",\"store\":\"S1\",\"qty\":\"5\","
                + "\"qty_arima\":\"6\",\"qty_linearregression\":\"7\"}"));
        out = TestHost.run("open ids_gpe_result_analysis recordId=" + rec);
        // Actuals and predictions in the analysis are shown with two decimals.
        assertTrue(out, out.contains("\"seq\":\"实际qty\",\"2024-01-11\":5.00}"));
        assertTrue(out, out.contains("\"seq\":\"qty_ARIMA\",\"2024-01-11\":6.00}"));
    }

    @Test
    public void j44AnalyseResultsRefreshWithFiltersAndNeedTargetAndAlgorithm() {
        // Filtering to store S3 and refreshing changes the series; then clearing the target, and
        // afterwards the algorithm, must each block the refresh.
        String out = TestHost.run("open ids_gpe_result_analysis recordId=" + record, "set mulcombo_store=S3", "click btnrefresh",
                "set mulcombotargetfield=null", "click btnrefresh", "set mulcombotargetfield=qty", "set mulcomboalgorithm=null", "click btnrefresh");
        // first object East by default: S1 + S3 summed per day, in date order
        assertTrue(out, out.contains("value: combo_region = East\n"));
        // Without a filter, East's actuals are S1 plus S3: 51, 54 and 57 on the three validation
        // days.
        assertTrue(out, out.contains("\"seq\":\"实际qty\",\"2024-01-08\":51.00,\"2024-01-09\":54.00,\"2024-01-10\":57.00}"));
        // With store S3 alone the chart follows 20+2i, rising by 2 from 34.
        assertTrue(out, out.contains("\"value\":[34,36,38,40,"));
        assertTrue(out, out.contains("\"seq\":\"qty_ARIMA绝对百分比误差\",\"2024-01-08\":"));
        // After the S3 filter the actual row drops to S3 only: 34, 36, 38.
        assertTrue(out, out.contains("\"seq\":\"实际qty\",\"2024-01-08\":34.00,\"2024-01-09\":36.00,\"2024-01-10\":38.00}"));
        assertTrue(out, out.contains("> click btnrefresh\ntip: 请选择预测目标\n"));
        assertTrue(out, out.contains("> click btnrefresh\ntip: 请选择预测算法\n"));
    }

    @Test
    public void j44RefreshNeedsAPredictionObject() {
        // Clearing the prediction object's combo is checked before anything else when refreshing.
        String out = TestHost.run("open ids_gpe_result_analysis recordId=" + record, "set combo_region=null", "click btnrefresh");
        assertTrue(out, out.contains("> click btnrefresh\ntip: 请选择预测对象\n"));
    }

    /** A record whose result file is missing, and a failed record, which has none. */
    @Test
    public void j43j44RecordsWithoutAResultFileShowTheEmptyPanels() {
        // A separate scheme, so the inserted records don't add rows to the fixture scheme's record
        // list.
        String other = TestHost.id(TestHost.run(scheme("7")));
        String noFile = TestHost.put("ids_gpe_attachment", "{\"name\":\"" + tag + "-n.csv\"}");
        String missing = TestHost.put("ids_gpe_predict_record", "{\"scheme\":" + other + ",\"attachmentid\":" + noFile + "}");
        String failed = TestHost.put("ids_gpe_predict_record", "{\"scheme\":" + other + ",\"executestatus\":\"3\"}");
        // A missing file must show the empty panel instead of raising an exception.
        String out = TestHost.run("open ids_gpe_result_analysis recordId=" + missing);
        assertTrue(out, out.contains("visible: flexempty = true\n") && !out.contains("exception"));
        // A failed record (status 3) has no file, so both the analysis and the record's preview
        // show their empty panels.
        out = TestHost.run("open ids_gpe_result_analysis recordId=" + failed, "open ids_gpe_predict_record pk=" + failed);
        assertTrue(out, out.contains("visible: flexempty = true\n") && out.contains("visible: flexpreviewempty = true\n"));
        assertFalse(out, out.contains("exception"));
    }

    @Test
    public void j45EvaluateFromHomePage() {
        // Picking the fixture record fills the evaluation period from its start and length: seven
        // days from the eleventh.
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
        // Neither date falls in the seven-day prediction period, so the dataset passes the field
        // check but fails the date-range check.
        String outside = csvDataset("fdate,store,region,qty\n2023-12-01,S1,East,5\n2024-01-10,S3,East,6\n");
        String out = TestHost.run("open ids_gpe_pre_evaluation recordId=" + record, "set evaluationdataset=" + bizDs,
                "set evaluationdataset=" + outside, "click btnok");
        // bizDs is rejected on selection because its field keys differ from the scheme's dataset.
        assertTrue(out, out.contains("error: 评估数据集和预测模型方案数据集字段标识存在不一致\n"));
        assertTrue(out, out.contains("> click btnok\ntip: 评估数据集时间范围至少包含预测结果评估周期中的一个预测日期\n"));
        // Both checks keep the dialog open.
        assertFalse(out, out.contains("close: ids_gpe_pre_evaluation"));
    }

    @Test
    public void evaluationNeedsARecordAndAnAcceptedDataset() {
        // The first dialog has no record, so OK and loading both stop with a tip; the second
        // selects, clears and reselects the record, accepts actualsDs, then sets bizDs.
        String out = TestHost.run("open ids_gpe_pre_evaluation", "click btnok", "click btn_load_evaluation_ds",
                "open ids_gpe_pre_evaluation recordId=" + record, "set predictrecord=", "set predictrecord=" + record,
                "set evaluationdataset=" + actualsDs, "set evaluationdataset=" + bizDs, "click btnok");
        assertFalse(out, out.contains("exception:"));
        assertTrue(out, out.contains("> click btnok\ntip: 请先选择预测记录和评估数据集\n> click btn_load_evaluation_ds\ntip: 请先选择预测记录\n"));
        // the rejected dataset's field is cleared, and the earlier accepted one is not evaluated in its place
        assertTrue(out, out.endsWith("> click btnok\ntip: 请先选择预测记录和评估数据集\n"));
    }

    @Test
    public void evaluationDatasetWithBarSeparator() {
        // The same East actuals as actualsDs but separated by a bar; the source's splitchar must
        // be used when the dataset is read for evaluation.
        String src = TestHost.id(TestHost.run("open ids_gpe_datasource", "set type=csv", "upload attachmentpanelap=" + TestHost.file(tag + "-bar.csv",
                "fdate|store|region|qty\n2024-01-11|S1|East|21\n2024-01-11|S3|East|42\n2024-01-12|S1|East|22\n2024-01-12|S3|East|44\n"),
                "set splitchar=|", "op saveds"));
        String barDs = TestHost.id(TestHost.run("open ids_gpe_dataset", "set datasource=" + src, "op syncdata"));
        String out = TestHost.run("open ids_gpe_homepage", "custom gpehomepage menuClick {\"formId\":\"ids_gpe_pre_evaluation\"}",
                "set predictrecord=" + record, "set evaluationdataset=" + barDs, "click btnok");
        // With the bar parsed, the totals match the comma file: 63 and 66.
        assertTrue(out, out.contains("\"seq\":\"评估-实际qty\",\"2024-01-11\":63.00,\"2024-01-12\":66.00}"));
    }

    @Test
    public void j35j46j47ExtractEvaluationDatasetFromSalesOrders() {
        // Start twenty days back, so part of the prediction period lies in the past and the sample
        // orders can supply actuals for it.
        String start = LocalDate.now().minusDays(20).toString();
        // After execution, taskclick opens the record, evaluation is started from it, an
        // evaluation dataset is extracted from the orders, and the analysis is refreshed for one
        // organization.
        String out = TestHost.run("open ids_gpe_scheme", "set dataset=" + bizDs, "set timefield=billdate", "set", "targetfield=billentry_qty",
                "preobjfield=org_number", "algorithm=linearregression", "lrfit_intercept=true", "predictlength=7", "validationlength=0",
                "predictstartdate=" + start, "op saveds", "op execute", "taskclick", "op evaluation", "click btn_load_evaluation_ds",
                "click btnok", "set combo_org_number=south", "click btnrefresh");
        assertTrue(out, out.contains("value: timegranularity = fdate\n"));
        // the start defaults to the day after the newest order (the sample orders end today)
        assertTrue(out, out.contains("value: timefieldname = 订单日期\nvalue: predictstartdate = " + LocalDate.now().plusDays(1) + "\n"));
        // Clicking the finished task opens the new record in a modal.
        assertTrue(out, out.contains("> taskclick\nshow form: ids_gpe_predict_record \"\" Modal {\"pkId\":"));
        // Extracting the evaluation dataset reports its own task ending at 50%.
        assertTrue(out, out.contains("task end: 50% 抽取评估数据集 - 执行成功\n"));
        // The extracted dataset is set on the dialog, under a name that ends in -评估.
        assertTrue(out, out.contains("value: evaluationdataset = "));
        assertTrue(out, out.contains("-评估\n"));
        assertTrue(out, out.contains("show form: ids_gpe_result_analysis \"预测评估-RECORD-"));
        // The actual row uses the field's display name (数量) rather than its key.
        assertTrue(out, out.contains("\"seq\":\"评估-实际数量\","));
    }

    @Test
    public void j46ExtractionFromACsvSourceSetsNoEvaluationDataset() {
        // The fixture record's scheme uses a CSV source, so extraction stops at 25% and no
        // evaluation dataset is set.
        String out = TestHost.run("open ids_gpe_pre_evaluation recordId=" + record, "click btn_load_evaluation_ds");
        assertTrue(out, out.contains("task end: 25% 抽取评估数据集 - 执行中...\ntask callback: taskcloseback\n"));
        assertFalse(out, out.contains("value: evaluationdataset = "));
    }
}
