/*
 * Builds one executed forecast in @BeforeClass and keeps its scheme id and prediction record id in
 * static fields that every test reads. Tests then create write-back schemes onto the sales order,
 * enable and execute them from the list, and read the sales orders written. The sales-order table
 * is shared between tests, so counts are always taken relative to a count read just before.
 */
package kd.ai.ids.plugin.form.gpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.ai.ids.plugin.TestHost;

/** J50/J51 write-back scheme bill, J48/J49 its list, J52 the write-back task (with J35's click), on an executed prediction. */
public class BizTransSchemeTest {

    /** bos_entityobject record of the sample sales order (sm_salorder). */
    private static final String SALES_ORDER = "920012";
    /**
     * The prediction record id, taken from the last predictRecord confirm of the setup run.
     */
    private static String recordId;
    /**
     * The forecast scheme id, which a write-back scheme fills in from its record.
     */
    private static String schemeId;

    /** CSV data source, synced dataset, linear-regression scheme and its executed prediction record. */
    @BeforeClass
    public static void predict() {
        StringBuilder csv = new StringBuilder("fdate,org,qty\n");
        // Twenty weekly dates run from 2025-01-06 to 2025-05-19 (i = 19, 133 days). Org A gets
        // 10+i and B gets 20+i, so A ends at 29 and the fit of A is exact.
        for (int i = 0; i < 20; i++) {
            String day = LocalDate.of(2025, 1, 6).plusDays(7 * i).toString();
            csv.append(day).append(",A,").append(10 + i).append('\n').append(day).append(",B,").append(20 + i).append('\n');
        }
        String dataset = TestHost.csvDataset("wb_sales", csv.toString());
        // The prediction starts on 2025-05-26, the week after the last data row, for three
        // periods, with two periods of validation.
        String out = TestHost.run(TestHost.scheme(dataset, "timefield=fdate", "targetfield=qty", "preobjfield=org", "algorithm=,linearregression,",
                "predictlength=3", "validationlength=2", "predictstartdate=2025-05-26"), "op saveds", "op execute");
        schemeId = TestHost.id(out);
        // The last confirm in the transcript names the record of this execution.
        recordId = TestHost.last(out, "confirm\\[predictRecord-(\\d+)\\]");
    }

    /** Steps that open a new write-back scheme on the record and the sample sales order. */
    private static String[] newScheme(String name) {
        // These steps come first; callers append their own steps after them.
        return new String[]{"open ids_gpe_biz_trans_scheme", "set name=" + name, "set predictrecord=" + recordId, "set bizobj=" + SALES_ORDER};
    }

    @Test
    public void editBuildsMappingRowsAndRevertsADuplicateBusinessField() {
        // A record of another scheme is added so that the picker check below can show filtering.
        TestHost.run("put ids_gpe_predict_record {\"number\":\"WB-OTHER-1\",\"name\":\"wb-other\"}");
        String out = TestHost.run(newScheme("wb-edit"), "set field_mapping_entry.bizobjfield#2=billno", "set filterfield=qty_linearregression",
                "click insertfieldbtn", "set receivenotice=true", "set receivenotice=false", "show", "click predictrecord");
        assertTrue(out, out.contains("value: number = SCHEME-"));
        assertTrue(out, out.contains("value: scheme = " + schemeId + " "));
        // Row 1 maps billno, row 2 billdate and row 12 billentry.qty; later tests set quote fields
        // by these indexes.
        assertTrue(out, out.contains("rows: field_mapping_entry = 15\nrow: field_mapping_entry#0 {bizobjfield=id}\n"
                + "row: field_mapping_entry#1 {bizobjfield=billno}\nrow: field_mapping_entry#2 {bizobjfield=billdate}\n"));
        assertTrue(out, out.contains("row: field_mapping_entry#12 {bizobjfield=billentry.qty}"));
        assertTrue(out, out.contains("> set field_mapping_entry.bizobjfield#2=billno\ntip: 业务对象字段不能重复\n> "));
        String shown = out.substring(out.indexOf("> show"));
        // After the duplicate tip, row 2 reverts to billdate.
        assertTrue(out, shown.contains("row: field_mapping_entry#2 {bizobjfield=billdate}"));
        // The insert button appends the chosen field name to the filter condition.
        assertTrue(out, out.contains("value: filtercondition = qty_linearregression\n"));
        assertTrue(out, out.contains("visible: flexreceivenotice = false"));
        // the picker lists only the records of the scheme
        String picker = out.substring(out.indexOf("> click predictrecord"));
        // Only one record is listed, although another record was put first.
        assertTrue(out, picker.contains("list: ids_gpe_predict_record 1 rows\nrow: list#0 {id=" + recordId + ","));

        // a stored scheme gets the business fields it lacks appended when it is opened
        String stored = TestHost.put("ids_gpe_biz_trans_scheme", "{\"number\":\"WB-PUT-1\",\"predictrecord\":" + recordId + ",\"scheme\":"
                + schemeId + ",\"bizobj\":" + SALES_ORDER + ",\"field_mapping_entry\":[{\"bizobjfield\":\"billno\",\"quotefield\":\"org\"}]}");
        out = TestHost.run("open ids_gpe_biz_trans_scheme pk=" + stored);
        // The stored row keeps position 0, and the fields it lacks are appended after it, still 15
        // rows in all.
        assertTrue(out, out.contains("rows: field_mapping_entry = 15\nrow: field_mapping_entry#0 {bizobjfield=billno, quotefield=org}\n"
                + "row: field_mapping_entry#1 {bizobjfield=id}\n"));
    }

    @Test
    public void saveChecksQuoteFieldsEventNumberAndCustomParams() {
        // Each save fixes the problem reported before it: first a quote field, then an event
        // number, then custom parameters that are a JSON object instead of an array.
        String out = TestHost.run(newScheme("wb-save"), "op savescheme", "set field_mapping_entry.quotefield#1=org", "set receivenotice=true",
                "op savescheme", "set eventnumber=EV-1", "set customparams=[1]", "op savescheme", "set customparams={\"k\":1}",
                "op savescheme");
        assertTrue(out, out.contains("> op savescheme\ntip: 请至少配置一个引用数据字段\n"));
        assertTrue(out, out.contains("> op savescheme\ntip: 启用事件通知时，事件编码不能为空\n"));
        assertTrue(out, out.contains("> op savescheme\nerror: 自定义参数必须为JSON字符串\n"));
        String id = TestHost.id(out);

        // Enabling from the list, then opening and saving, shows that an enabled scheme is
        // read-only.
        out = TestHost.run("open bos_list billFormId=ids_gpe_biz_trans_scheme", "rows list=" + listRow(id), "op enable",
                "open ids_gpe_biz_trans_scheme pk=" + id, "op savescheme");
        assertTrue(out, out.contains("> op savescheme\ntip: 不支持编辑已启用的方案\n"));
    }

    private static int listRow(String id) {
        String list = TestHost.run("open bos_list billFormId=ids_gpe_biz_trans_scheme");
        // Reads the list index of the row with this id, taking the last match in the transcript.
        return Integer.parseInt(TestHost.last(list, "row: list#(\\d+) \\{id=" + id + ","));
    }

    private static int salesOrders(String out) {
        // Reads the row count from the last sales-order list heading in the transcript.
        return Integer.parseInt(TestHost.last(out, "list: sm_salorder (\\d+) rows"));
    }

    @Test
    public void enableDisableAndExecuteWriteFilteredRowsToTheBusinessObject() {
        // org goes to billno, fdate to billdate and the prediction to the entry qty, and only rows
        // of org A below 30 are kept.
        String id = TestHost.id(TestHost.run(newScheme("wb-exec"), "set field_mapping_entry.quotefield#1=org",
                "set field_mapping_entry.quotefield#2=fdate", "set field_mapping_entry.quotefield#12=qty_linearregression",
                "set filtercondition=org = 'A' and qty_linearregression < 30", "op savescheme"));
        // A second scheme makes sure that a two-row selection exists for the limit check.
        TestHost.run(newScheme("wb-exec2"), "set field_mapping_entry.quotefield#1=org", "op savescheme");
        String row = "rows list=" + listRow(id);
        String out = TestHost.run("open bos_list billFormId=ids_gpe_biz_trans_scheme", "op enable", row, "op execute", row,
                "op enable", row, "op disable", row, "op execute");
        // The run checks these in order: enable with nothing selected, execute while disabled,
        // then enable, disable, and execute again after the disable.
        assertTrue(out, out.contains("> op enable\ntip: 请选择要操作的数据\n"));
        assertTrue(out, out.contains("> op execute\ntip: 只允许执行已启用的方案。\n"));
        assertTrue(out, out.contains("> op disable\nsuccess: 操作成功\n"));
        assertTrue(out, out.contains("{id=" + id + ", number=SCHEME-"));
        assertTrue(out, out.endsWith("tip: 只允许执行已启用的方案。\n"));

        int before = salesOrders(TestHost.run("open bos_list billFormId=sm_salorder"));
        // Selecting rows 0 and 1 trips the one-scheme limit. Running the selected enabled scheme
        // alone starts the task, and the task click opens the scheme.
        out = TestHost.run("open bos_list billFormId=ids_gpe_biz_trans_scheme", row, "op enable", "rows list=0,1", "op execute",
                row, "op execute", "taskclick");
        assertTrue(out, out.contains("tip: 一次最多执行1个业务关联方案，当前选中数量：2。"));
        assertTrue(out, out.contains("task: 25% 正在加载预测结果...\n"));
        assertTrue(out, out.contains("task end: 99% 执行成功\ntask callback: taskcloseback\nsuccess: 执行成功\n"));
        assertTrue(out, out.contains("show form: ids_gpe_biz_trans_scheme \"\" Modal {\"pkId\":" + id + "}"));

        out = TestHost.run("open bos_list billFormId=sm_salorder");
        // only the fitted rows of A below 30 pass the filter: 2025-05-12 (28) and 2025-05-19 (29)
        assertEquals(out, before + 2, salesOrders(out));
        // The second new order, at index before + 1, is the 2025-05-19 row with the prediction 29.
        String last = TestHost.last(out, "row: list#" + (before + 1) + " \\{id=(\\d+)\\}");
        out = TestHost.run("open sm_salorder pk=" + last);
        assertTrue(out, out.contains("value: billno = A\nvalue: billdate = 2025-05-19\n"));
        assertTrue(out, out.contains("row: billentry#0 {qty=29,"));
        assertFalse(out, out.contains("exception"));
    }

    /** Runs a new enabled write-back scheme (org, fdate and the prediction mapped) on the record; the last sales order shown. */
    private static String writeBack(String record, String name) {
        // Saves a scheme on the record with the usual three mappings, enables and runs it, then
        // opens the sales order at the last list index, count - 1.
        String id = TestHost.id(TestHost.run("open ids_gpe_biz_trans_scheme", "set name=" + name, "set predictrecord=" + record,
                "set bizobj=" + SALES_ORDER, "set field_mapping_entry.quotefield#1=org", "set field_mapping_entry.quotefield#2=fdate",
                "set field_mapping_entry.quotefield#12=qty_linearregression", "op savescheme"));
        String row = "rows list=" + listRow(id);
        TestHost.run("open bos_list billFormId=ids_gpe_biz_trans_scheme", row, "op enable", row, "op execute");
        String list = TestHost.run("open bos_list billFormId=sm_salorder");
        return TestHost.run("open sm_salorder pk=" + TestHost.last(list, "row: list#" + (salesOrders(list) - 1) + " \\{id=(\\d+)\\}"));
    }

    /** A result file with a column that is no field of the scheme, before the scheme's columns. */
    @Test
    public void executeTakesEachFieldFromItsHeaderColumn() {
        // The extra note column and the empty qty do not shift the values read: 32 is still taken
        // from the qty_linearregression column by its header.
        String file = TestHost.csvFile("wb_extra", "fdate,note,org,qty,qty_linearregression\n2025-06-09,n1,A,,32");
        String out = writeBack(TestHost.put("ids_gpe_predict_record", "{\"scheme\":" + schemeId + ",\"attachmentid\":" + file + "}"), "wb-extra");
        assertTrue(out, out.contains("value: billno = A\nvalue: billdate = 2025-06-09\n"));
        assertTrue(out, out.contains("row: billentry#0 {qty=32,"));
    }

    @Test
    public void executeReadsAPredictionSplitByAPipe() {
        // Three points 10, 11 and 12 on a pipe-split dataset give a linear prediction of 13 for
        // 2025-01-27, with no validation period.
        String dataset = TestHost.pipeDataset("wb_pipe", "fdate|org|qty\n2025-01-06|A|10\n2025-01-13|A|11\n2025-01-20|A|12",
                TestHost.field("fdate", "fdate", "fdate", "date", "time"), TestHost.field("org", "org", "org", "string", "dim"),
                TestHost.field("qty", "qty", "qty", "int", "metric"));
        String out = TestHost.run(TestHost.scheme(dataset, "timefield=fdate", "targetfield=qty", "preobjfield=org", "algorithm=,linearregression,",
                "predictlength=1", "validationlength=0", "predictstartdate=2025-01-27"), "op saveds", "op execute");
        out = writeBack(TestHost.last(out, "confirm\\[predictRecord-(\\d+)\\]"), "wb-pipe");
        assertTrue(out, out.contains("value: billno = A\nvalue: billdate = 2025-01-27\n"));
        assertTrue(out, out.contains("row: billentry#0 {qty=13,"));
    }
}
