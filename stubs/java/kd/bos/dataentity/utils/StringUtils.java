// Stand-in for the host platform's null-safe string helpers (kd.bos.dataentity.utils), written from this repo's callers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String search) {
        return s != null && search != null && s.contains(search);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static String replace(String text, String search, String repl) {
        if (isEmpty(text) || isEmpty(search) || repl == null) {
            return text;
        }
        return text.replace(search, repl);
    }
}
