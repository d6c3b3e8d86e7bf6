/*
 * Seeds new-product scheme records through the host runner's put step and opens the multi-scheme
 * analysis form with their ids. The tests then check the printed output: one row per scheme, a
 * rounded sum of the first prediction row, colours only on differing columns, the
 * prediction-object label and the chart data.
 */
package kd.ai.ids.plugin.bill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ai.ids.plugin.TestHost;

/** J1 comparison of new-product prediction schemes. */
public class NewProductMultiSchemeAnaPluginTest {

    private static String scheme(long id, String name, String price, String ndarray) {
        // The ndarray argument is the raw inner text of the array. For example,
        // "[0.5,0.5,1.4],[9.0]" becomes two rows. Org, warehouse and material ids are fixed so
        // that the names in the label resolve the same for every scheme.
        return "put ids_ns_predict_scheme {\"id\":" + id + ",\"number\":\"NS-" + id + "\",\"name\":\"" + name + "\",\"orgid\":100001,"
                + "\"warehouseid\":600001,\"materialid\":400001,\"price\":" + price + ",\"priceposition\":\"中\","
                + "\"firstweekdistributionqty\":100,\"firstdistributiondate\":\"2026-03-02\","
                + "\"predictdata_tag\":\"{\\\"data\\\":{\\\"ndarray\\\":[" + ndarray + "]}}\"}";
    }

    @Test
    public void comparesSchemesRowsColoursLabelAndChart() {
        // Fixed ids make the expected numbers NS-7710001 and NS-7710002 predictable in the chart
        // data.
        String out = TestHost.run(scheme(7710001L, "ns-a", "12.5", "[0.5,0.5,1.4],[9.0]"), scheme(7710002L, "ns-b", "13.5", "[2.5,1.0]"),
                "open ids_ns_multi_scheme_ana idList=\"[7710001,7710002]\"");
        // each value of the first ndarray row is rounded half-up before it is added: 1+1+1 and 3+1
        assertTrue(out, out.contains("rows: entryentity = 2\nrow: entryentity#0 {name=ns-a, materialid=400001 橙汁 1L, "
                + "firstweekdistributionqty=100, baseunit=200002 箱, firstdistributiondate=2026-03-02, price=12.5, priceposition=中, "
                + "prevaluesum=3}\nrow: entryentity#1 {name=ns-b, "));
        // This checks the second row's tail separately. ns-b rounds 2.5 up to 3 and adds 1.0 for a
        // sum of 4.
        assertTrue(out, out.contains("price=13.5, priceposition=中, prevaluesum=4}\n"));
        // only the columns whose values differ are coloured
        assertTrue(out, out.contains("column style: entryentity = {\"price\":{\"bc\":\"#FFF1D4\",\"fc\":\"#0E5FD8\"},"
                + "\"prevaluesum\":{\"bc\":\"#FFF1D4\",\"fc\":\"#0E5FD8\"}}\n"));
        // The label joins the org, warehouse and material names with ">".
        assertTrue(out, out.contains("control: labelpredictobj = 华东销售公司>上海中心仓>橙汁 1L\n"));
        // The chart data keeps the unrounded ndarray values. Its period list starts at the first
        // distribution date and steps one week at a time.
        assertTrue(out, out.contains("control: ai_ids_ns_composition_ana = {\"data\":{\"dataList\":[{\"number\":\"NS-7710001\","
                + "\"data\":{\"ndarray\":[[0.5,0.5,1.4],[9.0]]},\"name\":\"ns-a\"},{\"number\":\"NS-7710002\",\"data\":{\"ndarray\":[[2.5,1.0]]},"
                + "\"name\":\"ns-b\"}],\"periodList\":[\"2026-03-02\",\"2026-03-09\","));
    }

    @Test
    public void sumsWholeNumberValues() {
        String out = TestHost.run(scheme(7710003L, "ns-c", "12.5", "[2,0.5]"), "open ids_ns_multi_scheme_ana idList=\"[7710003]\"");
        // The whole number 2 is added as it is and 0.5 rounds up to 1, giving 3.
        assertTrue(out, out.contains("priceposition=中, prevaluesum=3}\n"));
    }
}
