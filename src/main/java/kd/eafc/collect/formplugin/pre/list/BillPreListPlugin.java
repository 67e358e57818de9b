/*
 * Serves as the list plugin for bills. It supplies business and archive column keys to its parent
 * and hides the view-voucher operation on rows not flagged as linked to a voucher. When that
 * operation succeeds, it looks up the vouchers linked to the bill through the bill-voucher link
 * table and opens them in a voucher detail tab. The flow follows the bank receipt list, but with
 * only the direct link path.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillPreListPlugin extends AbstractPreListPlugin {
    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList(
                "eafc_billname",
                "eafc_billno",
                "eafc_amount",
                "eafc_creater",
                "eafc_currency",
                "eafc_amount_loc",
                "fpy_rate"
        );
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList(
                "eafc_file_code",
                "eafc_file_sign",
                "eafc_file_way",
                "eafc_entity_status",
                "eafc_pagecount",
                "eafc_open_log");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // 操作列的可见控制
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                // The key match ignores case. The item is hidden only when eafc_isrel_voucher is
                // false, so each row's data must contain that field.
                if ("viewvoucher".equalsIgnoreCase(operationColItem.getOperationKey()) && !rowData.getBoolean("eafc_isrel_voucher")) {
                    // 查看关联凭证Key
                    operationColItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "viewvoucher":
                // 查看关联凭证
                if (!args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    viewVoucher(args.getOperationResult().getSuccessPkIds().get(0));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查看关联凭证
     * @param id
     */
    private void viewVoucher(Object id) {
        List<Object> voucherIds = queryVoucher(id);
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The detail form receives the ids as a list under voucherId, even when the list is empty.
        billShowParameter.setCustomParam("voucherId", voucherIds);
        getView().showForm(billShowParameter);
    }

    /**
     * 根据单据查询凭证
     * @param id
     * @return
     */
    private List<Object> queryVoucher(Object id) {
        // Returns one voucher id per matching link row with a non-zero voucher id, in the map's
        // iteration order. No set is used here, so a voucher linked to the bill by two rows
        // appears twice.
        QFilter qFilter = new QFilter("eafc_billid", "=", id)
                .and("eafc_voucherid", "!=", 0L);
        Map<Object, DynamicObject> voucherBills = BusinessDataServiceHelper.loadFromCache("eafc_voucher_bill", "id,eafc_voucherid", qFilter.toArray());
        return voucherBills.values().stream().map(voucherBill -> voucherBill.get("eafc_voucherid")).collect(Collectors.toList());
    }

}
