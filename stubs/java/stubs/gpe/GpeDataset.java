// GPE engine stand-in: a dataset file read from its URL as the request's dataset metadata describes it.
package stubs.gpe;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.utils.AwsS3Utils;

class GpeDataset {

    /** DatasetField JSON objects: fieldKey, displayName, fieldType, fieldRole. */
    final List<JSONObject> fields = new ArrayList<>();
    /** Column names in file order. */
    final List<String> columns = new ArrayList<>();
    final List<String[]> rows = new ArrayList<>();
    final String splitChar;

    private GpeDataset(String splitChar) {
        this.splitChar = splitChar;
    }

    /**
     * @param url           dataset file URL
     * @param metadataQuery DatasetMetadataQuery JSON {splitchar, firstLineColName, metadata:{fieldList}}
     */
    static GpeDataset read(String url, JSONObject metadataQuery) {
        String split = metadataQuery.getString("splitchar");
        if (split == null || split.isEmpty()) {
            split = ",";
        } else if ("\\u0001".equalsIgnoreCase(split)) {
            split = "\u0001";
        }
        GpeDataset ds = new GpeDataset(split);
        JSONObject metadata = metadataQuery.getJSONObject("metadata");
        JSONArray fieldList = metadata != null ? metadata.getJSONArray("fieldList") : null;
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                ds.fields.add(fieldList.getJSONObject(i));
            }
        }
        String content = download(url);
        if (content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }
        Pattern pattern = Pattern.compile(Pattern.quote(split));
        boolean header = metadataQuery.getBooleanValue("firstLineColName");
        for (String line : content.split("\\r?\\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] cells = pattern.split(line, -1);
            for (int i = 0; i < cells.length; i++) {
                cells[i] = unquote(cells[i].trim());
            }
            if (header || ds.rows.isEmpty() && ds.columns.isEmpty() && ds.isFieldKeyLine(cells)) {
                // The field list is in file-column order; its keys name the columns (a header "org.name" is key org_name).
                for (int i = 0; i < cells.length; i++) {
                    ds.columns.add(cells.length == ds.fields.size() ? ds.fields.get(i).getString("fieldKey") : cells[i]);
                }
                header = false;
            } else {
                ds.rows.add(cells);
            }
        }
        if (ds.columns.isEmpty()) {
            for (JSONObject field : ds.fields) {
                ds.columns.add(field.getString("fieldKey"));
            }
        }
        return ds;
    }

    /**
     * The business-object sync writes a header line whatever firstLineColName says: a first line that lists exactly the
     * field keys is a header too.
     */
    private boolean isFieldKeyLine(String[] cells) {
        if (fields.isEmpty() || cells.length != fields.size()) {
            return false;
        }
        for (int i = 0; i < cells.length; i++) {
            if (!cells[i].equals(fields.get(i).getString("fieldKey"))) {
                return false;
            }
        }
        return true;
    }

    private static String download(String url) {
        try {
            return AwsS3Utils.readS3File(url);
        } catch (UncheckedIOException e) {
            throw new IllegalStateException(String.format("数据集文件读取失败：%s", e.getCause().getMessage()), e);
        }
    }

    private static String unquote(String cell) {
        if (cell.length() >= 2 && cell.startsWith("\"") && cell.endsWith("\"")) {
            return cell.substring(1, cell.length() - 1).replace("\"\"", "\"");
        }
        return cell;
    }

    /** Column index of a field key, or -1. */
    int index(String fieldKey) {
        return columns.indexOf(fieldKey);
    }

    /** Column index of a field key; fails with the engine's message when the file lacks it. */
    int require(String fieldKey) {
        int index = index(fieldKey);
        if (index < 0) {
            throw new IllegalArgumentException(String.format("数据集缺少字段：%s", fieldKey));
        }
        return index;
    }

    static String cell(String[] row, int index) {
        return index >= 0 && index < row.length ? row[index] : "";
    }

    JSONObject field(String fieldKey) {
        for (JSONObject field : fields) {
            if (fieldKey.equals(field.getString("fieldKey"))) {
                return field;
            }
        }
        return null;
    }
}
