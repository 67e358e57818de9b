package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 完税凭证分表
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_tax_proof")
public class InvTaxProof extends InvoiceBase {

    /** 完税凭证号 */
    @DataEntityProperty(value = "tax_paid_proof_no")
    private Object taxPaidProofNo;

    /** 税务机关 */
    @DataEntityProperty(value = "tax_authority_name")
    private Object taxAuthorityName;

    /** 纳税人名称 */
    @DataEntityProperty(value = "taxpayer_name")
    private Object taxpayerName;
}
