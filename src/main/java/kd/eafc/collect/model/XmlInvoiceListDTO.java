package kd.eafc.collect.model;

/**
 * One <invoice> of a data item's invoice-list: serial number, invoice number and invoice code.
 */
public class XmlInvoiceListDTO {

    // 发票流水号
    private String serialNo;

    // 发票号码
    private String invoiceno;

    // 发票代码
    private String invoicecode;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }
}
