/*
 * A result type: an id and name plus the list of result fields that belong to it.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

public class ResultType extends ResultField {
    private List<ResultField> fields;

    public List<ResultField> getFields() {
        return fields;
    }

    public void setFields(List<ResultField> fields) {
        this.fields = fields;
    }
}
