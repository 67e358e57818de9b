package kd.eafc.collect.model.business;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 科目余额实体类
 * */
@DataEntity(value = "eafc_subledger")
public class SubLedge extends Base {

    /**
     * 会计组织名称
     *
     */
    @DataEntityProperty(value = "eafc_voucherorgname")
    private String voucherorgname;

    /**
     * 会计组织编码
     *
     */
    @DataEntityProperty(value = "eafc_voucherorgnumber")
    private String voucherorgnumber;
    /**
     * 科目余额表-币别
     */
    @DataEntityProperty(value = "eafc_currency")
    private String currency;
    /**
     * 科目余额表-科目名称
     */
    @DataEntityProperty(value = "eafc_subjname")
    private String subj;
    /**
     * 科目余额表-科目代码
     */
    @DataEntityProperty(value = "eafc_subjcode")
    private String subjno;
}
