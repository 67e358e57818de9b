/*
 * Holds the string keys of a record's properties, each constant named as its value in upper case.
 * There are ten unprefixed header keys, sixteen eafc_ keys and four _id keys built like those in
 * EafcInspectBatch. Eleven of the eafc_ keys start with EAFC_CONTAIN_, and several differ by one
 * word, such as EAFC_CONTAIN_ALLTYPE and EAFC_CONTAIN_ANYTYPE, so each must be matched exactly.
 */
package kd.eafc.collect.common.constant;

/**
 * EAFC_CONTAIN_BILL is a prefix of EAFC_CONTAIN_BILL_CONTENT, EAFC_CONTAIN_BILL_FJ and
 * EAFC_CONTAIN_BILL_IV, and EAFC_CONTAIN_FIELD is a prefix of EAFC_CONTAIN_FIELD_OL. Code that
 * matched these keys by prefix instead of by equality would catch more than one. As compile-time
 * constants, changed values reach other classes only after they are recompiled.
 */
public class EafcInspectPlan {

    /*
     * 主键
     */
    public static final String ID = "id";

    /*
     * 单据编号
     */
    public static final String BILLNO = "billno";

    /*
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";

    /*
     * 创建者
     */
    public static final String CREATOR = "creator";

    /*
     * 修改人
     */
    public static final String MODIFIER = "modifier";

    /*
     * 审核人
     */
    public static final String AUDITOR = "auditor";

    /*
     * 审核日期
     */
    public static final String AUDITDATE = "auditdate";

    /*
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";

    /*
     * 创建时间
     */
    public static final String CREATETIME = "createtime";

    /*
     * 组织
     */
    public static final String ORG = "org";

    /*
     * 方案名称
     */
    public static final String EAFC_PLANNAME = "eafc_planname";

    /*
     * 方案内容
     */
    public static final String EAFC_PLANCONTENT = "eafc_plancontent";

    /*
     * 抽检设置
     */
    public static final String EAFC_ENTRYENTITY = "eafc_entryentity";

    /*
     * 全选
     */
    public static final String EAFC_CONTAIN_ALLTYPE = "eafc_contain_alltype";

    /*
     * 抽检方式
     */
    public static final String EAFC_RADIOGROUPFIELD = "eafc_radiogroupfield";

    /*
     * 是否包含任意类型
     */
    public static final String EAFC_CONTAIN_ANYTYPE = "eafc_contain_anytype";

    /*
     * 是否包含附件
     */
    public static final String EAFC_CONTAIN_APPENDIX = "eafc_contain_appendix";

    /*
     * 是否包含发票
     */
    public static final String EAFC_CONTAIN_INVOICE = "eafc_contain_invoice";

    /*
     * 是否包含银行单据
     */
    public static final String EAFC_CONTAIN_BANK = "eafc_contain_bank";

    /*
     * 是否包含报销单
     */
    public static final String EAFC_CONTAIN_BILL = "eafc_contain_bill";

    /*
     * 是否包含报销单内容
     */
    public static final String EAFC_CONTAIN_BILL_CONTENT = "eafc_contain_bill_content";

    /*
     * 是否包含报销单附件
     */
    public static final String EAFC_CONTAIN_BILL_FJ = "eafc_contain_bill_fj";

    /*
     * 是否包含报销单发票
     */
    public static final String EAFC_CONTAIN_BILL_IV = "eafc_contain_bill_iv";

    /*
     * 是否包含 分录里的字段，只选全部分录
     */
    public static final String EAFC_CONTAIN_FIELD_OL = "eafc_contain_field_ol";

    /*
     * 是否包含 分录里的字段
     */
    public static final String EAFC_CONTAIN_FIELD = "eafc_contain_field";

    /*
     * 方案编号
     */
    public static final String EAFC_PLANNUM = "eafc_plannum";

    /*
     * 创建者id
     */
    public static final String CREATOR_ID = "creator_id";

    /*
     * 修改人id
     */
    public static final String MODIFIER_ID = "modifier_id";

    /*
     * 审核人id
     */
    public static final String AUDITOR_ID = "auditor_id";

    /*
     * 组织id
     */
    public static final String ORG_ID = "org_id";
}
