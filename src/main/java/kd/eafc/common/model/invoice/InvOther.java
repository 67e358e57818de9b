package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 其他发票分表
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_other")
public class InvOther extends InvoiceBase {

    /** 金额 */
    @DataEntityProperty(value = "invoice_amount")
    private Object invoiceAmount;

    /** 开票方 */
    @DataEntityProperty(value = "saler_name")
    private Object salerName;

    /** 受票方 */
    @DataEntityProperty(value = "buyer_name")
    private Object buyerName;
}
