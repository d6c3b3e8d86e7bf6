package kd.ai.ids.plugin.form.gpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.plugin.TestHost;

/** J21-J25 and J9 (issue 4): CSV and business-object data sources, field picking, entity browsing, engine result files. */
public class DataSourceJobsTest {

    private static final String TAG = "p2src" + System.nanoTime();

    private static String csv(String name, String content) {
        return "upload attachmentpanelap=" + TestHost.file(TAG + name + ".csv", content);
    }

    @Test
    public void j21CsvSourceParsesHeaderAndPreviewsAndSplitCharReparses() {
        String out = TestHost.run("open ids_gpe_datasource", "set type=csv",
                csv("a", "org.name,bizdate,qty,amount\nNorth,2026-01-05,12,3.5\nSouth,2026-01-06,7,4.25\n"), "set splitchar=;");
        String upload = out.substring(out.indexOf("> upload"), out.indexOf("> set splitchar"));
        assertTrue(upload, upload.contains("value: name = " + TAG + "a\n"));
        assertTrue(upload, upload.contains("row: csvfieldentryentity#0 {csvfieldkey=org_name, csvdisplayname=org_name, csvfieldtype=string, csvfieldrole=dim}\n"
                + "row: csvfieldentryentity#1 {csvfieldkey=bizdate, csvdisplayname=bizdate, csvfieldtype=date, csvfieldrole=time}\n"
                + "row: csvfieldentryentity#2 {csvfieldkey=qty, csvdisplayname=qty, csvfieldtype=int, csvfieldrole=metric}\n"
                + "row: csvfieldentryentity#3 {csvfieldkey=amount, csvdisplayname=amount, csvfieldtype=decimal, csvfieldrole=metric}\n"));
        // the header line is not a data row
        assertTrue(upload, upload.contains("columns: datagridap = org_name org_name, bizdate bizdate, qty qty, amount amount\nrows: datagridap = 2\n"
                + "row: datagridap#0 {\"rk\":0,\"seq\":1,\"org_name\":\"North\",\"bizdate\":\"2026-01-05\",\"qty\":\"12\",\"amount\":\"3.5\"}\n"));
        String split = out.substring(out.indexOf("> set splitchar"));
        assertTrue(split, split.contains("rows: csvfieldentryentity = 1\n"
                + "row: csvfieldentryentity#0 {csvfieldkey=org_name,bizdate,qty,amount, csvdisplayname=org_name,bizdate,qty,amount,"));
    }

    @Test
    public void csvHeaderParsingAndTypeGuessing() {
        String out = TestHost.run("open ids_gpe_datasource", "set type=csv",
                csv("b", "\ufeffid,flag,at,code\r\n12345678901,true,2026-01-05 10:30:00,A-1\r\n"),
                "set firstlinecolname=false", "set csvfieldentryentity.csvfieldkey#3=sku", "set csvfieldentryentity.csvfieldkey#0=", "op saveds");
        // BOM dropped; a long id is a dimension, a datetime is time
        assertTrue(out, out.contains("row: csvfieldentryentity#0 {csvfieldkey=id, csvdisplayname=id, csvfieldtype=long, csvfieldrole=dim}\n"
                + "row: csvfieldentryentity#1 {csvfieldkey=flag, csvdisplayname=flag, csvfieldtype=boolean, csvfieldrole=dim}\n"
                + "row: csvfieldentryentity#2 {csvfieldkey=at, csvdisplayname=at, csvfieldtype=datetime, csvfieldrole=time}\n"));
        // no header line: keys become editable and an edited key becomes the display name of its own row
        assertTrue(out, out.contains("enable: csvfieldkey#3 = true\ntip: 请配置字段标识与显示名称\n"));
        assertTrue(out, out.contains("> set csvfieldentryentity.csvfieldkey#3=sku\nrow: csvfieldentryentity#3 {csvfieldkey=sku, csvdisplayname=sku, "));
        assertTrue(out, out.endsWith("> op saveds\ntip: 字段标识不允许为空\n"));

        // a header only: every column is a string
        out = TestHost.run("open ids_gpe_datasource", "set type=csv", csv("c", "qty,day"));
        assertTrue(out, out.contains("row: csvfieldentryentity#0 {csvfieldkey=qty, csvdisplayname=qty, csvfieldtype=string, csvfieldrole=dim}\n"));
        // a row shorter than the header can't be parsed
        out = TestHost.run("open ids_gpe_datasource", "set type=csv", csv("d", "a,b,c\n1,2\n"));
        assertTrue(out, out.contains("error: 解析文件内容异常，请检查文件后重新上传\nenable: saveds = false\n"));
    }

    @Test
    public void csvRowsEndingWithEmptyValues() {
        String out = TestHost.run("open ids_gpe_datasource", "set type=csv", csv("h", "day,qty,note\n2026-01-05,3,\n2026-01-06,4,x\n"));
        assertTrue(out, out.contains("row: csvfieldentryentity#2 {csvfieldkey=note, csvdisplayname=note, csvfieldtype=string, csvfieldrole=dim}\n"));
        assertTrue(out, out.contains("row: datagridap#0 {\"rk\":0,\"seq\":1,\"day\":\"2026-01-05\",\"qty\":\"3\",\"note\":\"\"}\n"));
    }

    @Test
    public void j22BizobjSourceTakesPickedFieldsAndPreviewsRows() {
        String out = TestHost.run("open ids_gpe_datasource", "set type=bizobj", "set entitynumber=920012",
                TestHost.selectFields("{\"fieldKey\":\"fbillno\",\"fieldId\":\"billno\",\"fieldName\":\"单据编号\",\"displayName\":\"单号\",\"fieldType\":\"string\",\"fieldRole\":\"dim\",\"entityKey\":\"sm_sm_salorder\"},"
                        + "{\"fieldKey\":\"fbilldate\",\"fieldId\":\"billdate\",\"fieldName\":\"订单日期\",\"displayName\":\"订单日期\",\"fieldType\":\"date\",\"fieldRole\":\"time\",\"entityKey\":\"sm_sm_salorder\"}"),
                "op previewdata");
        assertTrue(out, out.contains("value: splitchar = \\u0001\n"));
        assertTrue(out, out.contains("row: fieldentryentity#0 {fieldkey=fbillno, fieldname=单据编号, displayname=单号, fieldtype=string, fieldrole=dim, fieldid=billno, entitykey=sm_sm_salorder}\n"));
        assertTrue(out, out.contains("enable: fieldkey#1 = false\nenable: fieldname#1 = false\n"));
        assertTrue(out, out.contains("columns: datagridap = fbillno 单号, fbilldate 订单日期\nrows: datagridap = 100\n"
                + "row: datagridap#0 {\"rk\":0,\"seq\":1,\"fbillno\":\"SO00001\",\"fbilldate\":\"2026-09-19\"}\n"));
    }

    @Test
    public void j23SaveBothKindsAndTheirChecks() {
        String out = TestHost.run("open ids_gpe_datasource", "set type=csv", csv("e", "day,qty\n2026-01-01,3\n"), "op saveds");
        String source = TestHost.id(out);
        String attachment = TestHost.last(out, "value: attachmentid = (\\d+) " + TAG + "e\n");
        assertTrue(out, out.contains("success: 保存成功\n"));
        assertTrue(out, out.contains("value: status = C\n"));
        // reopened: fields and preview come from the stored attachment file
        out = TestHost.run("open ids_gpe_datasource pk=" + source, "open ids_gpe_attachment pk=" + attachment, "show");
        assertTrue(out, out.contains("row: datagridap#0 {\"rk\":0,\"seq\":1,\"day\":\"2026-01-01\",\"qty\":\"3\"}\n"));
        assertTrue(out, out.contains("value: source = ids_gpe_datasource\nvalue: sourceid = " + source + "\n"));

        out = TestHost.run("open ids_gpe_datasource", "set type=bizobj", "set entitynumber=920012",
                TestHost.selectFields(TestHost.field("fbillno", "billno", "单号", "string", "dim")), "op saveds");
        assertTrue(out, out.contains("success: 保存成功\n") && out.contains("value: name = 销售订单\n"));
        String bizSource = TestHost.id(out);

        assertTrue(TestHost.run("open ids_gpe_datasource", "set type=csv", "op saveds").endsWith("tip: 请上传CSV文件\n"));
        assertTrue(TestHost.run("open ids_gpe_datasource", "set type=bizobj", "op saveds").endsWith("tip: 请选择“业务对象”。\n"));
        assertTrue(TestHost.run("open ids_gpe_datasource", "set type=bizobj", "set entitynumber=920012", "op saveds")
                .contains("> op saveds\ntip: 请选择“字段”。\n"));
        // a source a dataset refers to can't be changed (the dataset's datasource matched by pk)
        TestHost.run("open ids_gpe_dataset", "set datasource=" + source, "op saveds");
        out = TestHost.run("open ids_gpe_datasource pk=" + bizSource, "op saveds", "open ids_gpe_datasource pk=" + source, "op saveds");
        int second = out.indexOf("> open ids_gpe_datasource pk=" + source);
        assertTrue(out, out.substring(0, second).contains("success: 保存成功\n"));
        assertTrue(out, out.substring(second).contains("> op saveds\ntip: “数据集”的字段“数据源”引用了此数据，不能被修改。\nenable: saveds = false\n"));
    }

    @Test
    public void csvSourceSavedTwiceKeepsOneAttachment() {
        String out = TestHost.run("open ids_gpe_datasource", "set type=csv", csv("i", "day,qty\n2026-01-01,3\n"), "op saveds", "op saveds");
        String second = out.substring(out.lastIndexOf("> op saveds"));
        assertTrue(second, second.contains("success: 保存成功\n") && !second.contains("attachmentid"));
    }

    @Test
    public void j24PickFieldsFromTheEntityTree() {
        String out = TestHost.run("open ids_gpe_bizobj_field_sel entityNumber=sm_salorder", "click btnok",
                "rows fieldentryentity=1", "node treeviewapmodel=sm_sm_salorder_billentry", "rows fieldentryentity=23", "click btnok");
        assertTrue(out, out.contains("tree: treeviewapmodel = 0 全部 [900002 供应链云 [910003 销售管理 [sm_sm_salorder 销售订单 "
                + "[sm_sm_salorder_billentry 物料明细]]]]\n"));
        assertTrue(out, out.contains("> click btnok\ntip: 至少选择一个字段。\n"));
        assertTrue(out, out.contains("control: labelapentitybaseinfo = 实体：物料明细(billentry)\n"));
        assertTrue(out, out.contains("row: fieldentryentity#23 {fieldkey=fqty, fieldname=数量, displayname=数量, fieldtype=decimal, fieldrole=metric, fieldid=billentry.qty}\n"));
        assertTrue(out, out.contains("items: f7selectedlistap = billno 单据编号, billentry.qty 数量\n"));
        JSONObject back = JSONObject.parseObject(TestHost.last(out, "close: ids_gpe_bizobj_field_sel (.*)\n"));
        assertEquals("sm_salorder", back.getString("entityNumber"));
        assertTrue(back.getString("metadata_tag"), back.getString("metadata_tag").contains(
                "{\"displayName\":\"数量\",\"entityKey\":\"sm_sm_salorder_billentry\",\"fieldId\":\"billentry.qty\",\"fieldKey\":\"fqty\""));

        // preselected from metadata_tag; ticking every row is refused
        out = TestHost.run("open", "ids_gpe_bizobj_field_sel", "entityNumber=sm_salorder", "metadata_tag=" + back.getString("metadata_tag"),
                "rows fieldentryentity=0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16");
        assertTrue(out, out.contains("items: f7selectedlistap = billno 单据编号, billentry.qty 数量\n"));
        assertTrue(out, out.endsWith("tip: 不支持全选操作，请根据实际场景选择字段。\n"));
    }

    @Test
    public void fieldPickingUntickAllAndTickTheLastField() {
        String out = TestHost.run("open ids_gpe_bizobj_field_sel entityNumber=sm_salorder", "rows fieldentryentity=1,2", "rows fieldentryentity=",
                "rows fieldentryentity=0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15", "rows fieldentryentity=0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16");
        // unticking both leaves nothing selected
        assertTrue(out, out.contains("items: f7selectedlistap = \n"));
        // one field ticked on its own is kept, even as the last one
        assertTrue(out, out.contains("customer.status 订货客户.数据状态, billstatus 单据状态, totalamount 价税合计\n"));
    }

    @Test
    public void j25BrowseEntityStructureAndPreview() {
        String out = TestHost.run("open ids_gpe_create_dataset", "item toolbarap.barpreview", "set datasource=920012",
                "rows entryentity=1", "node treeviewapmodel=sm_sm_salorder_billentry", "rows entryentity=4", "item toolbarap.barpreview",
                "click vectorapclose");
        assertTrue(out, out.contains("> item toolbarap.barpreview\ntip: 请先选择要预览的字段\n"));
        assertTrue(out, out.contains("tree: treeviewapmodel = 0 全部 [900002 供应链云 [910003 销售管理 [sm_sm_salorder 销售订单"));
        assertTrue(out, out.contains("control: labelapentitybaseinfo = 业务对象：销售订单(sm_salorder)\ncontrol: labelaptablebaseinfo = 表名：t_sm_salorder\n"
                + "control: labelapfieldcount = 字段数量：17\n"));
        assertTrue(out, out.contains("row: entryentity#4 {fieldname=fmaterial_fname, fieldkey=billentry.material.name, fieldcomment=物料.名称}\n"));
        assertTrue(out, out.contains("control: labelapcount = (100条)\n"));
        assertTrue(out, out.contains("columns: datagridap = fbillno 单据编号, fmaterial_fname 物料.名称\n"));
        assertTrue(out, out.contains("\"fbillno\":\"SO00001\",\"fmaterial_fname\":\"苹果汁 1L\"}\n"));
        assertTrue(out, out.endsWith("> click vectorapclose\nvisible: flexpreviewwrap = false\n"));
    }

    @Test
    public void j9EngineResultFileBecomesTheSourcesAttachment() {
        StringBuilder hist = new StringBuilder("fdate,store,qty\n");
        for (int i = 1; i <= 9; i++) {
            hist.append("2024-01-0").append(i).append(",S1,").append(10 + i).append('\n');
        }
        String source = TestHost.csvSource(TAG + "f", hist.toString());
        String dataset = TestHost.id(TestHost.run("open ids_gpe_dataset", "set datasource=" + source, "op syncdata"));
        String record = TestHost.last(TestHost.run(TestHost.scheme(dataset, "timefield=fdate", "targetfield=qty", "preobjfield=store",
                "algorithm=linearregression", "predictlength=2", "validationlength=2", "timegranularity=fdate", "predictstartdate=2024-01-10"),
                "op saveds", "op execute"), "confirm\\[predictRecord-(\\d+)\\]");
        String fileId = TestHost.last(TestHost.run("open ids_gpe_predict_record pk=" + record, "show"), "value: requestid = (\\S+)\n");

        String body = "api /ids/gpe/attachment/save {\"fileName\":\"" + TAG + "g\",\"fileId\":\"%s\","
                + "\"source\":\"ids_gpe_datasource\",\"sourceId\":" + source + "}";
        String out = TestHost.run(String.format(body, fileId), "open ids_gpe_datasource pk=" + source, String.format(body, "nosuchfile"));
        JSONObject saved = JSONObject.parseObject(TestHost.last(out, "api: (.*)\n> open")).getJSONObject("data");
        assertEquals(TAG + "g.csv", saved.getString("name"));
        assertTrue(out, out.contains("value: attachmentid = " + saved.getString("id") + " " + TAG + "g.csv\n"));
        assertTrue(out, out.substring(out.lastIndexOf("> api")).contains("\"status\":false"));
    }
}
