/*
 * Serves as the list plugin for bank receipts. It supplies business and archive column keys to its
 * parent and hides the view-voucher operation on rows not flagged as linked. On that operation it
 * opens a voucher detail tab listing every voucher reached from the receipt. Vouchers are found
 * either directly through the receipt-voucher link table or indirectly through the receipt-bill
 * and bill-voucher link tables. A configuration value decides whether the voucher-matching button
 * is shown.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.helper.ConfigHelper;

import org.apache.commons.lang3.StringUtils;

public class BankPreListPlugin extends AbstractPreListPlugin {
    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList(
            "eafc_tradeid",
            "eafc_tradedate",
            "eafc_amount",
            "eafc_tradetype",
            "eafc_paymentname",
            "eafc_paymentbank",
            "eafc_paymentaccount",
            "eafc_payeename",
            "eafc_payeebank",
            "eafc_payeeaccount",
            "eafc_abstract",
            "eafc_amount_loc",
            "fpy_rate",
            "eafc_currencyfield"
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
                "eafc_duty_user",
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
            // The formatted value of an operation column cell is read as its list of operation
            // items.
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                // The key match ignores case. Only the viewvoucher item is hidden, and only when
                // eafc_isrel_voucher is false, so each row's data must contain that field.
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
     *
     * @param id
     */
    private void viewVoucher(Object id) {
        List<Object> voucherIds = queryVoucher(id);
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Voucher ids go to the detail form as a list under voucherId. The list is still passed
        // when it is empty.
        billShowParameter.setCustomParam("voucherId", voucherIds);
        getView().showForm(billShowParameter);
    }

    /**
     * 根据银行回单查询凭证
     *
     * @param id
     * @return
     */
    private List<Object> queryVoucher(Object id) {
        // 银行回单关联凭证
        Set<Object> voucherIds = Sets.newHashSet();
        // Link rows with a zero voucher id are excluded. Ids from both paths go into one hash set,
        // so a voucher reached both directly and through a bill appears once. For example, direct
        // A plus bill-linked A and B yields A and B, in no fixed order.
        QFilter qFilter = new QFilter("eafc_bankreceiptid", "=", id)
                .and("eafc_voucherid", "!=", 0L);
        Map<Object, DynamicObject> voucherBanks = BusinessDataServiceHelper.loadFromCache("eafc_voucher_bank_receipt", "id,eafc_voucherid", qFilter.toArray());
        voucherIds.addAll(voucherBanks.values().stream().map(voucherBank -> voucherBank.get("eafc_voucherid")).collect(Collectors.toList()));

        // 银行回单关联单据关联凭证
        qFilter = new QFilter("eafc_bankreceiptid", "=", id)
                .and("eafc_billid", "!=", 0L);
        Map<Object, DynamicObject> billBanks = BusinessDataServiceHelper.loadFromCache("eafc_bill_bank_receipt", "id,eafc_billid", qFilter.toArray());
        // Skips the bill-voucher query when the receipt has no bill links, so the in filter never
        // receives an empty list.
        if (!billBanks.isEmpty()) {
            // 单据关联凭证
            qFilter = new QFilter("eafc_billid", "in", billBanks.values().stream().map(billBank -> billBank.get("eafc_billid")).collect(Collectors.toList()))
                    .and("eafc_voucherid", "!=", 0L);
            Map<Object, DynamicObject> voucherBills = BusinessDataServiceHelper.loadFromCache("eafc_voucher_bill", "id,eafc_voucherid", qFilter.toArray());
            voucherIds.addAll(voucherBills.values().stream().map(voucherBill -> voucherBill.get("eafc_voucherid")).collect(Collectors.toList()));
        }

        return Lists.newArrayList(voucherIds);
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //控制凭证匹配按钮可见
        String status = ConfigHelper.getValue("eafc_bank_match");
        // Only the exact value 1 shows fpy_match_voucher. Null, empty or any other value hides it.
        if (StringUtils.isNotEmpty(status) && status.equals("1")) {
            this.getView().setVisible(true, "fpy_match_voucher");
        } else {
            this.getView().setVisible(false, "fpy_match_voucher");
        }
    }
}
