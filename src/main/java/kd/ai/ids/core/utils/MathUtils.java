package kd.ai.ids.core.utils;

import java.math.BigDecimal;

/** Number helpers. */
public final class MathUtils {
    private MathUtils() {
    }

    /** A number as plain text without trailing zeros ("12.50" -> "12.5"); empty text -> "0". */
    public static String normalNum(String num) {
        if (num == null || num.trim().isEmpty()) {
            return "0";
        }
        try {
            BigDecimal value = new BigDecimal(num.trim()).stripTrailingZeros();
            return value.signum() == 0 ? "0" : value.toPlainString();
        } catch (NumberFormatException e) {
            return num;
        }
    }
}
