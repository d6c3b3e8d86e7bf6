/*
 * Pairs a labelId with a list of values of any type; PreObjListQuery carries a list of these in
 * fdimvaluesList.
 */
package kd.ai.ids.core.query.sf.std;

import java.util.List;

public class DimValuesDTO {
    private String labelId;
    private List<Object> values;

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }
}
