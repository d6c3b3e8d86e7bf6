/*
 * Drives four dialog-style forms through TestHost scripts and checks the printed output for each:
 * the engine home page's menu, the row-filter dialog, the preview grid and the generic table. Each
 * test runs a short command sequence, then checks the transcript for the forms shown, the values
 * they return on close, or the columns and rows they render.
 */
package kd.ai.ids.plugin.form.gpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.ids.plugin.TestHost;

/** J20 engine home page, J33 row-filter dialog, J36 preview grid, J37 generic table. */
public class GpeDialogFormsTest {

    @Test
    public void homePageMenuOpensEvaluationThenResultAnalysis() {
        // The first evaluation dialog is closed with null and the second with a record number and
        // cache id, so the output covers both the no-data and the with-data path of the close
        // callback.
        String out = TestHost.run("open ids_gpe_homepage", "custom gpehomepage menuClick {\"formId\":\"ids_gpe_pre_evaluation\"}",
                "closed evaluation null", "custom gpehomepage menuClick {\"formId\":\"ids_gpe_pre_evaluation\"}",
                "closed evaluation {\"number\":\"p2c-PR-1\",\"recordId\":0,\"evaluationDatasetCacheId\":\"p2c-c1\"}");
        assertTrue(out, out.contains("> custom gpehomepage menuClick {\"formId\":\"ids_gpe_pre_evaluation\"}\n"
                + "show form: ids_gpe_pre_evaluation \"\" Modal {}\n"));
        // closed without data: nothing more is shown
        assertTrue(out, out.contains("> closed evaluation null\nclose: ids_gpe_pre_evaluation null\n> custom"));
        // The result-analysis tab title is built from the returned number, and only recordId and
        // evaluationDatasetCacheId are passed on as parameters.
        assertTrue(out, out.contains("show form: ids_gpe_result_analysis \"预测评估-p2c-PR-1\" MainNewTabPage "
                + "{\"evaluationDatasetCacheId\":\"p2c-c1\",\"recordId\":0}"));

        // another form: its list
        out = TestHost.run("open ids_gpe_homepage", "custom gpehomepage menuClick {\"formId\":\"ids_gpe_dataset\"}");
        // Any form id other than the evaluation dialog opens as a list of that bill form in a new
        // tab.
        assertTrue(out, out.contains("show form: bos_list \"\" MainNewTabPage {\"appId\":\"1ZY6U=RCHA6Y\",\"billFormId\":\"ids_gpe_dataset\"}"));
    }

    @Test
    public void filterGridReturnsTheFilterJson() {
        String filter = "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"like\",\"value\":[{\"value\":\"M00%\"}],\"logic\":\"and\"},"
                + "{\"fieldName\":\"modelnum\",\"compareType\":\"=\",\"value\":[{\"value\":\"p2c\"}],\"logic\":\"or\"}]}";
        // Clicking OK must return the filter unchanged; comparing parsed JSON makes the check
        // ignore key order and whitespace.
        String out = TestHost.run("open", "ids_gpe_filtergrid", "entityId=bd_material", "qFilter=" + filter, "click", "btnok");
        assertEquals(JSON.parseObject(filter), JSON.parseObject(TestHost.last(out, "close: ids_gpe_filtergrid (.*)\n")));

        // Without entityId the dialog refuses to work and shows the empty-entity tip.
        out = TestHost.run("open ids_gpe_filtergrid qFilter=" + filter);
        assertTrue(out, out.contains("tip: 实体标识不能为空"));
    }

    @Test
    public void previewGridShowsFieldColumnsAndRows() {
        // The second form gets data but no fields, so it must render no rows at all.
        String out = TestHost.run("open", "ids_gpe_preview_data",
                "fields=[{\"fieldKey\":\"city\",\"displayName\":\"城市\"},{\"fieldKey\":\"qty\",\"displayName\":\"\"}]",
                "data=[{\"city\":\"Beijing\",\"qty\":3},{\"city\":\"Shanghai\"}]",
                "open", "ids_gpe_preview_data", "data=[{\"city\":\"Beijing\"}]");
        // An empty displayName falls back to the field key, and a row missing qty is shown without
        // that key.
        assertTrue(out, out.contains("columns: datagridap = city 城市, qty qty\nrows: datagridap = 2\n"
                + "row: datagridap#0 {\"rk\":0,\"seq\":1,\"city\":\"Beijing\",\"qty\":3}\n"
                + "row: datagridap#1 {\"rk\":1,\"seq\":2,\"city\":\"Shanghai\"}\n"));
        // rows need the fields too
        assertFalse(out, out.substring(out.indexOf("> open ids_gpe_preview_data data=")).contains("rows:"));
    }

    @Test
    public void tableShowsHeaderColumnsAndRows() {
        String header = "tableHeader=[{\"id\":\"obj\",\"name\":\"预测对象\"},{\"id\":\"mape\"}]";
        // The null row is skipped, but rk keeps the original index, so B gets rk 2.
        String out = TestHost.run("open", "ids_gpe_table", header, "tableData=[{\"obj\":\"A\",\"mape\":0.1},null,{\"obj\":\"B\",\"mape\":0.2}]",
                "firstColFixed=true", "open", "ids_gpe_table", header, "tableData=[{\"obj\":\"C\",\"mape\":0.3}]");
        // With firstColFixed the first column's value replaces the seq counter and drops out of
        // the row, so A and B appear as seq.
        assertTrue(out, out.contains("columns: datagridap = obj 预测对象, mape mape\nrows: datagridap = 2\n"
                + "row: datagridap#0 {\"rk\":0,\"seq\":\"A\",\"mape\":0.1}\n"
                + "row: datagridap#1 {\"rk\":2,\"seq\":\"B\",\"mape\":0.2}\n"));
        // Without firstColFixed, seq is again a 1-based counter and obj stays a normal column.
        assertTrue(out, out.contains("rows: datagridap = 1\nrow: datagridap#0 {\"rk\":0,\"seq\":1,\"obj\":\"C\",\"mape\":0.3}\n"));
    }
}
