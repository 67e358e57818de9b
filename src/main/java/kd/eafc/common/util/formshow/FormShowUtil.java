/*
 * Loads a record by primary key and entity id and either shows a notification or opens a modal
 * inspection-detail form for it. A missing key or record gives a tip. A missing or zero
 * eafc_inspect_detail value gives a success notice instead. Otherwise the detail id, record key,
 * caller page id and entity id travel to the form as custom parameters.
 */
package kd.eafc.common.util.formshow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 打开通用表单
 */
public class FormShowUtil {

    private FormShowUtil() {
    }

    /**
     * 打开档案的四性检测详情（检测通过的档案没有详情，只提示）
     */
    public static void showInspectDetailTips(IFormView view, String entityId, Object pkValue) {
        DynamicObject bill = pkValue == null ? null : BusinessDataServiceHelper.loadSingle(pkValue, entityId);
        if (bill == null) {
            view.showTipNotification("找不到当前单据信息");
            return;
        }
        // The property check lets entities without an eafc_inspect_detail field fall through as 0
        // instead of failing in getLong.
        long detailId = bill.getDataEntityType().getProperties().containsKey("eafc_inspect_detail") ? bill.getLong("eafc_inspect_detail") : 0L;
        if (detailId == 0L) {
            view.showSuccessNotification("检测通过单据无详情展示");
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_inspect_detail_tips");
        showParameter.setCustomParam("detailId", detailId);
        showParameter.setCustomParam("rowId", pkValue);
        // Passes the caller's page id so the opened form can refer back to the list it came from.
        showParameter.setCustomParam("preListPage", view.getPageId());
        showParameter.setCustomParam("fileType", "file");
        showParameter.setCustomParam("entityId", entityId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }
}
