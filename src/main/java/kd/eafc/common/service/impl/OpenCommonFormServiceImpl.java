/*
 * Opens the shelf location record of an archive object in a read-only modal form, or shows a tip
 * when the object has no location.
 */
package kd.eafc.common.service.impl;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.service.OpenCommonFormService;

/**
 * 打开通用表单的服务实现
 */
public class OpenCommonFormServiceImpl implements OpenCommonFormService {

    @Override
    public void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject archiveObj) {
        // A null archive object and a missing location both end in the 档案未上架 tip.
        DynamicObject location = archiveObj == null ? null : archiveObj.getDynamicObject("eafc_shelf_location_obj");
        if (location == null) {
            plugin.getView().showTipNotification("档案未上架");
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        // The form id is the location's own entity name, so whatever type the location field
        // refers to opens in its own form.
        showParameter.setFormId(location.getDataEntityType().getName());
        showParameter.setPkId(location.getPkValue());
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
