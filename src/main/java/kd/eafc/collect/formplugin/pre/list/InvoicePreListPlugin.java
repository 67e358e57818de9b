/*
 * Adjusts the invoice archive list built on AbstractPreListPlugin. While each row is packaged, it
 * hides the view-invoice and view-voucher operation links on rows that fail their checks. After
 * one of those operations succeeds, it opens a form for the first successful row. Viewing an
 * invoice loads that row's serial number and type, then opens a modal detail form chosen by the
 * type. Viewing vouchers gathers the voucher ids linked to the invoice, both directly and through
 * bills, and opens them together in a new main tab.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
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
import kd.eafc.common.util.StringUtil;

/**
 * 发票归档list
 */
public class InvoicePreListPlugin extends AbstractPreListPlugin {

    /**
     * Runs for each cell while list data is packaged. Only operation-column cells are touched, and
     * their formatted value is the list of link items shown for that row.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // 给查看电子发票、查看凭证操作列设置可见参数
        if (e.getSource() instanceof ListOperationColumnDesc) {
            // 获取数据包中的行数据
            DynamicObject rowData = e.getRowData();
            // 获取该单元格的格式化值
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for(OperationColItem operationColItem : operationColItems){
                if("viewInvoice".equalsIgnoreCase(operationColItem.getOperationKey())){
                    // The row's invoice type number must be one of these eight codes for the link
                    // to stay visible. The operation key itself is matched ignoring case.
                    if (!Arrays.asList("1", "2", "3", "4", "5", "26", "27", "28").contains(rowData.getString("invoice_type.number"))) {
                        operationColItem.setVisible(false);
                    }
                }
                if ("viewvoucher".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // The voucher link stays only when the row's eafc_isrel_voucher flag is true.
                    if(!rowData.getBoolean("eafc_isrel_voucher")){
                        operationColItem.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Business column field keys this list hands to the base plugin through this override.
     */
    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList("invoice_type.name", "serial_no", "invoice_code", "invoice_no","invoice_date",
                "eafc_listoperationcolumnap","saler_tax_no","saler_name","buyer_tax_no","buyer_name",
                "total_amount", "invoice_amount", "total_tax_amount");
    }

    /**
     * Archive column keys for this list; only the file code and file sign are given, unlike the
     * other archive lists.
     */
    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the first successful primary key is used, so a multi-row operation opens a single
        // form. An empty success list opens nothing.
        if (StringUtil.equals(operateKey, "viewinvoice") && !args.getOperationResult().getSuccessPkIds().isEmpty()) {
            Object o = args.getOperationResult().getSuccessPkIds().get(0);
            // Loads only the id, serial number and type number of that invoice, which is all
            // showInvoiceItem needs to pick and fill the form.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(o, "eafc_invoice", "id,serial_no,invoice_type.number");
            showInvoiceItem(dynamicObject.getString("serial_no"), dynamicObject.getString("invoice_type.number"));
        } else if (StringUtil.equals(operateKey, "viewvoucher") && !args.getOperationResult().getSuccessPkIds().isEmpty()) {
            viewVoucher(args.getOperationResult().getSuccessPkIds().get(0));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }


    /**
     * Opens a modal detail form for one invoice. Type "28" goes to eafc_invoice_detail_air, and
     * every other type, including null, goes to eafc_invoice_detail_zzs. Both forms receive the
     * same serialNo and invoiceType custom parameters.
     */
    private void showInvoiceItem(String serialNo, String invoiceType) {
        FormShowParameter billShowParameter = new FormShowParameter();
        if ("28".equals(invoiceType)) {
            billShowParameter.setFormId("eafc_invoice_detail_air");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("serialNo", serialNo);
            billShowParameter.setCustomParam("invoiceType", invoiceType);
            this.getView().showForm(billShowParameter);
        } else {
            billShowParameter.setFormId("eafc_invoice_detail_zzs");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("serialNo", serialNo);
            billShowParameter.setCustomParam("invoiceType", invoiceType);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);

    }


        /**
         * Opens eafc_voucher_details in a new main tab and passes the whole list of linked voucher
         * ids as voucherId. The list is empty when nothing is linked.
         */
        private void viewVoucher(Object id) {
        List<Object> voucherIds = queryVoucher(id);
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCustomParam("voucherId", voucherIds);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 根据之前归档的发票查看已经有关联关系的凭证
     */
    private List<Object> queryVoucher(Object id) {
        // Voucher ids from two routes go into one set, so a voucher reached both directly and
        // through a bill is kept once. For example, a direct link to voucher 10 plus bill 5 linked
        // to vouchers 10 and 11 gives 10 and 11. The order of the returned list follows the set,
        // not the queries.
        Set<Object> voucherIds = Sets.newHashSet();
        // First route is direct invoice-to-voucher link rows. A voucher id of 0 marks a row
        // without a voucher and is excluded.
        QFilter qFilter = new QFilter("eafc_invoiceid", "=", id).and("eafc_voucherid", "!=", 0L);
        Map<Object, DynamicObject> voucherInvoices = BusinessDataServiceHelper.loadFromCache("eafc_voucher_invoice",
                "id,eafc_voucherid",qFilter.toArray());
        voucherIds.addAll(voucherInvoices.values().stream()
                .map(voucherInvoice -> voucherInvoice.get("eafc_voucherid"))
                .collect(Collectors.toList()));
        // Second route starts from the bills that reference the invoice, again skipping rows whose
        // bill id is 0.
        QFilter qFilter1 = new QFilter("eafc_invoiceid", "=", id).and("eafc_billid", "!=", 0L);
        Map<Object, DynamicObject> billInvoices = BusinessDataServiceHelper.loadFromCache("eafc_bill_invoice",
                "id,eafc_billid",qFilter1.toArray());
        // The "in" query is built only when some bill was found, so an invoice without bills makes
        // no voucher-bill lookup.
        if (!billInvoices.isEmpty()) {
            QFilter qFilter2 = new QFilter("eafc_billid", "in", billInvoices.values().stream()
                    .map(billInvoice -> billInvoice.get("eafc_billid"))
                    .collect(Collectors.toList())).and("eafc_voucherid", "!=", 0L);
            Map<Object, DynamicObject> voucherBills = BusinessDataServiceHelper.loadFromCache("eafc_voucher_bill",
                    "id,eafc_voucherid",qFilter2.toArray());
            voucherIds.addAll(voucherBills.values().stream()
                    .map(voucherBill -> voucherBill.get("eafc_voucherid"))
                    .collect(Collectors.toList()));
        }
        return Lists.newArrayList(voucherIds);
    }
}
