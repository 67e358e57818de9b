// Stand-in for the host platform's show parameter of a report form.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import stubs.host.FormView;
import stubs.host.ReportView;

public class ReportShowParameter extends FormShowParameter {
    static {
        // a report opens in a report view
        FormView.registerViewFactory(ReportShowParameter.class, ReportView::new);
    }

    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
