/*
 * calcScore reads the entity's header field names from metadata, queries all rows for them in one
 * call, then walks field by field gathering the counts behind each check before averaging; count
 * runs separately through the ORM.
 */
package kd.ai.ids.core.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.ids.core.entity.model.DataScore;
import kd.ai.ids.core.service.IDataQualityService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Counts the host records of an entity and scores the quality of their header fields, each check
 * from 0 to 100: dispersion (share of fields that are not constant), outliers (share of numbers
 * within three standard deviations of their field's mean), missing values (share of filled cells)
 * and size (the record count against FULL_SIZE); the score is their mean.
 */
public class DataQualityServiceImpl implements IDataQualityService {

    /** Record count that earns the full size score. */
    private static final int FULL_SIZE = 1000;

    private static final double FULL_SCORE = 100D;

    @Override
    public int count(String entityNumber) {
        // Counts rows of the entity by its id field through the platform ORM, with a null filter.
        return ORM.create().count(getClass().getName(), entityNumber, "id", null);
    }

    @Override
    public DataScore calcScore(String entityNumber) {
        List<String> fields = new ArrayList<>();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // An unknown entity leaves fields empty, so nothing is queried and every score, the mean
        // included, is 0.
        if (mainEntityType != null) {
            for (IDataEntityProperty property : mainEntityType.getProperties()) {
                // Keeps only header fields: EntryProp properties and nameless ones are left out of
                // the select list.
                if (!(property instanceof EntryProp) && property.getName() != null) {
                    fields.add(property.getName());
                }
            }
        }
        DynamicObjectCollection rows = fields.isEmpty() ? null
                : QueryServiceHelper.query(entityNumber, String.join(",", fields), null, null, Integer.MAX_VALUE);
        int rowCount = rows == null ? 0 : rows.size();

        int cells = 0;
        int filled = 0;
        int valuedFields = 0;
        int variedFields = 0;
        int numbers = 0;
        int inliers = 0;
        for (String field : fields) {
            Set<Object> distinct = new HashSet<>();
            List<Double> values = new ArrayList<>();
            for (int i = 0; i < rowCount; i++) {
                Object value = rows.get(i).get(field);
                if (value instanceof DynamicObject) {
                    // A reference value is reduced to its primary key before the blank and
                    // distinct checks.
                    value = ((DynamicObject) value).getPkValue();
                }
                cells++;
                // Every cell counts toward the missing check; null or whitespace-only cells do not
                // count as filled.
                if (value == null || value.toString().trim().isEmpty()) {
                    continue;
                }
                filled++;
                // Values compare by text, so 1 and "1" are one value.
                distinct.add(value.toString());
                // Long values of the id field stay out of the outlier check but still count as
                // filled.
                if (value instanceof Number && !(value instanceof Long && "id".equals(field))) {
                    values.add(((Number) value).doubleValue());
                }
            }
            // A field with no filled cell counts as neither valued nor varied. Example: four
            // fields, one blank, one constant and two varied give 2 of 3, a dispersion of 66.7.
            if (!distinct.isEmpty()) {
                valuedFields++;
                if (distinct.size() > 1) {
                    variedFields++;
                }
            }
            numbers += values.size();
            inliers += countInliers(values);
        }
        DataScore dataScore = new DataScore();
        dataScore.setDispersionScore(ratio(variedFields, valuedFields));
        dataScore.setOutlierScore(ratio(inliers, numbers));
        dataScore.setMissingScore(rowCount == 0 ? 0D : ratio(filled, cells));
        // Example: 250 rows give 100 * 250 / 1000 = 25.0; 1000 rows or more cap at 100.
        dataScore.setSizeScore(round(Math.min(FULL_SCORE, FULL_SCORE * rowCount / FULL_SIZE)));
        // Example: 80, 100, 90 and 25 average 73.75, which rounds half up to 73.8.
        dataScore.setScore(round((dataScore.getDispersionScore() + dataScore.getOutlierScore() + dataScore.getMissingScore()
                + dataScore.getSizeScore()) / 4));
        return dataScore;
    }

    private static int countInliers(List<Double> values) {
        if (values.isEmpty()) {
            return 0;
        }
        // Population mean and variance: the sum is divided by the count.
        double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0D);
        double variance = values.stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0D);
        // Example: 1, 2, 3 give mean 2, variance 2/3 and a limit of about 2.45, so all three
        // count. With fewer than ten numbers, no value can lie beyond the limit.
        double limit = 3 * Math.sqrt(variance);
        return (int) values.stream().filter(v -> Math.abs(v - mean) <= limit).count();
    }

    /** part/whole as a score; a check with nothing to measure scores 0. */
    private static Double ratio(int part, int whole) {
        return whole == 0 ? 0D : round(FULL_SCORE * part / whole);
    }

    private static Double round(double value) {
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
