// Stand-in for the host platform's chart series (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

public class LineSeries {
    public void setName(String name) {
    }

    public void setData(Number[] data) {
    }

    public void setStack(String stack) {
    }

    public void setLineColor(String lineColor) {
    }

    public void setItemColor(String itemColor) {
    }

    public void setPropValue(String prop, Object value) {
    }
}
