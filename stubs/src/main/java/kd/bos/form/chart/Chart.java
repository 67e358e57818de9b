// Stand-in for the host platform's chart control: keeps the axes and series plug-ins set; refresh shows them; clicks carry the bar clicked.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;

/**
 * Axes and series sit in lists that the create methods append to and clearData empties; refresh
 * sends only axis names, kinds and categories plus each series' describe output, leaving tooltip,
 * legend flags and axis props out, and fireChartClick gives every click listener a new
 * ChartClickEvent.
 */
public class Chart extends Control {
    protected final List<Axis> xAxis = new ArrayList<>();
    protected final List<Axis> yAxis = new ArrayList<>();
    protected final List<Series> series = new ArrayList<>();
    protected final Map<String, Object> tooltip = new LinkedHashMap<>();
    protected boolean showLegend;
    protected boolean showTooltip;
    protected boolean legendVertical;

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxis.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxis.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public void addTooltip(String prop, Object value) {
        tooltip.put(prop, value);
    }

    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }
    public void setShowTooltip(boolean showTooltip) { this.showTooltip = showTooltip; }
    public void setLegendVertical(boolean legendVertical) { this.legendVertical = legendVertical; }

    public List<Series> getSeries() { return series; }
    public List<Axis> getXAxis() { return xAxis; }
    public List<Axis> getYAxis() { return yAxis; }

    public void clearData() {
        xAxis.clear();
        yAxis.clear();
        series.clear();
        tooltip.clear();
    }

    /** Sends what the chart holds to the client: axes and series with their values. */
    public void refresh() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> xs = new ArrayList<>();
        for (Axis a : xAxis) {
            xs.add(a.describe());
        }
        List<Object> ys = new ArrayList<>();
        for (Axis a : yAxis) {
            ys.add(a.describe());
        }
        List<Object> ss = new ArrayList<>();
        for (Series s : series) {
            ss.add(s.describe());
        }
        m.put("xAxis", xs);
        m.put("yAxis", ys);
        m.put("series", ss);
        show("chart", m);
    }

    /** Stand-in: a user clicks a bar/point (series name, category name, value); click listeners get a ChartClickEvent. */
    public void fireChartClick(String seriesName, String name, Object value) {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new ChartClickEvent(this, seriesName, name, value));
        }
    }
}
