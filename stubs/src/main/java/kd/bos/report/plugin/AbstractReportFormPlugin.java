// Stand-in for the host platform's report form plug-in base: form plug-in hooks plus the report query hooks.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }
}
