package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 发票主表与各类发票分表共有的字段
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
public abstract class InvoiceBase {

    /** 发票流水号（主表与分表以此关联） */
    @DataEntityProperty(value = "serial_no")
    private Object serialNo;

    /** 发票代码 */
    @DataEntityProperty(value = "invoice_code")
    private Object invoiceCode;

    /** 发票号码 */
    @DataEntityProperty(value = "invoice_no")
    private Object invoiceNo;

    /** 开票日期 */
    @DataEntityProperty(value = "invoice_date")
    private Object invoiceDate;

    /** 价税合计 */
    @DataEntityProperty(value = "total_amount")
    private Object totalAmount;

    /** 备注 */
    @DataEntityProperty(value = "remark")
    private Object remark;

    /** 档案组织 */
    @DataEntityProperty(value = "eafc_arcorg")
    private Object arcOrgId;
}
