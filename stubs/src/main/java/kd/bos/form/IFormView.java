// Stand-in for the host platform's form view contract (implemented by stubs.host.FormView).
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares the view operations plug-ins call; every method is abstract here, so what each one does
 * depends on the implementing view.
 */
public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T> T getService(Class<T> serviceType);

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter param);

    void close();

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void refresh();

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer millis);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer millis);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void setFormTitle(LocaleString title);

    void setStatus(OperationStatus status);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void openUrl(String url);

    void download(String url);

    void showLoading(LocaleString text);

    void hideLoading();
}
