/*
 * Child-list handle for lists opened with CUS_TYPE set to VoucherTidyDyForm. The tab is resolved
 * among the tidy-menu tabs before the pre-archive tabs.
 */
package kd.eafc.common.handle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.eafc.common.enums.BillTypeEnum;

/**
 * 整理工作台标签页中的整理/案卷子列表 (CUS_TYPE BillTypeEnum.VoucherTidyDyForm).
 */
public class VoucherTidyDyFormChildrenHandle extends AbstractChildrenHandle {

    public VoucherTidyDyFormChildrenHandle(IFormView view, IDataModel model) {
        // The false flag and the single bill type must stay in step with the static getIsRun and
        // preOpenForm, which repeat them for use before a view exists.
        super(view, false, BillTypeEnum.VoucherTidyDyForm);
    }

    /**
     * 是否作为该类子列表打开
     */
    public static boolean getIsRun(FormShowParameter showParameter) {
        return isRun(showParameter, BillTypeEnum.VoucherTidyDyForm);
    }

    public static void preOpenForm(PreOpenFormEventArgs e) {
        preOpenForm(e, false, BillTypeEnum.VoucherTidyDyForm);
    }
}
