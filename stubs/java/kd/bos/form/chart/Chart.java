// Stand-in for the host platform's chart control (kd.bos), written from this repo's callers: the chart is not drawn, so its options are not kept.
package kd.bos.form.chart;

import kd.bos.form.control.Control;

public class Chart extends Control {
    public void setShowTooltip(boolean show) {
    }

    public void setShowTitle(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setMerge(boolean merge) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void setLegendPropValue(String prop, Object value) {
    }

    public void setMargin(Position position, String value) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public LineSeries createLineSeries(String name) {
        return new LineSeries();
    }

    public Axis createXAxis(String name, AxisType type) {
        return new Axis();
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis();
    }

    public void clearData() {
    }

    public void refresh() {
    }
}
