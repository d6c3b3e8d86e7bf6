// Stand-in for the host platform's date helpers (kd.bos.service), written from this repo's callers.
package kd.bos.service;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class KDDateUtils {
    public static Date now() {
        return new Date();
    }

    public static Date parseDate(String s) {
        return parse(s, KDDateFormatUtils.getDateFormat());
    }

    public static Date parseDateTime(String s) {
        return parse(s, KDDateFormatUtils.getDateTimeFormat());
    }

    private static Date parse(String s, java.text.DateFormat f) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return f.parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date: " + s, e);
        }
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
