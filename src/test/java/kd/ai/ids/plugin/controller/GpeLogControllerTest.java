/*
 * Posts log entries to the engine's log API through TestHost "api" steps and checks both the host
 * log lines and the JSON reply. One test covers a plain warning; the other covers a
 * 12000-character message, case-sensitive level mapping, a suppressed DEBUG level and a missing
 * message.
 */
package kd.ai.ids.plugin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import kd.ai.ids.plugin.TestHost;

/** J8: the engine's log lines arrive over the open API. */
public class GpeLogControllerTest {

    /**
     * When msg is null, the "msg" key is left out of the JSON entirely rather than sent as null.
     */
    private static String add(String level, String requestId, String msg) {
        return "api /ids/gpe/monitor/log/add {\"level\":\"" + level + "\",\"requestId\":\"" + requestId + "\""
                + (msg == null ? "" : ",\"msg\":\"" + msg + "\"") + "}";
    }

    @Test
    public void shortMessageIsLoggedAndAnswered() {
        String out = TestHost.run(add("WARN", "p2c-j8-a", "engine started"));
        assertTrue(out, out.contains("[WARN] GpeLogController [GPESLog] level:WARN requestId:p2c-j8-a \n engine started"));
        // The reply carries a createTime formatted as yyyy-MM-dd HH:mm:ss, the echoed request id,
        // errorCode "0" and status true.
        assertTrue(out, Pattern.compile("api: \\{\"data\":\\{\"createTime\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\","
                + "\"requestId\":\"p2c-j8-a\"\\},\"errorCode\":\"0\",\"status\":true\\}").matcher(out).find());
    }

    @Test
    public void longMessageLevelsAndMissingMessage() {
        // 5000 a's, 5000 b's and 2000 c's make 12000 characters, so each letter run marks where
        // one logged piece ends.
        String msg = StringUtils.repeat('a', 5000) + StringUtils.repeat('b', 5000) + StringUtils.repeat('c', 2000);
        String out = TestHost.run(add("ERROR", "p2c-j8-b", msg), add("debug", "p2c-j8-c", "lower case"),
                add("DEBUG", "p2c-j8-d", "suppressed"), add("INFO", "p2c-j8-e", null));
        Matcher m = Pattern.compile("\\[ERROR\\] GpeLogController \\[GPESLog\\] level:ERROR requestId:p2c-j8-b \n "
                + "\\[编号(\\d{3})-(\\d)\\]([abc]+)\n").matcher(out);
        StringBuilder chunks = new StringBuilder();
        String number = null;
        while (m.find()) {
            // The first match fixes the three-digit number, and every later piece must carry the
            // same one.
            number = number == null ? m.group(1) : number;
            assertEquals(number, m.group(1));
            chunks.append(m.group(2)).append(':').append(m.group(3).charAt(0)).append(m.group(3).length()).append(' ');
        }
        // The expected string means the message is logged as pieces 1 to 3 of 5000, 5000 and 2000
        // characters, in order.
        assertEquals("1:a5000 2:b5000 3:c2000 ", chunks.toString());
        // levels match exactly: "debug" goes to info, "DEBUG" to debug (not printed by the host log)
        assertTrue(out, out.contains("[INFO] GpeLogController [GPESLog] level:debug requestId:p2c-j8-c \n lower case"));
        assertFalse(out, out.contains("requestId:p2c-j8-d"));
        // no msg: nothing is logged, the reply still carries the request id
        assertFalse(out, out.contains("requestId:p2c-j8-e"));
        assertTrue(out, out.contains("\"requestId\":\"p2c-j8-e\"},\"errorCode\":\"0\",\"status\":true}"));
    }
}
