package kd.ai.ids.core.service.impl;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.service.IGpeTaskExecuteService;
import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Write-back of a prediction result: every cached result row that passes the scheme's filter condition becomes a
 * record of the scheme's business object, its fields filled from the quote fields that field_mapping_entry maps them
 * to ("entry.field" names a field of an entry row; a header field of an entity that is not a bill is "entity.field").
 */
public class GpeTaskExecuteServiceImpl implements IGpeTaskExecuteService {

    @Override
    public void executeBizTransSchemeTask(DynamicObject bizTransSchemeDo, String originCacheId, List<PlainField> plainFields, String algoKey) {
        String entityNumber = bizTransSchemeDo.getDynamicObject("bizobj").getString("number");
        Map<String, String> bizFieldQuoteFieldMap = new HashMap<>();
        for (DynamicObject mappingDo : bizTransSchemeDo.getDynamicObjectCollection("field_mapping_entry")) {
            String quoteField = mappingDo.getString("quotefield");
            String bizobjField = mappingDo.getString("bizobjfield");
            if (StringUtils.isNotEmpty(quoteField) && StringUtils.isNotEmpty(bizobjField)) {
                bizFieldQuoteFieldMap.put(bizobjField, quoteField);
            }
        }
        CachedDataSet cachedDataSet = StringUtils.isEmpty(originCacheId) ? null : Algo.getCacheDataSet(originCacheId);
        if (cachedDataSet == null) {
            throw new IllegalStateException("预测结果不存在或已过期");
        }
        DataSet dataSet = cachedDataSet.toDataSet(Algo.create(algoKey), false);
        String filterCondition = bizTransSchemeDo.getString("filtercondition");
        if (StringUtils.isNotBlank(filterCondition)) {
            dataSet = dataSet.filter(filterCondition);
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> bizDoList = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject bizDo = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            Map<String, DynamicObject> entryRowMap = new HashMap<>();
            for (Map.Entry<String, String> entry : bizFieldQuoteFieldMap.entrySet()) {
                String bizobjField = entry.getKey();
                Object value = row.get(entry.getValue());
                int dot = bizobjField.indexOf('.');
                String entryName = dot < 0 ? entityNumber : bizobjField.substring(0, dot);
                String fieldName = bizobjField.substring(dot + 1);
                if (entryName.equals(entityNumber)) {
                    bizDo.set(fieldName, convert(mainEntityType, entityNumber, fieldName, value));
                } else {
                    DynamicObject entryRowDo = entryRowMap.computeIfAbsent(entryName,
                            key -> bizDo.getDynamicObjectCollection(key).addNew());
                    entryRowDo.set(fieldName, convert(mainEntityType, entryName, fieldName, value));
                }
            }
            bizDoList.add(bizDo);
        }
        if (!bizDoList.isEmpty()) {
            SaveServiceHelper.save(bizDoList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Converts a result value to the business field's type: numbers, dates, text, or a base-data record found by
     * its pk or, failing that, its number.
     */
    private Object convert(MainEntityType mainEntityType, String entityName, String fieldName, Object value) {
        EntityType entityType = mainEntityType.getAllEntities().get(entityName);
        Map<String, IDataEntityProperty> fields = entityType != null ? entityType.getFields() : null;
        IDataEntityProperty property = fields != null ? fields.get(fieldName) : null;
        if (value == null || property == null) {
            return value;
        }
        String text = value instanceof Date ? null : value.toString().trim();
        if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            if (NumberUtils.isDigits(text)) {
                return BusinessDataServiceHelper.loadSingle(Long.valueOf(text), baseEntityId);
            }
            return BusinessDataServiceHelper.loadSingle(baseEntityId, new QFilter[]{new QFilter("number", "=", text)});
        }
        if (!(property instanceof FieldProp)) {
            return value;
        }
        switch (((FieldProp) property).getDbType()) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return StringUtils.isEmpty(text) ? null : new BigDecimal(text).intValue();
            case Types.BIGINT:
                return StringUtils.isEmpty(text) ? null : new BigDecimal(text).longValue();
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.DOUBLE:
                return StringUtils.isEmpty(text) ? null : new BigDecimal(text);
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
                return value instanceof Date ? KDDateFormatUtils.getDateFormat().format(value) : text;
            default:
                return value;
        }
    }
}
