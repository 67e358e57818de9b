/*
 * Holds the string keys of a record's properties, each constant named as its value in upper case.
 * Besides the ten unprefixed header keys and seven eafc_ keys, four keys append _id to the values
 * of CREATOR, MODIFIER, AUDITOR and ORG. That is the same suffix
 * ArchiveCommonField.getCusBusFiledMap strips when it checks for a BasedataProp.
 */
package kd.eafc.collect.common.constant;

/**
 * EAFC_BATCH_NUM holds eafc_batch_num, which differs from the eafc_batchnum of EafcBaseBill and
 * EafcBill, so the two constants name different keys.
 */
public class EafcInspectBatch {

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
     * 批次号
     */
    public static final String EAFC_BATCH_NUM = "eafc_batch_num";

    /*
     * 期间
     */
    public static final String EAFC_PERIOD = "eafc_period";

    /*
     * 业务类型
     */
    public static final String EAFC_BUSINESS = "eafc_business";

    /*
     * xml类型
     */
    public static final String EAFC_XML_TYPE = "eafc_xml_type";

    /*
     * xml包路径
     */
    public static final String EAFC_XML_PATH = "eafc_xml_path";

    /*
     * 导入批次数据源
     */
    public static final String EAFC_DATASOURCE = "eafc_datasource";

    /*
     * 是否删除
     */
    public static final String EAFC_IS_DELETE = "eafc_is_delete";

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
