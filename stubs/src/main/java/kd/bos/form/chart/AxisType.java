// Stand-in for the host platform's chart axis kinds.
package kd.bos.form.chart;

public enum AxisType {
    category, value, time, log
}
