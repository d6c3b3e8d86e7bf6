/*
 * Draws a date-trend point-line chart from a JSON payload. refreshAnaYearTrend clears the chart,
 * applies the base settings and builds a category X axis from "ftimeList" and a value Y axis. It
 * then adds one line series for each entry of "valueArray", sets the legend and refreshes the
 * chart. Entries with a non-empty algorithmId are drawn dashed with hollow markers in one palette;
 * the others are drawn solid with filled markers in another. Series settings travel between
 * methods in a String-keyed map.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.query.sf.std.StandardFilterItemQuery;
import kd.ai.ids.core.utils.CommonUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.util.StringUtils;

/**
 * 图表控件
 */
public class ModelAnalysisChart {

    /**
     * 算法
     */
    private static final String[] AL_COLOR = {"#F273B5", "#6682F5", "#45DAD1"};
    /**
     * 标准实线图
     */
    private static final String[] LINE_COLOR = {"#8F8F8F", "#C8A786", "#40A9FF"};
    /**
     * 标准柱状图
     */
    private static final String[] BAR_COLOR = {"#40a9ff", "#45dad1", "#73d13d", "#9f69e2"};

    /**
     * 圆角矩形
     */
    private static final String SVG_LINE = "path://M960 521.728c0 75.84-62.08 137.856-137.792 137.856L201.856 659.584C126.016 659.584 64 597.568 64 521.728L64 502.336c0-75.84 62.016-137.856 137.856-137.856l620.352 0C897.92 364.416 960 426.496 960 502.336L960 521.728z";

    private static final String SVG_SQUARE = "path://M1024 127.937531v767.625183c0 70.665495-57.272035 127.937531-127.937531 127.93753h-767.625183c-70.665495 0-127.937531-57.272035-127.93753-127.93753v-767.625183c0-70.665495 57.272035-127.937531 127.93753-127.937531h767.625183c70.665495 0 127.937531 57.272035 127.937531 127.937531z";

    /**
     * 折线图表刷新
     *
     * @param pointLineChart
     * @param dataJo
     */
    public void refreshAnaYearTrend(JSONObject dataJo, StandardFilterItemQuery filterItemQuery,
                                    PointLineChart pointLineChart, String fvaluetypeName) {
        // Clearing first stops series from earlier refreshes from piling up on the same chart.
        pointLineChart.clearData();
        pointLineChart.setName(new LocaleString(""));
        // 基础设置
        this.baseSettingChart(pointLineChart);

        // X轴
        JSONArray ftimeJa = CommonUtil.emptyIfNull(dataJo.getJSONArray("ftimeList"));
        List<String> xData = ftimeJa.toJavaList(String.class);
        this.setAxisYearTrend(pointLineChart, ResManager.loadKDString("日期", "ModelAnalysisFormPlugin_0", "ai-ids-plugin"), fvaluetypeName, xData);

        // Y轴
        JSONArray valueArray = dataJo.getJSONArray("valueArray");
        // 设置图例
        List<Map<String, Object>> legendData = new ArrayList<>(4);
        if (valueArray != null && !valueArray.isEmpty()) {

            // Each kind of line has its own counter, so colors are picked per kind; entries
            // [actual, algo A, forecast, algo B] get LINE_COLOR[0], AL_COLOR[0], LINE_COLOR[1],
            // AL_COLOR[1].
            int lineIndex = 0;
            int alIndex = 0;
            for (int j = 0; j < valueArray.size(); j++) {
                JSONObject valueJo = valueArray.getJSONObject(j);

                String algorithmId = valueJo.getString("algorithmId");
                JSONArray valueJa = CommonUtil.emptyIfNull(valueJo.getJSONArray("value"));
                List<Double> numbers = valueJa.toJavaList(Double.class);
                String name = valueJo.getString("label");
                Map<String, Object> map = new HashMap<>();
                map.put("name", name);
                // Stored as Number[] because setLineSeriesYearTrend casts the "data" entry to that
                // type.
                map.put("data", numbers.toArray(new Number[0]));

                // 算法线使用虚线
                if (StringUtils.isNotEmpty(algorithmId)) {
                    Map<String, Object> lineStyle = new HashMap<>();
                    lineStyle.put("type", "dashed");
                    map.put("lineStyle", lineStyle);
                    map.put("symbol", "emptyCircle");
                    // Past the end of the palette the color is null; a fourth algorithm line
                    // (alIndex 3) gets no explicit color.
                    map.put("lineColor", getAlColor(alIndex));
                    // 图例
                    legendData.add(createLegend(name, null));
                    // 自增
                    alIndex++;
                } else {
                    Map<String, Object> lineStyle = new HashMap<>();
                    lineStyle.put("type", "solid");
                    map.put("lineStyle", lineStyle);

                    map.put("symbol", "circle");
                    map.put("lineColor", getLineColor(lineIndex));
                    // 图例
                    legendData.add(createLegend(name, SVG_LINE));
                    // 自增
                    lineIndex++;
                }
                this.setLineSeriesYearTrend(pointLineChart, map);
            }
        }

        // 图例
        this.setLegendData(pointLineChart, legendData);

        pointLineChart.refresh();

    }

    /**
     * Bounds-checked: an index outside the palette returns null instead of throwing.
     */
    private String getLineColor(int i) {
        return i>=0 && i<LINE_COLOR.length ? LINE_COLOR[i]:null;
    }

    private String getBarColor(int i) {
        return i>=0 && i<BAR_COLOR.length ? BAR_COLOR[i] : null;
    }

    private String getAlColor(int i) {
        return i>=0 && i<AL_COLOR.length ? AL_COLOR[i]:null;
    }

    /**
     * 创建图例项
     *
     * @param name
     * @param icon
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String, Object> createLegend(String name, String icon) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        if (StringUtils.isNotEmpty(icon)) {
            map.put("icon", icon);
        }

        return map;
    }


    /**
     * 基础设置
     *
     * @param chart
     */
    public void baseSettingChart(Chart chart) {
        // 开启tooltip
        chart.setShowTooltip(true);
        // 开启title
        chart.setShowTitle(true);
        // 开启图例
        chart.setShowLegend(true);
        chart.setMerge(false);
        // 图例横向排列
        chart.setLegendVertical(false);
        // The legend is limited to 70% of the chart width and laid out horizontally.
        chart.setLegendPropValue("width", "70%");
        // 直角坐标系内绘图网格右侧位置
        chart.setMargin(Position.right, "1%");
    }

    /**
     * Nests the style under "normal"; a null or empty style gives null, so the series gets no
     * explicit lineStyle.
     */
    private Map<String, Object> wrapLineStyle(Map<String, Object> lineStyle) {
        if (lineStyle != null && !lineStyle.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put("normal", lineStyle);
            return map;
        }
        return null;
    }

    /**
     * 按日期趋势走势展示 折线图
     *
     * @param chart
     * @param settings
     */
    public void setLineSeriesYearTrend(Chart chart, Map<String, Object> settings) {
        String name = (String) settings.get("name");
        Number[] number = (Number[]) settings.get("data");
        // refreshAnaYearTrend never puts "stack", so for its series this is null and no stack is
        // set.
        String stack = (String) settings.get("stack");
        String lineColor = (String) settings.get("lineColor");
        Map<String, Object> lineStyle = (Map) settings.get("lineStyle");

        LineSeries lineSeries = chart.createLineSeries(name);
        lineSeries.setPropValue("lineStyle", wrapLineStyle(lineStyle));
        lineSeries.setData(number);

        lineSeries.setName(name);
        lineSeries.setStack(stack);
        lineSeries.setLineColor(lineColor);
        // The item color matches the line color so that the markers take the line's color.
        lineSeries.setItemColor(lineColor);

        String symbol = (String) settings.get("symbol");
        // A missing symbol falls back to the hollow circle that algorithm lines use.
        if (StringUtils.isEmpty(symbol)) {
            symbol = "emptyCircle";
        }

        lineSeries.setPropValue("symbol", symbol);
    }


    /**
     * X轴刻度不显示
     *
     * @param chart
     * @param xAxisName
     * @param yAxisName
     */
    public void setAxisYearTrend(Chart chart, String xAxisName, String yAxisName, List<String> xData) {
        Axis x = chart.createXAxis(xAxisName, AxisType.category);
        chart.createYAxis(yAxisName, AxisType.value);

        // The category labels keep the order of xData, and the series data is aligned to them by
        // position.
        x.setPropValue("data", xData);

        // 设置x轴坐标轴刻度线 {"show": false}
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", Boolean.FALSE);
        x.setPropValue("axisTick", axisTick);

        // 设置坐标轴轴线 {symbol:["none","none"]}
        Map<String, Object> axisLine = new HashMap<>();
        // Puts no end marker at either end of the X axis line.
        String[] symbolArr = {"none", "none"};
        axisLine.put("symbol", symbolArr);
        x.setPropValue("axisLine", axisLine);

        // 网格线 splitLine : {show: false}
        Map<String, Object> splitLine = new HashMap<>();
        splitLine.put("show", Boolean.FALSE);
        x.setPropValue("splitLine", splitLine);

    }

    /**
     * 设置图例
     *
     * @param chart
     * @param data
     */
    public void setLegendData(Chart chart, List<Map<String, Object>> data) {
        chart.setLegendPropValue("data", data);
        // The legend items are 20 wide and centered at the top of the chart.
        chart.setLegendPropValue("itemWidth", 20);
        chart.setLegendAlign(XAlign.center, YAlign.top);

    }
}
