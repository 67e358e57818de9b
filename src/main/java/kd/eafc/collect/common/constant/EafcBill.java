/*
 * Holds the string keys of a bill's properties as compile-time String constants, each named as its
 * value in upper case. The first ten, ID through ORG, have no prefix, and the eafc_ keys follow.
 * The last nine, EAFC_BILLNO through EAFC_CREATER, have no counterpart in EafcBaseBill. The
 * compiler copies each value into the classes that use it, so a changed value reaches them only
 * when they are recompiled.
 */
package kd.eafc.collect.common.constant;

/**
 * Every constant of EafcBaseBill except EAFC_CHECK_RESULT appears here with the same value, so
 * EafcBill.ORG and EafcBaseBill.ORG both give org and name the same key. EAFC_BILLNO (eafc_billno)
 * is a separate key from BILLNO (billno), and EAFC_CREATER (eafc_creater) is separate from CREATOR
 * (creator), so picking the wrong one names a different property. EAFC_AMOUNT holds eafc_amount,
 * the same string that several ArchiveCommonField tables use as both key and value.
 */
public class EafcBill {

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
    public static final String EAFC_BATCHNUM = "eafc_batchnum";

    /*
     * 归档账套
     */
    public static final String EAFC_ARCHIVENUM = "eafc_archivenum";

    /*
     * 库存状态
     */
    public static final String EAFC_STOCK_STATUS = "eafc_stock_status";

    /*
     * 数据状态
     */
    public static final String EAFC_DATA_STAUTS = "eafc_data_stauts";

    /*
     * 失效时间
     */
    public static final String EAFC_FEXPIRE_TIME = "eafc_fexpire_time";

    /*
     * 实际归档时间
     */
    public static final String EAFC_TRANSFER_TIME = "eafc_transfer_time";

    /*
     * 移交状态
     */
    public static final String EAFC_TRANSFER_STATUS = "eafc_transfer_status";

    /*
     * 档案实体状态
     */
    public static final String EAFC_ENTITY_STATUS = "eafc_entity_status";

    /*
     * 来源系统
     */
    public static final String EAFC_SOURCE_SYSTEM = "eafc_source_system";

    /*
     * 唯一标识
     */
    public static final String EAFC_UNIQUEID = "eafc_uniqueid";

    /*
     * 账簿类型
     */
    public static final String EAFC_BOOK_TYPE = "eafc_book_type";

    /*
     * 操作人
     */
    public static final String EAFC_ARCHIVE_USER = "eafc_archive_user";

    /*
     * 档案附件
     */
    public static final String EAFC_ENTRYFILE = "eafc_entryfile";

    /*
     * 基础资料
     */
    public static final String EAFC_BASEDATAFIELD = "eafc_basedatafield";

    /*
     * 检查状态
     */
    public static final String EAFC_CHECK_STATUS = "eafc_check_status";

    /*
     * 文件编号
     */
    public static final String EAFC_FILE_CODE = "eafc_file_code";

    /*
     * 文件类型
     */
    public static final String EAFC_FILE_SIGN = "eafc_file_sign";

    /*
     * 归档期间
     */
    public static final String EAFC_PERIOD = "eafc_period";

    /*
     * 原始入库时间
     */
    public static final String EAFC_ARCHIVE_TIME = "eafc_archive_time";

    /*
     * 修改时间
     */
    public static final String EAFC_UPDATE_TIME = "eafc_update_time";

    /*
     * 业务日期
     */
    public static final String EAFC_BUSINESS = "eafc_business";

    /*
     * 文件卷号
     */
    public static final String EAFC_VOLUME = "eafc_volume";

    /*
     * 加密类型
     */
    public static final String EAFC_ENCRYPT_TYPE = "eafc_encrypt_type";

    /*
     * 归档方式
     */
    public static final String EAFC_FILE_WAY = "eafc_file_way";

    /*
     * 文件数量
     */
    public static final String EAFC_FILECOUNT = "eafc_filecount";

    /*
     * 文件页数
     */
    public static final String EAFC_PAGECOUNT = "eafc_pagecount";

    /*
     * 件号
     */
    public static final String EAFC_BOX_NO = "eafc_box_no";

    /*
     * 责任人
     */
    public static final String EAFC_DUTY_USER = "eafc_duty_user";

    /*
     * 批量借阅日志
     */
    public static final String EAFC_OPEN_LOG = "eafc_open_log";

    /*
     * 描述
     */
    public static final String EAFC_DESC = "eafc_desc";

    /*
     * 保管期限
     */
    public static final String EAFC_STORAGE_PERIOD = "eafc_storage_period";

    /*
     * 登记时间
     */
    public static final String EAFC_REGISTER_TIME = "eafc_register_time";

    /*
     * 登记人
     */
    public static final String EAFC_REGISTER = "eafc_register";

    /*
     * 文档关联信息
     */
    public static final String EAFC_RELATION = "eafc_relation";

    /*
     * 案卷档案id
     */
    public static final String EAFC_VOLUME_RELATIONID = "eafc_volume_relationid";

    /**
     * 单据号
     */
    public static final String EAFC_BILLNO = "eafc_billno";

    /**
     * 单据名称
     */
    public static final String EAFC_BILLNAME = "eafc_billname";

    /**
     * 现场单据号
     */
    public static final String EAFC_SCANBILLNO = "eafc_scanbillno";

    /**
     * 单据金额
     */
    public static final String EAFC_AMOUNT = "eafc_amount";

    /**
     * 单据组织编号
     */
    public static final String EAFC_VOUCHERORGNUMBER = "eafc_voucherorgnumber";

    /**
     * 单据组织名称
     */
    public static final String EAFC_VOUCHERORGNAME = "eafc_voucherorgname";

    /**
     * 结算方式
     */
    public static final String EAFC_SETTLEMENTNO = "eafc_settlementno";

    /**
     * 单据时间
     */
    public static final String EAFC_BILLTIME = "eafc_billtime";

    /**
     * 制单人
     */
    public static final String EAFC_CREATER = "eafc_creater";
}
