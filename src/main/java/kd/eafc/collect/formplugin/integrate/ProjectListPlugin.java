/*
 * Runs or reverses an archive scheme from the list. Both "execute" and "exedelete" need exactly
 * one successfully processed row whose record is audited (status "C") and enabled ("1"). Execute
 * calls ProjectService straight away. Exedelete first asks for confirmation, and the delete then
 * runs in confirmCallBack, matched by its callback id.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.StringUtil;

/**
 * @Description: 档案采集方案
 */
@SuppressWarnings("all")
public class ProjectListPlugin extends LicenseListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (StringUtil.equals(operateKey, "execute") || StringUtil.equals(operateKey, "exedelete")) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            // Zero or several keys stop here with a single message.
            if (successPkIds.size() != 1) {
                this.getView().showErrorNotification("请选择一条数据");
                return;
            }
            // The record is loaded through the cache by key from eafc_im_project to read its
            // status and enable values.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(successPkIds.get(0),"eafc_im_project");
            if (!StringUtil.equals(dynamicObject.getString("status"), "C")) {
                this.getView().showErrorNotification("未审核的数据不能立即执行。");
                return;
            }
            if (!StringUtil.equals(dynamicObject.getString("enable"), "1")) {
                this.getView().showErrorNotification("未启用的数据不能立即执行。");
                return;
            }
            if (StringUtil.equals(operateKey, "execute")){
                Map<String, String> result = ProjectService.getInstance().execute(successPkIds.get(0));
                // An errcode equal to ErrorType.SUCCESS picks a success notification, otherwise an
                // error one; the description is shown either way.
                if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))){
                    this.getView().showSuccessNotification(result.get("description"));
                } else {
                    this.getView().showErrorNotification(result.get("description"));
                }
            } else {
                // The callback id ties this dialog to confirmCallBack. The text warns that
                // archived data for the scheme's organisations, periods and contents will be
                // deleted and cannot be recovered.
                ConfirmCallBackListener listener = new ConfirmCallBackListener("EAFC_EXE_DELETE_CONFIRM_BACK", this);
                this.getView().showConfirm("执行反归档后，系统将自动参照方案中设置的组织、期间、归档内容进行删除已归档数据且不可恢复，请确定是否继续执行？", MessageBoxOptions.OKCancel, listener);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("EAFC_EXE_DELETE_CONFIRM_BACK".equals(callBackId)) {
            // Only the Yes result goes on; any other result leaves the data unchanged.
            if (evt.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                // The key comes from the row selected in the list when the dialog closes, read
                // from the list view rather than the operation result.
                ListSelectedRow currentSelectedRowInfo = ((IListView) this.getView()).getCurrentSelectedRowInfo();
                Map<String, String> result = ProjectService.getInstance().executeDelete(currentSelectedRowInfo.getPrimaryKeyValue());
                if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))){
                    this.getView().showSuccessNotification(result.get("description"));
                } else {
                    this.getView().showErrorNotification(result.get("description"));
                }
            }
        }
    }

}
