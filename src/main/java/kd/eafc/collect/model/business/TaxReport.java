package kd.eafc.collect.model.business;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 纳税申报表实体类
 */
@DataEntity(value = "eafc_tax_declaration")
public class TaxReport extends Base {

    /**
     * 纳税申报表-税费代码
     */
    @DataEntityProperty(value = "eafc_tax_code")
    private String taxcode;
    /**
     * 纳税申报表-税费名称
     */
    @DataEntityProperty(value = "eafc_tax_name")
    private String taxname;
    /**
     * 纳税申报表-申报类型
     */
    @DataEntityProperty(value = "eafc_type")
    private String type;
    /**
     * 纳税申报表-业务日期
     */
    @DataEntityProperty(value = "eafc_business_date")
    private String accountdate;
    /**
     * 纳税申报表-纳税实体id
     */
    @DataEntityProperty(value = "eafc_voucherorgnumber")
    private String voucherorgnumber;
    /**
     * 纳税申报表-纳税实体
     */
    @DataEntityProperty(value = "eafc_voucherorgname")
    private String voucherorgname;
}
