// GPE engine stand-in: per-field statistics of a dataset (the summary_tag the dataset form shows).
package stubs.gpe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Builds {overview_statistics:[{name,value,unit}], categorical_variable_statistics:[{id,indicator:[{id,name,value,unit}],
 * plot:{x,y}}], numerical_variable_statistics:[...]}: category frequencies for "dim" fields, a numeric distribution for
 * "metric" fields.
 */
class DatasetStatistics {

    private static final int TOP = 50;
    private static final int BINS = 10;

    static JSONObject summarize(GpeDataset ds) {
        int rowCount = ds.rows.size();
        long missing = 0;
        JSONArray categorical = new JSONArray();
        JSONArray numerical = new JSONArray();
        for (JSONObject field : ds.fields) {
            String key = field.getString("fieldKey");
            int index = ds.index(key);
            List<String> values = new ArrayList<>();
            for (String[] row : ds.rows) {
                String value = GpeDataset.cell(row, index);
                if (value.isEmpty()) {
                    missing++;
                } else {
                    values.add(value);
                }
            }
            String role = field.getString("fieldRole");
            if ("dim".equalsIgnoreCase(role)) {
                categorical.add(category(key, values, rowCount - values.size()));
            } else if ("metric".equalsIgnoreCase(role)) {
                numerical.add(numeric(key, values, rowCount - values.size()));
            }
        }
        Set<String> distinctRows = new HashSet<>();
        for (String[] row : ds.rows) {
            distinctRows.add(Arrays.toString(row));
        }
        long cells = (long) rowCount * ds.fields.size();
        JSONArray overview = new JSONArray();
        overview.add(item(null, "变量数", ds.fields.size(), "个"));
        overview.add(item(null, "记录数", rowCount, "条"));
        overview.add(item(null, "缺失值", missing, "个"));
        overview.add(item(null, "缺失值占比", cells == 0 ? BigDecimal.ZERO : percent(missing, cells), "%"));
        overview.add(item(null, "重复记录", rowCount - distinctRows.size(), "条"));
        JSONObject summary = new JSONObject(true);
        summary.put("overview_statistics", overview);
        summary.put("categorical_variable_statistics", categorical);
        summary.put("numerical_variable_statistics", numerical);
        return summary;
    }

    private static JSONObject category(String key, List<String> values, int missing) {
        Map<String, Integer> frequency = new LinkedHashMap<>();
        for (String value : values) {
            frequency.merge(value, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(frequency.entrySet());
        sorted.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        JSONArray indicator = new JSONArray();
        indicator.add(item("count", "计数", values.size(), "个"));
        indicator.add(item("missing", "缺失值", missing, "个"));
        indicator.add(item("distinct", "唯一值", frequency.size(), "个"));
        indicator.add(item("top", "众数", sorted.isEmpty() ? "" : sorted.get(0).getKey(), ""));
        JSONArray x = new JSONArray();
        JSONArray y = new JSONArray();
        for (Map.Entry<String, Integer> entry : sorted.subList(0, Math.min(TOP, sorted.size()))) {
            x.add(entry.getKey());
            y.add(entry.getValue());
        }
        return variable(key, indicator, x, y);
    }

    private static JSONObject numeric(String key, List<String> values, int missing) {
        List<BigDecimal> numbers = new ArrayList<>();
        for (String value : values) {
            try {
                numbers.add(new BigDecimal(value));
            } catch (NumberFormatException e) {
                missing++;
            }
        }
        JSONArray indicator = new JSONArray();
        indicator.add(item("count", "计数", numbers.size(), "个"));
        indicator.add(item("missing", "缺失值", missing, "个"));
        JSONArray x = new JSONArray();
        JSONArray y = new JSONArray();
        if (!numbers.isEmpty()) {
            BigDecimal sum = BigDecimal.ZERO;
            BigDecimal min = numbers.get(0);
            BigDecimal max = numbers.get(0);
            for (BigDecimal number : numbers) {
                sum = sum.add(number);
                min = min.min(number);
                max = max.max(number);
            }
            double mean = sum.doubleValue() / numbers.size();
            double squares = 0;
            for (BigDecimal number : numbers) {
                squares += Math.pow(number.doubleValue() - mean, 2);
            }
            double std = numbers.size() > 1 ? Math.sqrt(squares / (numbers.size() - 1)) : 0;
            indicator.add(item("mean", "平均值", round(mean), ""));
            indicator.add(item("std", "标准差", round(std), ""));
            indicator.add(item("min", "最小值", min.stripTrailingZeros().toPlainString(), ""));
            indicator.add(item("max", "最大值", max.stripTrailingZeros().toPlainString(), ""));
            histogram(numbers, min.doubleValue(), max.doubleValue(), x, y);
        }
        return variable(key, indicator, x, y);
    }

    private static void histogram(List<BigDecimal> numbers, double min, double max, JSONArray x, JSONArray y) {
        int bins = max > min ? BINS : 1;
        double width = (max - min) / bins;
        int[] counts = new int[bins];
        for (BigDecimal number : numbers) {
            int bin = width == 0 ? 0 : (int) ((number.doubleValue() - min) / width);
            counts[Math.min(bin, bins - 1)]++;
        }
        for (int i = 0; i < bins; i++) {
            double from = min + i * width;
            double to = i == bins - 1 ? max : min + (i + 1) * width;
            x.add(String.format("[%s, %s%s", round(from), round(to), i == bins - 1 ? "]" : ")"));
            y.add(counts[i]);
        }
    }

    private static JSONObject variable(String key, JSONArray indicator, JSONArray x, JSONArray y) {
        JSONObject plot = new JSONObject(true);
        plot.put("x", x);
        plot.put("y", y);
        JSONObject variable = new JSONObject(true);
        variable.put("id", key);
        variable.put("indicator", indicator);
        variable.put("plot", plot);
        return variable;
    }

    private static JSONObject item(String id, String name, Object value, String unit) {
        JSONObject item = new JSONObject(true);
        if (id != null) {
            item.put("id", id);
        }
        item.put("name", name);
        item.put("value", value);
        item.put("unit", unit);
        return item;
    }

    private static BigDecimal percent(long part, long whole) {
        return BigDecimal.valueOf(part * 100L).divide(BigDecimal.valueOf(whole), 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal round(double value) {
        return new BigDecimal(BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
    }
}
