/*
 * Exercises the ids_mservice_testcase form. Setup stores two services and three methods under
 * fixed ids, and the tests then pick methods in entry rows, fill parameter values and run "op
 * test". Picking a method fills in its service and copies the method's parameters into parameter
 * sub-rows, while picking a service limits the method picker to that service. "op test" saves the
 * case first and writes each row's errcode, data, message and elapsed time, which reopening the
 * case by its pk shows again.
 */
package kd.ai.ids.plugin.test;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.ai.ids.plugin.TestHost;

/** J78 run micro-service test cases, J79 prepare a case from a method. */
public class MserviceTestCaseFormPluginTest {

    @BeforeClass
    public static void services() {
        // The fixed ids are referenced throughout. Method 7730002 has no parameters and no real
        // counterpart on its service, which produces the error case.
        TestHost.run("put ids_mservice_service {\"id\":7720001,\"number\":\"ISfStandardService\",\"cloud\":900001,\"app\":910001}",
                "put ids_mservice_service {\"id\":7720002,\"number\":\"IDataQualityService\",\"cloud\":900001,\"app\":910001}",
                "put ids_mservice_method {\"id\":7730001,\"number\":\"getAlgorithmError\",\"service\":7720001,\"entryentity\":["
                        + "{\"parakey\":\"subServiceId\",\"paraname\":\"子服务\",\"paratype\":\"String\"},"
                        + "{\"parakey\":\"fschemeid\",\"paraname\":\"方案\",\"paratype\":\"Integer\"}]}",
                "put ids_mservice_method {\"id\":7730002,\"number\":\"noSuchMethod\",\"service\":7720001}",
                "put ids_mservice_method {\"id\":7730003,\"number\":\"count\",\"service\":7720002,\"entryentity\":["
                        + "{\"parakey\":\"entityNumber\",\"paraname\":\"实体\",\"paratype\":\"String\"}]}");
    }

    @Test
    public void methodFillsServiceAndParameterRowsAndThePickerFollowsTheService() {
        String out = TestHost.run("open ids_mservice_testcase", "op newentry", "set method=7730001", "op newentry",
                "set service=7720002", "click method");
        // Setting the method fills the service and exactly two parameter sub-rows, in the same
        // order as the method's entryentity.
        assertTrue(out, out.contains("> set method=7730001\nvalue: service = 7720001 ISfStandardService\n"
                + "value: method = 7730001 getAlgorithmError\nrows: entryentity#0.subentryentity = 2\n"
                + "row: entryentity#0.subentryentity#0 {parakey=subServiceId, paraname=子服务, paratype=String}\n"
                + "row: entryentity#0.subentryentity#1 {parakey=fschemeid, paraname=方案, paratype=Integer}\n"));
        // The second entry row starts with the same two parameter sub-rows before any method is
        // set on it.
        assertTrue(out, out.contains("> op newentry\nrows: entryentity = 2\nrows: entryentity#1.subentryentity = 2\n"));
        // After service 7720002 is chosen, the method picker lists only that service's single
        // method, "count".
        assertTrue(out, out.contains("list: ids_mservice_method 1 rows\nrow: list#0 {id=7730003, number=count}\n"));
    }

    @Test
    public void testRunsEachCaseAndStoresCodeDataAndMessage() {
        // Two rows use the same method with different parameter values, given by sub-row index #0
        // and #1 within the current row.
        String out = TestHost.run("open ids_mservice_testcase", "op newentry", "set method=7730001",
                "set subentryentity.paravalue_tag#0=sub-1", "set subentryentity.paravalue_tag#1=7", "op newentry",
                "set subentryentity.paravalue_tag#0=sub-2", "set subentryentity.paravalue_tag#1=8", "op test");
        // "op test" saves the case first, which is why a save message appears before the results.
        assertTrue(out, out.contains("> op test\nsuccess: 保存成功\n"));
        // Timings vary, so the pattern accepts any number of milliseconds for each row.
        Matcher m = Pattern.compile("row: entryentity#0 \\{errcode=0, data=请求结果概览, data_tag=\\[\\], timeconsuming=\\d+毫秒\\}\n"
                + "row: entryentity#1 \\{errcode=0, data=请求结果概览, data_tag=\\[\\], timeconsuming=\\d+毫秒\\}\n").matcher(out);
        assertTrue(out, m.find());

        // TestHost.id reads the saved case's pk from the transcript. Reopening by that pk proves
        // the results and parameter values were stored.
        out = TestHost.run("open ids_mservice_testcase pk=" + TestHost.id(out));
        assertTrue(out, out.contains("row: entryentity#1 {errcode=0, data=请求结果概览, data_tag=[],"));
        assertTrue(out, out.contains("row: entryentity#1.subentryentity#1 {parakey=fschemeid, paraname=方案, paratype=Integer, paravalue_tag=8}"));

        out = TestHost.run("open ids_mservice_testcase", "op newentry", "set method=7730002", "op test");
        // An unknown method gives errcode 500 with null data, and the message names the method,
        // its parameter count and the service.
        assertTrue(out, out.contains("row: entryentity#0 {errcode=500, data=null, data_tag=null, "
                + "descriptioncn=no method noSuchMethod with 0 parameters in service ISfStandardService, timeconsuming="));
    }

    @Test
    public void testTimesEachRowOnItsOwn() {
        // A separate service id, 7720003, holds calcScore, so the picker checks in the first test
        // are unaffected.
        String out = TestHost.run("put ids_mservice_service {\"id\":7720003,\"number\":\"IDataQualityService\",\"cloud\":900001,\"app\":910001}",
                "put ids_mservice_method {\"id\":7730004,\"number\":\"calcScore\",\"service\":7720003,\"entryentity\":["
                + "{\"parakey\":\"entityNumber\",\"paraname\":\"实体\",\"paratype\":\"String\"}]}", "open ids_mservice_testcase", "op newentry",
                "set method=7730004", "set subentryentity.paravalue_tag#0=sm_salorder", "op newentry",
                "set subentryentity.paravalue_tag#0=nosuch", "op test");
        // scoring the sample sales orders takes far longer than the unknown entity after it
        long slow = millis(TestHost.last(out, "row: entryentity#0 \\{.*timeconsuming=([^,}]+)"));
        // TestHost.last takes the captured timing of the last matching row line, for example
        // "35毫秒".
        long fast = millis(TestHost.last(out, "row: entryentity#1 \\{.*timeconsuming=([^,}]+)"));
        // Shows that each row is timed on its own, not cumulatively: the quick failure after the
        // slow scoring must report less time.
        assertTrue(out, fast < slow);
    }

    /** A shown time in ms; one of a second or more counts as 1000. */
    private static long millis(String shown) {
        // "35毫秒" loses its suffix and parses to 35. Any other shown form is treated as 1000.
        return shown.endsWith("毫秒") ? Long.parseLong(shown.replace("毫秒", "")) : 1000;
    }
}
