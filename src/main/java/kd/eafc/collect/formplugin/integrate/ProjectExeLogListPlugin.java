/*
 * Lists execution logs of archive schemes and links each row to its sub-logs. The "viewsublog"
 * operation opens the sub-log list in a new main tab and passes the chosen log id as "logId".
 * ProjectExeSubLogListPlugin uses that id to filter its rows. The same operation link is hidden on
 * rows whose success count is zero.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.StringUtil;

/**
 * @Description: 档案方案执行日志列表
 */
public class ProjectExeLogListPlugin extends LicenseListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Only the first successful primary key is used, even when several rows were selected.
        if (StringUtil.equals(operateKey, "viewsublog") && !args.getOperationResult().getSuccessPkIds().isEmpty()) {
            getView().showForm(showDetail(args.getOperationResult().getSuccessPkIds().get(0)));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                // The count is turned into text and parsed, so both 5 and "5" work; a count of 0
                // hides the link for that row only.
                if ("viewsublog".equalsIgnoreCase(operationColItem.getOperationKey()) && Integer.parseInt(rowData.get("eafc_sucess_count") + "") == 0) {
                    operationColItem.setVisible(false);
                }
            }
        }
    }

    private ListShowParameter showDetail(Object rowId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("eafc_im_proj_exec_sub_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The key is sent as "logId", the name ProjectExeSubLogListPlugin reads in setFilter.
        listShowParameter.setCustomParam("logId", rowId);
        listShowParameter.setShowTitle(false);
        return listShowParameter;
    }

}
