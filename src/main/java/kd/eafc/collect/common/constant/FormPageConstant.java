package kd.eafc.collect.common.constant;

/**
 * 表单页面对应数据表
 */
public class FormPageConstant {

    /**
     * 记录保存与打印页面
     */
    public static final String EAFC_RECORD_SAVE_PRT = "eafc_record_save_prt";
    /**
     * 记录保存成功页面
     */
    public static final String EAFC_RECORD_SAVE = "eafc_record_save";
    /**
     * 档案整理-检查处理
     */
    public static final String EAFC_RS_PROCESS = "eafc_rs_process";
    /**
     * 档案整理-检查信息
     */
    public static final String EAFC_RS_BASEINFO = "eafc_rs_baseinfo";
    /**
     * 档案整理-检查项设置
     */
    public static final String EAFC_RS_CHECK = "eafc_rs_check";
    /**
     * 档案整理-操作记录
     */
    public static final String EAFC_RS_RECORD = "eafc_rs_record";
    /**
     * 档案整理-操作记录-子表
     */
    public static final String EAFC_RS_RECORDTAB = "eafc_rs_recordtab";
    /**
     * 整理成功
     */
    public static final String EAFC_RS_SUCCESS = "eafc_rs_success";

}
