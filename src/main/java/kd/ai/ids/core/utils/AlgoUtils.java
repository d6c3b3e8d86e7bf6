package kd.ai.ids.core.utils;

import kd.ai.ids.core.enumtype.gpe.FieldTypeEnum;
import kd.bos.algo.DataType;

/** Helpers for the host's algo data sets. */
public final class AlgoUtils {
    private AlgoUtils() {
    }

    /** The algo column type of a field type (a FieldTypeEnum id); text for unknown types. */
    public static DataType getAlgoDataType(String fieldType) {
        if (FieldTypeEnum.INT.getId().equalsIgnoreCase(fieldType)) {
            return DataType.IntegerType;
        } else if (FieldTypeEnum.LONG.getId().equalsIgnoreCase(fieldType)) {
            return DataType.LongType;
        } else if (FieldTypeEnum.DECIMAL.getId().equalsIgnoreCase(fieldType)) {
            return DataType.BigDecimalType;
        } else if (FieldTypeEnum.BOOLEAN.getId().equalsIgnoreCase(fieldType)) {
            return DataType.BooleanType;
        } else if (FieldTypeEnum.DATE.getId().equalsIgnoreCase(fieldType)) {
            return DataType.DateType;
        } else if (FieldTypeEnum.DATETIME.getId().equalsIgnoreCase(fieldType)) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }
}
