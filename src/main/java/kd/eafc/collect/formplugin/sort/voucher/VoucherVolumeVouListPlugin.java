/*
 * Lists accounting-voucher volumes. By default it shows only volumes whose category number is
 * "PZ", unless the page was opened by either of two form handles that report they are running.
 * After binding data it sets cache flags on itself and its parent and starts the parent's
 * countdown control, so the parent page refreshes its tab counts.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import java.util.EventObject;

import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeListPlugin;
import kd.eafc.common.handle.ShelfOnOffFormChildrenHandle;
import kd.eafc.common.handle.VoucherTidyDyFormChildrenHandle;

/**
 * (会计凭证)整理归档表单插件
 */
public class VoucherVolumeVouListPlugin extends AbstractVoucherVolumeListPlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Records in this page's cache that data binding has finished.
        getView().getPageCache().put("FORM_IS_AFTER_BIND_CACHE", Boolean.TRUE.toString());
        applyUpdateTabCount();
        if (getView().getParentView() != null
                && "eafc_voucher_tidy_dy_form".equals(getView().getParentView().getFormShowParameter().getFormId())) {
        }
    }

    /**
     * 通知父页面通过倒计时控件刷新分页标签
     */
    private void applyUpdateTabCount() {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // The flag is set even when the parent has no countdown control, which then skips the
            // timer.
            parentView.getPageCache().put("EAFC_APPLY_REFRESH_PAGE_TABS_CACHE", Boolean.TRUE.toString());
            CountDown countDownAp = (CountDown) parentView.getControl("eafc_countdownap");
            if (countDownAp == null) {
                return;
            }
            // A one-unit countdown triggers the parent's refresh almost immediately, and
            // sendFormAction delivers the start to the parent on the client.
            countDownAp.setDuration(1);
            countDownAp.start();
            getView().sendFormAction(parentView);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When either handle reports it is running for this form, the base filter is kept and the
        // "PZ" category filter is not added.
        if (VoucherTidyDyFormChildrenHandle.getIsRun(getView().getFormShowParameter())) {
            return;
        }
        if (ShelfOnOffFormChildrenHandle.getIsRun(getView().getFormShowParameter())) {
            return;
        }
        e.getQFilters();
        e.addCustomQFilter(new QFilter("eafc_eafc_basedatafield.number", "=", "PZ"));
    }

    @Override
    protected String getVolumeFormId() {
        return "eafc_voucher_volume_vou";
    }

    @Override
    protected String getInputFormType() {
        return "TYPE_PZ";
    }

}
