/*
 * Maps between host entity metadata, JDBC type codes, text values and the app's field-type and
 * field-role ids, and builds ORM filters from filter-grid JSON. transFilterJson2QFilter loads the
 * entity's metadata once and passes each row's values through convert, which consults the
 * property's db type. The text-based type guess tries the precompiled patterns in a fixed order.
 * The tree walk adds one EntityTable for each node that carries an entity.
 */
package kd.ai.ids.core.utils;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.Entity;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.entity.model.EntityTable;
import kd.ai.ids.core.enumtype.gpe.FieldRoleEnum;
import kd.ai.ids.core.enumtype.gpe.FieldTypeEnum;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/** Helpers over entity metadata and field types. */
public final class EntityUtils {
    /**
     * INT allows at most 9 digits, so every match fits an int; LONG allows 10 to 18, below
     * Long.MAX_VALUE; 19 or more digits fall through to DECIMAL.
     */
    private static final Pattern INT = Pattern.compile("[-+]?\\d{1,9}");
    private static final Pattern LONG = Pattern.compile("[-+]?\\d{10,18}");
    /**
     * Matches 12, 12., .5 and 1.5e-3; plain integers match too, so the INT and LONG checks must
     * run first.
     */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?");
    /**
     * Accepts - or / separators and a one- or two-digit month and day; ranges are not checked.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}");
    private static final Pattern DATETIME = Pattern.compile("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}[ T]\\d{1,2}:\\d{1,2}(:\\d{1,2}(\\.\\d+)?)?");

    private EntityUtils() {
    }

    /**
     * The QFilter of a filter condition as the filter grid writes it:
     * {"filterRow":[{"fieldName","compareType","value":[{"value"}],"logic":"and"|"or"}]}.
     * Values are converted to the type of the entity's field. Null when there is no row.
     */
    public static QFilter transFilterJson2QFilter(String entityNumber, String filterJson) {
        JSONObject filterJo = JSON.parseObject(filterJson);
        JSONArray rows = filterJo == null ? null : filterJo.getJSONArray("filterRow");
        if (rows == null) {
            return null;
        }
        // If the metadata is null, convert passes every value through unchanged.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        QFilter result = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String fieldName = row.getString("fieldName");
            // Rows without a field name are skipped and take no part in the and/or chaining.
            if (fieldName == null || fieldName.isEmpty()) {
                continue;
            }
            String op = row.getString("compareType");
            // A missing operator defaults to equality; others are trimmed and lower-cased, e.g. "
            // IN " becomes "in".
            op = op == null || op.isEmpty() ? "=" : op.trim().toLowerCase();
            List<Object> values = new ArrayList<>();
            Object value = row.get("value");
            // value may be an array of {value:...} objects, a bare array or a single scalar; a
            // scalar, null included, is wrapped in a one-element list so every shape takes the
            // same loop.
            for (Object v : value instanceof JSONArray ? (JSONArray) value : java.util.Collections.singletonList(value)) {
                Object raw = v instanceof Map ? ((Map<?, ?>) v).get("value") : v;
                values.add(convert(entityType, fieldName, raw));
            }
            // in and not in get the whole converted list, while other operators take only the
            // first value; e.g. [{value:"5"},{value:"7"}] with ">" filters on 5, and an empty
            // array gives null.
            Object filterValue = "in".equals(op) || "not in".equals(op) ? values : (values.isEmpty() ? null : values.get(0));
            // The first kept row seeds the filter; each later row is joined by its own logic, and
            // anything but "or", including none, means and.
            if (result == null) {
                result = new QFilter(fieldName, op, filterValue);
            } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                result.or(fieldName, op, filterValue);
            } else {
                result.and(fieldName, op, filterValue);
            }
        }
        return result;
    }

    /** The field type (FieldTypeEnum id) that a text value looks like. */
    public static String getFieldTypeByFieldValue(String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            return FieldTypeEnum.STRING.getId();
        } else if (INT.matcher(v).matches()) {
            return FieldTypeEnum.INT.getId();
        } else if (LONG.matcher(v).matches()) {
            return FieldTypeEnum.LONG.getId();
        } else if (DECIMAL.matcher(v).matches()) {
            return FieldTypeEnum.DECIMAL.getId();
        } else if ("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
            return FieldTypeEnum.BOOLEAN.getId();
        } else if (DATE.matcher(v).matches()) {
            return FieldTypeEnum.DATE.getId();
        } else if (DATETIME.matcher(v).matches()) {
            return FieldTypeEnum.DATETIME.getId();
        }
        return FieldTypeEnum.STRING.getId();
    }

    /** The default role of a field type (as BizobjFieldSelDlgFormPlugin's): int/decimal are metrics, dates are time, the rest (long ids too) dimensions. */
    public static String getFieldRoleByFieldType(String fieldType) {
        // Comparisons ignore case; long stays a dimension, which matches base-data references
        // being typed long.
        if (FieldTypeEnum.DATE.getId().equalsIgnoreCase(fieldType) || FieldTypeEnum.DATETIME.getId().equalsIgnoreCase(fieldType)) {
            return FieldRoleEnum.TIME.getId();
        } else if (FieldTypeEnum.INT.getId().equalsIgnoreCase(fieldType) || FieldTypeEnum.DECIMAL.getId().equalsIgnoreCase(fieldType)) {
            return FieldRoleEnum.METRIC.getId();
        }
        return FieldRoleEnum.DIM.getId();
    }

    /** The field type (FieldTypeEnum id) of an entity property. */
    public static String getFieldTypeNameByDp(IDataEntityProperty dp) {
        // Simple properties map by their JDBC type, base-data references become long, and any
        // other property becomes string.
        if (dp instanceof ISimpleProperty) {
            return getFieldTypeNameByDbType(((ISimpleProperty) dp).getDbType());
        } else if (dp instanceof BasedataProp) {
            return FieldTypeEnum.LONG.getId();
        }
        return FieldTypeEnum.STRING.getId();
    }

    /** The field type (FieldTypeEnum id) of a java.sql.Types code (CHAR holds the platform's booleans). */
    public static String getFieldTypeNameByDbType(int dbType) {
        switch (dbType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return FieldTypeEnum.INT.getId();
            case Types.BIGINT:
                return FieldTypeEnum.LONG.getId();
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                return FieldTypeEnum.DECIMAL.getId();
            case Types.BOOLEAN:
            case Types.BIT:
            case Types.CHAR:
                return FieldTypeEnum.BOOLEAN.getId();
            case Types.DATE:
                return FieldTypeEnum.DATE.getId();
            // TIME joins TIMESTAMP as datetime, since there is no time-only type.
            case Types.TIMESTAMP:
            case Types.TIME:
                return FieldTypeEnum.DATETIME.getId();
            default:
                return FieldTypeEnum.STRING.getId();
        }
    }

    /** The header entities (entity nodes) of a domain-model tree. */
    public static List<EntityTable> getHeadEntityTableList(EntityCatalog catalog) {
        List<EntityTable> list = new ArrayList<>();
        collectHeadEntities(catalog, list);
        return list;
    }

    /**
     * Depth-first and pre-order, so a node's entity is listed before its children's; only the
     * entity name is copied.
     */
    private static void collectHeadEntities(EntityCatalog node, List<EntityTable> list) {
        if (node == null) {
            return;
        }
        Entity entity = node.getEntity();
        if (entity != null) {
            EntityTable table = new EntityTable();
            table.setName(entity.getName());
            list.add(table);
        }
        if (node.getChildren() != null) {
            for (EntityCatalog child : node.getChildren()) {
                collectHeadEntities(child, list);
            }
        }
    }

    private static Object convert(MainEntityType entityType, String fieldName, Object raw) {
        if (!(raw instanceof String) || entityType == null || entityType.getFields() == null) {
            return raw;
        }
        // Only simple properties found in the field map are converted; base-data fields and
        // unknown names keep the raw text.
        IDataEntityProperty prop = entityType.getFields().get(fieldName);
        if (!(prop instanceof ISimpleProperty)) {
            return raw;
        }
        String text = ((String) raw).trim();
        try {
            // Only INTEGER, BIGINT, DECIMAL, DATE and TIMESTAMP are converted; other codes such as
            // SMALLINT or DOUBLE keep the text.
            switch (((ISimpleProperty) prop).getDbType()) {
                case Types.INTEGER:
                    return Integer.valueOf(text);
                case Types.BIGINT:
                    return Long.valueOf(text);
                case Types.DECIMAL:
                    return new BigDecimal(text);
                case Types.DATE:
                case Types.TIMESTAMP:
                    // Text longer than 10 characters is read as yyyy-MM-dd HH:mm:ss, shorter text
                    // as yyyy-MM-dd; unparsable text stays raw.
                    Date date = DateUtils.parseDate(text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
                    return date == null ? raw : date;
                default:
                    return raw;
            }
        } catch (NumberFormatException e) {
            return raw;
        }
    }
}
