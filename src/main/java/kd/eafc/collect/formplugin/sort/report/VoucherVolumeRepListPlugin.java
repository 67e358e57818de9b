/*
 * List plugin for report volumes. It limits the list to rows whose category number is BB, except
 * when VoucherTidyDyFormChildrenHandle reports a run for this form. After each data bind it sets a
 * flag in its own page cache and asks the parent view to refresh its tabs, by setting a cache flag
 * on the parent, starting the parent's countdown control with duration 1 and sending the form
 * action to the parent.
 */
package kd.eafc.collect.formplugin.sort.report;

import java.util.EventObject;

import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeListPlugin;
import kd.eafc.common.handle.VoucherTidyDyFormChildrenHandle;

public class VoucherVolumeRepListPlugin extends AbstractVoucherVolumeListPlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.getView().getPageCache().put("FORM_IS_AFTER_BIND_CACHE", Boolean.TRUE.toString());
        applyUpdateTabCount();
    }

    private void applyUpdateTabCount() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put("EAFC_APPLY_REFRESH_PAGE_TABS_CACHE", Boolean.TRUE.toString());
            CountDown countDownAp = (CountDown) parentView.getControl("eafc_countdownap");
            // Without a countdown control on the parent, the parent's cache flag is still set but
            // no countdown is started and no action is sent.
            if (countDownAp == null) {
                return;
            }
            countDownAp.setDuration(1);
            countDownAp.start();
            // 触发父页面刷新
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When getIsRun is true for this form's show parameters, no category filter is added, so
        // only the filters from the parent class apply.
        if (VoucherTidyDyFormChildrenHandle.getIsRun(this.getView().getFormShowParameter())) {
            return;
        }
        e.addCustomQFilter(new QFilter("eafc_eafc_basedatafield.number", QCP.equals, "BB"));
    }

    @Override
    protected String getVolumeFormId() {
        return "eafc_voucher_volume_rep";
    }

    @Override
    protected String getInputFormType() {
        return "TYPE_BB";
    }
}
