/*
 * Result configuration: an id and name inherited from ResultField, plus a list of result types,
 * each listing its own fields.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

public class ResultConfig extends ResultField {
    private List<ResultType> resultTypeList;

    public List<ResultType> getResultTypeList() {
        return resultTypeList;
    }

    public void setResultTypeList(List<ResultType> resultTypeList) {
        this.resultTypeList = resultTypeList;
    }
}
