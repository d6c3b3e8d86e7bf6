// Stand-in for the host platform's filter grid control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
