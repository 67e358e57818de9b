package kd.eafc.common.license;

import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 需要许可的表单插件基类。Without a licence the form does not open (the refusal is the cancel
 * message); if it is reached anyway its data binding, clicks and operations stop with the refusal.
 */
public abstract class LicenseFormPlugin extends AbstractFormPlugin {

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
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        checkLicense();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        checkLicense();
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        checkLicense();
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        checkLicense();
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        checkLicense();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String refusal = LicenseCheck.refusal(getView().getFormShowParameter());
        if (refusal != null) {
            e.setCancel(true);
            getView().showErrorNotification(refusal);
        }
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
