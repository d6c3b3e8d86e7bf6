// GPE engine stand-in: builds the prediction result file of a scheme from the dataset's history.
package stubs.gpe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * One series per combination of prediction-object and dimension values, summed per time. For each series the result
 * holds the last fvalidationlength history periods (actual targets and a back-test forecast) and fpredictlength future
 * periods (from fpredictstartdate, or the future dataset's times of that series), with a "<target>_<algorithm>" column
 * per target and algorithm. Columns: time, prediction-object fields, dimension fields, targets, predictions.
 */
class Prediction {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "yyyyMMdd", "yyyy-M-d", "yyyy/M/d"};

    static String run(JSONObject scheme, GpeDataset ds, GpeDataset future) {
        String timeField = scheme.getString("ftimefield");
        List<String> targets = list(scheme, "ftargetfield");
        List<String> keyFields = list(scheme, "fpreobjfield");
        keyFields.addAll(list(scheme, "fdimfield"));
        List<String> algorithms = list(scheme, "falgorithm");
        int predictLength = scheme.getIntValue("fpredictlength");
        int validationLength = scheme.getIntValue("fvalidationlength");
        String granularity = scheme.getString("ftimegranularity");
        if (timeField == null || targets.isEmpty()) {
            throw new IllegalArgumentException("方案缺少时间字段或预测目标");
        }
        if (algorithms.isEmpty()) {
            throw new IllegalArgumentException("方案未选择预测算法");
        }
        if (predictLength <= 0) {
            throw new IllegalArgumentException("预测长度必须大于0");
        }
        int timeIndex = ds.require(timeField);
        int[] keyIndexes = indexes(ds, keyFields);
        int[] targetIndexes = indexes(ds, targets);

        Map<List<String>, TreeMap<LocalDate, double[]>> seriesMap = new LinkedHashMap<>();
        for (String[] row : ds.rows) {
            LocalDate time = parseDate(timeField, GpeDataset.cell(row, timeIndex));
            double[] sums = seriesMap.computeIfAbsent(key(row, keyIndexes), k -> new TreeMap<>())
                    .computeIfAbsent(time, t -> new double[targets.size()]);
            for (int i = 0; i < targetIndexes.length; i++) {
                sums[i] += number(targets.get(i), GpeDataset.cell(row, targetIndexes[i]));
            }
        }
        if (seriesMap.isEmpty()) {
            throw new IllegalArgumentException("数据集没有数据");
        }
        Map<List<String>, TreeSet<LocalDate>> futureTimes = futureTimes(future, timeField, keyFields);
        String startDate = scheme.getString("fpredictstartdate");

        String split = ds.splitChar;
        boolean dateTime = "datetime".equalsIgnoreCase(fieldType(ds, timeField));
        List<String> header = new ArrayList<>();
        header.add(timeField);
        header.addAll(keyFields);
        header.addAll(targets);
        for (String target : targets) {
            for (String algorithm : algorithms) {
                header.add(target + "_" + algorithm);
            }
        }
        StringBuilder csv = new StringBuilder(String.join(split, header));
        int season = season(granularity);
        for (Map.Entry<List<String>, TreeMap<LocalDate, double[]>> series : seriesMap.entrySet()) {
            List<LocalDate> times = new ArrayList<>(series.getValue().keySet());
            int n = times.size();
            double[][] history = new double[targets.size()][n];
            for (int t = 0; t < n; t++) {
                double[] sums = series.getValue().get(times.get(t));
                for (int i = 0; i < targets.size(); i++) {
                    history[i][t] = sums[i];
                }
            }
            int validation = Math.max(0, Math.min(validationLength, n - 1));
            List<LocalDate> futureList = new ArrayList<>();
            TreeSet<LocalDate> given = futureTimes.get(series.getKey());
            if (given != null) {
                futureList.addAll(given);
                futureList = futureList.subList(0, Math.min(predictLength, futureList.size()));
            } else {
                LocalDate next = startDate != null ? parseDate("fpredictstartdate", startDate) : step(times.get(n - 1), granularity);
                for (int k = 0; k < predictLength; k++) {
                    futureList.add(next);
                    next = step(next, granularity);
                }
            }
            // predictions[target][algorithm]: back-test values for the validation periods, then the future values
            double[][][] predictions = new double[targets.size()][algorithms.size()][];
            for (int i = 0; i < targets.size(); i++) {
                for (int a = 0; a < algorithms.size(); a++) {
                    double[] backTest = validation > 0
                            ? Forecaster.forecast(algorithms.get(a), Arrays.copyOf(history[i], n - validation), validation, season)
                            : new double[0];
                    double[] ahead = Forecaster.forecast(algorithms.get(a), history[i], futureList.size(), season);
                    double[] all = Arrays.copyOf(backTest, validation + ahead.length);
                    System.arraycopy(ahead, 0, all, validation, ahead.length);
                    predictions[i][a] = all;
                }
            }
            for (int r = 0; r < validation + futureList.size(); r++) {
                boolean known = r < validation;
                LocalDate time = known ? times.get(n - validation + r) : futureList.get(r - validation);
                List<String> cells = new ArrayList<>();
                cells.add(dateTime ? time.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : time.toString());
                cells.addAll(series.getKey());
                for (int i = 0; i < targets.size(); i++) {
                    cells.add(known ? format(ds, targets.get(i), history[i][n - validation + r]) : "");
                }
                for (int i = 0; i < targets.size(); i++) {
                    for (int a = 0; a < algorithms.size(); a++) {
                        cells.add(format(ds, targets.get(i), predictions[i][a][r]));
                    }
                }
                csv.append('\n').append(String.join(split, cells));
            }
        }
        return csv.toString();
    }

    private static Map<List<String>, TreeSet<LocalDate>> futureTimes(GpeDataset future, String timeField, List<String> keyFields) {
        Map<List<String>, TreeSet<LocalDate>> result = new LinkedHashMap<>();
        if (future != null) {
            int timeIndex = future.require(timeField);
            int[] keyIndexes = indexes(future, keyFields);
            for (String[] row : future.rows) {
                result.computeIfAbsent(key(row, keyIndexes), k -> new TreeSet<>())
                        .add(parseDate(timeField, GpeDataset.cell(row, timeIndex)));
            }
        }
        return result;
    }

    private static List<String> list(JSONObject scheme, String key) {
        JSONArray array = scheme.getJSONArray(key);
        return array == null ? new ArrayList<>() : new ArrayList<>(array.toJavaList(String.class));
    }

    private static int[] indexes(GpeDataset ds, List<String> fieldKeys) {
        int[] result = new int[fieldKeys.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ds.require(fieldKeys.get(i));
        }
        return result;
    }

    private static List<String> key(String[] row, int[] indexes) {
        List<String> key = new ArrayList<>();
        for (int index : indexes) {
            key.add(GpeDataset.cell(row, index));
        }
        return Collections.unmodifiableList(key);
    }

    static LocalDate parseDate(String field, String value) {
        for (String pattern : DATE_PATTERNS) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                return pattern.contains("HH") ? LocalDateTime.parse(value, formatter).toLocalDate() : LocalDate.parse(value, formatter);
            } catch (DateTimeParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException(String.format("字段%s的值“%s”无法转换为日期", field, value));
    }

    private static double number(String field, String value) {
        if (value.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("字段%s的值“%s”不是数值", field, value));
        }
    }

    private static String fieldType(GpeDataset ds, String fieldKey) {
        JSONObject field = ds.field(fieldKey);
        return field != null ? field.getString("fieldType") : null;
    }

    /** Integer targets keep integers; others two decimals. */
    private static String format(GpeDataset ds, String target, double value) {
        String type = fieldType(ds, target);
        int scale = "int".equalsIgnoreCase(type) || "long".equalsIgnoreCase(type) ? 0 : 2;
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    static LocalDate step(LocalDate date, String granularity) {
        String g = granularity == null ? "" : granularity.toLowerCase();
        if (g.contains("week")) {
            return date.plusWeeks(1);
        } else if (g.contains("month")) {
            return date.plusMonths(1);
        } else if (g.contains("quarter")) {
            return date.plusMonths(3);
        } else if (g.contains("year")) {
            return date.plusYears(1);
        }
        return date.plusDays(1);
    }

    /** Periods per cycle: a week of days, a year of weeks, months or quarters. */
    private static int season(String granularity) {
        String g = granularity == null ? "" : granularity.toLowerCase();
        if (g.contains("week")) {
            return 52;
        } else if (g.contains("month")) {
            return 12;
        } else if (g.contains("quarter")) {
            return 4;
        } else if (g.contains("year")) {
            return 1;
        }
        return 7;
    }
}
