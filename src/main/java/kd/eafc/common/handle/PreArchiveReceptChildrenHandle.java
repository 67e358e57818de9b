/*
 * Child-list handle for lists opened with CUS_TYPE set to either the VoucherTidyDyForm or the
 * BoxOnOffForm bill type. The list's tab is looked up among the pre-archive tabs first and then
 * among the tidy-menu tabs, and the list is filtered to that tab's records.
 */
package kd.eafc.common.handle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.enums.BillTypeEnum;

/**
 * 预接收/整理工作台标签页中的预归档子列表 (CUS_TYPE BillTypeEnum.VoucherTidyDyForm or BillTypeEnum.BoxOnOffForm).
 */
public class PreArchiveReceptChildrenHandle extends AbstractChildrenHandle {

    public PreArchiveReceptChildrenHandle(AbstractFormPlugin plugin, IDataModel model) {
        // A null plugin leaves the view null, so getIsRun returns false and setFilter adds
        // nothing. The true flag and both bill types must match those in the static getIsRun and
        // preOpenForm below.
        super(plugin == null ? null : plugin.getView(), true, BillTypeEnum.VoucherTidyDyForm, BillTypeEnum.BoxOnOffForm);
    }

    /**
     * 是否作为该类子列表打开
     */
    public static boolean getIsRun(FormShowParameter showParameter) {
        return isRun(showParameter, BillTypeEnum.VoucherTidyDyForm, BillTypeEnum.BoxOnOffForm);
    }

    /**
     * Runs before the list opens and fills CUS_TYPE_BUSINESS_NUM from the resolved tab only when
     * that parameter is missing.
     */
    public static void preOpenForm(PreOpenFormEventArgs e) {
        preOpenForm(e, true, BillTypeEnum.VoucherTidyDyForm, BillTypeEnum.BoxOnOffForm);
    }
}
