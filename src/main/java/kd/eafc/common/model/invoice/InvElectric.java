package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 增值税电子专用发票分表
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_electric")
public class InvElectric extends InvoiceBase {

    /** 金额（不含税） */
    @DataEntityProperty(value = "invoice_amount")
    private Object invoiceAmount;

    /** 税额 */
    @DataEntityProperty(value = "total_tax_amount")
    private Object totalTaxAmount;

    /** 销方名称 */
    @DataEntityProperty(value = "saler_name")
    private Object salerName;

    /** 销方税号 */
    @DataEntityProperty(value = "saler_tax_no")
    private Object salerTaxNo;

    /** 购方名称 */
    @DataEntityProperty(value = "buyer_name")
    private Object buyerName;

    /** 购方税号 */
    @DataEntityProperty(value = "buyer_tax_no")
    private Object buyerTaxNo;

    /** 商品明细（报文数组） */
    @DataEntityProperty(value = "items")
    private Object items1;
}
