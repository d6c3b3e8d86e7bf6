package kd.ai.ids.core.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/** String helpers. */
public final class StrUtils {
    /** Length of the summary kept in a plain text field for a large text. */
    private static final int SUMMARY_LENGTH = 255;
    private static final String ELLIPSIS = "...";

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

    /** The URL with its host replaced by the proxy ip (port, path and query kept). */
    public static String replaceProxyIp(String url, String proxyIp) {
        if (url == null || proxyIp == null || proxyIp.trim().isEmpty()) {
            return url;
        }
        try {
            URI uri = new URI(url);
            if (uri.getHost() == null) {
                return url;
            }
            return new URI(uri.getScheme(), uri.getUserInfo(), proxyIp.trim(), uri.getPort(), uri.getPath(),
                    uri.getQuery(), uri.getFragment()).toString();
        } catch (URISyntaxException e) {
            return url;
        }
    }
}
