// Stand-in for the host platform's query filter (kd.bos.orm.query): a filter chain matched for real against records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ValueConvert;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * Tests filters in memory against DynamicObject records. matches() tests this condition, then
 * folds in each and/or part left to right with no precedence, so a.and(b).or(c) reads as (a and b)
 * or c. A dotted property walks through references and entry collections, and a condition holds
 * when any value it collects passes. Negated operators (!=, <>, not in, not like, is not null) are
 * tested in their positive form and the result is inverted, so a negated condition holds only when
 * no collected value passes.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nest.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nest.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Left to right: this condition, then each and/or part. */
    public boolean matches(DynamicObject obj) {
        boolean result = matchesSelf(obj);
        for (Object[] part : nest) {
            boolean other = ((QFilter) part[1]).matches(obj);
            result = "AND".equals(part[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.trim(), found);
        boolean negative = cp.equals("!=") || cp.equals("<>") || cp.startsWith("not") || cp.equals("is not null");
        for (Object v : found) {
            if (test(v)) {
                return !negative;
            }
        }
        return negative;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, path, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        int dot = path.indexOf('.');
        if (dot < 0 || obj.keys().contains(path)) {
            Object v = obj.get(path);
            IDataEntityProperty p = obj.getDataEntityType() == null ? null : obj.getDataEntityType().getProperty(path);
            if (v == null && p instanceof DynamicComplexProperty) {
                v = obj.get(((DynamicComplexProperty) p).getRefIdPropName());
                v = v == null || ValueConvert.toLong(v) == 0L ? null : v;
            }
            out.add(v);
            return;
        }
        Object head = obj.get(path.substring(0, dot));
        if (head == null) {
            out.add(null);
        } else {
            collect(head, path.substring(dot + 1), out);
        }
    }

    /** Whether v satisfies the positive form of the operator. */
    private boolean test(Object v) {
        switch (cp) {
            case "=":
            case "==":
            case "!=":
            case "<>":
                return compare(v, value) == 0;
            case "<":
                return value != null && v != null && compare(v, value) < 0;
            case ">":
                return value != null && v != null && compare(v, value) > 0;
            case "<=":
                return value != null && v != null && compare(v, value) <= 0;
            case ">=":
                return value != null && v != null && compare(v, value) >= 0;
            case "in":
            case "not in":
                for (Object one : values(value)) {
                    if (compare(v, one) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return v != null && value != null && likePattern(String.valueOf(value)).matcher(text(v)).matches();
            case "is null":
            case "is not null":
                return v == null || "".equals(text(v));
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char c : like.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private static String text(Object v) {
        return v == null ? null : ValueConvert.toStr(normalize(v));
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** Compares leniently: references by pk, numbers by value, dates by time, else text; incomparable values are unequal. */
    private static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return ValueConvert.toDate(a).compareTo(ValueConvert.toDate(b));
            }
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                return ValueConvert.toDecimal(a).compareTo(ValueConvert.toDecimal(b));
            }
        } catch (RuntimeException e) {
            return String.valueOf(a).equals(String.valueOf(b)) ? 0 : 1;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static String render(Object v) {
        if (v instanceof String) {
            return "'" + v + "'";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        if (v instanceof Collection || v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("(");
            for (Object one : values(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(render(one));
            }
            return sb.append(")").toString();
        }
        return String.valueOf(normalize(v));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + render(value));
        for (Object[] part : nest) {
            sb.append(" ").append(part[0]).append(" ").append(part[1]);
        }
        return sb.toString();
    }
}
