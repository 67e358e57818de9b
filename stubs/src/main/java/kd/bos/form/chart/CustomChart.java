// Stand-in for the host platform's custom (mixed series) chart control.
package kd.bos.form.chart;

public class CustomChart extends Chart {
}
