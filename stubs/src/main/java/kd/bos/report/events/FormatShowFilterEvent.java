// Stand-in for the host platform's event that formats the filter text a report shows above its rows.
package kd.bos.report.events;

import kd.bos.entity.report.FilterInfo;

public class FormatShowFilterEvent {
    private final FilterInfo filter;
    private String formatString;

    public FormatShowFilterEvent(FilterInfo filter, String formatString) {
        this.filter = filter;
        this.formatString = formatString;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }
}
