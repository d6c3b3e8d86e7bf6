// Stand-in for the host platform's chart control (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A chart control recording what the plug-in set: options, series, axes, refreshes. */
public class Chart extends Control {
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final Map<String, Object> legendProps = new LinkedHashMap<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private int refreshCount;

    public void setShowTooltip(boolean show) {
        props.put("showTooltip", show);
    }

    public void setShowTitle(boolean show) {
        props.put("showTitle", show);
    }

    public void setShowLegend(boolean show) {
        props.put("showLegend", show);
    }

    public void setMerge(boolean merge) {
        props.put("merge", merge);
    }

    public void setLegendVertical(boolean vertical) {
        props.put("legendVertical", vertical);
    }

    public void setLegendPropValue(String prop, Object value) {
        legendProps.put(prop, value);
    }

    public void setMargin(Position position, String value) {
        props.put("margin." + position, value);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legendAlign", x + "," + y);
    }

    public LineSeries createLineSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
    }

    public void refresh() {
        refreshCount++;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public Map<String, Object> getLegendProps() {
        return legendProps;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
