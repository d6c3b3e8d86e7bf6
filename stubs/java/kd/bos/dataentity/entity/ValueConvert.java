// Stand-in helper of the host platform's record layer (kd.bos.dataentity.entity): lenient value conversions.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ValueConvert {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    private ValueConvert() {
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    private static String trimmed(Object v) {
        String s = toStr(v);
        return s == null ? null : s.trim();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = trimmed(v);
        if (s == null || s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s.replace(",", ""));
    }

    public static long toLong(Object v) {
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        BigDecimal d = toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static int toInt(Object v) {
        return (int) toLong(v);
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = trimmed(v);
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = trimmed(v);
        if (s == null || s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d{10,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String p : DATE_PATTERNS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d;
                }
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Converts v to the Java class (lenient); values that do not convert stay as they are. */
    public static Object toType(Object v, Class<?> type) {
        if (v == null || type == null || type == Object.class || type.isInstance(v)) {
            return v;
        }
        try {
            if (type == String.class) {
                return toStr(v);
            }
            if (type == Long.class || type == long.class) {
                return toLong(v);
            }
            if (type == Integer.class || type == int.class) {
                return toInt(v);
            }
            if (type == BigDecimal.class) {
                return toDecimal(v);
            }
            if (type == Boolean.class || type == boolean.class) {
                return toBool(v);
            }
            if (Date.class.isAssignableFrom(type)) {
                return toDate(v);
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }
}
