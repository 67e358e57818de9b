// Stand-in for the host platform's configuration of a report's filter fields.
package kd.bos.entity.report.queryds;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterFieldConfig {
    private List<ReportFilterField> reportFilterFields = new ArrayList<>();

    public List<ReportFilterField> getReportFilterFields() {
        return reportFilterFields;
    }

    public void setReportFilterFields(List<ReportFilterField> reportFilterFields) {
        this.reportFilterFields = reportFilterFields == null ? new ArrayList<>() : reportFilterFields;
    }
}
