package kd.ai.ids.plugin.form.gpe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.ai.ids.plugin.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J26-J32, J34, J35: datasets on a CSV source and a sales-order source, synced and summarised by the GPE engine stand-in. */
public class DataSetJobsTest {

    private static final String FILTER = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"in\","
            + "\"value\":[{\"value\":\"SO00001\"},{\"value\":\"SO00002\"},{\"value\":\"SO00003\"}]}]}";

    private static String name;
    private static String csvSource;
    private static String bizSource;
    /** A dataset on the CSV source, synced once. */
    private static String synced;
    private static String syncedFile;

    @BeforeClass
    public static void sources() {
        name = "p2ds" + System.nanoTime();
        csvSource = TestHost.csvSource(name, "fdate,region,qty\n2026-01-01,north,10\n2026-01-02,north,12\n"
                + "2026-01-03,south,7\n2026-01-04,south,9\n2026-01-05,east,15");
        bizSource = TestHost.bizSource(TestHost.field("fbilldate", "billdate", "订单日期", "date", "time"),
                TestHost.field("fcustomer_fname", "customer.name", "客户", "string", "dim"),
                TestHost.field("ftotalamount", "totalamount", "价税合计", "decimal", "metric"));
        String out = TestHost.run("open ids_gpe_dataset", "set datasource=" + csvSource, "op syncdata");
        synced = TestHost.id(out);
        syncedFile = TestHost.last(out, "value: attachmentid = (\\d+)");
    }

    @Test
    public void j27SourceAndRowFilter() {
        String out = TestHost.run("open ids_gpe_dataset", "click btnfilter", "set datasource=" + bizSource, "click btnfilter",
                "closed setFilter " + FILTER, "click btnfilter", "click btnok");
        assertTrue(out, out.contains("> click btnfilter\ntip: 请先选择数据源\n"));
        assertTrue(out, out.contains("value: splitchar = \\u0001\n"));
        assertTrue(out, out.contains("value: metadata = 数据集元数据\n"));
        assertTrue(out, out.contains("rows: csvfieldentryentity = 3\n"));
        assertTrue(out, out.contains("row: csvfieldentryentity#1 {csvfieldkey=fcustomer_fname, csvdisplayname=客户, csvfieldtype=string, csvfieldrole=dim}"));
        assertTrue(out, out.contains("show form: ids_gpe_filtergrid \"通用过滤 - 销售订单\" Modal {\"entityId\":\"sm_salorder\"}\n"));
        assertTrue(out, out.contains("value: filter = 过滤条件\nvalue: filter_tag = " + FILTER + "\n"));
        // the filter dialog opens with the filter and hands it back
        assertTrue(out, out.contains("close: ids_gpe_filtergrid " + FILTER + "\nclosed callback: setFilter\n"));
    }

    @Test
    public void j28SaveStagesANewDatasetAndEnablesOnlySyncedOnes() {
        String out = TestHost.run("open ids_gpe_dataset", "set datasource=" + csvSource, "op saveds");
        assertTrue(out, out.contains("> op saveds\nsuccess: 保存成功\n"));
        assertTrue(out, out.contains("value: name = " + name + "\nvalue: status = A\nvalue: enable = 0\n"));

        out = TestHost.run("open ids_gpe_dataset pk=" + synced, "op saveds", "open bos_list billFormId=ids_gpe_dataset");
        assertTrue(out, out.contains("> op saveds\nsuccess: 保存成功\n"));
        assertTrue(out, Pattern.compile("row: list#\\d+ \\{id=" + synced + ", .*status=C, enable=1}").matcher(out).find());
    }

    @Test
    public void saveRefusedWithoutTimeOrMetricRoleOrWhenASchemeUsesTheDataset() {
        String out = TestHost.run("open ids_gpe_dataset", "set datasource=" + csvSource, "set csvfieldentryentity.csvfieldrole#0=dim",
                "op saveds", "set csvfieldentryentity.csvfieldrole#0=time", "set csvfieldentryentity.csvfieldrole#2=dim", "op syncdata");
        assertTrue(out, out.contains("> op saveds\ntip: 数据集中需至少包含一个字段角色为“时间”的字段\n"));
        assertTrue(out, out.contains("> op syncdata\ntip: 数据集中需至少包含一个字段角色为“度量”的字段\n"));
        assertFalse(out, out.contains("value: id = ") || out.contains("task start"));

        String used = TestHost.id(TestHost.run("open ids_gpe_dataset", "set datasource=" + csvSource, "op saveds"));
        out = TestHost.run("put ids_gpe_scheme {\"futuredataset\":" + used + "}", "open ids_gpe_dataset pk=" + used, "op saveds");
        assertTrue(out, out.contains("> op saveds\ntip: “预测模型方案”的字段“数据集”或“未来数据集”引用了此数据，不能被修改。\n"
                + "enable: saveds = false\n"));
    }

    @Test
    public void withoutADataSourceTabsSwitchAndSaveAndSyncStopAtATip() {
        String out = TestHost.run("open ids_gpe_dataset", "tab tabap.tabpreviewdata", "op saveds", "op syncdata");
        assertFalse(out, out.contains("exception"));
        assertTrue(out, out.contains("> op saveds\ntip: 数据集中需至少包含一个字段角色为“时间”的字段\n"));
        assertTrue(out, out.contains("> op syncdata\ntip: 请先选择数据源\n"));
    }

    @Test
    public void j29SyncWritesTheFilteredOrdersAndSummarisesThem() {
        Object[] sync = {"open ids_gpe_dataset", "set datasource=" + bizSource, "closed setFilter " + FILTER, "op syncdata"};
        String out = TestHost.runWith("ids.max.row.count", "2", sync);
        assertTrue(out, out.contains("> op syncdata\ntip: 记录数3条，超过最大限制2条，请重新选择过滤条件后再同步。\n"));
        assertFalse(out, out.contains("task start"));

        out = TestHost.run(sync);
        assertTrue(out, out.contains("enable: syncdata = false\ntask start: 同步数据进度\n"));
        assertTrue(out, out.contains("task: 25% 同步数据 - 执行中...\n"));
        assertTrue(out, out.contains("task: 50% 同步数据 - 执行成功(销售订单)\n"));
        assertTrue(out, out.contains("task end: 100% 同步数据 - 执行成功(销售订单)\ntask callback: taskcloseback\n"));
        assertTrue(out, out.contains("value: issyncdata = true\n"));
        assertTrue(out, out.contains("{\"name\":\"记录数\",\"value\":3,\"unit\":\"条\"}"));
    }

    @Test
    public void syncFailsOnADateFieldThatHoldsText() {
        String source = TestHost.bizSource(TestHost.field("fbillno", "billno", "单据编号", "date", "time"),
                TestHost.field("ftotalamount", "totalamount", "价税合计", "decimal", "metric"));
        String out = TestHost.run("open ids_gpe_dataset", "set datasource=" + source, "op syncdata");
        assertTrue(out, out.contains("task callback: taskcloseback\nmessage: 同步失败-fbillno字段无法转换为日期类型\n"
                + "enable: syncdata = true\n"));
        assertFalse(out, out.contains("value: issyncdata = true"));
    }

    @Test
    public void j30j35ReRunStatisticsAndOpenTheDatasetFromTheTask() {
        String out = TestHost.run("open ids_gpe_dataset pk=" + synced, "click btn_re_execute", "taskclick");
        assertTrue(out, out.contains("task start: 数据统计进度\n"));
        assertTrue(out, out.contains("task: 50% 数据统计 - 等待执行...(" + name + ")\n"));
        assertTrue(out, out.contains("task end: 100% 数据统计 - 执行成功(" + name + ")\ntask callback: taskcloseback\n"));
        assertTrue(out, out.contains("value: requestid = "));
        assertTrue(out, out.contains("> taskclick\nshow form: ids_gpe_dataset \"\" Modal {\"pkId\":" + synced + "}\n"));
        assertTrue(out, out.contains("task cleared\n"));
    }

    @Test
    public void statisticsTheEngineRefusesEndAsFailed() {
        String ds = TestHost.put("ids_gpe_dataset", "{\"name\":\"" + name + "-r\",\"datasource\":" + csvSource
                + ",\"attachmentid\":" + syncedFile + "}");
        String out = TestHost.runWith("gpe.server.url", System.getProperty("gpe.server.url") + "/off", "open ids_gpe_dataset pk=" + ds,
                "click btn_re_execute");
        assertTrue(out, out.contains("task end: 100% 数据统计 - 执行失败 - GPE /gpes/algorithm/dataset/statistic/summary: HTTP 404 "));
        assertTrue(out, out.contains("visible: flexfail = true\nenable: syncdata = true\n"));
    }

    @Test
    public void j31StatisticsTabShowsTheSummary() {
        String out = TestHost.run("open ids_gpe_dataset pk=" + synced, "tab tabap.tabdatastatistics");
        assertTrue(out, out.contains("visible: flexdatastatistics = true\n"));
        assertTrue(out, out.contains("rows: overviewentryentity = 5\nrow: overviewentryentity#0 {varname=变量数, varvalue=3, varunit=个}\n"
                + "row: overviewentryentity#1 {varname=记录数, varvalue=5, varunit=条}\n"));
        assertTrue(out, out.contains("rows: categoryentryentity = 1\nrow: categoryentryentity#0 {c_varname=region, c_count_name=计数, c_count_value=5"));
        assertTrue(out, out.contains("rows: numentryentity = 1\nrow: numentryentity#0 {n_varname=qty, n_count_name=计数, n_count_value=5"));
        assertTrue(out, out.contains("\"title\":\"region-频次统计（TOP50）\",\"type\":\"bar\""));
        assertTrue(out, out.contains("\"title\":\"qty-频率分布\",\"type\":\"histogram\""));
    }

    @Test
    public void statisticsTabFollowsTheExecuteStatus() {
        String common = "\"datasource\":" + csvSource + ",\"requestid\":\"" + name + "\",\"executestatus\":";
        String fail = TestHost.put("ids_gpe_dataset", "{" + common + "\"3\",\"failmsg_tag\":\"p2ds engine down\"}");
        String empty = TestHost.put("ids_gpe_dataset", "{" + common + "\"2\"}");
        String running = TestHost.put("ids_gpe_dataset", "{" + common + "\"0\"}");

        String out = TestHost.run("open ids_gpe_dataset pk=" + fail, "tab tabap.tabdatastatistics");
        assertTrue(out, out.contains("visible: flexfail = true\nenable: syncdata = true\n"));
        assertTrue(out, out.contains("control: labelapfailmsg = p2ds engine down\n"));
        out = TestHost.run("open ids_gpe_dataset pk=" + empty, "tab tabap.tabdatastatistics");
        assertTrue(out, out.contains("visible: flexdatastatistics = true\ntip: 执行成功 - 无数据统计结果\n"));
        // still running: a 3 s countdown, then the status is read again
        out = TestHost.run("open ids_gpe_dataset pk=" + running, "tab tabap.tabdatastatistics", "callback updateRefreshTime",
                "callback updateRefreshTime", "callback updateRefreshTime");
        assertTrue(out, out.contains("visible: flexcalculating = true\nclient callback: updateRefreshTime (1000 ms)\n"));
        assertTrue(out, out.contains("control: labelaprefreshtime = 3\n> callback updateRefreshTime\nclient callback: updateRefreshTime (1000 ms)\n"
                + "control: labelaprefreshtime = 2\n> callback updateRefreshTime\nclient callback: updateRefreshTime (1000 ms)\n"
                + "control: labelaprefreshtime = 1\n> callback updateRefreshTime\nvisible: flexfail,flexdatastatistics,flexempty = false\n"));
    }

    @Test
    public void j32PreviewTabShowsTheSyncedRows() {
        String out = TestHost.run("open ids_gpe_dataset pk=" + synced, "tab tabap.tabpreviewdata");
        assertTrue(out, out.contains("visible: flexpreviewcsvdata = true\nvisible: flexpreviewempty = false\n"));
        assertTrue(out, out.contains("show form: ids_gpe_preview_data \"\" InContainer "));
        assertTrue(out, out.contains("rows: datagridap = 5\nrow: datagridap#0 {\"rk\":0,\"seq\":1,\"fdate\":\"2026-01-01\",\"region\":\"north\",\"qty\":\"10\"}\n"));
    }

    @Test
    public void previewSplitsAtAPipeAsPlainText() {
        String ds = TestHost.pipeDataset(name + "-p", "fdate|region|qty\n2026-01-01|north|10\n2026-01-02|south|7",
                TestHost.field("fdate", "fdate", "fdate", "date", "time"), TestHost.field("region", "region", "region", "string", "dim"),
                TestHost.field("qty", "qty", "qty", "int", "metric"));
        String out = TestHost.run("open ids_gpe_dataset pk=" + ds, "tab tabap.tabpreviewdata");
        assertTrue(out, out.contains("row: datagridap#1 {\"rk\":1,\"seq\":2,\"fdate\":\"2026-01-02\",\"region\":\"south\",\"qty\":\"7\"}\n"));
    }

    /** The task's polling branches, with an engine at gpe.server.url that writes the outcome set here. */
    @Test
    public void j34TaskEndsOnTheEngineOutcome() throws Exception {
        final String[] outcome = new String[2];
        HttpServer engine = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        engine.createContext("/", ex -> {
            final String requestId = JSON.parseObject(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8)).getString("requestId");
            byte[] ok = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(ok);
            }
            new Thread(() -> {
                QFilter[] byRequest = new QFilter("requestid", "=", requestId).toArray();
                DynamicObject ds;
                while ((ds = BusinessDataServiceHelper.loadSingle("ids_gpe_dataset", byRequest)) == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                ds.set("executestatus", outcome[0]);
                ds.set("failmsg_tag", outcome[1]);
                SaveServiceHelper.save(new DynamicObject[]{ds});
            }).start();
        });
        engine.start();
        String url = "http://localhost:" + engine.getAddress().getPort();
        try {
            String ds = TestHost.put("ids_gpe_dataset", "{\"name\":\"" + name + "-e\",\"datasource\":" + csvSource
                    + ",\"attachmentid\":" + syncedFile + "}");
            Object[] open = {"open ids_gpe_dataset pk=" + ds, "click btn_re_execute"};
            outcome[0] = "3";
            outcome[1] = "p2ds boom";
            String out = TestHost.runWith("gpe.server.url", url, open);
            assertTrue(out, out.contains("task: 100% 数据统计 - 执行失败 - p2ds boom(" + name + "-e)\n"));
            assertTrue(out, out.contains("visible: flexfail = true\nenable: syncdata = true\nmessage: 执行失败 - p2ds boom\n"));
            outcome[1] = null;
            out = TestHost.runWith("gpe.server.url", url, open);
            assertTrue(out, out.contains("task: 100% 数据统计 - 执行失败 - 未知原因(" + name + "-e)\n"));
            outcome[0] = "2";
            out = TestHost.runWith("gpe.server.url", url, open);
            assertTrue(out, out.contains("task: 100% 数据统计 - 执行失败 - 数据统计结果为空(" + name + "-e)\n"));
        } finally {
            engine.stop(0);
        }
    }

    @Test
    public void j26EnableFromListRefusesUnsyncedDatasets() {
        String number = name + "-u";
        TestHost.run("open ids_gpe_dataset", "set number=" + number, "set datasource=" + csvSource, "op saveds");
        String list = TestHost.run("open bos_list billFormId=ids_gpe_dataset");
        String unsynced = TestHost.last(list, "row: list#(\\d+) \\{id=\\d+, number=" + number + ",");
        String syncedRow = TestHost.last(list, "row: list#(\\d+) \\{id=" + synced + ",");
        String out = TestHost.run("open bos_list billFormId=ids_gpe_dataset", "rows list=" + unsynced, "op enable",
                "rows list=" + syncedRow, "op disable", "rows list=" + syncedRow, "op enable");
        assertTrue(out, out.contains("> op enable\ntip: " + number + "未同步数据，不允许启用\ncancel: op enable\n"));
        out = out.substring(out.lastIndexOf("> op enable"));
        assertTrue(out, out.contains("success: 启用成功"));
        assertTrue(out, Pattern.compile("\\{id=" + synced + ", .*enable=1}").matcher(out).find());
    }
}
