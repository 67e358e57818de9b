// Stand-in for the host platform's bar chart control.
package kd.bos.form.chart;

public class BarChart extends Chart {
}
