// Stand-in for the host platform's chart axis type enum (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
