/*
 * Holds the string keys of the collected archived-voucher data table, grouped by form area:
 * standard bill fields, cover and basic-info tab fields, box cover, organization, voucher totals,
 * operation staff and the entry entity. Each constant's value is the field name itself, so callers
 * read or write a field by passing that string. The trailing _ID keys are each the matching
 * reference key with "_id" appended, such as "org" and "org_id".
 */
package kd.eafc.collect.common.constant;

/**
 * @ClassName: EafcVoucher
 * @Description: 收集已归档凭证数据表
 */
public class EafcVoucher {

    /**
     * 基础字段
     */
    public static final String ID = "id";
    /**
     * Unlike the grouped keys below, these standard fields have no eafc_ prefix.
     */
    public static final String BILLNO = "billno";
    public static final String BILLSTATUS = "billstatus";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    /**
     * AUDITOR is a separate key from EAFC_AUDITING in the operation group, though both label an
     * auditor.
     */
    public static final String AUDITOR = "auditor";
    public static final String AUDITDATE = "auditdate";
    public static final String MODIFYTIME = "modifytime";
    public static final String CREATETIME = "createtime";
    /**
     * ORG is the reference key and ORG_ID below is its "_id" form, while EAFC_ORG_NO and
     * EAFC_ORG_NAME keep the organization code and name as separate fields.
     */
    public static final String ORG = "org";

    /**
     * 基础信息-数据表封面信息
     */
    public static final String EAFC_BATCHNUM = "eafc_batchnum";//档案批次号
    public static final String EAFC_ARCHIVENUM = "eafc_archivenum";//档号
    public static final String EAFC_STOCK_STATUS ="eafc_stock_status";//出入库状态
    public static final String EAFC_DATA_STAUTS ="eafc_data_stauts";//数据状态
    public static final String EAFC_FEXPIRE_TIME ="eafc_fexpire_time";//数据失效时间
    public static final String EAFC_TRANSFER_TIME ="eafc_transfer_time";//移交时间
    public static final String EAFC_TRANSFER_STATUS ="eafc_transfer_status";//移交状态
    public static final String EAFC_ENTITY_STATUS ="eafc_entity_status";//实体管理状态
    public static final String EAFC_SOURCE_SYSTEM ="eafc_source_system";//源系统
    public static final String EAFC_UNIQUEID ="eafc_uniqueid";//唯一标识
    // 基础信息-基础信息页签
    public static final String EAFC_BOOK_TYPE = "eafc_book_type";//账簿类型
    public static final String EAFC_ARCHIVE_USER = "eafc_archive_user";//存储人员
    public static final String EAFC_ENTRYFILE = "eafc_entryfile";//归档账簿
    /**
     * The Javadoc on EAFC_BASEDATAFIELD_ID names this base data as the account subject.
     */
    public static final String EAFC_BASEDATAFIELD = "eafc_basedatafield";//基础资料
    public static final String EAFC_CHECK_STATUS = "eafc_check_status";//是否已复核
    /**
     * EAFC_FILE_CODE, EAFC_FILE_SIGN, EAFC_PERIOD and EAFC_FILECOUNT are the four keys that
     * InspectCommonConstant.getInspectField lists as inspectable, under its own labels.
     */
    public static final String EAFC_FILE_CODE = "eafc_file_code";//件号
    public static final String EAFC_FILE_SIGN = "eafc_file_sign";//文件题名
    public static final String EAFC_PERIOD = "eafc_period";//年度
    public static final String EAFC_ARCHIVE_TIME = "eafc_archive_time";//归档时间
    public static final String EAFC_UPDATE_TIME = "eafc_update_time";//更新时间
    public static final String EAFC_BUSINESS = "eafc_business";//业务编号
    public static final String EAFC_VOLUME = "eafc_volume";//案卷号
    public static final String EAFC_ENCRYPT_TYPE = "eafc_encrypt_type";//加密方式
    public static final String EAFC_FILE_WAY = "eafc_file_way";//归档方式
    /**
     * EAFC_FILECOUNT is a different key from EAFC_ATTACH_NUM in the voucher group, though the
     * inspect map labels it as attachment count.
     */
    public static final String EAFC_FILECOUNT = "eafc_filecount";//文件计数
    public static final String EAFC_PAGECOUNT = "eafc_pagecount";//页数

    // 基础信息-邮管封面信息
    public static final String EAFC_BOX_NO ="eafc_box_no";//档案盒编号
    public static final String EAFC_DUTY_USER ="eafc_duty_user";//责任人
    public static final String EAFC_OPEN_LOG ="eafc_open_log";//开箱记录
    public static final String EAFC_DESC ="eafc_desc";//描述
    public static final String EAFC_STORAGE_PERIOD = "eafc_storage_period";//保管期限
    public static final String EAFC_REGISTER_TIME ="eafc_register_time";//登记时间
    public static final String EAFC_REGISTER ="eafc_register";//登记人
    public static final String EAFC_RELATION ="eafc_relation";//相关性
    public static final String EAFC_VOLUME_RELATIONID ="eafc_volume_relationid";//案卷相关id

    /**
     * 机构信息
     */
    public static final String EAFC_TITLE = "eafc_title";//题名
    public static final String EAFC_ORG_NO = "eafc_org_no";//机构编码
    public static final String EAFC_ORG_NAME = "eafc_org_name";//机构名称

    /**
     * 凭证信息
     */
    public static final String EAFC_VOUCHER_TYPE = "eafc_voucher_type";//凭证类型
    public static final String EAFC_ACCOUNT_DATE = "eafc_account_date";//记账日期
    public static final String EAFC_VOUCHERNUM = "eafc_vouchernum";//凭证号
    public static final String EAFC_ATTACH_NUM = "eafc_attach_num";//附件数
    /**
     * Currency, book type, base data and business each also have an "_id" key below.
     */
    public static final String EAFC_CURRENCYFIELD = "eafc_currencyfield";//币别名称
    public static final String EAFC_RATE = "eafc_rate";//汇率
    /**
     * The four totals pair debit and credit, with a _TRA suffix for original-currency amounts and
     * _LOC for local-currency amounts.
     */
    public static final String EAFC_TOTAL_DEBIT_TRA = "eafc_total_debit_tra";//借方原币金额合计
    public static final String EAFC_TOTAL_DEBIT_LOC = "eafc_total_debit_loc";//借方本位币金额合计
    public static final String EAFC_TOTAL_CREDIT_TRA = "eafc_total_credit_tra";//贷方原币金额合计
    public static final String EAFC_TOTAL_CREDIT_LOC = "eafc_total_credit_loc";//贷方本位币金额合计
    /**
     * EAFC_APPROVAL and EAFC_CREATER carry the same label but are different strings, so they
     * address different fields.
     */
    public static final String EAFC_APPROVAL = "eafc_approval";//制单人
    public static final String EAFC_POSTING = "eafc_posting";//过账人
    /**
     * EAFC_REVIEW holds the reviewer, while EAFC_CHECK_STATUS holds whether review has been done.
     */
    public static final String EAFC_REVIEW = "eafc_review";//复核人

    /**
     * 操作信息
     */
    public static final String EAFC_CREATER = "eafc_creater";//制单人
    public static final String EAFC_OPERATOR = "eafc_operator";//经办人
    public static final String EAFC_CASHIER = "eafc_cashier";//出纳
    public static final String EAFC_AUDITING = "eafc_auditing";//审核人
    public static final String EAFC_ACCOUNTER = "eafc_accounter";//记账人

    /**
     * 凭证分录信息
     */
    public static final String EAFC_ENTRYENTITY = "eafc_entryentity";


    /**
     * 创建人
     */
    public static final String CREATOR_ID = "creator_id";

    /**
     * 修改人
     */
    public static final String MODIFIER_ID = "modifier_id";

    /**
     * 审核人
     */
    public static final String AUDITOR_ID = "auditor_id";

    /**
     * 组织
     */
    public static final String ORG_ID = "org_id";

    /**
     * 账簿类型
     */
    public static final String EAFC_BOOK_TYPE_ID = "eafc_book_type_id";

    /**
     * 基础资料 科目
     */
    public static final String EAFC_BASEDATAFIELD_ID = "eafc_basedatafield_id";

    /**
     * 业务编号
     */
    public static final String EAFC_BUSINESS_ID = "eafc_business_id";

    /**
     * 币别名称
     */
    public static final String EAFC_CURRENCYFIELD_ID = "eafc_currencyfield_id";
}
