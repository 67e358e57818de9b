/*
 * Turns an invoice JSON payload into stored records and archived files, and removes them again.
 * saveInsideInvoice normalizes the payload and writes a type-specific record with its entry rows.
 * It then writes a main record whose fields come from the payload after uploadInvoiceImage has
 * replaced each file URL with the location returned by the attachment file service.
 * deleteInsideInvoice reverses this by serial number, removing the type-specific rows, the
 * archived files and the main record. The payload object is mutated throughout: downloads write
 * their resulting URLs and file names back into it and later steps read those keys, so the steps
 * must run in the order shown.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.BiMap;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.ContentTypeEnum;
import kd.eafc.collect.filecenter.service.DocUploadService;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Keeps no per-call state: the only instance field is the document upload helper, and the file
 * service is shared statically by all instances.
 */
public class InvoiceService {
    private static final Log logger = LogFactory.getLog(InvoiceService.class);

    /**
     * Attachment file service used for every existence check, read, upload and delete in this
     * class; file URLs written onto invoice records are locations in this service.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * 统一访问文档化
     */
    private DocUploadService docUploadService = new DocUploadService();

    /**
     * 保存发票
     */
    public JSONObject saveInsideInvoice(JSONObject invoiceJson) {
        // Returns JSON holding invoiceId: the new or existing main record id, or 0L after any
        // caught exception, whose message is then copied into the payload's logString for the
        // caller.
        logger.info("开始保存发票,invoiceNo:{}", invoiceJson.getString("invoiceNo"));
        JSONObject resultJson = new JSONObject();
        try {
            // When the caller gives no type, it is inferred from the invoice code and number by
            // checkInvoiceType.
            String invoiceType = invoiceJson.getString("invoiceType");
            if (StringUtil.isEmpty(invoiceType)) {
                invoiceType = checkInvoiceType(invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"));
            }

            InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType(invoiceType);
            logger.info("开始保存发票类型1,type:{}", invoiceType);
            logger.info("开始保存发票类型1,code:{}", inputInvoiceTypeEnum.getCode());
            // The payload's invoiceType is overwritten with the enum's code, so the stored value
            // is the canonical code rather than the raw or inferred one.
            invoiceJson.put("invoiceType", inputInvoiceTypeEnum.getCode());
            // For train tickets the train number and printing sequence number replace invoice code
            // and number, which uploadInvoiceImage later uses to build the file name.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE == inputInvoiceTypeEnum) {
                if (StringUtil.isNotEmpty(invoiceJson.get("trainNum"))) {
                    invoiceJson.put("invoiceCode", invoiceJson.get("trainNum"));
                }
                if (StringUtil.isNotEmpty(invoiceJson.get("printingSequenceNo"))) {
                    invoiceJson.put("invoiceNo", invoiceJson.get("printingSequenceNo"));
                }
            }
            // Falls back to the generic amount and taxAmount keys, so these fields are filled when
            // only the short keys are sent.
            if (StringUtil.isEmpty(invoiceJson.get("invoiceAmount"))) {
                invoiceJson.put("invoiceAmount", invoiceJson.get("amount"));
            }
            if (StringUtil.isEmpty(invoiceJson.get("totalTaxAmount"))) {
                invoiceJson.put("totalTaxAmount", invoiceJson.get("taxAmount"));
            }

            // Each invoice type maps to its own entity class; the inverse of fieldRelation turns
            // an entity property name back into a payload key in setDynamicObjectProperty.
            String entityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
            BiMap<String, String> fieldRelation = ConvertFieldUtil.getFieldRelation(inputInvoiceTypeEnum.getEntityClazz());

            // Type "0" gives the main entity that every invoice is also written to, whatever its
            // specific type.
            InputInvoiceTypeEnum allInputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType("0");
            String allEntityName = ConvertFieldUtil.getDataEntity(allInputInvoiceTypeEnum.getEntityClazz());

            String serialNo = invoiceJson.getString("serialNo");
            InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
            // Duplicate detection works on an underscore-keyed copy of the payload; a non-null
            // result is treated as the existing main record.
            JSONObject newInvoiceJson = invoiceSaveService.transferToUnderline(invoiceJson);
            DynamicObject mainDynamicObject = invoiceSaveService.checkInvoiceExist(newInvoiceJson);
            // An existing record's serial number wins over the payload's, and a random one is
            // generated only when neither exists, so saving the same invoice again keeps its
            // serial number.
            if (mainDynamicObject != null && StringUtil.isNotEmpty(mainDynamicObject.getString("serial_no"))) {
                serialNo = mainDynamicObject.getString("serial_no");
            }
            if (StringUtil.isEmpty(serialNo)) {
                serialNo = UUID.randomUuid();
                invoiceJson.put("serialNo", serialNo);
            }

            // New invoice: the type-specific record is saved first, then the main record; each
            // failed save is thrown so the catch below reports invoiceId 0.
            if (null == mainDynamicObject) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                setDynamicObjectProperty(dynamicObject, invoiceJson, fieldRelation);
                // Entry rows are built only when the type defines an entry class and the payload
                // array under the mapped key is non-empty; each element is converted to a
                // JSONObject and mapped with the entry class's own field relation.
                if (inputInvoiceTypeEnum.getEntryClazz1() != null && CollectionUtils.isNotEmpty(invoiceJson.getJSONArray(fieldRelation.get("items1")))) {
                    String entryName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz1());
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(entryName);
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    invoiceJson.getJSONArray(fieldRelation.get("items1")).forEach(item -> {
                        JSONObject itemJson = (JSONObject) JSON.toJSON(item);
                        final DynamicObject itemDynamicObject = new DynamicObject(objectType);
                        setDynamicObjectProperty(itemDynamicObject, itemJson, ConvertFieldUtil.getFieldRelation(inputInvoiceTypeEnum.getEntryClazz1()));
                        objectCollection.add(itemDynamicObject);
                    });
                }
                // Same construction for the optional second entry collection.
                if (inputInvoiceTypeEnum.getEntryClazz2() != null && CollectionUtils.isNotEmpty(invoiceJson.getJSONArray(fieldRelation.get("items2")))) {
                    String entryName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz2());
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(entryName);
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    invoiceJson.getJSONArray(fieldRelation.get("items2")).forEach(item -> {
                        JSONObject itemJson = (JSONObject) JSON.toJSON(item);
                        final DynamicObject itemDynamicObject = new DynamicObject(objectType);
                        setDynamicObjectProperty(itemDynamicObject, itemJson, ConvertFieldUtil.getFieldRelation(inputInvoiceTypeEnum.getEntryClazz2()));
                        objectCollection.add(itemDynamicObject);
                    });
                }
                OperationResult result = SaveServiceHelper.saveOperate(entityName, new DynamicObject[]{dynamicObject}, OperateOption.create());
                if (!result.isSuccess()) {
                    logger.error("插入发票分表{}失败:{}", entityName, result.getMessage());
                    throw new Exception("插入发票分表" + entityName + "失败:" + result.getMessage());
                }

                // Creation and modification times are set to now before payload fields are copied,
                // so a payload key mapped to either field would override them.
                mainDynamicObject = BusinessDataServiceHelper.newDynamicObject(allEntityName);
                mainDynamicObject.set("createtime", new Date());
                mainDynamicObject.set("modifytime", new Date());

                /* 图片上传 Start */
                uploadInvoiceImage(invoiceJson);
                // uploadInvoiceImage leaves downloadUrl empty when no main file could be stored;
                // the failure is only noted in logString and the save continues.
                if (StringUtil.isEmpty(invoiceJson.getString("downloadUrl"))) {
                    invoiceJson.put("logString", "下载发票文件失败");
                }
                /* 图片上传 End */
                setDynamicObjectProperty(mainDynamicObject, invoiceJson, ConvertFieldUtil.getFieldRelation(allInputInvoiceTypeEnum.getEntityClazz()));
                OperationResult allResult = SaveServiceHelper.saveOperate(allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
                if (!allResult.isSuccess()) {
                    logger.error("插入发票主表{}失败:{}", allEntityName, allResult.getMessage());
                    throw new Exception("插入发票主表" + allEntityName + "失败:" + allResult.getMessage());
                }
                // Exactly one object was saved, so the first success primary key is the new main
                // record id.
                resultJson.put("invoiceId", allResult.getSuccessPkIds().get(0));
            } else {
                // Existing invoice: no records are rebuilt, but the stored file code and sign are
                // copied back into the payload for the caller.
                resultJson.put("invoiceId", mainDynamicObject.get("id"));
                invoiceJson.put("fileCode", mainDynamicObject.get("eafc_file_code"));
                invoiceJson.put("fileSign", mainDynamicObject.get("eafc_file_sign"));
                if (StringUtil.isEmpty(mainDynamicObject.getString("download_url"))) {
                    invoiceJson.put("logString", "下载发票文件失败");
                }
                // With the eafc_image_file system config on, the main record is reloaded in full
                // and only the non-empty tax PDF, OFD and XML URLs from the payload are written
                // onto it; uploadInvoiceImage is not called on this path, so these are the
                // payload's URLs as received.
                if (ConfigHelper.getSysConfig("eafc_image_file")) {
                    Object invoiceId = mainDynamicObject.get("id");
                    mainDynamicObject = BusinessDataServiceHelper.loadSingle(invoiceId, allEntityName);
                    setFileUrl(mainDynamicObject, invoiceJson);
                    OperationResult allResult = SaveServiceHelper.saveOperate(allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
                    if (!allResult.isSuccess()) {
                        logger.error("发票主表{}数据更新失败:{}", allEntityName, allResult.getMessage());
                        // On failure this returns null rather than resultJson, so the inspection
                        // below does not run for this call.
                        return null;
                    }
                }
            }
            logger.info("结束保存发票,invoiceNo:{},invoiceId:{}", invoiceJson.getString("invoiceNo"), resultJson.get("invoiceId"));
            // After either path the invoice is loaded from eafc_invoice by id and handed to the
            // inspection step; if no record is found, inspection is skipped.
            DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(resultJson.get("invoiceId"), "eafc_invoice");
            if (baseBillObj != null) {
                AbstractFourInspect.startHandleInspect(baseBillObj, null);
            }
        } catch (Exception e) {
            // Any failure ends here, including save errors thrown above and runtime errors from
            // the download and upload steps.
            logger.error("保存发票失败", e);
            resultJson.put("invoiceId", 0L);
            invoiceJson.put("logString", e.getMessage());
        }
        return resultJson;
    }

    /**
     * Writes only non-empty tax file URLs, so values already on the record are kept when the
     * payload lacks them.
     */
    private void setFileUrl(DynamicObject mainDynamicObject, JSONObject invoiceJson) {
        String taxPdfUrl = invoiceJson.getString("taxPdfUrl");
        if (StringUtil.isNotEmpty(taxPdfUrl)) {
            mainDynamicObject.set("eafc_tax_pdf_url", taxPdfUrl);
        }
        String taxOfdUrl = invoiceJson.getString("taxOfdUrl");
        if (StringUtil.isNotEmpty(taxOfdUrl)) {
            mainDynamicObject.set("eafc_tax_ofd_url", taxOfdUrl);
        }
        String taxXmlUrl = invoiceJson.getString("taxXmlUrl");
        if (StringUtil.isNotEmpty(taxXmlUrl)) {
            mainDynamicObject.set("eafc_tax_xml_url", taxXmlUrl);
        }
    }

    /**
     * 删除发票
     */
    public JSONObject deleteInsideInvoice(JSONObject invoiceJson) {
        // Has no catch block, so lookup or deletion exceptions reach the caller. Returns empty
        // JSON when nothing was deleted, otherwise invoiceId, fileCode and fileSign of the removed
        // main record.
        logger.info("开始删除发票,invoiceNo:{}", invoiceJson.getString("invoiceNo"));
        String invoiceType = invoiceJson.getString("invoiceType");
        if (StringUtil.isEmpty(invoiceType)) {
            invoiceType = checkInvoiceType(invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"));
        }
        JSONObject resultJson = new JSONObject();

        InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType(invoiceType);

        invoiceJson.put("invoiceType", inputInvoiceTypeEnum.getCode());

        String entityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
        ConvertFieldUtil.getFieldRelation(inputInvoiceTypeEnum.getEntityClazz());

        // The payload's serialNo is tried first; only when no type-specific row matches is
        // serial_no from the underscore-keyed copy used, and if that copy has none the first
        // filter is kept.
        QFilter qFilter = new QFilter("serial_no", "=", invoiceJson.getString("serialNo"));
        boolean exist = QueryServiceHelper.exists(entityName, qFilter.toArray());
        if (!exist) {
            InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
            JSONObject newInvoiceJson = invoiceSaveService.transferToUnderline(invoiceJson);
            if (newInvoiceJson != null && StringUtil.isNotEmpty(newInvoiceJson.getString("serial_no"))) {
                qFilter = new QFilter("serial_no", "=", newInvoiceJson.getString("serial_no"));
            }
        }
        // The same filter is reused on the main entity, so both entities are matched through their
        // serial_no field.
        int delCount = DeleteServiceHelper.delete(entityName, qFilter.toArray());
        if (delCount > 0) {
            InputInvoiceTypeEnum allInputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType("0");
            String allEntityName = ConvertFieldUtil.getDataEntity(allInputInvoiceTypeEnum.getEntityClazz());

            // All fields are loaded so the file URL fields are available to deleteInvoiceFile.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(allEntityName, EafcUtil.getAllFieldSql(allEntityName), qFilter.toArray());
            if (null != invoice) {
                resultJson.put("invoiceId", invoice.get("id"));
                resultJson.put("fileCode", invoice.get("eafc_file_code"));
                resultJson.put("fileSign", invoice.get("eafc_file_sign"));
                // Files are removed before the main record; file deletion failures are only
                // logged, so the record is deleted even when a file remains.
                deleteInvoiceFile(invoice);
                //删除发票主表数据
                DeleteServiceHelper.delete(invoice.getDataEntityType(), new Object[]{invoice.get("id")});
            }
        }
        return resultJson;
    }

    public void uploadInvoiceImage(JSONObject invoiceJson) {
        // Files are archived under a directory built from the invoice period, reformatted as
        // yyyyMMdd, and the account book number.
        String relativePath = EafcUtil.getArchiveDir(
                DateUtils.format(DateUtils.parseDate(invoiceJson.get("period")), "yyyyMMdd"),
                invoiceJson.get("accountBookNo"), "invoice");
        // Base file name is code_number when both exist, else the serial number, else a random
        // UUID; e.g. code 011001900111 and number 12345678 give 011001900111_12345678.
        String fileName = "";
        if (StringUtil.isNotEmpty(invoiceJson.getString("invoiceCode")) && StringUtil.isNotEmpty(invoiceJson.getString("invoiceNo"))) {
            fileName = invoiceJson.getString("invoiceCode") + "_" + invoiceJson.getString("invoiceNo");
        } else if (StringUtil.isNotEmpty(invoiceJson.getString("serialNo"))) {
            fileName = invoiceJson.getString("serialNo");
        } else {
            fileName = UUID.randomUuid();
        }

        //1. 下载pdf
        String downloadUrl = invoiceJson.getString("downloadUrl");
        // The main file URL is the first non-empty of downloadUrl, kdcloudUrl, pdfurl and
        // wxCardBagUrl.
        if (StringUtil.isEmpty(downloadUrl)) {
            downloadUrl = invoiceJson.getString("kdcloudUrl");
            if (StringUtil.isEmpty(downloadUrl)) {
                downloadUrl = invoiceJson.getString("pdfurl");
                if(StringUtil.isEmpty(downloadUrl)){
                    downloadUrl = invoiceJson.getString("wxCardBagUrl");
                }
            }
        }

        // Read before any rewrite so the comparisons below use the caller's original snapshot URL.
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        if (StringUtil.isNotEmpty(downloadUrl)) {
            //处理url中包含&amp;转义字符的问题
            downloadUrl = downloadUrl.replaceAll("&amp;", "&");
            logger.info("开始下载发票文件,下载地址:{}", downloadUrl);
            try {
                String fileType = null;
                // The extension comes from the payload's fileName when it has one, otherwise from
                // the URL path for http(s) URLs; if still empty, download derives it from the
                // response.
                if (StringUtil.isNotEmpty(invoiceJson.getString("fileName"))) {
                    fileType = StringUtil.substringAfterLast(invoiceJson.getString("fileName"), '.');
                }
                if (StringUtil.isEmpty(fileType) && downloadUrl.startsWith("http")) {
                    fileType = StringUtil.substringAfterLast(new URI(downloadUrl).getPath(), '.');
                }
                String download = download(downloadUrl, fileName, relativePath, fileType);
                // download returns "storedLocation;extension", which is split here: a result of
                // "X;pdf" gives downloadUrl X and fileName equal to the base name plus ".pdf".
                invoiceJson.put("downloadUrl", StringUtil.substringBeforeLast(download, ";"));
                invoiceJson.put("fileName", fileName + "." + StringUtil.substringAfterLast(download, ";"));
                // When the snapshot is missing or equals the unescaped main URL, the stored main
                // file doubles as the snapshot instead of being downloaded twice.
                if (StringUtil.isEmpty(snapshotUrl) || snapshotUrl.equals(downloadUrl)) {
                    invoiceJson.put("snapshotUrl", invoiceJson.getString("downloadUrl"));
                }
            } catch (Exception e) {
                // A failed main download leaves downloadUrl and fileName empty; saveInsideInvoice
                // then notes the failure in logString.
                logger.error("下载发票文件失败", e);
                invoiceJson.put("downloadUrl", "");
                invoiceJson.put("fileName", "");
            }
        }

        //2.下载发票快照
        if (StringUtil.isNotEmpty(snapshotUrl) && !snapshotUrl.equals(downloadUrl)) {
            // Runs only for a separate snapshot source; if the main file was absent or failed, the
            // stored snapshot also becomes the main file.
            logger.info("开始下载发票快照文件,下载地址:{}", snapshotUrl);
            try {
                // The 快照 suffix keeps the snapshot's name apart from the main file in the same
                // directory.
                String snapshot = download(snapshotUrl, fileName + "快照", relativePath, null);
                invoiceJson.put("snapshotUrl", StringUtil.substringBeforeLast(snapshot, ";"));

                if (StringUtil.isEmpty(invoiceJson.getString("downloadUrl"))) {
                    invoiceJson.put("downloadUrl", invoiceJson.getString("snapshotUrl"));
                    invoiceJson.put("fileName", fileName + "." + StringUtil.substringAfterLast(snapshot, ";"));
                }
            } catch (Exception e) {
                logger.error("下载发票快照文件失败", e);
                invoiceJson.put("snapshotUrl", "");
            }
        }

        //统一访问文档化
        if (StringUtil.equals(getUnifiedAccessSwitch(), "1") && StringUtil.isNotEmpty(invoiceJson.getString("downloadUrl"))) {
            // Runs only when the switch reads "1" and a main file was stored: the stored file is
            // read back and sent to the document upload service, and the result is kept under
            // eafc_doc_filefd. This call has no try block, so a failure here propagates to
            // saveInsideInvoice's catch.
            String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), invoiceJson.getString("fileName"), fileService.getInputStream(invoiceJson.getString("downloadUrl")));
            invoiceJson.put("eafc_doc_filefd", upload);
        }

        //3. 下载开具端xbrl
        String xbrlUrl = invoiceJson.getString("xbrlUrl");
        if (StringUtil.isNotEmpty(xbrlUrl)) {
            logger.info("开始下载发票开具端xbrl文件,下载地址:{}", xbrlUrl);
            // Without a given name, a generated one from getFplsh is used.
            String xbrlName = invoiceJson.getString("xbrlName");
            if (StringUtil.isEmpty(xbrlName)) {
                xbrlName = getFplsh();
            }
            // The extension is stripped because download appends the one it detects; replaceAll
            // takes a regular expression, so the dot matches any character.
            xbrlName = xbrlName.replaceAll(".xml", "");
            try {
                // A failure for this file, as for each optional file below, only blanks its own
                // key and leaves the main file untouched.
                String xbrl = download(xbrlUrl, xbrlName, relativePath, null);
                invoiceJson.put("openXbrl", StringUtil.substringBeforeLast(xbrl, ";"));
            } catch (Exception e) {
                logger.error("下载发票开具端xbrl文件失败", e);
                invoiceJson.put("openXbrl", "");
            }
        }

        //4. 下载接收端xbrl
        String receiveXbrlUrl = invoiceJson.getString("receiveXbrlUrl");
        if (StringUtil.isNotEmpty(receiveXbrlUrl)) {
            logger.info("开始下载发票接收端xbrl文件,下载地址:{}", receiveXbrlUrl);
            String receiveXbrlName = invoiceJson.getString("receiveXbrlName");
            if (StringUtil.isEmpty(receiveXbrlName)) {
                receiveXbrlName = getFplsh();
            }
            // Stripped for the same reason as the issuing-side name above.
            receiveXbrlName = receiveXbrlName.replaceAll(".xml", "");
            try {
                String receiveXbrl = download(receiveXbrlUrl, receiveXbrlName, relativePath, null);
                invoiceJson.put("receiveXbrl", StringUtil.substringBeforeLast(receiveXbrl, ";"));
            } catch (Exception e) {
                logger.error("下载发票接收端xbrl文件失败", e);
                invoiceJson.put("receiveXbrl", "");
            }
        }

        //5. 下载税局数电发票pdf
        String taxPdfUrl = invoiceJson.getString("taxPdfUrl");
        if (StringUtil.isNotEmpty(taxPdfUrl)) {
            logger.info("开始下载税局数电票PDF文件,下载地址:{}", taxPdfUrl);
            try {
                // The PDF, OFD and XML share one base name; download appends each file's detected
                // extension, so only the extension tells them apart.
                String taxPdf = download(taxPdfUrl, fileName + "税局数电票", relativePath, null);
                invoiceJson.put("taxPdfUrl", StringUtil.substringBeforeLast(taxPdf, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票PDF文件失败", e);
                invoiceJson.put("taxPdfUrl", "");
            }
        }

        //6. 下载税局数电发票ofd
        String taxOfdUrl = invoiceJson.getString("taxOfdUrl");
        if (StringUtil.isNotEmpty(taxOfdUrl)) {
            logger.info("开始下载税局数电票OFD文件,下载地址:{}", taxOfdUrl);
            try {
                String taxOfd = download(taxOfdUrl, fileName + "税局数电票", relativePath, null);
                invoiceJson.put("taxOfdUrl", StringUtil.substringBeforeLast(taxOfd, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票OFD文件失败", e);
                invoiceJson.put("taxOfdUrl", "");
            }
        }

        //7. 下载税局数电发票xml
        String taxXmlUrl = invoiceJson.getString("taxXmlUrl");
        if (StringUtil.isNotEmpty(taxXmlUrl)) {
            logger.info("开始下载税局数电票XML文件,下载地址:{}", taxXmlUrl);
            try {
                String taxXml = download(taxXmlUrl, fileName + "税局数电票", relativePath, null);
                invoiceJson.put("taxXmlUrl", StringUtil.substringBeforeLast(taxXml, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票XML文件失败", e);
                invoiceJson.put("taxXmlUrl", "");
            }
        }
    }

    /**
     * 获取统一访问文档化参数
     *
     * @return 1：打开，其他：关闭；未配置时返回2
     */
    private String getUnifiedAccessSwitch() {
        // Reads the global parameter through the cache rather than the database.
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        } else {
            // With no configured row, "2" is returned, which the caller treats as off because only
            // "1" enables the upload.
            return "2";
        }
    }

    /**
     * 设置实体属性
     */
    private void setDynamicObjectProperty(DynamicObject dynamicObject, JSONObject invoiceJson, BiMap<String, String> fieldRelation) {
        // Walks the target entity's properties, not the payload keys, so payload keys without a
        // mapped property are ignored and properties whose key is absent keep their current value.
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            if (invoiceJson.containsKey(fieldRelation.inverse().get(prop.getName()))) {
                // Date properties go through DateUtils.parseDate.
                if (prop instanceof DateTimeProp) {
                    dynamicObject.set(prop.getName(), DateUtils.parseDate(invoiceJson.get(fieldRelation.inverse().get(prop.getName()))));
                } else if (prop instanceof IntegerProp) {
                    // Integer properties: an empty value becomes 0, while unparsable text such as
                    // "12.5" is logged and leaves the property unchanged.
                    if (StringUtil.isNotEmpty(invoiceJson.get(fieldRelation.inverse().get(prop.getName())))) {
                        try {
                            dynamicObject.set(prop.getName(), Integer.parseInt(invoiceJson.get(fieldRelation.inverse().get(prop.getName())).toString()));
                        } catch (Exception e) {
                            logger.error("Integer.parseInt error," + fieldRelation.get(prop.getName()) + ":" + invoiceJson.get(fieldRelation.inverse().get(prop.getName())), e);
                        }
                    } else {
                        dynamicObject.set(prop.getName(), new Integer(0));
                    }
                } else if (prop instanceof DecimalProp) {
                    // Decimal properties use a default-locale DecimalFormat, which accepts
                    // grouping separators and stops at trailing text: "1,234.50" becomes 1234.5 as
                    // a double and "12abc" becomes 12; empty becomes 0, and an unparsable value is
                    // logged and skipped.
                    if (StringUtil.isNotEmpty(invoiceJson.get(fieldRelation.inverse().get(prop.getName())))) {
                        try {
                            dynamicObject.set(prop.getName(), new DecimalFormat().parse(invoiceJson.get(fieldRelation.inverse().get(prop.getName())).toString()).doubleValue());
                        } catch (ParseException e) {
                            logger.error("DecimalFormat().parse error," + fieldRelation.get(prop.getName()) + ":" + invoiceJson.get(fieldRelation.inverse().get(prop.getName())), e);
                        }
                    } else {
                        dynamicObject.set(prop.getName(), new BigDecimal(0));
                    }
                } else {
                    // Any other property type receives the raw payload value.
                    dynamicObject.set(prop.getName(), invoiceJson.get(fieldRelation.inverse().get(prop.getName())));
                }
            }
        }
    }

    /**
     * 识别发票类型
     */
    private String checkInvoiceType(String invoiceCode, String invoiceNo) {

        // A missing code or number maps to "5" before any length check.
        if (StringUtil.isEmpty(invoiceNo) || StringUtil.isEmpty(invoiceCode)) { // 发票号码、发票代码不存在，则全部归于其他
            return "5";
        }

        int invoiceCodelength = invoiceCode.length();
        // 12-character codes are checked rule by rule and the first match wins. Trace:
        // "011001900111" starts with "0", ends with "11", lacks the 14403 prefix and has "0" as
        // its eighth character, so the rule below returns "1".
        if (invoiceCodelength == 12) { //普通增值税，12位
            String endparam = invoiceCode.substring(invoiceCode.length() - 2);
            String startparam = invoiceCode.substring(0, 1);
            String eighth = invoiceCode.substring(7, 8);

            // Runs before the other 12-character rules and also needs an 8-character number and
            // "9" as the ninth character of the code.
            if (invoiceCode.length() == 12 && invoiceNo.length() == 8
                    && "14403".equals(invoiceCode.substring(0, 5))
                    && "9".equals(invoiceCode.substring(8, 9))) {// 特定发票代码段特殊处理
                return "1";
            }

            // A code starting with "1" whose eighth character is "2" gives "12", ahead of every
            // suffix rule.
            if ("1".equals(startparam) && "2".equals(eighth)) {
                return "12";
            }

            if ("11".equals(endparam) && "0".equals(startparam)) {
                return "1";
            }
            if ("12".equals(endparam) && "0".equals(startparam)) {
                return "15";
            }

            if ("04".equals(endparam) || "05".equals(endparam)) {
                return "3";
            }

            if ("06".equals(endparam) || "07".equals(endparam)) {
                return "5";
            }

            if ("17".equals(endparam) && "0".equals(startparam)) {
                return "13";
            }

        } else if (invoiceCodelength == 10) {
            // 10-character codes are judged by their last three characters: e.g. "1100191130" ends
            // in "130" and gives "4".
            String endStr = invoiceCode.substring(invoiceCode.length() - 3);
            if ("130".equals(endStr) || "140".equals(endStr) || "160".equals(endStr) || "170".equals(endStr)) {
                return "4";
            }
        }

        // Everything else, including other lengths and 12-character codes matching no rule, falls
        // back to "3".
        return "3";
    }

    /**
     * 获取接收端文件名称
     */
    private String getFplsh() {
        // The name is a random integer from 10000 to 99999, then a 14-digit yyyyMMddHHmmss
        // timestamp, then ".xml": nextDouble lies in [0,1), so times 90000 plus 10000 truncates
        // into that range.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SecureRandom random = new SecureRandom();
        return ((int) (random.nextDouble() * (99999 - 10000 + 1) + 10000)) + sdf.format(new Date()) + ".xml";
    }

    /**
     * 下载发票文件到指定文件服务
     *
     * @param downloadUrl  下载地址
     * @param fileName     文件名称
     * @param relativePath 目录信息
     * @param fileType     文件类型
     * @return 第一个元素为下载地址，第二个元素为文件类型
     */
    public String download(String downloadUrl, String fileName, String relativePath, String fileType) throws Exception {
        // Returns "storedLocation;extension". Any URL not starting with "http" (https also starts
        // with it) is treated as a file-service path.
        logger.info("开始下载发票文件,下载地址:{},fileName:{},fileType:{}", downloadUrl, fileName, fileType);
        InputStream inputStream = null;
        try {
            //处理本地文件
            if (!downloadUrl.startsWith("http")) {
                // Local path: it is resolved and must exist, and its own extension replaces the
                // fileType argument.
                downloadUrl = FileUtils.getRealPath(downloadUrl);
                if (!fileService.exists(downloadUrl)) {
                    throw new KDBizException("文件不存在:" + downloadUrl);
                }
                fileType = StringUtil.substringAfterLast(downloadUrl, ".");
                fileName = fileName + "." + fileType;
                inputStream = fileService.getInputStream(downloadUrl);
                FileItem fileItem = new FileItem(fileName, relativePath + fileName, inputStream);
                return fileService.upload(fileItem) + ";" + fileType;
            }

            // 下载文件
            try (CloseableHttpResponse httpResponse = HttpClientUtil.doHttpsGetHttpEntity(downloadUrl, "utf-8")) {
                // Only status 200 is accepted; any other status, including other 2xx codes and
                // redirects, throws.
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    throw new KDBizException("下载请求返回异常,返回码:" + httpResponse.getStatusLine().getStatusCode());
                }
                HttpEntity entity = httpResponse.getEntity();
                // With no given type, the extension comes from the content type. When that yields
                // "bin" for octet-stream, the extension in content-disposition is used instead:
                // attachment; filename="a.pdf" has its quotes removed and gives "pdf".
                if (StringUtil.isEmpty(fileType)) {
                    /*
                     * get the correct file extension according to content type
                     */
                    String contentType = entity.getContentType().getValue();
                    fileType = ContentTypeEnum.getExtension(contentType);
                    if ("bin".equals(fileType) && contentType.contains("octet-stream")) {
                        Header[] headers = httpResponse.getHeaders("content-disposition");
                        if (headers != null && headers.length > 0) {
                            String disposition = headers[0].getValue().replace("\"", "").trim();
                            if (disposition.lastIndexOf(".") >= 0) {
                                fileType = disposition.substring(disposition.lastIndexOf(".") + 1);
                            }
                        }
                    }
                    // Without an extension nothing is uploaded and the call throws.
                    if (StringUtil.isEmpty(fileType)) {
                        logger.error("未识别到下载文件的的ContentType，下载地址为：" + downloadUrl + "，返回的contentType为：" + contentType);
                        throw new Exception("未识别到下载文件的的ContentType，下载地址为：" + downloadUrl + "，返回的contentType为：" + contentType);
                    }
                }
                // The file is stored at relativePath + base name + "." + extension.
                fileName = fileName + "." + fileType;
                inputStream = entity.getContent();
                FileItem fileItem = new FileItem(fileName, relativePath + fileName, inputStream);
                return fileService.upload(fileItem) + ";" + fileType;
            }
        } finally {
            closeInputStream(inputStream);
        }
    }

    /**
     * 下载file类型附件到指定文件服务
     *
     * @param downloadUrl  下载地址
     * @param fileName     文件名称
     * @param relativePath 目录信息
     * @return 上传后的文件地址
     */
    public String downloadAttachment(String downloadUrl, String fileName, String relativePath) throws Exception {
        logger.info("开始下载附件文件,下载地址:{},fileName:{}", downloadUrl, fileName);
        InputStream inputStream = null;
        // Both arguments are required. Unlike download, only file-service paths are handled and
        // the name is used as given, with no extension added.
        if (StringUtils.isEmpty(downloadUrl) || StringUtils.isEmpty(fileName)) {
            throw new KDBizException("附件下载地址或者附件名为空");
        }
        try {
            //处理本地文件
            downloadUrl = FileUtils.getRealPath(downloadUrl);
            if (!fileService.exists(downloadUrl)) {
                throw new KDBizException("文件不存在:" + downloadUrl);
            }
            inputStream = fileService.getInputStream(downloadUrl);
            FileItem fileItem = new FileItem(fileName, relativePath + fileName, inputStream);

            return fileService.upload(fileItem);
        } finally {
            closeInputStream(inputStream);
        }
    }

    private void closeInputStream(InputStream inputStream) {
        // Close errors are printed, not rethrown, so they never replace the method's own result or
        // exception.
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除发票文件
     *
     * @param invoice 发票
     */
    private void deleteInvoiceFile(DynamicObject invoice) {
        // Handles four URL fields, each only when non-blank; each deletion is attempted
        // independently, so one failure does not stop the others.
        if (StringUtil.isNotBlank(invoice.getString("download_url"))) {
            deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("download_url"));
        }
        if (StringUtil.isNotBlank(invoice.getString("snapshot_url"))) {
            deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("snapshot_url"));
        }
        if (StringUtil.isNotBlank(invoice.getString("open_xbrl"))) {
            deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("open_xbrl"));
        }
        if (StringUtil.isNotBlank(invoice.getString("receive_xbrl"))) {
            deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("receive_xbrl"));
        }
    }

    /**
     * 删除发票文件
     */
    private void deleteInvoiceFile(String fileCode, String url) {
        try {
            // A file is deleted only if it exists and its resolved path lies in an archive
            // directory; any failure is logged at info level and swallowed.
            if (!fileService.exists(url)) {
                throw new Exception("发票文件不存在,fileCode:" + fileCode + ",url:" + FileUtils.getRealPath(url));
            }
            if (!EafcUtil.isArchiveDir(FileUtils.getRealPath(url))) {
                throw new Exception("文件路径不包含eafc,url:" + FileUtils.getRealPath(url));
            }
            fileService.delete(url);
            logger.info("删除发票文件成功,fileCode:{},url:{}", fileCode, FileUtils.getRealPath(url));
        } catch (Exception e) {
            logger.info("删除发票文件失败,fileCode:{},url:{}", fileCode, FileUtils.getRealPath(url), e);
        }
    }
}
