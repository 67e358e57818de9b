/*
 * Child-list handle for lists opened with CUS_TYPE set to BoxOnOffForm. The tab is looked up among
 * the tidy-menu tabs first and then among the pre-archive tabs.
 */
package kd.eafc.common.handle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.eafc.common.enums.BillTypeEnum;

/**
 * 上下架界面中的案卷子列表 (CUS_TYPE BillTypeEnum.BoxOnOffForm).
 */
public class ShelfOnOffFormChildrenHandle extends AbstractChildrenHandle {

    public ShelfOnOffFormChildrenHandle(IFormView view, IDataModel model) {
        // The static getIsRun and preOpenForm repeat the same false flag and bill type, so all
        // three entry points agree on which lists and tabs apply.
        super(view, false, BillTypeEnum.BoxOnOffForm);
    }

    /**
     * 是否作为该类子列表打开
     */
    public static boolean getIsRun(FormShowParameter showParameter) {
        return isRun(showParameter, BillTypeEnum.BoxOnOffForm);
    }

    public static void preOpenForm(PreOpenFormEventArgs e) {
        preOpenForm(e, false, BillTypeEnum.BoxOnOffForm);
    }
}
