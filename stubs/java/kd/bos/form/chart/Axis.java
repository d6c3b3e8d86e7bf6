// Stand-in for the host platform's chart axis (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

public class Axis {
    public void setPropValue(String prop, Object value) {
    }
}
