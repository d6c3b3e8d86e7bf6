// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends java.util.EventObject {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
