// Stand-in for the host platform's line series.
package kd.bos.form.chart;

public class LineSeries extends Series {

    public LineSeries(String name) {
        super(name, ChartType.line);
    }

    public void setYAxisIndex(int index) {
        setPropValue("yAxisIndex", index);
    }
}
