// Stand-in for the host platform's list filter column (kd.bos), written from this repo's callers.
package kd.bos.filter;

/** A column of a list's common filter. */
public class FilterColumn {
    private final String fieldName;
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
