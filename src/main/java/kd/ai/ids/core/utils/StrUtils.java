package kd.ai.ids.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String helpers. */
public final class StrUtils {
    /** Length of the summary kept in a plain text field for a large text. */
    private static final int SUMMARY_LENGTH = 255;
    private static final String ELLIPSIS = "...";
    /** scheme://[userinfo@] | host | [:port][/path][?query][#fragment] */
    private static final Pattern URL_HOST = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*://(?:[^/?#@]*@)?)(\\[[^\\]]*\\]|[^/?#:]*)(.*)", Pattern.DOTALL);

    private StrUtils() {
    }

    /** The non-empty parts of a comma-separated text; empty for null or empty text. */
    public static List<String> splitStr2List(String str) {
        List<String> list = new ArrayList<>();
        if (str != null) {
            for (String part : str.split(",")) {
                if (!part.isEmpty()) {
                    list.add(part);
                }
            }
        }
        return list;
    }

    /** The regex that splits a line at a dataset's separator taken as plain text; the stored text "\\u0001" stands for the character 1. */
    public static String splitCharRegex(String splitChar) {
        return Pattern.quote("\\u0001".equalsIgnoreCase(splitChar) ? "\u0001" : splitChar);
    }

    /** "true"/"1" (any case) -> TRUE, other text -> FALSE, null or empty -> null. */
    public static Boolean str2Boolean(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        String s = str.trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** The values quoted and joined for an SQL "in (...)": 'a','b'. */
    public static String valueList2InStr(List<String> valueList, String quoteChar) {
        String q = quoteChar == null ? "" : quoteChar;
        StringBuilder sb = new StringBuilder();
        for (String value : valueList) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(q).append(value).append(q);
        }
        return sb.toString();
    }

    /** A large text cut to fit a plain text field. */
    public static String formatLargeTextSummary(String text) {
        if (text == null) {
            return "";
        }
        return text.length() <= SUMMARY_LENGTH ? text : text.substring(0, SUMMARY_LENGTH - ELLIPSIS.length()) + ELLIPSIS;
    }

    /** The URL with its host replaced by the proxy ip (port, path and query kept as written). */
    public static String replaceProxyIp(String url, String proxyIp) {
        if (url == null || proxyIp == null || proxyIp.trim().isEmpty()) {
            return url;
        }
        Matcher m = URL_HOST.matcher(url);
        return m.matches() && !m.group(2).isEmpty() ? m.group(1) + proxyIp.trim() + m.group(3) : url;
    }
}
