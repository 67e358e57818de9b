/*
 * Configures the account-book volume list. After binding, it flags the page as bound and asks the
 * parent page to refresh its tab counts by starting the parent's countdown control. Unless the
 * tidy handle reports a run, records are filtered to category number ZB.
 */
package kd.eafc.collect.formplugin.sort.accpunts;

import java.util.EventObject;

import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeListPlugin;
import kd.eafc.common.handle.VoucherTidyDyFormChildrenHandle;

/**
 * 账册类案卷
 */
public class VoucherVolumeAccListPlugin extends AbstractVoucherVolumeListPlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.getView().getPageCache().put("FORM_IS_AFTER_BIND_CACHE", Boolean.TRUE.toString());
        applyUpdateTabCount();
    }

    private void applyUpdateTabCount(){
        IFormView parentView = this.getView().getParentView();
        // The refresh flag is written to the parent's cache even when the countdown control is
        // missing. With no parent view, nothing happens.
        if (parentView != null) {
            parentView.getPageCache().put("EAFC_APPLY_REFRESH_PAGE_TABS_CACHE",
                    Boolean.TRUE.toString());
            CountDown countDownAp = (CountDown) parentView.getControl("eafc_countdownap");
            if (countDownAp == null) {
                return;
            }
            countDownAp.setDuration(1);
            countDownAp.start();
            // Sends the parent's pending actions with this view's response, so the countdown start
            // reaches the client.
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        if (VoucherTidyDyFormChildrenHandle.getIsRun(this.getView().getFormShowParameter())){
            return;
        }
        //账务会计
        e.addCustomQFilter(new QFilter("eafc_eafc_basedatafield.number", "=", "ZB"));
    }

    @Override
    protected String getVolumeFormId() {
        return "eafc_voucher_volume_acc";
    }

    @Override
    protected String getInputFormType() {
        return "TYPE_ZB";
    }
}
