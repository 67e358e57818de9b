/*
 * After the viewfullparam or viewfullresult list operations, opens a modal eafc_im_ds_request_view
 * form for the first successfully processed row. The form receives that row's id and a type code,
 * 1 for the parameters and 2 for the result.
 */
package kd.eafc.collect.formplugin.integrate;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DataSourceRequestLogListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "viewfullparam":
                //查看完整参数
                if (!args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    // Only the first successful key is used, so selecting several rows still opens
                    // a single view.
                    openRequestView(args.getOperationResult().getSuccessPkIds().get(0), 1);
                }
                break;
            case "viewfullresult":
                //查看完整结果
                if (!args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    openRequestView(args.getOperationResult().getSuccessPkIds().get(0), 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The type code chooses which log field the view form shows: 1 for the request parameters, 2
     * for the request result.
     */
    private void openRequestView(Object id, int type) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eafc_im_ds_request_view");
        fsp.setCustomParam("id", id);
        fsp.setCustomParam("type", type);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);
    }
}
