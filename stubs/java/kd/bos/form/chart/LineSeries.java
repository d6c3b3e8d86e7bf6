// Stand-in for the host platform's chart series (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class LineSeries {
    private String name;
    private Number[] data = new Number[0];
    private String stack;
    private String lineColor;
    private String itemColor;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public String getLineColor() {
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public String getItemColor() {
        return itemColor;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
