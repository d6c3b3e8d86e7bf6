/*
 * Describes each prediction algorithm with four strings: a lowercase id, a display name, a short
 * abbreviation and an upper-case short label. fromKey maps an id back to its constant, ignoring
 * case, and returns null for unknown text.
 */
package kd.ai.ids.core.enumtype.gpe;

/** Prediction algorithms of the GPE engine. */
public enum AlgorithmEnum {
    ARIMA("arima", "ARIMA", "arima", "ARIMA"),
    PROPHET("prophet", "Prophet", "pht", "Prophet"),
    LINEARREGRESSION("linearregression", "线性回归", "lr", "LR"),
    XGBREGRESSOR("xgbregressor", "XGBoost回归", "xgb", "XGB"),
    TFT("tft", "Temporal Fusion Transformer", "tft", "TFT"),
    NHITS("nhits", "N-HiTS", "nhits", "NHITS");

    private final String id;
    private final String name;
    private final String abbr;
    private final String displayShortName;

    AlgorithmEnum(String id, String name, String abbr, String displayShortName) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
        this.displayShortName = displayShortName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAbbr() {
        return abbr;
    }

    public String getDisplayShortName() {
        return displayShortName;
    }

    public static AlgorithmEnum fromKey(String key) {
        for (AlgorithmEnum e : values()) {
            // Calling equalsIgnoreCase on the stored id means a null key returns null instead of
            // throwing. The match is on id only, so abbreviations such as "pht" or "lr" find
            // nothing.
            if (e.id.equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }
}
