package kd.eafc.collect.common.constant.base;

/**
 * 单证归档-档案录入-发票常量
 */
public interface InputInvoiceConstant {
    /**
     * 增值税普通发票
     */
    String INVOICE_ORDINARY="eafc_inv_ordinary";
    /**
     * 增值税专用发票
     */
    String INVOICE_SPECIAL="eafc_inv_special";
    /**
     * 航空运输电子客票行程单
     */
    String INVOICE_AIR="eafc_inv_air";
    /**
     * 过路过桥费发票
     */
    String INVOICE_TOLL="eafc_inv_toll";
    /**
     * 机动车销售统一发票
     */
    String INVOICE_MOTOR="eafc_inv_motor";
    /**
     * 二手车发票
     */
    String INVOICE_USEDCAR="eafc_inv_usedcar";
    /**
     * 通用机打发票
     */
    String INVOICE_GENERAL="eafc_inv_general";
    /**
     * 铁路电子客票
     */
    String INVOICE_TRAIN="eafc_inv_train";
    /**
     * 铁路电子货票
     */
    String INVOICE_TRANSPORT="eafc_inv_transport";
    /**
     * 出租车发票
     */
    String INVOICE_TAXI="eafc_inv_taxi";
    /**
     * 定额发票
     */
    String INVOICE_QUOTA="eafc_inv_quota";
    /**
     * 其他发票
     */
    String INVOICE_OTHER="eafc_inv_other";
    /**
     * 完税凭证
     */
    String INVOICE_TAX_PROOF="eafc_inv_tax_proof";
    /**
     * 海关关税专用缴款书
     */
    String INVOICE_CUSTOM="eafc_inv_custom";
    /**
     * 铁路电子客票（退票）
     */
    String TRAIN_REFUND="eafc_inv_train_refund";
    /**
     * 金融电子专票
     */
    String FINANCIAL_INVOICE="eafc_inv_financial";
    /**
     * 电子专用发票
     */
    String INVOICE_ELECTRIC="eafc_inv_electric";
    /**
     * 海外发票
     */
    String INVOICE_OVERSEA="eafc_inv_oversea";
    /**
     * 发票实体表单
     */
    String INVOICE_MAIN="eafc_invoice";
    /**
     * 航空运输电子客票 分录
     */
    String INVOICE_AIR_Aviation="eafc_inv_aviation";
    /**
     * 铁路电子客票 分录
     */
    String INVOICE_RAIlWAY="eafc_inv_railway";
}
