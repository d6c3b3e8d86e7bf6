/*
 * Wraps the ordered list of a dataset's fields, each one a DatasetField.
 */
package kd.ai.ids.core.query.gpe;

import java.util.List;

public class DatasetMetadata {
    private List<DatasetField> fieldList;

    public List<DatasetField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<DatasetField> fieldList) {
        this.fieldList = fieldList;
    }
}
