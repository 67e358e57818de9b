// Stand-in for the host platform's bar series.
package kd.bos.form.chart;

public class BarSeries extends Series {

    public BarSeries(String name) {
        super(name, ChartType.bar);
    }

    public void setBarWidth(String barWidth) {
        setPropValue("barWidth", barWidth);
    }
}
