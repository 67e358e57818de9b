package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 发票主表（所有类型共用）
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_invoice")
public class Invoice extends InvoiceBase {

    /** 发票类型 */
    @DataEntityProperty(value = "invoice_type")
    private Object invoiceType;

    /** 发票状态 */
    @DataEntityProperty(value = "invoice_status")
    private Object invoiceStatus;

    /** 金额（不含税） */
    @DataEntityProperty(value = "invoice_amount")
    private Object invoiceAmount;

    /** 税额 */
    @DataEntityProperty(value = "total_tax_amount")
    private Object totalTaxAmount;

    /** 销方名称 */
    @DataEntityProperty(value = "saler_name")
    private Object salerName;

    /** 销方税号 */
    @DataEntityProperty(value = "saler_tax_no")
    private Object salerTaxNo;

    /** 购方名称 */
    @DataEntityProperty(value = "buyer_name")
    private Object buyerName;

    /** 购方税号 */
    @DataEntityProperty(value = "buyer_tax_no")
    private Object buyerTaxNo;

    /** 主要商品名称 */
    @DataEntityProperty(value = "main_goods_name")
    private Object mainGoodsName;

    /** 出发地 */
    @DataEntityProperty(value = "source_area")
    private Object sourceArea;

    /** 到达地 */
    @DataEntityProperty(value = "dest_area")
    private Object destArea;

    /** 文件名 */
    @DataEntityProperty(value = "file_name")
    private Object fileName;

    /** 文件地址 */
    @DataEntityProperty(value = "download_url")
    private Object downloadUrl;

    /** 快照地址 */
    @DataEntityProperty(value = "snapshot_url")
    private Object snapshotUrl;

    /** 组织 */
    @DataEntityProperty(value = "eafc_org")
    private Object orgId;

    /** 账簿类型 */
    @DataEntityProperty(value = "eafc_book_type")
    private Object bookType;

    /** 业务类型 */
    @DataEntityProperty(value = "eafc_business")
    private Object business;

    /** 档案编码 */
    @DataEntityProperty(value = "eafc_file_code")
    private Object fileCode;

    /** 档案标识 */
    @DataEntityProperty(value = "eafc_file_sign")
    private Object fileSign;

    /** 归档形态 */
    @DataEntityProperty(value = "eafc_entity_status")
    private Object entityStatus;

    /** 签署状态 */
    @DataEntityProperty(value = "eafc_sign_status")
    private Object signStatus;

    /** 来源系统 */
    @DataEntityProperty(value = "eafc_source_system")
    private Object sourceSystem;

    /** 进销项 */
    @DataEntityProperty(value = "eafc_source_in_out")
    private Object sourceInOut;

    /** 文件来源 */
    @DataEntityProperty(value = "eafc_file_source")
    private Object fileSource;

    /** 文件标签 */
    @DataEntityProperty(value = "fpy_file_label")
    private Object fileLabel;

    /** 归档人 */
    @DataEntityProperty(value = "eafc_archive_user")
    private Object archiveUser;

    /** 税局PDF地址 */
    @DataEntityProperty(value = "eafc_tax_pdf_url")
    private Object taxPdfUrl;

    /** 税局OFD地址 */
    @DataEntityProperty(value = "eafc_tax_ofd_url")
    private Object taxOfdUrl;

    /** 税局XML地址 */
    @DataEntityProperty(value = "eafc_tax_xml_url")
    private Object taxXmlUrl;

    /** 批次号 */
    @DataEntityProperty(value = "eafc_batchnum")
    private Object batchNumber;

    /** 归档时间 */
    @DataEntityProperty(value = "eafc_archive_time")
    private Object archiveTime;

    /** 文件状态 */
    @DataEntityProperty(value = "eafc_file_status")
    private Object fileStatus;

    /** 核对状态 */
    @DataEntityProperty(value = "eafc_check_status")
    private Object eafcCheckStatus;
}
