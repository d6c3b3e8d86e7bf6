package kd.ai.ids.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Date helpers of the app. */
public final class DateUtils {
    private static final String PATTERN_DATE = "yyyy-MM-dd";
    /** Weeks shown for a new-product prediction. */
    private static final int NEW_PRODUCT_PREDICT_WEEKS = 12;

    private DateUtils() {
    }

    /** A duration as text, e.g. "1小时2分3秒", "2分3秒", "3秒" or "120毫秒". */
    public static String formatConsuming(long ms) {
        if (ms < 1000) {
            return ms + "毫秒";
        }
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append('分');
        }
        return sb.append(secs).append('秒').toString();
    }

    /** The weekly periods (yyyy-MM-dd) of a new-product prediction from its first distribution date. */
    public static List<String> getNewProductPredictPeriodList(String date) {
        Date start = parseDate(date, PATTERN_DATE);
        return start == null ? new ArrayList<>() : calPredictPeriod(start, NEW_PRODUCT_PREDICT_WEEKS, "fweek");
    }

    /** The period start dates (yyyy-MM-dd) of a prediction: length periods from start by granularity (fdate, fweek, fmonth). */
    public static List<String> calPredictPeriod(Date start, int length, String timeGranularity) {
        List<String> list = new ArrayList<>();
        if (start == null) {
            return list;
        }
        SimpleDateFormat format = new SimpleDateFormat(PATTERN_DATE);
        for (int i = 0; i < length; i++) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            if ("fweek".equalsIgnoreCase(timeGranularity)) {
                cal.add(Calendar.DAY_OF_MONTH, 7 * i);
            } else if ("fmonth".equalsIgnoreCase(timeGranularity)) {
                cal.add(Calendar.MONTH, i);
            } else {
                cal.add(Calendar.DAY_OF_MONTH, i);
            }
            list.add(format.format(cal.getTime()));
        }
        return list;
    }

    /** Parses a date with the pattern; null for empty or unparsable text. */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The first moment of the month of a yyyy-MM-dd date. */
    public static Date beginOfMonth(String date) {
        Calendar cal = monthOf(date);
        return cal == null ? null : cal.getTime();
    }

    /** The last moment of the month of a yyyy-MM-dd date. */
    public static Date endOfMonth(String date) {
        Calendar cal = monthOf(date);
        if (cal == null) {
            return null;
        }
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    private static Calendar monthOf(String date) {
        Date d = parseDate(date, PATTERN_DATE);
        if (d == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
