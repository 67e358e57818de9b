package kd.eafc.common.license;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 需要许可的列表插件基类。Without a licence the list does not open (the refusal is the cancel
 * message); if it is reached anyway it queries no rows and its toolbar items and operations stop
 * with the refusal.
 */
public abstract class LicenseListPlugin extends AbstractListPlugin {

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
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String refusal = LicenseCheck.refusal(getView().getFormShowParameter());
        if (refusal != null) {
            // 无许可不返回数据：no row has the id 0
            e.addCustomQFilter(new QFilter("id", "=", 0L));
            getView().showErrorNotification(refusal);
        }
    }

    /**
     * 过滤列 F7 的过滤条件（过滤面板中基础资料列的可选范围）
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String refusal = LicenseCheck.refusal(getView().getFormShowParameter());
        if (refusal != null) {
            throw new KDBizException(refusal);
        }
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
}
