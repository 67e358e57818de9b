/*
 * Enumerates the error outcomes this module reports, each constant pairing a string code with a
 * Chinese message. The constants are built by the constructor at the end of the list and are read,
 * or overwritten, through public fields and accessors. They are grouped as general success and
 * runtime failures, parameter and permission checks, archiving and unarchiving rules, file and
 * multipart upload, paging, export, scheme and organisation checks, and sealed-data checks.
 */
package kd.eafc.collect.util;

public enum ErrorType {



    /**
     * The code 0000 is also carried by ARCHIVE_MULTIPART_FILE_UPLOAD_COMPLETE and EXPORT_RESULT,
     * so a caller that tests only for 0000 treats those two as success as well.
     */
    SUCCESS("0000", "操作成功"),
    FAIL("1119", "运行时异常"),
    GATEWAY_FAIL("0010", "[服务网关]数据同步异常"),
    /**
     * 正常交互中的异常
     */
    DEAL_SERVER_0301("0301", "类型强制转换异常"),
    /**
     * From 0301 through 0322 each code equals the numeric suffix of its constant name, so for
     * example code 0315 belongs to DEAL_SERVER_0315.
     */
    DEAL_SERVER_0302("0302", "数组下标越界异常"),
    DEAL_SERVER_0303("0303", "文件已结束异常"),
    DEAL_SERVER_0304("0304", "文件未找到异常"),
    DEAL_SERVER_0305("0305", "字符串转换为数字异常"),
    DEAL_SERVER_0306("0306", "操作数据库异常"),
    DEAL_SERVER_0307("0307", "输入输出异常"),
    DEAL_SERVER_0308("0308", "方法未找到异常"),
    DEAL_SERVER_0309("0309", "违法的访问异常"),
    DEAL_SERVER_0310("0310", "枚举常量不存在异常"),
    DEAL_SERVER_0311("0311", "不支持克隆异常"),
    DEAL_SERVER_0312("0312", "找不到类异常"),
    DEAL_SERVER_0313("0313", "强制类型转换异常"),
    DEAL_SERVER_0314("0314", "数组存储异常"),
    DEAL_SERVER_0315("0315", "违法的线程状态异常"),
    DEAL_SERVER_0316("0316", "实例化异常"),
    DEAL_SERVER_0317("0317", "数组大小为负值异常"),
    DEAL_SERVER_0318("0318", "运行时异常"),
    DEAL_SERVER_0319("0319", "字符串索引越界异常"),
    DEAL_SERVER_0320("0320", "类型不存在异常"),
    DEAL_SERVER_0321("0321", "空指针异常类"),
    DEAL_SERVER_0322("0322", "网络异常"),
    COMPANY_SERVER_IS_ERROR("8888", "纳税主体服务内部异常"),
    /**
     * 获取授权失败
     */
    DEAL_USERKEY_IS_ERR("10444", " USERKEY IS ERR(获取授权失败)"),
    /**
     * Codes from here on are five characters long, while the earlier ones are four, so code
     * strings cannot be assumed to share one width.
     */
    DEAL_SERVICE_IS_FAIL("10100", "服务错误,请联系管理员"),
    DEAL_SERVICE_INTERFACE_FAIL("10101", "调用服务错误,请联系管理员"),
    DEAL_PARAM_FAIL("10102", "传入参数错误"),
    DEAL_PARAM_VALID_FAIL("10103", "参数校验不通过"),
    DEAL_PARAM_IS_NULL("10110", "操作失败，请在归档来源系统检查传入参数并重新执行！"),
    DEAL_BOOKID_IS_NULL("10111", "该用户未匹配到当前账簿"),
    DEAL_ARCHIVE_IS_NULL("10112", "归档中心id不能为空"),
    DEAL_VOUCHERID_IS_NULL("10113", "凭证id不能为空"),
    DEAL_BOOK_PERMISSION_FAIL("10114", "账簿权限校验失败"),
    /**
     * 归档业务校验
     */
    DEAL_DELETE_ARCHIVING_VALID_FAIL("10104", "反归档失败，【电子档案系统】正在接收数据，暂不可执行该操作。"),
    DEAL_DELETE_ARCHIVED_VALID_FAIL("10105", "反归档失败，数据已正式归档，不可执行该操作，请先到【电子档案系统】中执行反归档处理！"),
    /**
     * This message and the next two end in a single %s placeholder, which String.format with one
     * argument fills; the raw description still shows the literal %s.
     */
    DEAL_DELETE_FAIL("10106", "反归档失败，请到【电子档案系统】中检查失败原因，并在归档来源系统重新执行！:%s"),
    DEAL_ARCHIVE_FAIL("10107", "归档失败，请到【电子档案系统】中检查失败原因，并在归档来源系统重新执行！:%s"),
    DEAL_ORG_VALID_FAIL("10108", "操作失败，归档组织不存在或被禁用，请先到【电子档案系统】中增加归档组织或启用归档组织:%s"),
    /**
     * 10119 is declared ahead of 10115 to 10118, so declaration order, and therefore ordinal(),
     * does not follow code order.
     */
    DEAL_INVOICE_CODE_OR_NO_IS_NULL("10119", "发票代码或者发票号码为空"),
    DEAL_INVOICE_TRAIN_PRINTING_SEQUENCE_NO_IS_NULL("10115", "火车票印刷序号为空"),
    DEAL_INVOICE_AIR_PRINT_NUM_IS_NULL("10116", "飞机票印刷序列号为空"),
    DEAL_INVOICE_TAX_PAID_PROOF_NO_IS_NULL("10117", "完税证明号码（发票号码）为空"),
    DEAL_UPDATE_BILL_ERROR("10118", "更新台帐错误"),
    /**
     * 文件操作
     */
    UPLOAD_FILE_IS_FAIL("10120", "上传归档文件出错"),
    /**
     * 分页参数错误
     */
    PAGER_PARAM_ERROR("10121", "分页参数错误"),
    /**
     * 单页显示不能超过50条
     */
    DEAL_PAGE_SIZE_ERROR("10122", "单页显示不能超过50条"),
    /**
     * 传入关键参数不能为空
     */
    DEAL_KEY_PARAM_IS_NULL("10123", "传入关键参数不能为空"),
    /**
     * 查无此归档中心
     */
    QUERY_ARCHIVE_IS_NULL("10124", "查无此归档中心"),

    /**
     * 归档数据签名校验失败
     */
    CHECK_ARCHIVE_IS_FAIL("10125", "归档数据签名校验失败"),
    /**
     * 归档中心id已关联账簿
     */
    DEAL_ARCHIVE_HAS_BOOK("10126", "归档中心已关联账簿，删除失败"),
    /**
     * 归档中心租户信息为空
     */
    DEAL_TENANT_IS_NULL("10127", "输入归档中心未获取租户授权,或token不正确"),
    /**
     * 归档校验失败
     */
    DEAL_REPOSITORY_PERMISSION_FAIL("10128", "电子档案归档校验失败"),
    /**
     * 租户信息查询失败
     */
    DEAL_TENANT_QUERY_FAIL("10129", "租户信息查询失败"),
    /**
     * 电子归档重复录入
     */
    DEAL_REPOSITORY_REPEATED_FAIL("10130", "电子归档重复录入"),
    /**
     * 电子归档扫描上传失败
     */
    DEAL_REPOSITORY_UPLOAD_FAIL("10131", "电子归档扫描上传失败"),
    /**
     * 电子归档ocr识别异常
     */
    DEAL_REPOSITORY_OCR_FAIL("10132", "电子归档ocr识别异常"),
    /**
     * 档案盒已存在
     */
    DEAL_REPOSITORY_BOX_FAIL("10133", "该档案盒已存在"),
    /**
     * 档案盒已存在其他类型中
     */
    DEAL_REPOSITORY_BOX_TYPE_FAIL("10134", "该档案盒已存在其他类型中"),

    /**
     * 档案文件错误
     */
    ARCHIVE_FILE_UPLOAD("10131", "不支持的文件上传格式"),

    /**
     * 档案文件错误
     */
    ARCHIVE_MULTIPART_FILE_UPLOAD("10132", "分片上传请求id已失效,或未进行上传，请重新获取分片上传请求id"),

    /**
     * 档案文件错误
     */
    ARCHIVE_MULTIPART_FILE_UPLOAD_CHUNK("10133", "分片数据不完整，请重新上传"),

    /**
     * 该文件已经上传完成
     */
    ARCHIVE_MULTIPART_FILE_UPLOAD_COMPLETE("0000", "该文件已经上传完成"),
    /**
     * 该批次数据已经在处理
     */
    archive_start_end("10140", "该批次数据已经在处理，请勿重复请求处理解析"),
    /**
     * 没有可以导出的数据
     */
    ARCHIVE_EXPORT_SENDBILL_NULL("10141", "没有可导出的数据"),

    /**
     * 熔断异常
     */
    ARCHIVE_HYSTRIX_ERROR("10999", "请求过于频繁，请稍后再试"),
    /**
     * 导出条数不符合限制
     */
    ARCHIVE_EXPORT_ZIP_FILE("10998", "导出文件条数超出限制或者为空"),
    /**
     * 套打模板不存在
     */
    INTEGRATE_PRINT_TEMPLATE_NOT_EXIST("10200", "套打模板不存在"),
    ERROR_PARENT_EMPTY("10201","异构系统组织父节点为空"),
    ERROR_PROJECT_NOT_EXECUTE("10202","异构系统方案状态为禁用状态"),
    /**
     * This message is the same text as 10202, so only the code tells the two constants apart.
     */
    ERROR_NO_MAPPING("10203","异构系统方案状态为禁用状态"),
    ERROR_PROJECT_NOT_CONTENT("10204","异构系统方案无归档内容"),
    ERROR_PROJECT_FCODE_EXIST("10205","方案编码不能重复"),
    ERROR_PROJECT_NOT_EXIST("10206","方案不存在"),
    /**
     * %s is the placeholder for the organisation named in the message, and it must be filled
     * before the text is shown.
     */
    ERROR_ORG_IN_PROJECT("10207","组织[%s]在方案中，不允许删除"),
    ERROR_PROJECT_EXECUTED("10208","方案在执行中或已执行"),
    ERROR_ORG_UPDATE_NOT_CHILD("10209","所属组织不能是自己的子组织"),
    ERROR_ORG_UPDATE_NOT_SELF("10210","所属组织不能是自己"),
    ERROR_CALL_INTERFACESOURCE("10211","请求接口方式错误"),
    ERROR_CUSTOM_BILL_DESIGN_DELETE("10212","单据[%s]已归档过，不允许修改或删除"),
    ERROR_CUSTOM_BILL_DESIGN_USER_NOT_AUTH("10213","用户无权限操作该自定义单据"),
    /**
     * 10215 is declared before 10214 and 10216, which appear further down the list.
     */
    ERROR_ARCHIVE_ROOM_UPDATE_FAIL("10215", "修改容量相关的参数有误"),
    /**
     * 导出提示
     */
    EXPORT_RESULT("0000", "数据正在导出中，请到下载列表查看导出情况"),
    /**
     * 档位不存在，容量不足不允许导出
     */
    EXPORT_LAYER_CHECK("10216", "选择的档案层不存在或者容量不足，请更换档案层重试！"),
    /**
     * 档案单录入
     */
    ERROR_MANUAL_ARCHIVE_SAVE_REPEAT("10214","该%s数据已经存在，不能重复录入"),
    /**
     * 10217 is also the code of ERROR_MANUAL_NOT_DELIVER, so the transfer check and the
     * reverse-transfer check report the same code and differ only in their message.
     */
    ERROR_MANUAL_ARCHIVE_NOT_EXIST_MAIN_FILE("10217","%s没有主文件或数据不完整，不允许移交"),
    ERROR_MANUAL_NOT_DELIVER("10217","%s还没有移交，不允许反移交"),

    /**
     * 系统版本切换提示
     */
    ERROR_ARCHIVE_SYSTEM_UPGRADE("10218","系统正在升级，在此期间的归档记录会有延迟，待升级成功后可以正常查看。"),


    ERROR_MATCH_SYNONYM_SAVE_REPEAT("10219","该标准词已经存在，不能重复录入"),

    ERROR_MANUAL_NOT_MATCH_VOUCHER("10220","%s没有匹配凭证或数据不完整，不允许移交"),

    ERROR_SEAL_ARCHIVE("10221","已封档数据不允许操作"),
    /**
     * Unlike 10221, which covers a single sealed record, this code is for a batch in which any
     * record's period is sealed.
     */
    ERROR_SEAL_ARCHIVE_BATCH("10222","存在数据对应的期属已封档,已封档数据不允许操作"),
    ERROR_ARCHIVING("10223", "数据正在归档中,请稍后再试!"),

    /**
     * The semicolon closes the constant list; the members after it belong to every constant.
     */
    ;

    /**
     * Returns the current code, which a setter call may have changed. 10131, 10132 and 10133 each
     * belong to two constants (10131 to both DEAL_REPOSITORY_UPLOAD_FAIL and ARCHIVE_FILE_UPLOAD),
     * so a code is not a unique key back to a constant.
     */
    public String getErrcode() {
        return errcode;
    }

    /**
     * Each enum constant is a single instance for the whole JVM, so this setter changes the code
     * seen by every user of that constant until it is set again.
     */
    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The new text is shared by every user of the constant, and any %s template is lost if the
     * replacement has no placeholder.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 编码
     */
    public String errcode;
    /**
     * 描述
     */
    public String description;

      /**
       * Enum constructors are implicitly private; each constant above passes its code first and
       * its message second.
       */
      ErrorType(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }
}
