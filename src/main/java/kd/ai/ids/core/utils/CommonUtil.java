/*
 * Static helpers for stack-trace text, quiet closing, null/empty normalisation of lists and JSON
 * arrays, and the mock switch read from a system property.
 */
package kd.ai.ids.core.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/** Small shared helpers. */
public final class CommonUtil {
    /** System property that switches the app to its mock (unit-test) plans. */
    private static final String KEY_USE_MOCK = "ids.use.mock";

    private CommonUtil() {
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        // Renders the whole trace, causes included, into one string for logs or result text.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Null is ignored, and an IOException from close is swallowed.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with a stream that fails to close
            }
        }
    }

    /**
     * Every null input yields a fresh JSONArray, so callers can add to it without sharing.
     */
    public static JSONArray emptyIfNull(JSONArray array) {
        return array == null ? new JSONArray() : array;
    }

    public static <T> List<T> emptyIfNull(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Both null and an empty array give null; a non-empty array comes back as is.
     */
    public static JSONArray nullIfEmpty(JSONArray array) {
        return array == null || array.isEmpty() ? null : array;
    }

    public static boolean useMock() {
        // parseBoolean is false for an unset property and for anything but "true" in any case, so
        // mock mode needs -Dids.use.mock=true.
        return Boolean.parseBoolean(System.getProperty(KEY_USE_MOCK));
    }
}
