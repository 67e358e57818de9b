/*
 * Shows the sub-logs of one execution log and opens the full request data for a row. The parent
 * list passes "logId"; when it is present, only rows whose eafc_pro_logid matches are shown,
 * newest first. The "viewfulldata" operation opens the request view form as a modal dialog.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 档案方案执行子日志
 */
public class ProjectExeSubLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object logId = customParams.get("logId");
        // Opened without logId, the list is unfiltered and keeps its default order.
        if (logId != null) {
            e.getQFilters().add(new QFilter("eafc_pro_logid", "=", logId));
            e.setOrderBy("createtime desc");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "viewfulldata":
                if (!args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    // Only the first successful key is passed, together with the fixed type 3 that
                    // the request view receives as "type".
                    openRequestView(args.getOperationResult().getSuccessPkIds().get(0), 3);
                }
                break;
            default:
                break;
        }
    }

    private void openRequestView(Object id, int type) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eafc_im_ds_request_view");
        fsp.setCustomParam("id", id);
        fsp.setCustomParam("type", type);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        getView().showForm(fsp);
    }

}
