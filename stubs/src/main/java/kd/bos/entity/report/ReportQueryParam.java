// Stand-in for the host platform's report query parameter (custom params, filter, sort) handed to the report plug-ins.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.queryds.ReportFilterFieldConfig;

public class ReportQueryParam {
    private Map<String, Object> customParam = new HashMap<>();
    private FilterInfo filter = new FilterInfo();
    private String sortInfo;
    private ReportFilterFieldConfig reportFilterFieldConfig = new ReportFilterFieldConfig();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam == null ? new HashMap<>() : customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter == null ? new FilterInfo() : filter;
    }

    /** Order-by of the report rows ("field [asc|desc], ..."), or null. */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public ReportFilterFieldConfig getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }

    public void setReportFilterFieldConfig(ReportFilterFieldConfig reportFilterFieldConfig) {
        this.reportFilterFieldConfig = reportFilterFieldConfig;
    }
}
