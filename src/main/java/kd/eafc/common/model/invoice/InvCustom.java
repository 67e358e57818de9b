package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 海关关税专用缴款书分表
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_custom")
public class InvCustom extends InvoiceBase {

    /** 报关单编号 */
    @DataEntityProperty(value = "customs_declaration_no")
    private Object customsDeclarationNo;

    /** 税款金额 */
    @DataEntityProperty(value = "tax_amount")
    private Object taxAmount;

    /** 缴款单位 */
    @DataEntityProperty(value = "payer_name")
    private Object payerName;
}
