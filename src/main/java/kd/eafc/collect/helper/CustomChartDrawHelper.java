/*
 * Draws a monthly comparison into a platform CustomChart: bars for expected and received counts on
 * the first Y axis, and a line of received-to-expected percentages on a second Y axis. The single
 * static method clears the chart, builds the axes in an order the line series depends on, fills
 * the series, computes the percentages, sets the tooltip and refreshes.
 */
package kd.eafc.collect.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.LineSeries;

public class CustomChartDrawHelper {


    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    private static final String recTitle = "接收总数";

    private static final String shouldTitle = "应归总数";

    private static final String ratioTitle = "归档进度";

    private static final String ratioTitleTip = "归档进度(%)";

    private static final String xAxisTitle = "数量：件";

    private static final String xBarWidth = "20px";

    /**
     * Indexed by series: 0 for the received bars, 1 for the expected bars, 2 for the percentage
     * line.
     */
    private static final String[] colors = {"#78D7D0", "#62A8F8", "#ED8155"};


    /**
     * Returns quietly for an empty chart. The three lists must line up by position, and both
     * number lists need at least twelve entries because the percentage loop reads indices 0 to 11.
     */
    public static void drawCustomChart(CustomChart chart, List<String> names, List<Number> receiveNums,
                                       List<Number> shouldNums) {
        if (ObjectUtils.isEmpty(chart)) {
            return;
        }
        //清除原来的数据
        chart.clearData();
        //显示图表中的指定的统计结果名
        chart.setShowLegend(true);
        //显示提示框
        chart.setShowTooltip(true);
        //是否显示竖向排列的统计结果名
        chart.setLegendVertical(false);
        //设置自动调整大小
        chart.addTooltip("confine", Boolean.TRUE);
        //添加X轴，命名是标准操作，若无固定要求，不用修改 XAXIS0
        Axis categoryAxis = chart.createXAxis("", AxisType.category);
        categoryAxis.setCategorys(names.toArray(new String[0]));
        // 添加数量 Y 轴 ，程序中可以修改但需要前后一致 也就是 YAXIS0
        chart.createYAxis(xAxisTitle, AxisType.value);
        // 添加 第二 Y 轴， 程序中可以修改，但需要前后一致
        Axis yAxis2 = chart.createYAxis(ratioTitle, AxisType.value);
        // 自定义 Y 轴 Label 分隔标记的 样式
        yAxis2.setPropValue("axisLabel", Collections.singletonMap("formatter", "{value}%"));
        // 应归总数 柱状图
        BarSeries shouldBarSeries = chart.createBarSeries(shouldTitle);
        shouldBarSeries.setItemColor(colors[1]);
        shouldBarSeries.setType(ChartType.bar);
        shouldBarSeries.setBarWidth(xBarWidth);
        shouldBarSeries.setData(shouldNums.toArray(new Number[0]));

        // 接收总数 柱状图
        BarSeries receiveBarSeries = chart.createBarSeries(recTitle);
        receiveBarSeries.setItemColor(colors[0]);
        receiveBarSeries.setType(ChartType.bar);
        receiveBarSeries.setBarWidth(xBarWidth);
        receiveBarSeries.setData(receiveNums.toArray(new Number[0]));

        // 归档进度 百分比折线图
        LineSeries lineBarSeries = chart.createLineSeries(ratioTitleTip);
        lineBarSeries.setType(ChartType.line);
        lineBarSeries.setItemColor(colors[2]);
        // Index 1 is the second Y axis created, the percentage axis; reordering the createYAxis
        // calls would put the line on the count scale.
        lineBarSeries.setYAxisIndex(1);
        Integer[] lineData = new Integer[12];
        for (int i = 0; i < 12; i++) {
            double should = shouldNums.get(i).doubleValue();

            // A zero expected count is plotted as 0 rather than divided by.
            if (should == 0) {
                lineData[i] = 0;
            } else {
                double receive = receiveNums.get(i).doubleValue();
                // For example, receive 3 and should 7 gives 0.4286 after half-up rounding to four
                // places, 42.8600 after scaling, and 42 once intValue drops the fraction.
                BigDecimal ratio =
                        BigDecimal.valueOf(receive).divide(BigDecimal.valueOf(should), 4, RoundingMode.HALF_UP)
                                .multiply(ONE_HUNDRED);
                lineData[i] = ratio.intValue();
            }
        }
        lineBarSeries.setData(lineData);
        // 添加动画提示
        // 添加阴影
        chart.addTooltip("trigger", "axis");
        chart.addTooltip("axisPointer", Collections.singletonMap("type", "shadow"));
        // 更新显示
        chart.refresh();
    }


}
