/*
 * Checks pure helpers of the app core: filter JSON turned into a QFilter, forecast period lists,
 * month bounds, duration text, proxy host replacement, string splitting and boolean parsing, and
 * lenient JSON object parsing. Every test calls static utilities directly and needs no host or
 * tenant.
 */
package kd.ai.ids.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.EntityUtils;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.core.utils.StrUtils;
import kd.bos.orm.query.QFilter;

/** Rules of the app core that the jobs rest on (issue 3). */
public class CoreRulesTest {

    private static Date day(String d) {
        return DateUtils.parseDate(d, "yyyy-MM-dd");
    }

    /**
     * values is inserted as raw JSON, so callers pass an array literal, not a quoted string.
     */
    private static String row(String field, String op, String values, String logic) {
        return "{\"fieldName\":\"" + field + "\",\"compareType\":\"" + op + "\",\"value\":" + values + ",\"logic\":\"" + logic + "\"}";
    }

    @Test
    public void filterJsonBecomesATypedQFilter() {
        // rows join left to right; values take the field's type (date, decimal)
        QFilter f = EntityUtils.transFilterJson2QFilter("sm_salorder", "{\"filterRow\":["
                + row("billno", "in", "[{\"value\":\"SO-A\"},{\"value\":\"SO-B\"}]", "and")
                + "," + row("billdate", ">=", "[{\"value\":\"2024-01-01\"}]", "and")
                + "," + row("totalamount", ">", "[{\"value\":\"1000\"}]", "or") + "]}");
        // The rows join strictly left to right with no grouping, giving "a AND b OR c". The date
        // value gains a midnight time, and the decimal 1000 stays unquoted.
        assertEquals("billno in ('SO-A','SO-B') AND billdate >= '2024-01-01 00:00:00' OR totalamount > 1000", f.toString());

        // no compare type means "=", a plain value is accepted, a row without a field is skipped
        f = EntityUtils.transFilterJson2QFilter("sm_salorder",
                "{\"filterRow\":[{\"fieldName\":\"\",\"value\":\"x\"},{\"fieldName\":\"billno\",\"value\":\"SO-B\"}]}");
        assertEquals("billno = 'SO-B'", f.toString());
        // An empty filterRow array yields null rather than an empty filter.
        assertNull(EntityUtils.transFilterJson2QFilter("sm_salorder", "{\"filterRow\":[]}"));
    }

    @Test
    public void predictPeriodsByGranularity() {
        // Each monthly period is the month's last day: 2024-01-31, then 2024-02-29 in the leap
        // year, then 2024-03-31. "FWEEK" shows the granularity is matched without regard to case.
        assertEquals(Arrays.asList("2024-01-31", "2024-02-29", "2024-03-31"), DateUtils.calPredictPeriod(day("2024-01-31"), 3, "fmonth"));
        assertEquals(Arrays.asList("2024-02-28", "2024-03-06"), DateUtils.calPredictPeriod(day("2024-02-28"), 2, "FWEEK"));
        assertEquals(Arrays.asList("2024-02-28", "2024-02-29", "2024-03-01"), DateUtils.calPredictPeriod(day("2024-02-28"), 3, "fdate"));
        assertEquals(Collections.emptyList(), DateUtils.calPredictPeriod(null, 3, "fdate"));

        // Twelve weekly dates from 2024-01-01; index 11 is 77 days later, 2024-03-18. A date not
        // in yyyy-MM-dd form gives an empty list.
        List<String> weeks = DateUtils.getNewProductPredictPeriodList("2024-01-01");
        assertEquals(12, weeks.size());
        assertEquals("2024-03-18", weeks.get(11));
        assertEquals(Collections.emptyList(), DateUtils.getNewProductPredictPeriodList("01/01/2024"));
    }

    @Test
    public void monthBoundsAndDurations() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        assertEquals("2024-02-01 00:00:00.000", f.format(DateUtils.beginOfMonth("2024-02-15")));
        // The month end runs to the last millisecond of the day, here of leap-year February.
        assertEquals("2024-02-29 23:59:59.999", f.format(DateUtils.endOfMonth("2024-02-15")));
        assertNull(DateUtils.endOfMonth(""));
        assertNull(DateUtils.parseDate("x", "yyyy-MM-dd"));

        assertEquals("120毫秒", DateUtils.formatConsuming(120));
        assertEquals("3秒", DateUtils.formatConsuming(3000));
        assertEquals("1分3秒", DateUtils.formatConsuming(63000));
        // 3603000 ms is 1 h, 0 min and 3 s; once hours appear, zero minutes are still written out.
        assertEquals("1小时0分3秒", DateUtils.formatConsuming(3603000));
    }

    @Test
    public void proxyIpReplacesOnlyTheHost() {
        // Only the host changes; the port, percent escapes, path and query stay byte for byte. An
        // empty proxy or a path with no host is returned unchanged.
        assertEquals("http://127.0.0.1:8080/files/t/%E6%95%B0%20a.csv?x=1%262&y=2",
                StrUtils.replaceProxyIp("http://10.1.2.3:8080/files/t/%E6%95%B0%20a.csv?x=1%262&y=2", "127.0.0.1"));
        assertEquals("http://10.1.2.3/x", StrUtils.replaceProxyIp("http://10.1.2.3/x", ""));
        assertEquals("/files/x", StrUtils.replaceProxyIp("/files/x", "127.0.0.1"));
    }

    @Test
    public void splitAndBooleanText() {
        // Empty pieces from leading, doubled or trailing commas are dropped.
        assertEquals(Arrays.asList("a", "b"), StrUtils.splitStr2List(",a,,b,"));
        assertEquals(Collections.emptyList(), StrUtils.splitStr2List(null));

        // Input is trimmed and matched case-insensitively, and "1" and "0" also count. Blank or
        // null input gives null, not FALSE.
        assertEquals(Boolean.TRUE, StrUtils.str2Boolean(" TRUE "));
        assertEquals(Boolean.TRUE, StrUtils.str2Boolean("1"));
        assertEquals(Boolean.FALSE, StrUtils.str2Boolean("0"));
        assertNull(StrUtils.str2Boolean(" "));
        assertNull(StrUtils.str2Boolean(null));
    }

    @Test
    public void parseObjAcceptsObjectsMapsAndJsonText() {
        JSONObject jo = new JSONObject();
        // A JSONObject comes back as the same instance, and a Map is converted. Array text,
        // malformed text and null all give null.
        assertSame(jo, JsonUtils.parseObj(jo));
        assertEquals("v", JsonUtils.parseObj(Collections.singletonMap("k", "v")).getString("k"));
        assertEquals(7, JsonUtils.parseObj("{\"recordId\":7}").getLongValue("recordId"));
        assertNull(JsonUtils.parseObj("[1,2]"));
        assertNull(JsonUtils.parseObj("{bad"));
        assertNull(JsonUtils.parseObj(null));
    }
}
