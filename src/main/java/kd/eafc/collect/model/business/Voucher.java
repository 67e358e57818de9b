package kd.eafc.collect.model.business;

import java.math.BigDecimal;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 凭证实体类
 */
@DataEntity(value = "eafc_voucher")
public class Voucher extends Base {

    /**
     * 凭证期间
     *
     */
    @DataEntityProperty(value = "eafc_period")
    private String period;

    /**
     * 凭证编号
     *
     */
    @DataEntityProperty(value = "eafc_vouchernum")
    private String vouchernum;

    /**
     * 凭证摘要
     *
     */
    @DataEntityProperty(value = "eafc_title")
    private String title;

    /**
     * 凭证类型
     *
     */
    @DataEntityProperty(value = "eafc_voucher_type")
    private String vouchertype;

    /**
     * 会计组织id
     *
     */
    @DataEntityProperty(value = "eafc_org_no")
    private String voucherorgnumber;

    /**
     * 会计组织
     *
     */
    @DataEntityProperty(value = "eafc_org_name")
    private String voucherorgname;

    /**
     * 会计日期
     *
     */
    @DataEntityProperty(value = "eafc_account_date")
    private String accountdate;

    /**
     * 附件数
     *
     */
    @DataEntityProperty(value = "eafc_attach_num")
    private String attachnum;

    /**
     * 币别
     *
     */
    @DataEntityProperty(value = "eafc_currencyfield")
    private String currency;

    /**
     * 原币借方金额合计
     *
     */
    @DataEntityProperty(value = "eafc_total_debit_tra")
    private BigDecimal totaldebittra;

    /**
     * 本位币借方金额合计
     *
     */
    @DataEntityProperty(value = "eafc_total_debit_loc")
    private BigDecimal totaldebitloc;

    /**
     * 原币贷方金额合计
     *
     */
    @DataEntityProperty(value = "eafc_total_credit_tra")
    private BigDecimal totalcredittra;

    /**
     * 本位币贷方金额合计
     *
     */
    @DataEntityProperty(value = "eafc_total_credit_loc")
    private BigDecimal totalcreditloc;

    /**
     * 审批
     *
     */
    @DataEntityProperty(value = "eafc_approval")
    private String approval;

    /**
     * 过账
     *
     */
    @DataEntityProperty(value = "eafc_posting")
    private String posting;

    /**
     * 审核
     *
     */
    @DataEntityProperty(value = "eafc_auditing")
    private String auditing;

    /**
     *复核
     *
     */
    @DataEntityProperty(value = "eafc_review")
    private String review;

    /**
     *制单
     *
     */
    @DataEntityProperty(value = "eafc_creater")
    private String creater;

    /**
     *经办
     *
     */
    @DataEntityProperty(value = "eafc_operator")
    private String operator;

    /**
     *出纳
     *
     */
    @DataEntityProperty(value = "eafc_cashier")
    private String cashier;

    /**
     *会计
     *
     */
    @DataEntityProperty(value = "eafc_accounter")
    private String accounter;
}
