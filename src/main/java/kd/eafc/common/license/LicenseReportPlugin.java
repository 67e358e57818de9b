package kd.eafc.common.license;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 需要许可的报表插件基类。Without a licence the report does not open (the refusal is the cancel
 * message); if it is reached anyway its query and clicks stop with the refusal, so no data is
 * shown.
 */
public abstract class LicenseReportPlugin extends AbstractReportFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String refusal = LicenseCheck.refusal(e.getFormShowParameter());
        if (refusal != null) {
            e.setCancel(true);
            e.setCancelMessage(refusal);
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        checkLicense();
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        checkLicense();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        checkLicense();
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        checkLicense();
    }

    /**
     * Stops the current request with the refusal when there is no licence.
     */
    protected void checkLicense() {
        String refusal = LicenseCheck.refusal(getView().getFormShowParameter());
        if (refusal != null) {
            throw new KDBizException(refusal);
        }
    }
}
