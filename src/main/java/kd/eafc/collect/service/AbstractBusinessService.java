package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.metedata.MetadataUtil;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.filecenter.service.DocUploadService;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.model.XmlJournalJelineDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.collect.model.archive.ScanBillInfo;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.collect.util.XingHanInvoiceUtil;
import kd.eafc.collect.util.XinghanInvOuterUtil;
import kd.eafc.collect.util.XinghanInvoiceTypeEnum;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.NewPrintUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 抽象归档通用处理类
 *
 */
public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);

    /**
     * Temp-file cache from which insertPrintTpl reads the printed PDF twice: one stream is
     * uploaded and the other is hashed.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * Attachment file service used by every method here that checks whether a stored URL exists,
     * reads a stored file or uploads a generated PDF.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * Distributed cache region that holds the per-day attachment barcode counters. Because incrBy
     * runs on this shared cache rather than on a local variable, serials stay distinct across
     * threads and nodes for the same day.
     */
    private static final DistributeSessionlessCache CACHE =CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Name of the entry collection on archive bills that holds one row per file. The code writes
     * eafc_filetype 1 for the main file and 2 for an attachment, and saveDetailLog counts rows by
     * that value.
     */
    private static final String FILE_ENTITY_NAME = "eafc_entryfile";

    /**
     * Used by createInvoiceRelation to store invoices, and by reDownloadInvoice and
     * reDownloadAttachment to copy remote files into local storage.
     */
    private InvoiceService invoiceService = new InvoiceService();

    /**
     * Prefix of the counter key. The current day as yyyyMMdd is appended to it, so each day has
     * its own counter and numbering starts again for a new day.
     */
    private static final String ATTACHMENT_SERIAL_KEY = "attachment_serial";

    /**
     * Lifetime passed to the batch-scoped cache sets in checkRepeat and saveInvoiceDetailLog: 7 ×
     * 86400 = 604800.
     */
    private static final int TIMEOUT =604800;//一周

    /**
     * Copies files into the document service only when getUnifiedAccessSwitch returns "1". The id
     * it returns is stored in eafc_doc_filefd.
     */
    private DocUploadService docUploadService=new DocUploadService();

    /**
     * 保存主数据
     *
     * @param xmlDataMap XML数据
     * @param paramMap   其他参数
     */
    public abstract void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO);

    /**
     * 更新原始单据已归档数量
     *
     * @param baseBill 基础数据
     */
    public abstract void updateArchiveNum(DynamicObject baseBill);

    /**
     * 更新核对状态为已核对
     *
     * @param baseBill 基础数据
     */
    public abstract void updateCheckStatus(DynamicObject baseBill);

    /**
     * Abstract hook; each subclass computes this integer from the given base bill object.
     */
    public abstract int getInoiveRloationCout(DynamicObject baseBillObj);

    /**
     * 获取凭证的分录信息
     *
     * @param xmlDataMap 发票XML数据
     * @return
     */
    public List<JSONObject> getJelineList(Map<String, Object> xmlDataMap) {
        // With no jeline-list entry in the map, an empty, mutable list comes back, so callers can
        // iterate without a null check.
        List<JSONObject> jelineList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("jeline-list"))) {
            return jelineList;
        }
        // Round-tripping through JSON text turns whatever map or bean the parser produced into a
        // JSONObject, so the jeline child can be tested by type.
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            // The child may be an array of entries or a single object, and both shapes become a
            // list. Any other shape, such as a plain string, leaves the list empty.
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), JSONObject.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject){
                jelineList.add(jsonObject.getJSONObject("jeline"));
            }
        }
        return jelineList;
    }

    /**
     * 获取凭证的分录信息
     *
     * @param xmlDataMap 发票XML数据
     * @return
     */
    public List<XmlJournalJelineDTO> getJournalJelineList(Map<String, Object> xmlDataMap) {
        // Same shape handling as getJelineList, but each entry is bound to XmlJournalJelineDTO
        // instead of staying a raw JSONObject.
        List<XmlJournalJelineDTO> jelineList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("jeline-list"))) {
            return jelineList;
        }
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), XmlJournalJelineDTO.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject){
                XmlJournalJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline")), XmlJournalJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }

    /**
     * 获取凭证的附件信息
     *
     * @param xmlDataMap 凭证XML数据
     * @return
     */
    public static List<XmlFileDTO> getFileList(Map<String, Object> xmlDataMap) {
        // The order of the returned list matters to callers: insertAppend treats index 0 as the
        // main file, and saveDetailLog subtracts one from the size for it.
        List<XmlFileDTO> fileList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("file-list"))) {
            return fileList;
        }
        JSONObject attachmentJsonObject = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("file-list")));
        if (StringUtil.isNotEmpty(attachmentJsonObject) && attachmentJsonObject.containsKey("file")) {
            // An array is converted through toString, which already yields JSON text for
            // parseArray. A single object is wrapped in a one-element list.
            if (attachmentJsonObject.get("file") instanceof JSONArray) {
                fileList = JSONObject.parseArray(attachmentJsonObject.get("file").toString(), XmlFileDTO.class);
            } else if (attachmentJsonObject.get("file") instanceof JSONObject) {
                XmlFileDTO fileOne = JSONObject.parseObject(JSON.toJSONString(attachmentJsonObject.get("file")), XmlFileDTO.class);
                fileList.add(fileOne);
            }
        }
        return fileList;
    }


    public static List<XmlRefbillDTO> getRefBillList(Map<String, Object> xmlDataMap) {
        List<XmlRefbillDTO> fileList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("refbill-list"))) {
            return fileList;
        }
        JSONObject voucherRelationJson = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("refbill-list")));
        if (StringUtil.isNotEmpty(voucherRelationJson) && voucherRelationJson.containsKey("refbill")) {
            if (voucherRelationJson.get("refbill") instanceof JSONArray) {
                fileList = JSONObject.parseArray(voucherRelationJson.get("refbill").toString(), XmlRefbillDTO.class);
            } else if (voucherRelationJson.get("refbill") instanceof JSONObject) {
                XmlRefbillDTO fileOne = JSONObject.parseObject(JSON.toJSONString(voucherRelationJson.get("refbill")), XmlRefbillDTO.class);
                fileList.add(fileOne);
            }
        }
        // Entries without a billid are dropped, so insertRelation and insertInvoiceRelation never
        // receive a blank reference id.
        return fileList.stream().filter(file -> StringUtil.isNotBlank(file.getBillid())).collect(Collectors.toList());
    }

    /**
     * 保存原始单据附件信息
     *
     * @param xmlDataMap
     * @param paramMap
     * @param dynamicObject
     */
    public void insertAppend(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject, StringBuilder logString) {
        LOGGER.info(String.format("开始保存附件:%s,线程:%s,批次号:%s", xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // Works only on the bill's file entry collection in memory. The caller must save
        // dynamicObject, or the rows and eafc_filecount set here are lost.
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(FILE_ENTITY_NAME);
        // 删除原始表体正本已有数据
        if (CollectionUtils.isNotEmpty(objectCollection)) {
            // The delete runs in a new transaction of its own, so a failure marks only that
            // transaction for rollback and leaves the caller's transaction alone. The file rows
            // are rebuilt below whether or not the delete succeeded.
            try(TXHandle tx = TX.requiresNew()) {
                try {
                    // Removes the attachment-panel records keyed by this bill's primary key before
                    // the entry rows are rebuilt, so a repeat run does not keep panel files from
                    // the previous one.
                    int delete = DeleteServiceHelper.delete("bos_attachment", new QFilter("FInterID", "=", dynamicObject.getPkValue()).toArray());
                    LOGGER.info("删除附件面板上的附件数据,FInterID:{},条数:{}",  dynamicObject.getPkValue(), delete);
                }catch (Exception e){
                    tx.markRollback();
                    LOGGER.info("删除附件面板上的附件数据失败：",e);
                }

            }
            // The entry is cleared only when it had rows. Either way, the rows are rebuilt from
            // the XML file list below.
            objectCollection.clear();
        }
        // The row type is taken from the collection itself, so new rows can be built even when the
        // collection is now empty.
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
        List<XmlFileDTO> fileList = getFileList(xmlDataMap);
        for (int i = 0; i < fileList.size(); i++) {
            try {
                // 判断文件服务器的地址是否存在
                DynamicObject uploadAttachment = queryUploadAttachment(paramMap, fileList.get(i).getName());
                if (uploadAttachment == null || !FILE_SERVICE.exists(uploadAttachment.getString("eafc_fileurl"))) {
                    throw new KDBizException(String.format("%s附件文件%s找不到", typeDto.getName(), fileList.get(i).getName()));
                }

                DynamicObject fileDynamicObject = new DynamicObject(objectType);
                // Position decides the role: the first listed file becomes the main file (1) and
                // every later one an attachment (2).
                fileDynamicObject.set("eafc_filetype", i == 0 ? 1 : 2);
                fileDynamicObject.set("eafc_filename", fileList.get(i).getSrcName());
                fileDynamicObject.set("eafc_fileurl", uploadAttachment.getString("eafc_fileurl"));
                fileDynamicObject.set("eafc_file_createtime", new Date());
                fileDynamicObject.set("eafc_file_updatetime", new Date());
                fileDynamicObject.set("eafc_filehash", uploadAttachment.get("eafc_filehash"));
                fileDynamicObject.set("eafc_decimalfield", uploadAttachment.getBigDecimal("eafc_filesize"));
                // Checked once per file, so each iteration reads the switch again through
                // getUnifiedAccessSwitch.
                if(StringUtil.equals(getUnifiedAccessSwitch(),"1")) {
                    String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), fileList.get(i).getName(), FILE_SERVICE.getInputStream(uploadAttachment.getString("eafc_fileurl")));
                    fileDynamicObject.set("eafc_doc_filefd", upload);
                }
                //生成附件条码
                String createTimeStr = DateUtils.getDate("yyyyMMdd");
                // incrBy adds 1 to the day's counter and its result becomes the serial. The expiry
                // of 86400 (60×60×24) is reset on every use, so an idle day's key lapses while an
                // active one keeps counting.
                long serial = CACHE.incrBy(ATTACHMENT_SERIAL_KEY +createTimeStr, 1);
                CACHE.expireAfter(ATTACHMENT_SERIAL_KEY +createTimeStr, 1*60*60*24);
                //条码
                fileDynamicObject.set("eafc_code", String.format("%s-ZX-%s-%s",((DynamicObject)paramMap.get("businessType")).get("eafc_fcategory_code") ,createTimeStr , String.format("%06d",serial)));
                //签名
                fileDynamicObject.set("eafc_sign", fileList.get(i).getSrcName());
                fileDynamicObject.set("fpy_collect_type", "1");
                objectCollection.add(fileDynamicObject);
            } catch (Exception e) {
                LOGGER.error(String.format("%s%s%s保存失败", typeDto.getName(), i == 0 ? "主文件" : "附件", fileList.get(i).getName()), e);
                logString.append(String.format("下载地址/路径/文件名获取文件数据失败，%s%s缺失;", i == 0 ? "主文件" : "附件", fileList.get(i).getName()));
                // 正本读取失败，直接跳出
                if (i==0) {
                    break;
                }
            }
        }
        // Counts the rows actually built, so files that were skipped or failed are not included.
        dynamicObject.set("eafc_filecount", objectCollection.size());

        LOGGER.info(String.format("结束保存附件:%s,线程:%s,批次号:%s", xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));

    }


    /**
     * 追加附件信息，主要用于星瀚影像调用
     * @param dynamicObject  归档单据
     * @param attachObjs    影像附件信息
     * @param scanType 0封面1正本2附件
     */
    public void appendAttachInfo(DynamicObject dynamicObject,JSONArray attachObjs,String scanType,StringBuilder logString){
        // Returns without saving anything when the bill or the array is missing or empty.
        if(dynamicObject==null||attachObjs==null||attachObjs.isEmpty()){
            return;
        }
        DynamicObjectCollection billFiles = dynamicObject.getDynamicObjectCollection(FILE_ENTITY_NAME);
        // Hashes of files already on the bill. A new file whose SHA-256 matches one of them is
        // skipped. The list is built once and is not extended inside the loop below.
        List<String> existedFileHashArray =new ArrayList<>(billFiles.size());
        if(!billFiles.isEmpty()){
            for(DynamicObject billFile:billFiles){
                if(billFile==null){
                    continue;
                }
                String fileHash=billFile.getString("eafc_filehash");
                if(StringUtils.isEmpty(fileHash)){
                    continue;
                }
                existedFileHashArray.add(fileHash);
            }
        }
        FileService fileService= FileServiceFactory.getAttachmentFileService();
        for(int i=0;i<attachObjs.size();i++){
            JSONObject attachInfo=attachObjs.getJSONObject(i);
            if(attachInfo==null||attachInfo.isEmpty()){
                continue;
            }
            // localUrl is preferred; downloadUrl is used when localUrl is empty. With neither, the
            // file is only noted in logString.
            String attachUrl= attachInfo.getString("localUrl");
            attachUrl=StringUtils.isEmpty(attachUrl)?attachInfo.getString("downloadUrl"):attachUrl;
            if(StringUtils.isEmpty(attachUrl)) {
                LOGGER.info("找不到附件的地址，无法加入附件列表：",  attachInfo.toJSONString());
                logString.append("星瀚影像附件获取失败:").append(attachInfo.getString("originalFileName")).append(";");
                continue;
            }
            // Two streams are opened on the same URL: this one is read later for the size and the
            // upload, and the next one is consumed by the hash.
            InputStream inputStream=fileService.getInputStream(attachUrl);
            String attachFileHash= FileUtils.getSha256(fileService.getInputStream(attachUrl));
            if(existedFileHashArray.contains(attachFileHash)){//当前附件已经存在，不保存了
              continue;
            }
            // The file is copied to local storage under the bds_attachment directory, and the bill
            // keeps the copy's URL. A null from reDownloadAttachment means the copy failed, and
            // the file is skipped.
            attachUrl=reDownloadAttachment(attachUrl,attachInfo.getString("originalFileName"));
            if(StringUtils.isEmpty(attachUrl)) {
                LOGGER.info("找不到附件的地址，无法加入附件列表：",  attachInfo.toJSONString());
                logString.append("星瀚影像附件获取失败:").append(attachInfo.getString("originalFileName")).append(";");
                continue;
            }
            String fileType="2";
            // The main-file flag goes only to the first file added to a bill that had no rows at
            // all. addNew grows billFiles, so later files in the loop get 2. In synByImageNo
            // covers run first, so on an empty bill the first cover becomes the main file.
            if(existedFileHashArray.isEmpty()&&billFiles.isEmpty()){//不存在附件，第一个就是主文件
                fileType="1";
            }
            //生成附件条码:DY-ZX-年月日-流水号(6位数)
            String createTimeStr = DateUtils.getDate("yyyyMMdd");
            // Same daily counter as insertAppend, so files from both paths share one sequence per
            // day. The prefix here is the fixed DY rather than a category code.
            long serial = CACHE.incrBy(ATTACHMENT_SERIAL_KEY +createTimeStr, 1);
            byte[] fileByte = FileUtils.getByte(inputStream);
			int fileSize = fileByte.length;
            DynamicObject newBillFile = billFiles.addNew();
            newBillFile.set("eafc_filetype", fileType);
            newBillFile.set("eafc_filename", attachInfo.getString("originalFileName"));
            newBillFile.set("eafc_fileurl", attachUrl);
            newBillFile.set("eafc_file_createtime", new Date());
            newBillFile.set("eafc_file_updatetime", new Date());
            newBillFile.set("eafc_filehash", attachFileHash);
            newBillFile.set("eafc_decimalfield", fileSize);
            newBillFile.set("eafc_code", String.format("%s-ZX-%s-%s", "DY", createTimeStr, String.format("%06d", serial)));
            newBillFile.set("eafc_sign", attachInfo.getString("originalFileName"));
            // Source 1 marks files added by this image-sync path, and appendAwsAttachInfo writes
            // 2. saveDetailLog leaves rows with any source out of its attachment count.
            newBillFile.set("eafc_file_source", "1");
            newBillFile.set("eafc_scan_type", scanType);
            newBillFile.set("fpy_rotation_angle", attachInfo.getString("rotationAngle"));
            newBillFile.set("fpy_file_label", attachInfo.getString("fileLabels"));
            if(StringUtil.equals(getUnifiedAccessSwitch(),"1")) {
                String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), attachInfo.getString("originalFileName"), inputStream);
                newBillFile.set("eafc_doc_filefd", upload);
            }
            CACHE.expireAfter(ATTACHMENT_SERIAL_KEY +createTimeStr, 1*60*60*24);
        }
        // Saves the whole bill, including the rows added here, so callers need not save it again.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 追加aws影像附件信息
     * @param billObj  归档单据
     * @param addList
     */
    public void appendAwsAttachInfo(DynamicObject billObj, List<ScanBillInfo> addList){
        if (billObj == null || CollectionUtils.isEmpty(addList)) {
            return;
        }
        Long startTime = System.currentTimeMillis();
        // Same flow as appendAttachInfo: collect the existing hashes, skip files whose hash
        // matches, add a row per new file and save once. The URL here is used as given, with no
        // local re-download.
        DynamicObjectCollection billFiles = billObj.getDynamicObjectCollection(FILE_ENTITY_NAME);
        List<String> existedFileHashArray =new ArrayList<>(billFiles.size());
        if(!billFiles.isEmpty()){
            for(DynamicObject billFile:billFiles){
                if(billFile==null){
                    continue;
                }
                String fileHash=billFile.getString("eafc_filehash");
                if(StringUtils.isEmpty(fileHash)){
                    continue;
                }
                existedFileHashArray.add(fileHash);
            }
        }
        FileService fileService= FileServiceFactory.getAttachmentFileService();

        for(ScanBillInfo billInfo: addList){
            String attachUrl = billInfo.getFileUrl();
            // The whole file is read into memory only to get its byte length. The hash is taken
            // from a second stream on the same URL.
            InputStream inputStream = fileService.getInputStream(attachUrl);
            byte[] fileByte = FileUtils.getByte(inputStream);
            int fileSize = fileByte.length;
            String attachFileHash= FileUtils.getSha256(fileService.getInputStream(attachUrl));
            // Files whose hash is already on the bill are skipped. As in appendAttachInfo, the
            // hash list is not updated during the loop.
            if(existedFileHashArray.contains(attachFileHash)){//当前附件已经存在，不保存了
                continue;
            }
            // The main-file rule is the same as in appendAttachInfo: only the first file added to
            // a bill with no rows gets 1.
            String fileType="2";
            if(existedFileHashArray.isEmpty()&&billFiles.isEmpty()){//不存在附件，第一个就是主文件
                fileType="1";
            }
            //生成附件条码:DY-ZX-年月日-流水号(6位数)
            String createTimeStr = DateUtils.getDate("yyyyMMdd");
            long serial = CACHE.incrBy(ATTACHMENT_SERIAL_KEY +createTimeStr, 1);
            DynamicObject newBillFile = billFiles.addNew();
            newBillFile.set("eafc_filetype", fileType);
            newBillFile.set("eafc_filename", billInfo.getFileName());
            newBillFile.set("eafc_fileurl", attachUrl);
            newBillFile.set("eafc_file_createtime", new Date());
            newBillFile.set("eafc_file_updatetime", new Date());
            newBillFile.set("eafc_filehash", attachFileHash);
            newBillFile.set("eafc_decimalfield", fileSize);
            newBillFile.set("eafc_code", String.format("%s-ZX-%s-%s", "DY", createTimeStr, String.format("%06d", serial)));
            newBillFile.set("eafc_sign", billInfo.getFileName());
            // Keeps the scan order number from ScanBillInfo, which the other image-sync path does
            // not set.
            newBillFile.set("eafc_file_order", billInfo.getFscanOrderNo());
            newBillFile.set("eafc_file_source", "2");
            // getScanType turns the scan type and the order number into the stored value; see the
            // example there.
            newBillFile.set("eafc_scan_type", getScanType(billInfo.getFscanType(), billInfo.getFscanOrderNo()));
            newBillFile.set("fpy_rotation_angle", billInfo.getFscanFileAngle());
            if(StringUtil.equals(getUnifiedAccessSwitch(),"1")) {
                // A third stream is opened on the URL for the document upload, because the first
                // one has been consumed by getByte.
                String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), billInfo.getFileName(), fileService.getInputStream(attachUrl));
                newBillFile.set("eafc_doc_filefd", upload);
            }
            CACHE.expireAfter(ATTACHMENT_SERIAL_KEY +createTimeStr, 1*60*60*24);
        }
        // Saves the bill once after all rows are added, then logs the milliseconds elapsed since
        // the start.
        SaveServiceHelper.save(new DynamicObject[]{billObj});
        LOGGER.info("appendAwsAttachInfo 总耗时={}", (System.currentTimeMillis() - startTime));
    }

    /**
     * Maps scan type and order to the stored scan type: (2, 0) gives "0", (2, 3) gives "2", (1, 0)
     * gives "1", and a null in either argument gives an empty string.
     */
    public String getScanType(Integer scanType, Integer scanOrderNo) {
        if (scanType == null || scanOrderNo == null) {
            return "";
        }

        if (scanType == 2 && scanOrderNo == 0) {
            return "0";
        }
        return scanType + "";
    }


    /**
     * 归档单据打印套打
     *
     * @param xmlDataMap
     * @param paramMap
     */
    public void insertPrintTpl(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, String entityName, String printTplNumber, StringBuilder logString) {
        // 获取送类型
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // Declared outside the try so the finally block can close whichever stream the branch
        // below opened.
        InputStream inputStream = null;
        try {
            Object baseBillId = xmlDataMap.get("baseBillId");
            // Loads the base bill whose sign and code fields make up the PDF name; sign S and code
            // C give S_C.pdf. The same object later receives the file rows and is saved.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(baseBillId, entityName);

            // 生成PDF文件
            String fileName = String.format("%s_%s.pdf", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));

            // A template id is resolved from the number. When it resolves and has metadata, the
            // newer print path is used; otherwise PrintServiceHelper renders the PDF.
            String tplId = NewPrintUtil.getTplId(printTplNumber);
            String fileHash = null;

            // 查询模板id
            if (StringUtil.isNotBlank(tplId) && MetadataUtil.getMetadata(tplId) != null) {
                // 判断是否休眠执行
                String intervalTime = (String) paramMap.get("intervalTime");
                String intervalCount = (String) paramMap.get("intervalCount");
                // Throttling applies only when both interval values are set and not "0". The
                // counter is the AtomicInteger stored in paramMap under newPrintCount and is
                // shared by every call using that map. With intervalCount 5 and intervalTime 1000,
                // calls 5, 10 and 15 each sleep 1000 ms before printing.
                if (StringUtil.isNotBlank(intervalTime)&&!"0".equals(intervalTime) && StringUtil.isNotBlank(intervalCount)&&!"0".equals(intervalCount)) {
                    AtomicInteger newPrintCount = (AtomicInteger) paramMap.get("newPrintCount");
                    int andAdd = newPrintCount.addAndGet(1);
                    if (andAdd % Integer.parseInt(intervalCount) == 0) {
                        int intervalTimeInt = Integer.parseInt(intervalTime);
                        LOGGER.info("id号= {} 执行休眠,休眠时间 {} 毫秒 ", baseBillId, intervalTimeInt);
                        Thread.sleep(intervalTimeInt);
                    }
                }

                // The printed file is kept in the temp-file cache. getTempFileDown turns its path
                // into the key used to open two streams: one is kept for the upload, and one is
                // closed right after hashing.
                PrtAttach.AttachDetail prtAttach = NewPrintUtil.newPrintById(tplId, xmlDataMap.get("baseBillId"));
                String tempUrl = getTempFileDown(prtAttach.getFilePath());
                inputStream = TEMP_FILE_CACHE.getInputStream(tempUrl);
                LOGGER.info("id号= {} 执行打印,打印后的文件路径 = {} ",baseBillId, tempUrl);
                try (InputStream hashStream = TEMP_FILE_CACHE.getInputStream(tempUrl)) {
                    fileHash = FileUtils.getSha256(hashStream);
                }
            } else {
                // The fallback rendering returns the PDF bytes directly. Two byte-array streams
                // over the same array provide one stream for the upload and one for the hash.
                byte[] tempUrl = PrintServiceHelper.createSinglePdf(null, entityName, printTplNumber, xmlDataMap.get("baseBillId"));
                inputStream = new ByteArrayInputStream(tempUrl);
                fileHash = FileUtils.getSha256(new ByteArrayInputStream(tempUrl));
            }
            // For the byte-array stream, available() equals the full PDF length. It is read here,
            // before the upload consumes the stream.
            int fileSize = inputStream.available();

            // 保存文件信息
            String path = EafcUtil.getArchiveDir(paramMap.get("period"), paramMap.get("accountBookNo"), typeDto.getBusinessCode()) + fileName;
            FileItem fileItem = new FileItem(fileName, path, inputStream);
            String fileUrl = FILE_SERVICE.upload(fileItem);

            DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(FILE_ENTITY_NAME);
            // Existing file rows are replaced. The printed PDF becomes the only main-file row, and
            // the XML file list is appended after it as attachments.
            objectCollection.clear();
            DynamicObjectType objectType = objectCollection.getDynamicObjectType();


            DynamicObject fileDynamicObject = new DynamicObject(objectType);
            fileDynamicObject.set("eafc_filetype", 1);
            fileDynamicObject.set("eafc_filename", fileName);
            fileDynamicObject.set("eafc_fileurl", fileUrl);
            fileDynamicObject.set("eafc_file_createtime", new Date());
            fileDynamicObject.set("eafc_file_updatetime", new Date());
            fileDynamicObject.set("eafc_filehash", fileHash);
            fileDynamicObject.set("eafc_decimalfield", fileSize);
            objectCollection.add(fileDynamicObject);

            List<XmlFileDTO> fileList = getFileList(xmlDataMap);
            for (int i = 0; i < fileList.size(); i++) {
                try {
                    // 判断文件服务器的地址是否存在
                    DynamicObject uploadAttachment = queryUploadAttachment(paramMap, fileList.get(i).getName());
                    if (uploadAttachment == null || !FILE_SERVICE.exists(uploadAttachment.getString("eafc_fileurl"))) {
                        throw new KDBizException(String.format("%s附件文件%s找不到", typeDto.getName(), fileList.get(i).getName()));
                    }

                    DynamicObject appendDynamicObject = new DynamicObject(objectType);
                    appendDynamicObject.set("eafc_filetype", 2);
                    appendDynamicObject.set("eafc_filename", fileList.get(i).getSrcName());
                    appendDynamicObject.set("eafc_fileurl", uploadAttachment.getString("eafc_fileurl"));
                    appendDynamicObject.set("eafc_file_createtime", new Date());
                    appendDynamicObject.set("eafc_file_updatetime", new Date());
                    appendDynamicObject.set("eafc_filehash", uploadAttachment.get("eafc_filehash"));
                    appendDynamicObject.set("eafc_decimalfield", uploadAttachment.getBigDecimal("eafc_filesize"));
                    if(StringUtil.equals(getUnifiedAccessSwitch(),"1")) {
                        String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), fileList.get(i).getName(), FILE_SERVICE.getInputStream(uploadAttachment.getString("eafc_fileurl")));
                        appendDynamicObject.set("eafc_doc_filefd", upload);
                    }

                    appendDynamicObject.set("fpy_collect_type", "1");
                    objectCollection.add(appendDynamicObject);
                } catch (Exception e) {
                    LOGGER.error(String.format("%s附件%s保存失败", typeDto.getName(), fileList.get(i).getName()), e);
                    logString.append(String.format("下载地址/路径/文件名获取文件数据失败，附件%s缺失;", fileList.get(i).getName()));
                    // 首个附件读取失败，直接跳出
                    if (i==0) {
                        break;
                    }
                }
            }
            // Counts 1 for the PDF plus the length of the XML file list, so the figure comes from
            // the list rather than from the rows actually added.
            dynamicObject.set("eafc_filecount", 1 + fileList.size());

            // Saved through saveOperate for entityName with default options, after all file rows
            // are in place.
            SaveServiceHelper.saveOperate(entityName, new DynamicObject[]{dynamicObject}, OperateOption.create());
        } catch (Exception e) {
            // Any exception up to this point, such as a missing interval counter, an unknown bill
            // or a failed upload, ends here and adds only a generic print failure to logString.
            LOGGER.error(String.format("%s生成套打失败", typeDto.getName()), e);
            logString.append(String.format("%s生成套打失败;", typeDto.getName()));
        } finally {
            // Closes the stream kept for the upload, whichever branch produced it. The hashing
            // stream of the template path is closed by its own try-with-resources.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("流关闭异常",e);
                }
            }
        }
    }

    /**
     * Builds a download URL for a temp file path: domain D and path /abc give
     * D/tempfile/download.do?abc, with the leading slash dropped so it does not follow the
     * question mark. A null domain URL throws a RuntimeException, which insertPrintTpl catches.
     */
    private String getTempFileDown(String tempUrl) {
        String domainUrl = UrlService.getDomainContextUrl();
        if (tempUrl.startsWith("/")) {
            tempUrl = tempUrl.substring(1);
        }

        if (domainUrl == null) {
            throw new RuntimeException("getDomainContextUrl is empty");
        }
        tempUrl = domainUrl + "/tempfile/download.do?" + tempUrl;
        return tempUrl;
    }


    /**
     * 新增单据与凭证关联
     *
     * @param xmlDataMap
     * @param paramMap
     */
    public void insertBillVoucherRelation(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        try {
            // Each reference is handled by insertRelation, which logs and swallows its own errors.
            // This catch therefore mostly sees failures from building the reference list.
            List<XmlRefbillDTO> fileList = getRefBillList(xmlDataMap);
            for (int j = 0; j < fileList.size(); j++) {
                XmlRefbillDTO xmlRefbillDTO = fileList.get(j);
                insertRelation(xmlRefbillDTO, xmlDataMap, paramMap);
            }
        } catch (Exception e) {
            LOGGER.error(typeDto.getName() + "保存关联关系出错", e);
            logString.append("关联凭证失败;");
        }
    }

    /**
     * 新增单据与发票关联
     *
     * @param xmlDataMap
     * @param paramMap
     */
    public void insertBillVoucherInvoiceRelation(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        try {
            // Same loop as insertBillVoucherRelation, but each reference goes to
            // insertInvoiceRelation, which links the invoiceId and serialNo held in xmlDataMap.
            List<XmlRefbillDTO> fileList = getRefBillList(xmlDataMap);
            for (int j = 0; j < fileList.size(); j++) {
                XmlRefbillDTO xmlRefbillDTO = fileList.get(j);
                insertInvoiceRelation(xmlRefbillDTO, xmlDataMap, paramMap);
            }
        } catch (Exception e) {
            LOGGER.error(typeDto.getName() + "保存关联关系出错", e);
            logString.append("关联凭证失败;");
        }
    }

    /**
     *
     * @param xmlDataMap 入账单XML
     * @param paramMap 其他参数
     * @param logString
     */
    public void insertExpenseInvoice(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {

        // 设置发票通道
        XinghanInvOuterUtil.defaultSetting();

        // 获取送类型
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // The channel setting and its status decide the branch below. invOuter queries through
        // XinghanInvOuterUtil, invInner calls the invoice service through DispatchServiceHelper,
        // and any other value, or a status other than "true", does nothing.
        String InvConfig = ConfigHelper.getValue("eafc_inv_config");
        String ConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        try {
            // 查询单据级影像编号，原始单据级影像编号，查询所有已存在发票
            String billid = xmlDataMap.get("billid").toString();
            Map<String,Object> param = new HashMap<>();
            // The billid is split at its last underscore: abc_def_456 gives billId 456 and
            // entityId abc_def.
            param.put("billId", StringUtil.substringAfterLast(billid,"_"));
            param.put("entityId", StringUtil.substringBeforeLast(billid,"_"));

            LOGGER.info("开始发票查询,billid:{}" , billid);
            JSONObject resultJson=new JSONObject();
            Map<String,Object> result=new HashMap<>();

            // 独立部署发票查询
            if ("invOuter".equals(InvConfig) && "true".equals(ConfigStatus)) {
                LOGGER.info("开始独立收票发票查询,billid:{}", billid);
                resultJson = XinghanInvOuterUtil.getXinghanInvOuter(param);
                LOGGER.info("结束独立收票发票查询,billid:{},返回:{}", billid, resultJson);
                // The check below only writes a log line. handleInvoice is called either way, and
                // a missing data object or invoice array then throws into the catch.
                assert resultJson!=null;
                if (!("0000".equals(resultJson.getString("errcode"))) || resultJson.getJSONObject("data").getJSONArray("invoice") == null
                        || resultJson.getJSONObject("data").getJSONArray("invoice").isEmpty()) {
                    LOGGER.info("查询不到发票,billid:{}" , billid);
                }
                handleInvoice(resultJson.getJSONObject("data").getJSONArray("invoice"), xmlDataMap, paramMap, typeDto, logString);
                return;
            }


            // 判断是否开启共同部署模式
            if ("invInner".equals(InvConfig) && "true".equals(ConfigStatus)) {
                // The cross-service call returns a Map that is cast to JSONObject below, so its
                // data key is read as a JSON array.
                result= (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoice", new Object[] {param});
            } else {
                return;
            }
            // If the split ids find nothing, the query is repeated with the whole billid as billId
            // and an empty entityId.
            if (((JSONObject) result).getJSONArray("data").isEmpty()) {
                //查询不到发票，使用完整的billid重新查询
                Map<String,Object> param1 = new HashMap<>();
                param1.put("billId", billid);
                param1.put("entityId", "");
                result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoice", new Object[]{param1});
            }
            resultJson = (JSONObject) result;
            LOGGER.info("结束发票查询,billid:{},返回:{}" , billid,resultJson);

            // Any error code other than 0000, or a missing or empty data array, ends the method
            // without creating links.
            if (!("0000".equals(resultJson.getString("errcode"))) || resultJson.getJSONArray("data") == null ||
                    resultJson.getJSONArray("data").size() == 0) {
                LOGGER.info("查询不到发票,billid:{}" , billid);
                return;
            }
            handleInvoice(resultJson.getJSONArray("data"), xmlDataMap, paramMap, typeDto, logString);
        } catch (Exception e) {
            LOGGER.error(typeDto.getName() + "保存关联关系出错", e);
            logString.append("关联发票失败;");
        }
    }

    /**
     * 查询税控系统开票数据
     * @param xmlDataMap 入账单XML
     * @param paramMap 其他参数
     * @param logString 日志
     */
    public void insertExpenseOutPutInvoice(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {
        // 获取送类型
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        try {
            // 查询单据级影像编号，原始单据级影像编号，查询所有已存在发票
            String billid = xmlDataMap.get("billid").toString();
            Map<String,Object> param = new HashMap<>();
            param.put("billId", StringUtil.substringAfterLast(billid,"_"));
            param.put("entityId", StringUtil.substringBeforeLast(billid,"_"));
            LOGGER.info("开始星瀚开票查询,billid:{}", billid);
            JSONObject resultJson = new JSONObject();
            // The archive organization in paramMap supplies the seller tax number, read from
            // eafc_company_tax.
            DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
            //销方纳税人识别号
            String salerTaxNo = arcOrg.getString("eafc_company_tax");
            //单据号码
            String billNo = String.valueOf(xmlDataMap.get("billcode"));
            //发票代码
            String invoiceCode = String.valueOf(xmlDataMap.get("invoicecode"));
            //发票号码
            String invoiceNo = String.valueOf(xmlDataMap.get("invoiceno"));
            // String.valueOf turns a missing map value into the text "null", so an absent
            // billcode, invoicecode or invoiceno reaches the query as that string.
            LOGGER.info("开始星瀚开票查询,billcode:{}, invoicecode:{}, invoiceno:{}", billNo, invoiceCode, invoiceNo);
            JSONArray invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(billNo, salerTaxNo, invoiceCode, invoiceNo);
            // An empty result is raised as an exception, so the outer catch records a failed
            // invoice link in logString.
            if (null == invoices || invoices.size() == 0) {
                throw new Exception("查询星瀚开票发票返回失败");
            }
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // The returned type code is mapped through XinghanInvoiceTypeEnum and stored as a
                // string. Across this class, the channels named iss set sourceInOut to 2 and those
                // named inv set it to 1.
                invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")) +"");
                invoice.put("sourceInOut", "2");
                String pdfUrl = invoice.getString("pdfurl");
                String snapshotUrl = invoice.getString("snapshotUrl");
                // The electronic check runs on the already mapped type. Electronic invoices also
                // get the PDF URL as taxOfdUrl.
                if (isEleInvoice(invoice)) {
                    invoice.put("taxOfdUrl", pdfUrl);
                }
                // The PDF URL is preferred and the snapshot URL is the fallback. The file name
                // keeps the slash, so a/b/c.pdf gives /c.pdf. If neither URL contains a slash,
                // downloadUrl and fileName stay unset.
                if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                    invoice.put("downloadUrl", pdfUrl);
                    String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"),pdfUrl.length());
                    invoice.put("fileName", fileName);
                } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                    invoice.put("downloadUrl", snapshotUrl);
                    String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                    invoice.put("fileName", fileName);
                }
            }
            resultJson.put("data", invoices);
            LOGGER.info("开始星瀚开票查询,billid:{},返回:{}", billid, resultJson);
            if (resultJson.getJSONArray("data").isEmpty()) {
                LOGGER.info("查询不到发票,billid:{}", billid);
                return;
            }
            // Link rows are collected in two lists and saved after the loop, new rows first and
            // then existing ones, followed by one detail-log call.
            List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
            List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
            List<JSONObject> invoiceJsons = Lists.newArrayList();
            resultJson.getJSONArray("data").forEach(o -> {
                JSONObject invoiceJson = (JSONObject) o;
                try {
                    setInvoiceCommonParam(invoiceJson,xmlDataMap,paramMap);
                    // Overwrites the sourceSystem that setInvoiceCommonParam copied from the XML
                    // with a fixed label.
                    invoiceJson.put("sourceSystem","发票云");
                    // Added to the log list before createInvoiceRelation runs, so an invoice whose
                    // link fails is still logged.
                    invoiceJsons.add(invoiceJson);
                    createInvoiceRelation(invoiceJson,typeDto,xmlDataMap,saveDynamicObjects,updateDynamicObjects);
                } catch (Exception ex) {
                    LOGGER.error(typeDto.getName() + "保存关联关系出错", ex);
                    logString.append("关联发票失败");
                    if (StringUtil.isNotBlank(invoiceJson.getString("serialNo"))) {
                        logString.append(",流水号:" + invoiceJson.getString("serialNo"));
                    }
                    if (StringUtil.isNotBlank(invoiceJson.getString("invoiceNo"))) {
                        logString.append(",发票号码:" + invoiceJson.getString("invoiceNo"));
                    }
                    if (StringUtil.isNotBlank(invoiceJson.getString("invoiceCode"))) {
                        logString.append(",发票代码:" + invoiceJson.getString("invoiceCode"));
                    }
                }
            });
            if (!saveDynamicObjects.isEmpty()) {
                SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[0]));
            }
            if (!updateDynamicObjects.isEmpty()) {
                SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[0]));
            }
            if (!invoiceJsons.isEmpty()) {
                saveInvoiceDetailLog(invoiceJsons);
            }
        } catch (Exception e) {
            LOGGER.error(typeDto.getName() + "保存关联关系出错", e);
            logString.append("关联发票失败;");
        }
    }

    /**
     * 判断是否电子票
     * @return
     */
    protected boolean isEleInvoice(JSONObject invoice){
        // True only when invoiceType equals the type code of ELECTRIC_ORDINARY or
        // ELECTRIC_SPECIAL; a missing type gives false.
        if(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getType().equals(invoice.getString("invoiceType"))){//电子普通票
            return true;
        }else if(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getType().equals(invoice.getString("invoiceType"))){//电子专票
            return true;
        }
        return false;
    }

    /**
     * Copies organization, book, batch, period and source fields from the XML map and run
     * parameters into the invoice JSON, where saveInsideInvoice and saveInvoiceDetailLog read
     * them, then adds the defaults.
     */
    public void setInvoiceCommonParam(JSONObject invoiceJson,Map<String, Object> xmlDataMap,Map<String, Object> paramMap){
        invoiceJson.put("orgId",xmlDataMap.get("orgId"));
        invoiceJson.put("arcOrgId",xmlDataMap.get("arcOrgId"));
        invoiceJson.put("bookType",xmlDataMap.get("bookType"));
        invoiceJson.put("accountBookNo",paramMap.get("accountBookNo"));

        invoiceJson.put("period",paramMap.get("period"));
        invoiceJson.put("batchNumber",paramMap.get("batchNumber"));
        invoiceJson.put("baseDataField",xmlDataMap.get("baseDataField"));
        invoiceJson.put("sourceSystem",xmlDataMap.get("sourceSystem"));
        invoiceJson.put("archiveUser",xmlDataMap.get("archiveUser"));
        setInvoiceDefaultParam(invoiceJson);
    }

    public void setInvoiceDefaultParam(JSONObject invoiceJson){
        // Uses the first id returned for business number FP; an empty list makes get(0) throw.
        invoiceJson.put("business",VolumeUtil.getBusinessIdByNumber("FP").get(0));
        invoiceJson.put("archiveTime",new Date());
        invoiceJson.put("fileStatus","3");
        //默认核对状态，通过。主要用于重复归档提示到不同的节点上
        invoiceJson.put("eafcCheckStatus","1");
    }


    /**
     * 保存原始单据发票信息
     *
     * @param xmlDataMap
     * @param paramMap
     */
    public void insertInvoice(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {

        // 设置发票通道
        XinghanInvOuterUtil.defaultSetting();

        // Two channel settings, each paired with a status that must be "true", choose which
        // lookups run for invoices that arrive with only identifiers.
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        String issConfig = ConfigHelper.getValue("eafc_iss_config");
        String issConfigStatus = ConfigHelper.getValue("eafc_iss_status");

        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        List<JSONObject> invoiceXmlList = new ArrayList<>();
        //未传invoice-list且无单据编号时不处理
        if(StringUtil.isEmpty(xmlDataMap.get("invoice-list"))&&StringUtil.isEmpty(xmlDataMap.get("billcode"))){
            return ;
        }
        // invoice-list may hold an array of invoice entries or a single object; both shapes become
        // invoiceXmlList.
        JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("invoice-list")));
        if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
            if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                invoiceXmlList = JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), JSONObject.class);
            } else if (invoiceXmlJson.get("invoice") instanceof JSONObject){
                JSONObject xmlInvoiceListDTO = invoiceXmlJson.getJSONObject("invoice");
                invoiceXmlList.add(xmlInvoiceListDTO);
            }
            List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
            List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
            List<JSONObject> invoiceJsons = Lists.newArrayList();
            for (int j = 0; j < invoiceXmlList.size(); j++) {
                JSONObject invoiceJson = invoiceXmlList.get(j);
                //如果传了小写的字段，则优先处理
                String invoiceCode = StringUtil.defaultIfBlank(invoiceJson.getString("invoicecode"),invoiceJson.getString("invoiceCode"));
                String invoiceNo = StringUtil.defaultIfBlank(invoiceJson.getString("invoiceno"),invoiceJson.getString("invoiceNo"));
                String serialNo = invoiceJson.getString("serialNo");
                JSONObject resultJSONObj = new JSONObject();
                // An entry with none of serial number, invoice number and invoice code is skipped,
                // with a log line only.
                if (StringUtil.isEmpty(invoiceJson)||(StringUtil.isEmpty(serialNo)&&StringUtil.isEmpty(invoiceNo)&&StringUtil.isEmpty(invoiceCode))) {
                    LOGGER.info("{}关联发票为空：{}", typeDto.getName(), invoiceJson);
                    continue;
                }
                try{
                    // Fewer than five keys means the XML carried only identifiers, so the full
                    // invoice is fetched from the enabled channels. For example, {invoiceCode,
                    // invoiceNo, serialNo} has three keys and is looked up. An entry with five or
                    // more keys is taken as complete and keeps the XML sourceSystem.
                    if(invoiceJson.size()<5){
                        //如果配置了发票云获取发票信息，则发票查询以发票云为准
                        if("invAws".equals(invConfig) && "true".equals(invConfigStatus)) {
                            LOGGER.info("开始查询aws发票,参数:{}", invoiceJson);

                            // A lookup needs a serial number, or both code and number. Otherwise
                            // this invoice is skipped, and logString gets no entry for it.
                            if(StringUtil.isEmpty(serialNo) && (StringUtil.isEmpty(invoiceCode) || StringUtil.isEmpty(invoiceNo))){
                                LOGGER.info("流水号为空且发票号码或发票代码为空");
                                continue;
                            }
                            // Channels are checked in a fixed order (invAws, issAws, issOuter,
                            // invOuter, invInner). Each enabled channel that finds an invoice
                            // overwrites resultJSONObj, so the last one wins.
                            JSONArray jsonArray = AwsInvoiceUtil.getInvoiceBySerialNos(serialNo, invoiceCode, invoiceNo);
                            if (jsonArray.size() > 0) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject invoice = jsonArray.getJSONObject(i);
                                    invoice.put("sourceInOut", "1");
                                }
                            }
                            // getJSONObject(0) on an empty array throws. The per-invoice catch
                            // then records a failed link with this serial number, code and number.
                            resultJSONObj = jsonArray.getJSONObject(0);
                            LOGGER.info("结束查询aws发票,返回:{}", resultJSONObj);
                        }
                        //如果配置了发票云aws开票，则开票查询以发票云为准
                        if("issAws".equals(issConfig) && "true".equals(issConfigStatus)) {
                            LOGGER.info("开始aws开票查询,参数:{}", invoiceJson);
                            if(StringUtil.isEmpty(serialNo) && (StringUtil.isEmpty(invoiceCode) || StringUtil.isEmpty(invoiceNo))){
                                LOGGER.info("流水号为空且发票号码或发票代码为空");
                                continue;
                            }
                            JSONArray jsonArray = AwsInvoiceUtil.getInvoiceBySerialNosOutput(serialNo, invoiceCode, invoiceNo);
                            if (jsonArray.size() > 0) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject invoice = jsonArray.getJSONObject(i);
                                    invoice.put("sourceInOut", "2");
                                }
                            }
                            // An empty result is only logged here; the next line then throws, as
                            // in the branch above.
                            if(org.apache.commons.collections.CollectionUtils.isEmpty(jsonArray)){
                                LOGGER.info("aws开票查询返回为空");
                            }
                            resultJSONObj = jsonArray.getJSONObject(0);
                            LOGGER.info("结束查询aws开票查询,返回:{}", resultJSONObj);
                        }
                        if("issOuter".equals(issConfig) && "true".equals(issConfigStatus)) {
                            JSONObject resultJson = new JSONObject();
                            // The seller tax number comes from the archive organization in
                            // paramMap.
                            DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
                            //销方纳税人识别号
                            String salerTaxNo = arcOrg.getString("eafc_company_tax");
                            //单据号码
                            String billNo = String.valueOf(xmlDataMap.get("billcode"));
                            LOGGER.info("开始星瀚开票查询billcode:{},salerTaxNo:{},invoiceCode:{},invoiceNo{}", billNo, salerTaxNo, invoiceCode, invoiceNo);
                            JSONArray invoices =null;
                            //配置2的话走发票代码和发票号码查询，不走单据编号查询
                            String issGinvByNumCode = ConfigHelper.getValue("eafc_iss_ginv_bynumcode");
                            if("2".equals(issGinvByNumCode)){
                                if(StringUtil.isNotEmpty(invoiceCode)||StringUtil.isNotEmpty(invoiceNo)){
                                    LOGGER.info("开始单发票查询,参数billcode:{},salerTaxNo:{},invoiceCode:{},invoiceNo{}", billNo, salerTaxNo, invoiceCode, invoiceNo);
                                    invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(null, salerTaxNo, invoiceCode, invoiceNo);

                                }
                            }else {
                                if(StringUtil.isNotEmpty(billNo)||StringUtil.isNotEmpty(invoiceCode)||StringUtil.isNotEmpty(invoiceNo) ) {
                                    LOGGER.info("开始加入单据号查询,参数billcode:{},salerTaxNo:{},invoiceCode:{},invoiceNo{}", billNo, salerTaxNo, invoiceCode, invoiceNo);
                                    invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(billNo, salerTaxNo, invoiceCode, invoiceNo);
                                }
                            }
                            if (StringUtil.isEmpty(invoices)) {
                                LOGGER.info("查询星瀚开票发票返回失败");
                            }else {
                                // Same normalisation as insertExpenseOutPutInvoice, except that
                                // the mapped type is stored as returned rather than as a string,
                                // and no taxOfdUrl is added.
                                for (int i = 0; i < invoices.size(); i++) {
                                    JSONObject invoice = invoices.getJSONObject(i);
                                    invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")));
                                    invoice.put("sourceInOut", "2");
                                    String pdfUrl = invoice.getString("pdfurl");
                                    String snapshotUrl = invoice.getString("snapshotUrl");
                                    if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                                        invoice.put("downloadUrl", pdfUrl);
                                        String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                                        invoice.put("fileName", fileName);
                                    } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                                        invoice.put("downloadUrl", snapshotUrl);
                                        String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                                        invoice.put("fileName", fileName);
                                    }
                                }
                            }
                            if(StringUtil.isEmpty(invoices)){
                                LOGGER.info("星瀚开票查询返回为空");
                            }else {
                                resultJson.put("data", invoices);
                                // Only the first returned invoice is used for this XML entry.
                                resultJSONObj = resultJson.getJSONArray("data").getJSONObject(0);
                                LOGGER.info("结束星瀚开票查询,返回:{}", resultJSONObj);
                            }
                        }

                        if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) {
                            LOGGER.info("开始星瀚独立部署收票发票查询,serialNo:{},invoiceCode:{},invoiceNo:{}",serialNo,invoiceCode,invoiceNo);
                            JSONObject resultJson = new JSONObject();
                            JSONObject param = new JSONObject();
                            //如果有流水号，则使用流水号去查询，没有流水号，则使用发票代码和发票号码
                            if(StringUtil.isNotBlank(serialNo)){
                                param.put("serialNos", Arrays.asList(serialNo));
                            }
                            if(StringUtil.isNotBlank(invoiceNo)){
                                param.put("invoiceNo", invoiceNo);
                            }
                            if(StringUtil.isNotBlank(invoiceCode)){
                                param.put("invoiceCode", invoiceCode);
                            }

                            if (ConfigHelper.getValue("eafc_inv_config").isEmpty()) {
                                LOGGER.info("未配置星瀚收票通道");
                                return;
                            } else {
                                // Without a serial number the lookup is by code and number; with
                                // one, it is by serial number alone. Success is tested on the
                                // errorCode key here, and only the first returned invoice is kept.
                                if (StringUtil.isEmpty(serialNo)) {
                                    LOGGER.info("发票代码号码查询发票,invoiceCode{},invocieNo{}", invoiceCode, invoiceNo);
                                    resultJson = XinghanInvOuterUtil.getInvoiceByInvocieCodeNo(invoiceCode,invoiceNo);
                                    LOGGER.info("结束独立收票发票查询,返回结果{}", resultJson);
                                    if ("0000".equals(resultJson.getString("errorCode"))) {
                                        JSONArray dataArray = resultJson.getJSONArray("data");
                                        if (dataArray != null && !dataArray.isEmpty()) {
                                            resultJSONObj = dataArray.getJSONObject(0);
                                            LOGGER.info("星瀚发票独立部署==="+invoiceJson.toJSONString());
                                        }
                                    }
                                }else {
                                    LOGGER.info("发票流水号查询发票,invoiceCode{},invocieNo{}", invoiceCode, invoiceNo);
                                    resultJson = XinghanInvOuterUtil.getInvoiceBySerialNos(Arrays.asList(serialNo));
                                    LOGGER.info("结束星瀚独立收票发票查询,serialNo:{},resultJson{}", serialNo, resultJson);
                                    if ("0000".equals(resultJson.getString("errorCode"))) {
                                        JSONArray dataArray = resultJson.getJSONArray("data");
                                        if (dataArray != null && !dataArray.isEmpty()) {
                                            resultJSONObj = dataArray.getJSONObject(0);
                                            LOGGER.info("星瀚发票独立部署==="+invoiceJson.toJSONString());
                                        }
                                    }
                                }
                            }
                            if(CollectionUtils.isEmpty(resultJson.getJSONArray("data"))){
                                LOGGER.info("星瀚独立收票发票查询返回为空");
                            }
                        }

                        //如果配置了发票中心共同部署，则发票查询以发票中心为准
                        if ("invInner".equals(invConfig) && "true".equals(invConfigStatus)) {
                            LOGGER.info("星瀚收票共同部署发票查询,serialNo:{},invoiceCode:{},invoiceNo:{}",serialNo,invoiceCode,invoiceNo);
                            JSONObject param = new JSONObject();
                            //如果有流水号，则使用流水号去查询，没有流水号，则使用发票代码和发票号码
                            if(StringUtil.isNotBlank(serialNo)){
                                param.put("serialNos", Arrays.asList(serialNo));
                            }
                            if(StringUtil.isNotBlank(invoiceNo)){
                                param.put("invoiceNo", invoiceNo);
                            }
                            if(StringUtil.isNotBlank(invoiceCode)){
                                param.put("invoiceCode", invoiceCode);
                            }
                            // Calls the invoice service with serialNos, invoiceNo and invoiceCode,
                            // each added only when not blank. The Map result is read as a
                            // JSONObject.
                            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "InputService", "queryInvoice", new Object[]{param});
                            LOGGER.info("结束星瀚收票共同部署发票查询,serialNo:{},invoiceCode:{},invoiceNo:{},返回:{}",serialNo,invoiceCode,invoiceNo,result);
                            if(!result.isEmpty()) {
                                JSONObject resultJson = (JSONObject) result;
                                JSONArray invoices = resultJson.getJSONArray("data");
                                if (invoices != null && invoices.size() > 0) {
                                    for (int i = 0; i < invoices.size(); i++) {
                                        JSONObject invoice = invoices.getJSONObject(i);
                                        invoice.put("sourceInOut", "1");
                                    }
                                    resultJSONObj = resultJson.getJSONArray("data").getJSONObject(0);
                                }
                            }else{
                                LOGGER.info("星瀚收票共同部署发票查询返回为空");
                            }
                        }
                        // resultJSONObj starts as an empty object, so if no enabled channel found
                        // anything, this throws into the per-invoice catch.
                        if (resultJSONObj.isEmpty()) {
                            throw new Exception("未查询到发票信息");
                        }

                        // The fetched invoice replaces the XML entry, so the fields below are
                        // written onto the fetched data.
                        invoiceJson = resultJSONObj;
                        invoiceJson.put("sourceSystem", "发票云");
                    }else{
                        invoiceJson.put("sourceSystem", xmlDataMap.get("sourceSystem"));
                    }
                    // 更新发票调取状态
                    // 和发票生成批次号
                    invoiceJson.put("arcOrgId", xmlDataMap.get("arcOrgId"));
                    invoiceJson.put("generalOrg", xmlDataMap.get("generalOrg"));
                    invoiceJson.put("orgId", xmlDataMap.get("orgId"));
                    invoiceJson.put("bookType", xmlDataMap.get("bookType"));
                    invoiceJson.put("accountBookNo", paramMap.get("accountBookNo"));
                    invoiceJson.put("period", paramMap.get("period"));
                    invoiceJson.put("batchNumber", paramMap.get("batchNumber"));
                    invoiceJson.put("baseDataField", xmlDataMap.get("baseDataField"));
                    invoiceJson.put("business", VolumeUtil.getBusinessIdByNumber("FP").get(0));
                    invoiceJson.put("archiveUser", xmlDataMap.get("archiveUser"));
                    invoiceJson.put("archiveTime", new Date());
                    invoiceJson.put("fileStatus","3");
                    //默认核对状态，通过。主要用于重复归档提示到不同的节点上
                    invoiceJson.put("eafcCheckStatus","1");
                    // Here the link is built before the JSON joins the log list, so an invoice
                    // whose link throws is not logged, unlike in handleInvoice.
                    createInvoiceRelation(invoiceJson,typeDto,xmlDataMap,saveDynamicObjects,updateDynamicObjects);
                    invoiceJsons.add(invoiceJson);
                } catch (Exception e) {
                    LOGGER.error(typeDto.getName() + "保存关联关系出错", e);
                    logString.append("关联发票失败");
                    if (StringUtil.isNotBlank(serialNo)) {
                        logString.append(",流水号:" + serialNo);
                    }
                    if (StringUtil.isNotBlank(invoiceNo)) {
                        logString.append(",发票号码:" + invoiceNo);
                    }
                    if (StringUtil.isNotBlank(invoiceCode)) {
                        logString.append(",发票代码:" + invoiceCode);
                    }
                }
            }
            // Batch saves run once after the loop: new link rows, then existing ones, then the
            // detail logs.
            if (!saveDynamicObjects.isEmpty()) {
                SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[0]));
            }
            if (!updateDynamicObjects.isEmpty()) {
                SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[0]));
            }
            if (!invoiceJsons.isEmpty()) {
                saveInvoiceDetailLog(invoiceJsons);
            }
        }
    }


    /**
     * Saves the invoice through InvoiceService and writes the returned invoiceId back into
     * invoiceJson, where saveInvoiceDetailLog later reads it. A zero id skips the link. For PZ the
     * link row is keyed by voucherId, and for DY by billId; other business types get no link. Rows
     * are not saved here: new ones go to saveDynamicObjects and loaded ones to
     * updateDynamicObjects, for the caller to save.
     */
    private void createInvoiceRelation(JSONObject invoiceJson, BusinessTypeDto typeDto,Map<String, Object> xmlDataMap,
                                       List<DynamicObject> saveDynamicObjects, List<DynamicObject> updateDynamicObjects) {
        JSONObject saveInvoiceJson = invoiceService.saveInsideInvoice(invoiceJson);

        invoiceJson.put("invoiceId", saveInvoiceJson.get("invoiceId"));

        if (saveInvoiceJson.getLongValue("invoiceId") != 0) {
            QFilter qFilter = new QFilter("eafc_invoiceid", "=", saveInvoiceJson.get("invoiceId"));
            if ("PZ".equals(typeDto.getNumber())) {
                //保存关系
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice", EafcUtil.getAllFieldSql("eafc_voucher_invoice"),
                        new QFilter[]{qFilter, new QFilter("eafc_voucherid", "=", xmlDataMap.get("voucherId"))});
                if (null == dynamicObject) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                    saveDynamicObjects.add(dynamicObject);
                }else{
                    updateDynamicObjects.add(dynamicObject);
                }
                dynamicObject.set("eafc_voucherid", xmlDataMap.get("voucherId"));
                dynamicObject.set("eafc_invoiceid", saveInvoiceJson.get("invoiceId"));
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
            } else if ("DY".equals(typeDto.getNumber())) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", EafcUtil.getAllFieldSql("eafc_bill_invoice"),
                        new QFilter[]{qFilter, new QFilter("eafc_billid", "=", xmlDataMap.get("billId"))});
                if (null == dynamicObject) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                    saveDynamicObjects.add(dynamicObject);
                }else{
                    updateDynamicObjects.add(dynamicObject);
                }
                dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                dynamicObject.set("eafc_invoiceid", saveInvoiceJson.get("invoiceId"));
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
            }
        }
    }


    /**
     * Upserts one link row for a reference, with the table chosen by its doctype and by which id
     * the XML map carries. Each branch loads the pair, creates the row if it is absent and saves
     * through saveOperate. Errors are logged and swallowed, so one bad reference does not stop the
     * others.
     */
    private void insertRelation(XmlRefbillDTO xmlRefbillDTO, Map<String, Object> xmlDataMap, Map<String, Object> paramMap) {
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        try {
            // srcBillId is overwritten with this document's own billid, so every branch pairs the
            // referenced billid with the current document.
            xmlRefbillDTO.setSrcBillId(xmlDataMap.get("billid").toString());
            // 新增关联关系
            if ("voucher".equals(xmlRefbillDTO.getDoctype())) {
                if (null != xmlDataMap.get("billId")) {
                    // The lock name is built from the two ids, so concurrent archives of the same
                    // pair on any node run their load-then-save one at a time and do not both
                    // insert a new row.
                    DLock dLock = DLock.create(String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId()));
                    try {
                        dLock.lock();
                        QFilter qFilter1 = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getBillid()).and("eafc_bill_no", "=", xmlRefbillDTO.getSrcBillId());
                        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill", EafcUtil.getAllFieldSql("eafc_voucher_bill"),
                                qFilter1.toArray());
                        if (null == dynamicObject1) {
                            dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                        } else if (xmlDataMap.containsKey("receiveFailSaveRelation")) {
                            return;
                        }
                        dynamicObject1.set("eafc_voucher_no", xmlRefbillDTO.getBillid());
                        dynamicObject1.set("eafc_billid", xmlDataMap.get("billId"));
                        dynamicObject1.set("eafc_bill_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_voucher_bill", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bill_no:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        dLock.unlock();
                    }
                } else if (null != xmlDataMap.get("bankId")) {
                    DLock dLock = DLock.create(String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId()));
                    try {
                        dLock.lock();
                        QFilter qFilter1 = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getBillid()).and("eafc_bankreceiptno", "=", xmlRefbillDTO.getSrcBillId());
                        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"),
                                qFilter1.toArray());
                        if (null == dynamicObject1) {
                            dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                        }
                        dynamicObject1.set("eafc_voucher_no", xmlRefbillDTO.getBillid());
                        dynamicObject1.set("eafc_bankreceiptid", xmlDataMap.get("bankId"));
                        dynamicObject1.set("eafc_bankreceiptno", xmlRefbillDTO.getSrcBillId());
                        dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_voucher_bank_receipt", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        dLock.unlock();
                    }
                }
            } else if ("srcVoucher".equals(xmlRefbillDTO.getDoctype()) && ("PZ".equals(typeDto.getNumber()) || "HD".equals(typeDto.getNumber()))) {
                // 凭证源单据
                if (null != xmlDataMap.get("voucherId")) {
                    // For srcVoucher under PZ or HD the roles swap: this document is the voucher
                    // and the referenced billid is the bill, so srcBillId goes into
                    // eafc_voucher_no.
                    DLock dLock = DLock.create(String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid()));
                    try {
                        dLock.lock();
                        QFilter qFilter1 = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getSrcBillId()).and("eafc_bill_no", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill", EafcUtil.getAllFieldSql("eafc_voucher_bill"),
                                qFilter1.toArray());
                        if (null == dynamicObject1) {
                            dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                        }
                        dynamicObject1.set("eafc_voucherid", xmlDataMap.get("voucherId"));
                        dynamicObject1.set("eafc_voucher_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject1.set("eafc_bill_no", xmlRefbillDTO.getBillid());
                        dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_voucher_bill", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bill_no:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        dLock.unlock();
                    }
                } else if (null != xmlDataMap.get("bankId")) {
                    // Bank-receipt case: links this bank receipt to the referenced bill in
                    // eafc_bill_bank_receipt.
                    DLock dLock = DLock.create(String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId()));
                    try {
                        dLock.lock();
                        QFilter qFilter1 = new QFilter("eafc_bankreceiptno", "=", xmlRefbillDTO.getSrcBillId()).and("eafc_bill_no", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_bill_bank_receipt", EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"),
                                qFilter1.toArray());
                        if (null == dynamicObject1) {
                            dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                        }
                        dynamicObject1.set("eafc_bankreceiptid", xmlDataMap.get("bankId"));
                        dynamicObject1.set("eafc_bankreceiptno", xmlRefbillDTO.getSrcBillId());
                        dynamicObject1.set("eafc_bill_no", xmlRefbillDTO.getBillid());
                        dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_bill_bank_receipt", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_bill_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        dLock.unlock();
                    }
                }
            } else if ("bankReturn".equals(xmlRefbillDTO.getDoctype())) {
                // 银行回单
                if (null != xmlDataMap.get("voucherId")) {
                    // bankReturn references are bank receipts; the current document is treated as
                    // a voucher or a bill depending on which id is present.
                    DLock dLock = DLock.create(String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid()));
                    try {
                        dLock.lock();
                        QFilter qFilter1 = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getSrcBillId()).and("eafc_bankreceiptno", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"),
                                qFilter1.toArray());
                        if (null == dynamicObject1) {
                            dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                        }
                        dynamicObject1.set("eafc_voucherid", xmlDataMap.get("voucherId"));
                        dynamicObject1.set("eafc_voucher_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject1.set("eafc_bankreceiptno", xmlRefbillDTO.getBillid());
                        dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_voucher_bank_receipt", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        dLock.unlock();
                    }
                } else if (null != xmlDataMap.get("billId")) {
                    DLock dLock = DLock.create(String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid()));
                    try {
                        dLock.lock();
                        QFilter qFilter1 = new QFilter("eafc_bill_no", "=", xmlRefbillDTO.getSrcBillId()).and("eafc_bankreceiptno", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_bill_bank_receipt", EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"),
                                qFilter1.toArray());
                        if (null == dynamicObject1) {
                            dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                        }
                        dynamicObject1.set("eafc_billid", xmlDataMap.get("billId"));
                        dynamicObject1.set("eafc_bill_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject1.set("eafc_bankreceiptno", xmlRefbillDTO.getBillid());
                        dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_bill_bank_receipt", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_bill_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        dLock.unlock();
                    }
                }
            } else if ("upperSrcVoucher".equals(xmlRefbillDTO.getDoctype()) || ("srcVoucher".equals(xmlRefbillDTO.getDoctype()) && "DY".equals(typeDto.getNumber()))) {
                // 上游源单据
                QFilter qFilter1 = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId()).and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid());
                // upperSrcVoucher, and srcVoucher under DY, record an upstream link in
                // eafc_bill_relation from this document to the referenced one. These branches take
                // no lock.
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_bill_relation", EafcUtil.getAllFieldSql("eafc_bill_relation"),
                        qFilter1.toArray());
                if (null == dynamicObject1) {
                    dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_bill_relation");
                }
                dynamicObject1.set("eafc_org", paramMap.get("org"));
                dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                dynamicObject1.set("eafc_billid", xmlDataMap.get("billId"));
                dynamicObject1.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                dynamicObject1.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject1.set("eafc_createdate", new Date());
                dynamicObject1.set("eafc_creater", paramMap.get("archivist"));
                SaveServiceHelper.saveOperate("eafc_bill_relation", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                LOGGER.info("新增关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
            } else if ("upperVoucher".equals(xmlRefbillDTO.getDoctype())) {
                // Same table and key as the branch above, but voucherId is stored in place of
                // billId.
                QFilter qFilter1 = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId()).and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid());
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_bill_relation", EafcUtil.getAllFieldSql("eafc_bill_relation"),
                        qFilter1.toArray());
                if (null == dynamicObject1) {
                    dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_bill_relation");
                }
                dynamicObject1.set("eafc_org", paramMap.get("org"));
                dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                dynamicObject1.set("eafc_billid", xmlDataMap.get("voucherId"));
                dynamicObject1.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                dynamicObject1.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject1.set("eafc_createdate", new Date());
                dynamicObject1.set("eafc_creater", paramMap.get("archivist"));
                SaveServiceHelper.saveOperate("eafc_bill_relation", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                LOGGER.info("新增关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
            }
        } catch (Exception e) {
            LOGGER.error("新增关联失败", e);
        }

    }

    /**
     * Links a reference to the invoice given by invoiceId and serialNo in xmlDataMap. Voucher
     * references go to eafc_voucher_invoice, keyed by voucher number and serial; srcVoucher
     * references go to eafc_bill_invoice, keyed by its two text fields. Other doctypes are
     * ignored, and errors are only logged.
     */
    private void insertInvoiceRelation(XmlRefbillDTO xmlRefbillDTO, Map<String, Object> xmlDataMap, Map<String, Object> paramMap) {
        try {
            // 新增关联关系
            if ("voucher".equals(xmlRefbillDTO.getDoctype())) {
                QFilter qFilter1 = new QFilter("eafc_voucherno", "=", xmlRefbillDTO.getBillid()).and("eafc_invoice_serialno", "=", xmlDataMap.get("serialNo"));
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice", EafcUtil.getAllFieldSql("eafc_voucher_invoice"),
                        qFilter1.toArray());
                if (null == dynamicObject1) {
                    dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                }
                dynamicObject1.set("eafc_voucherno", xmlRefbillDTO.getBillid());
                dynamicObject1.set("eafc_invoiceid", xmlDataMap.get("invoiceId"));
                dynamicObject1.set("eafc_invoice_serialno", xmlDataMap.get("serialNo"));
                dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                SaveServiceHelper.saveOperate("eafc_voucher_invoice", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                LOGGER.info("新增关联，eafc_voucherno：{}，eafc_invoice_serialno:{}", xmlRefbillDTO.getBillid(), xmlDataMap.get("serialNo"));
            } else if ("srcVoucher".equals(xmlRefbillDTO.getDoctype())) {
                QFilter qFilter1 = new QFilter("eafc_textfield", "=", xmlRefbillDTO.getBillid()).and("eafc_textfield1", "=", xmlDataMap.get("serialNo"));
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", EafcUtil.getAllFieldSql("eafc_bill_invoice"),
                        qFilter1.toArray());
                if (null == dynamicObject1) {
                    dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                }
                dynamicObject1.set("eafc_textfield", xmlRefbillDTO.getBillid());
                dynamicObject1.set("eafc_invoiceid", xmlDataMap.get("invoiceId"));
                dynamicObject1.set("eafc_textfield1", xmlDataMap.get("serialNo"));
                dynamicObject1.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject1.set("eafc_batchnum", paramMap.get("batchNumber"));
                SaveServiceHelper.saveOperate("eafc_bill_invoice", new DynamicObject[]{dynamicObject1}, OperateOption.create());
                LOGGER.info("新增关联，eafc_textfield：{}，eafc_textfield1:{}", xmlRefbillDTO.getBillid(), xmlDataMap.get("serialNo"));
            }
        } catch (Exception e) {
            LOGGER.error("新增关联发票失败", e);
        }
    }

    public void saveDetailLog(Map<String, Object> xmlDataMap, Map<String, Object> paramMap,
                              StringBuilder logString, String rearchflag) {
        // Writes one eafc_archive_detail_log row describing how this document was archived.
        // rearchflag selects the normal or the delete path and sets eafc_type. Errors are logged
        // and never reach the caller.
        try {
            BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            // A missing baseBillId is stored as 0.
            dynamicObject.set("eafc_billid", xmlDataMap.get("baseBillId") != null ? xmlDataMap.get("baseBillId") : 0L);
            dynamicObject.set("eafc_business", xmlDataMap.get("business"));
            dynamicObject.set("eafc_arcorg", xmlDataMap.get("arcOrg"));
            dynamicObject.set("eafc_general_org", xmlDataMap.get("generalOrg"));
            dynamicObject.set("org", xmlDataMap.get("orgId"));
            dynamicObject.set("eafc_book_type", xmlDataMap.get("bookType"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(xmlDataMap.get("period") + ""));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(xmlDataMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", xmlDataMap.get("fileCode"));
            dynamicObject.set("eafc_file_sign", xmlDataMap.get("fileSign"));
            dynamicObject.set("eafc_uniqueid", xmlDataMap.get("billid"));
            dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
            // Non-delete path: the status starts at 3 and is set to 2 only when the checks below
            // find the main file.
            if (!"delete".equalsIgnoreCase(rearchflag)) {
                dynamicObject.set("eafc_status", "3");
                if (!"FP".equals(typeDto.getNumber())) {
                    List<XmlFileDTO> fileList = getFileList(xmlDataMap);
                    if (StringUtil.isNotEmpty(xmlDataMap.get("baseBillId"))) {
                        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(xmlDataMap.get("baseBillId"), "eafc_base_bill");
                        DynamicObjectCollection dynamicObjectCollection = baseBill.getDynamicObjectCollection("eafc_entryfile");
                        // Counts main-file rows and attachment rows with no file source, so files
                        // added by image sync (source 1 or 2) are left out.
                        long mainCount = dynamicObjectCollection.stream().filter(bill -> "1".equals(bill.getString("eafc_filetype"))).count();
                        long appendCount = dynamicObjectCollection.stream().filter(bill -> "2".equals(bill.getString("eafc_filetype")) && StringUtil.isBlank(bill.getString("eafc_file_source"))).count();
                        // Status 2 needs exactly one main-file row; zero rows or several rows set
                        // eafc_main_differ instead.
                        if (mainCount == 1) {
                            dynamicObject.set("eafc_status", "2");
                        } else {
                            dynamicObject.set("eafc_main_differ", 1);
                        }

                        // The attachment gap is the XML file count, minus one for the main file,
                        // minus the attachments found: 4 listed files and 2 stored attachments
                        // give 4 − 1 − 2 = 1.
                        if (fileList.size() > 1) {
                            dynamicObject.set("eafc_append_differ", fileList.size() - 1 - appendCount);
                        }

                        // The reference count for this batch and billid is read from the EAFC
                        // cache and removed after reading.
                        String relationBillKey = paramMap.get("batchNumber") + "_refbill_" + xmlDataMap.get("billid");
                        dynamicObject.set("eafc_refbill_count", CacheHelper.get(CacheDbEnum.EAFC,relationBillKey));
                        CacheHelper.remove(CacheDbEnum.EAFC,relationBillKey);
                    } else if (!logString.toString().contains("数据重复归档")) {
                        dynamicObject.set("eafc_main_differ", 1);

                        if (fileList.size() > 1) {
                            dynamicObject.set("eafc_append_differ", fileList.size() - 1);
                        }

                        String relationBillKey = paramMap.get("batchNumber") + "_refbill_" + xmlDataMap.get("billid");
                        // In this branch the cached count goes to eafc_refbill_differ instead of
                        // eafc_refbill_count.
                        dynamicObject.set("eafc_refbill_differ", CacheHelper.get(CacheDbEnum.EAFC,relationBillKey));
                        CacheHelper.remove(CacheDbEnum.EAFC,relationBillKey);
                    }
                } else if ("FP".equals(typeDto.getNumber())) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("invoiceId"))) {
                        // An invoice document counts as complete only when its stored download_url
                        // exists in the file service.
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(xmlDataMap.get("invoiceId"), "eafc_invoice");
                        if (StringUtil.isNotEmpty(invoice.get("download_url")) && FILE_SERVICE.exists(invoice.getString("download_url"))) {
                            dynamicObject.set("eafc_status", "2");
                        } else {
                            dynamicObject.set("eafc_main_differ", 1);
                        }
                    } else {
                        dynamicObject.set("eafc_main_differ", 1);
                    }
                }
            } else {
                // Delete path: the status is 6. It becomes 5 for non-invoice documents, and for
                // invoice documents only when a base bill with the same unique id, org, book type
                // and period is in data status 9.
                dynamicObject.set("eafc_status", "6");
                // 校验是否存在已删除单据，如果已删除，直接给校验通过
                if ("FP".equals(typeDto.getNumber())) {
                    QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                            .and("org", "=", paramMap.get("orgId"))
                            .and("eafc_book_type", "=", paramMap.get("bookType"))
                            .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                            .and("eafc_data_stauts", "=", "9");

                    if (ORM.create().exists("eafc_base_bill", new QFilter[]{qFilter})) {
                        dynamicObject.set("eafc_status", "5");
                    }
                } else {
                    dynamicObject.set("eafc_status", "5");
                }

            }
            // addnew gives type 1, update gives 2, and anything else, delete included, gives 3.
            dynamicObject.set("eafc_type", "addnew".equalsIgnoreCase(rearchflag) ? "1" : ("update".equalsIgnoreCase(rearchflag) ? "2" : "3"));
            // The short description keeps the first 100 characters plus "...", so a 150-character
            // log becomes 103 characters. The full text goes to fpy_desc_tag.
            dynamicObject.set("fpy_desc", logString.toString().length() <= 100 ? logString.toString() : logString.toString().substring(0,100) + "...");
            dynamicObject.set("fpy_desc_tag", logString.toString());
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Exception e) {
            LOGGER.error("保存详细日志失败,xmlDataMap:" + xmlDataMap, e);
        }
    }



    /**
     * Cuts str to its first n characters. A null, or a string no longer than n, comes back
     * unchanged. When str is longer, n must not be negative, or substring throws.
     */
    public static String truncateString(String str, int n) {
        if (str != null && str.length() > n) {
            return str.substring(0, n);
        }
        return str;
    }

    public void saveInvoiceDetailLog(List<JSONObject> invoiceJsons) {
        try {
            // All invoices are taken to share the first one's batch number, which names the cache
            // set. An empty list makes get(0) throw into the catch.
            String invoiceKey = invoiceJsons.get(0).get("batchNumber") + "_invoice";

            List<DynamicObject> detailLogs = Lists.newArrayList();
            List<DynamicObject> updateDetailLogs = Lists.newArrayList();
            for (JSONObject invoiceJson : invoiceJsons) {
                    // The member invoiceId_code_no_serial is added to the batch set with TIMEOUT.
                    // A return of 1 is treated as the first sight in this batch and creates a new
                    // log. Any other return updates the existing log found by batch and serial
                    // number.
                    if(CacheHelper.addToSet(CacheDbEnum.EAFC,invoiceKey,new String[]{String.format("%s_%s_%s_%s", invoiceJson.get("invoiceId"), invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"), invoiceJson.getString("serialNo"))},TIMEOUT)==1){
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
                        dynamicObject.set("eafc_billid", invoiceJson.get("invoiceId"));
                        dynamicObject.set("eafc_business", invoiceJson.get("business"));
                        dynamicObject.set("eafc_arcorg", invoiceJson.get("arcOrgId"));
                        dynamicObject.set("eafc_general_org", invoiceJson.get("generalOrg"));
                        dynamicObject.set("org", invoiceJson.get("orgId"));
                        dynamicObject.set("eafc_book_type", invoiceJson.get("bookType"));
                        dynamicObject.set("eafc_batch_num", invoiceJson.get("batchNumber"));
                        dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(invoiceJson.get("period") + ""));
                        dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(invoiceJson.get("period") + ""));
                        // File code and sign are copied from the stored invoice only when the id
                        // is positive; unsaved invoices carry 0.
                        if (invoiceJson.getLongValue("invoiceId") > 0) {
                            DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", invoiceJson.getLong("invoiceId"))});
                            if (null != invoiceObj) {
                                dynamicObject.set("eafc_file_code", invoiceObj.get("eafc_file_code"));
                                dynamicObject.set("eafc_file_sign", invoiceObj.get("eafc_file_sign"));
                            }
                        }
                        dynamicObject.set("eafc_source_system", invoiceJson.get("sourceSystem"));
                        // An empty logString gives status 2. Any text gives status 3, with the
                        // main file marked as different.
                        if (StringUtil.isEmpty(invoiceJson.get("logString"))) {
                            dynamicObject.set("eafc_status", "2");
                        } else {
                            dynamicObject.set("eafc_status", "3");
                            dynamicObject.set("eafc_main_differ", 1);
                        }
                        dynamicObject.set("eafc_type", "1");
                        dynamicObject.set("fpy_desc_tag",StringUtil.isEmpty(invoiceJson.get("logString")) ? "" : invoiceJson.get("logString"));
                        dynamicObject.set("fpy_desc", dynamicObject.getString("fpy_desc_tag").length() <= 100 ? dynamicObject.getString("fpy_desc_tag") : dynamicObject.getString("fpy_desc_tag").substring(0,100) + "...");
                        dynamicObject.set("eafc_creator", invoiceJson.get("archiveUser"));
                        dynamicObject.set("createtime", new Date());
                        dynamicObject.set("eafc_uniqueid", invoiceJson.getString("serialNo"));
                        detailLogs.add(dynamicObject);
                    }else{
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_detail_log"
                                , new QFilter[]{
                                        new QFilter("eafc_batch_num", "=", invoiceJson.get("batchNumber")),
                                        new QFilter("eafc_uniqueid", "=", invoiceJson.get("serialNo"))});
                        // Only an existing log in status VAR_3 is changed. A further failure
                        // appends its text; a success moves it to VAR_2 and clears the difference
                        // and the text. Logs in other statuses are left as they are, and so is the
                        // case where no log is found.
                        if (dynamicObject != null) {
                            String oldStatus = dynamicObject.getString("eafc_status");
                            String newStatus = StringUtil.isEmpty(invoiceJson.get("logString")) ? EafcArchiveDetailLogConstant.Status.VAR_2.getValue() : EafcArchiveDetailLogConstant.Status.VAR_3.getValue();
                            if(EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(oldStatus)){
                                if(EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(newStatus)){
                                    dynamicObject.set("fpy_desc_tag",dynamicObject.getString("fpy_desc_tag") + invoiceJson.get("logString"));
                                    dynamicObject.set("fpy_desc", dynamicObject.getString("fpy_desc_tag").length() <= 100 ? dynamicObject.getString("fpy_desc_tag") : dynamicObject.getString("fpy_desc_tag").substring(0,100) + "...");
                                }else{
                                    if (invoiceJson.getLongValue("invoiceId") > 0) {
                                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", invoiceJson.getLong("invoiceId"))});
                                        if (null != invoiceObj) {
                                            dynamicObject.set("eafc_file_code", invoiceObj.get("eafc_file_code"));
                                            dynamicObject.set("eafc_file_sign", invoiceObj.get("eafc_file_sign"));
                                        }
                                    }
                                    dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_2.getValue());
                                    dynamicObject.set("eafc_main_differ", 0);
                                    dynamicObject.set("fpy_desc_tag", "");
                                    dynamicObject.set("fpy_desc", "");
                                }
                                updateDetailLogs.add(dynamicObject);
                            }
                        }
                    }
                }
            // New logs go through saveOperate and changed ones through update.
            if(detailLogs.size()>0) {
                SaveServiceHelper.saveOperate("eafc_archive_detail_log", detailLogs.toArray(new DynamicObject[0]), OperateOption.create());
            }
            if(updateDetailLogs.size()>0) {
                SaveServiceHelper.update(updateDetailLogs.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            LOGGER.error("保存发票详细日志失败", e);
        }
    }

    /**
     * Copies XML values onto every property of the object that fieldRelation maps to a key present
     * in xmlDataMap; fieldRelation maps property name to XML key. Values are converted according
     * to the property type.
     */
    public void setDynamicObjectProperty(DynamicObject dynamicObject, Map<String, Object> xmlDataMap, Map<String, String> fieldRelation) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            if (xmlDataMap.containsKey(fieldRelation.get(prop.getName()))) {
                if (prop.getName().equals("eafc_volume_relationid") || prop.getName().equals("eafc_volume") || prop.getName().equals("eafc_volume_serial_no")) {
                    // 凭证(票据)盒与所属案卷相关字段不覆盖
                } else if (prop instanceof DateTimeProp) {
                    dynamicObject.set(prop.getName(), DateUtils.parseDate(xmlDataMap.get(fieldRelation.get(prop.getName()))));
                } else if (prop instanceof DecimalProp) {
                    // Decimal text is parsed with DecimalFormat in the default locale, so grouping
                    // separators are accepted (1,234.5 gives 1234.5) and trailing non-numeric text
                    // is ignored. Unparseable text is logged and the property keeps its old value;
                    // an empty value sets 0.
                    if (StringUtil.isNotEmpty(xmlDataMap.get(fieldRelation.get(prop.getName())))) {
                        try {
                            dynamicObject.set(prop.getName(), new DecimalFormat().parse(xmlDataMap.get(fieldRelation.get(prop.getName())).toString()).doubleValue());
                        } catch (ParseException e) {
                            LOGGER.error("DecimalFormat().parse error," + fieldRelation.get(prop.getName()) + ":" + xmlDataMap.get(fieldRelation.get(prop.getName())), e);
                        }
                    } else {
                        dynamicObject.set(prop.getName(), new BigDecimal(0));
                    }
                } else {
                    dynamicObject.set(prop.getName(), xmlDataMap.get(fieldRelation.get(prop.getName())));
                }
            }
        }
        // The period fields are rewritten from the raw period at the end, overriding any mapped
        // value.
        if (StringUtil.isNotEmpty(xmlDataMap.get("period"))) {
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(xmlDataMap.get("period") + ""));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(xmlDataMap.get("period") + ""));
        }
    }

    /**
     * Replaces a currency code or name in xmlDataMap with the id of the matching bd_currency row,
     * matching on number or name after upper-casing (cny becomes CNY). Unknown values stay as
     * given.
     */
    public void setCurrency(Map<String, Object> xmlDataMap) {
        if (xmlDataMap.get("currency") != null && StringUtil.isNotBlank(xmlDataMap.get("currency").toString())) {
            String currency = xmlDataMap.get("currency").toString().toUpperCase();
            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
            if (currencyObject != null) {
                xmlDataMap.put("currency", currencyObject.get("id"));
            }
        }
    }

    /**
     * Reads unified_access_switch from the global parameters through the cached loader. With no
     * row it returns "2", so document uploads happen only when the stored value is "1".
     */
    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }

    /**
     * Resolves the category object for a business type under the default category scheme of the
     * given org and book type.
     */
    protected DynamicObject getCategoryDyObj(Long orgId, Long bookTypeId, Long businessTypeId) {
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(orgId, bookTypeId);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        DynamicObject categoryDyObj = categoryScheme.getCategoryDyObjByBusId(businessTypeId);
        return categoryDyObj;
    }

    /**
     * Joins every error or validation message of the operation result with commas; with none, it
     * returns an empty string.
     */
    protected String getErrorInfo(OperationResult result) {
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        String errMsg = "";
        if (validateInfos.size() > 0) {
            List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
            errMsg = StringUtil.join(collect, ",");
        }
        return errMsg;
    }

    /**
     * True when the header carries a non-blank print template number.
     */
    protected boolean isPrintTpl(XmlHeaderDTO xmlHeaderDTO) {
        return StringUtil.isNotBlank(xmlHeaderDTO.getPrinttplnumber());
    }

    /**
     * A blank string parses as 0. Other text is parsed like the decimal fields in
     * setDynamicObjectProperty, and unparseable text throws ParseException.
     */
    protected double strToDouble(String str) throws ParseException {
        return new DecimalFormat().parse(StringUtil.defaultIfBlank(str, "0")).doubleValue();
    }

    /**
     * Finds the upload record for a file name in this batch. The first query also requires the
     * business type; if it finds nothing, the second searches all business types of the batch.
     * Returns null when neither query matches.
     */
    private DynamicObject queryUploadAttachment(Map<String, Object> paramMap, String fileName) {
        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                .and("eafc_businesstype", "=", ((BusinessTypeDto) paramMap.get("businessTypeDto")).getBusinessType() + "")
                .and("eafc_filename", "=", fileName);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter.toArray());
        if (dynamicObject == null) {
            QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                    .and("eafc_filename", "=", fileName);
            dynamicObject = QueryServiceHelper.queryOne("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter1.toArray());
        }
        return dynamicObject;
    }

    /**
     * Matches eafc_period_new against the period as normalised by PeriodUtils.formatPeriodNew, the
     * same form saveDetailLog stores.
     */
    protected QFilter getPeriodFilter(String period) {
        return new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(period));
    }

    /**
     * Returns the imagenumber of the first image entry only, whether image is an array or a single
     * object; anything else gives an empty string.
     */
    public String getImageNos(Object imageListData){
        if (StringUtil.isEmpty(imageListData)) {
            return "";
        }
        JSONObject imageListJsonObject = JSON.parseObject(JSON.toJSONString(imageListData));
        if (StringUtil.isNotEmpty(imageListJsonObject) && imageListJsonObject.containsKey("image")) {
            if (imageListJsonObject.get("image") instanceof JSONArray) {
                JSONArray image = JSONObject.parseArray(imageListJsonObject.get("image").toString());
                return image.getJSONObject(0).getString("imagenumber");
            } else if (imageListJsonObject.get("image") instanceof JSONObject){
                JSONObject jsonObject= JSONObject.parseObject(JSON.toJSONString(imageListJsonObject.get("image")));
                return jsonObject.getString("imagenumber");
            }
        }
        return "";
    }

    /**
     * 同步影像信息
     * @param billObj 单据对象
     * @param typeDto 业务类型
     * @param logString 日志
     */
    public void synByImageNo(DynamicObject billObj,BusinessTypeDto typeDto,StringBuilder logString){
        // Pulls image data for the bill's scan number and applies it in order: log the call, add
        // covers, add attachments, add invoices, then try to box the bill. A missing bill or scan
        // number, a failing service call or a failed log step ends it early.
        if(billObj==null ){
            return;
        }
        String imageNo=billObj.getString("eafc_scanbillno");
        if(StringUtils.isEmpty(imageNo)){
            LOGGER.info("synByImageNo 影像编码为空，id={}",billObj.getLong("id"));
            return ;
        }
        JSONObject paramjson=new JSONObject();
        paramjson.put("billImageNo",imageNo);
        LOGGER.info("开始同步影像信息,影像编号:{}",imageNo);
        JSONObject jsonResult = null;
        try {
            // The image service is called across services. Any exception is treated as the service
            // being unavailable, and the sync stops without a log row.
            jsonResult = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bds", "YXZSService", "queryImage", new Object[]{paramjson});
        } catch (Exception e) {
            LOGGER.info("同步影像失败，请确认影像服务是否已经开启,{}",e);
            return ;
        }
        LOGGER.info("同步影像结束,返回:{}",jsonResult);
        // saveImageSynLog returns false for an error code, for empty data or for its own failure.
        // That also stops the sync before anything is attached.
        boolean isSuccess = saveImageSynLog(jsonResult, billObj, typeDto);
        if(!isSuccess){
            return;
        }
        JSONObject synData=jsonResult.getJSONObject("data");
        JSONArray attachments= synData .getJSONArray("attachment");
        JSONArray covers= synData.getJSONArray("cover");
        // Covers are appended before attachments, so on a bill with no file rows the first cover
        // becomes the main file. Each call that has data saves the bill.
        appendAttachInfo(billObj,covers,"0",logString);
        appendAttachInfo(billObj,attachments,"2",logString);
        JSONArray paperInvoice=synData.getJSONArray("paperInvoice");//纸质发票
        JSONArray electricInvoice=synData.getJSONArray("electronicInvoice");//电子发票
        // Paper and electronic invoices are merged into one array for appendInvoiceInfo.
        JSONArray invoiceArray=new JSONArray();
        if(paperInvoice!=null &&!paperInvoice.isEmpty()){
            invoiceArray.addAll(paperInvoice);
        }
        if(electricInvoice!=null &&!electricInvoice.isEmpty()){
            invoiceArray.addAll(electricInvoice);
        }
        if(!invoiceArray.isEmpty()){
            appendInvoiceInfo(billObj,invoiceArray,typeDto);
        }

        //自动装盒
        receiveBox(jsonResult);
    }

    /**
     * Fetches the scan file list for the bill's scan number through AwsInvoiceUtil and resolves a
     * URL for each file. Files with a URL go to appendAwsAttachInfo, and those without one are
     * noted in logString. An empty list ends the method after an error log.
     */
    public void synAwsYXByImageNo(DynamicObject billObj,StringBuilder logString){
        if(billObj==null ){
            return;
        }
        String scanBillNo=billObj.getString("eafc_scanbillno");
        if(StringUtils.isEmpty(scanBillNo)){
            return ;
        }
        LOGGER.info("synAwsYXByImageNo scanBillNo={}",scanBillNo);
        List<ScanBillInfo> scanBillInfoList = AwsInvoiceUtil.getScanBillInfo(scanBillNo);
        if(CollectionUtils.isEmpty(scanBillInfoList)) {
            LOGGER.error("synAwsYXByImageNo 获取影像信息失败");
            return;
        }

        List<ScanBillInfo> addList = new ArrayList<>();
        Long startTime = System.currentTimeMillis();
        for(ScanBillInfo scanBillInfo: scanBillInfoList){
            String fileId = scanBillInfo.getFileId();
            String fileName = scanBillInfo.getFileName();
            Integer fileType = scanBillInfo.getFfileType();
            Integer scanType = scanBillInfo.getFscanType();
            String fileUrl = AwsInvoiceUtil.getScanFile(fileId, fileName, fileType, scanType, scanBillNo);
            if(StringUtils.isEmpty(fileUrl)) {
                logString.append("aws影像附件获取失败:").append(fileName).append(";");
                continue;
            }
            scanBillInfo.setFileUrl(fileUrl);
            addList.add(scanBillInfo);
        }
        LOGGER.info("synAwsYXByImageNo 下载aws影像文件 耗时={}", (System.currentTimeMillis() - startTime));
        appendAwsAttachInfo(billObj,addList);
    }

    /**
     * 影像返回发票数据处理
     * @param billObj 归档单据对象
     * @param invoiceArray  影像返回的发票json数组
     */
    public void appendInvoiceInfo(DynamicObject billObj, JSONArray invoiceArray,BusinessTypeDto typeDto){
        // Saves each invoice from the image data, links it to the bill and marks it as checked.
        // Link rows and invoices are saved in batches after the loop, followed by the detail logs.
        InvoiceSaveService invoiceSaveService=new InvoiceSaveService();
        if(invoiceArray==null ||invoiceArray.isEmpty()){//影像无发票数据
            return ;
        }
        JSONObject collectParam=new JSONObject();
        Long orgId =billObj.getDynamicObject("org").getLong("id");
        collectParam.put("orgId",orgId);
        collectParam.put("bookType",billObj.getDynamicObject("eafc_book_type").getLong("id"));
        // The archive org is reloaded from the bill. If the load returns null, the default archive
        // org of the bill's org is looked up for collectParam instead.
        DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle(billObj.getDynamicObject("eafc_arcorg").get("id"),"eafc_arc_org");
        if (arcOrg != null) {
            collectParam.put("arcorg", arcOrg.getLong("id"));
        } else {
            DynamicObject arcorgObj = PageUtils.getArcorgByOrg(orgId);
            if(arcorgObj!=null){
                collectParam.put("arcorg", arcorgObj.getLong("id"));
            }
        }

        List<DynamicObject> saveInvoiceBillRelations = new ArrayList<>();
        List<DynamicObject> updateInvoiceBillRelations = new ArrayList<>();
        List<DynamicObject> invoices= new ArrayList<>(invoiceArray.size());
        List<JSONObject> invoiceJsons = Lists.newArrayList();
        for(int i=0;i<invoiceArray.size();i++){
            JSONObject invoicejson=invoiceArray.getJSONObject(i);
            if(invoicejson==null||invoicejson.isEmpty()){
                continue;
            }
            invoicejson.put("orgId",billObj.get("org"));
            // The general org is looked up once per invoice from the loaded archive org.
            DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
            invoicejson.put("arcOrgId", arcOrg.get("id"));
            invoicejson.put("generalOrg", generalOrg);
            invoicejson.put("bookType", billObj.get("eafc_book_type"));
            invoicejson.put("business", VolumeUtil.getBusinessIdByNumber("FP").get(0));
            invoicejson.put("period", billObj.get("eafc_period"));
            invoicejson.put("batchNumber", billObj.get("eafc_batchnum"));
            invoicejson.put("baseDataField",VolumeUtil.getBusinessIdByNumber("PZ"));
            invoicejson.put("sourceSystem","发票云");
            invoicejson.put("archiveUser", billObj.get("eafc_archive_user"));
            invoicejson.put("fileSource", "1");
            invoicejson.put("fileLabel", invoicejson.getString("fileLabels"));
            setInvoiceDefaultParam(invoicejson);

            // The type code from the image data is mapped to this system's invoice type id before
            // saving.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoicejson.getString("invoiceType"));
            invoicejson.put("invoiceType", invoiceType);

            // Remote files are copied locally first. An empty downloadUrl afterwards marks the
            // invoice with a failure text, which saveInvoiceDetailLog turns into status 3.
            reDownloadInvoice(invoicejson);
            if(StringUtil.isEmpty(invoicejson.getString("downloadUrl"))){
                invoicejson.put("logString","下载星瀚影像发票文件失败");
            }
            //保存发票信息
            Object invoiceId=null;
            try {
                // A save failure sets the same failure text and leaves invoiceId null. The invoice
                // is still logged with id 0 but gets no link and no status update.
                invoiceId = invoiceSaveService.saveInsideInvoice(invoicejson,collectParam,true,true);
            }catch (Exception e){
                invoicejson.put("logString","下载星瀚影像发票文件失败");
                LOGGER.error("appendInvoiceInfo 保存发票信息异常，invoiceNo={}",invoicejson==null?"":invoicejson.getString("invoiceNo"),e);
            }
            invoicejson.put("invoiceId", invoiceId!=null?invoiceId:0L);
            invoiceJsons.add(invoicejson);

            if(invoiceId==null){
                continue;
            }
            //保存关联关系
             DynamicObject billInvoiceObj = null;
            // PZ bills link through eafc_voucher_invoice by voucher id; every other type links
            // through eafc_bill_invoice by bill id.
            if ("PZ".equals(typeDto.getNumber())) {
                billInvoiceObj =BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice",
                        new QFilter("eafc_voucherid", "=", billObj.getPkValue())
                                .and(new QFilter("eafc_invoiceid", "=", invoiceId)).toArray());
                if(null  == billInvoiceObj ){
                    billInvoiceObj  = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                    billInvoiceObj.set("eafc_voucherid",billObj.getPkValue()) ;
                    saveInvoiceBillRelations.add(billInvoiceObj);
                }else{
                    updateInvoiceBillRelations.add(billInvoiceObj);
                }
            } else{
                billInvoiceObj =BusinessDataServiceHelper.loadSingle("eafc_bill_invoice",
                        new QFilter("eafc_billid", "=", billObj.getPkValue())
                                .and(new QFilter("eafc_invoiceid", "=", invoiceId)).toArray());
                if(null  == billInvoiceObj ){
                    billInvoiceObj  = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                    billInvoiceObj.set("eafc_billid",billObj.getPkValue());
                    saveInvoiceBillRelations.add(billInvoiceObj);
                }else{
                    updateInvoiceBillRelations.add(billInvoiceObj);
                }
            }
            if(null  != billInvoiceObj  ){
                billInvoiceObj.set("eafc_invoiceid",invoiceId);
                billInvoiceObj.set("eafc_source_system",billObj.get("eafc_source_system"));
            }
            //更新发票查验状态

           DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceId,"eafc_invoice");
           invoiceObj.set("eafc_data_stauts","3");
           invoiceObj.set("eafc_check_result","");
           invoices.add(invoiceObj);
        }
        if (!saveInvoiceBillRelations.isEmpty()) {
            SaveServiceHelper.save(saveInvoiceBillRelations.toArray(new DynamicObject[0]));
        }
        if (!updateInvoiceBillRelations.isEmpty()) {
            SaveServiceHelper.save(updateInvoiceBillRelations.toArray(new DynamicObject[0]));
        }
        if(!invoices.isEmpty()){
            SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        }
        if (!invoiceJsons.isEmpty()) {
            saveInvoiceDetailLog(invoiceJsons);
        }
    }


    /**
     * Copies the invoice file and its snapshot into the bds_invoice directory, then rewrites
     * downloadUrl, snapshotUrl and fileName to point at the local copies.
     */
    private void reDownloadInvoice(JSONObject invoiceJson){
        //重新下载一份发票文件
        String relativePath= EafcUtil.getInvoiceDir("bds_invoice");
        String downloadUrl=invoiceJson.getString("downloadUrl");
        String snapshotUrl=invoiceJson.getString("snapshotUrl");
        String fileName=getInvoiceFileName(invoiceJson.getString("originalFileName"),invoiceJson.getString("invoiceCode"),invoiceJson.getString("invoiceNo"),invoiceJson.getString("serialNo"));
        if (StringUtil.isNotEmpty(downloadUrl)) {
            LOGGER.info("开始下载星瀚影像发票文件,下载地址:{}", downloadUrl);
            // XML-escaped ampersands in the URL are turned back into & before downloading.
            downloadUrl = downloadUrl.replaceAll("&amp;", "&");
            //如果原始文件带有文件后缀，那么在这里截取，如果不带，默认为空
            String fileType = null;
            if (StringUtil.isNotEmpty(invoiceJson.getString("originalFileName"))) {
                fileType = StringUtil.substringAfterLast(invoiceJson.getString("originalFileName"), '.');
            }
            try {
                // download returns the stored URL and the extension joined by the last ";":
                // url;pdf gives downloadUrl url and fileName name.pdf. A snapshot that is empty or
                // equal to the original URL is pointed at the same copy.
                String download = invoiceService.download(downloadUrl,fileName,relativePath,fileType);
                invoiceJson.put("downloadUrl", StringUtil.substringBeforeLast(download, ";"));
                invoiceJson.put("fileName", fileName + "."+StringUtil.substringAfterLast(download, ";"));
                if(StringUtil.isEmpty(snapshotUrl)||snapshotUrl.equals(downloadUrl)) {
                    invoiceJson.put("snapshotUrl", invoiceJson.getString("downloadUrl"));
                }
            } catch (Exception e) {
                LOGGER.error("下载星瀚影像发票文件失败",e);
                // A failed download clears downloadUrl and fileName, which appendInvoiceInfo
                // reports as a failure.
                invoiceJson.put("downloadUrl", "");
                invoiceJson.put("fileName", "");
            }
        }
        if (StringUtil.isNotEmpty(snapshotUrl)) {
            // A snapshot URL equal to the download URL was already handled above, so it is not
            // fetched a second time.
            if(snapshotUrl.equals(downloadUrl)){
                return ;
            }
            LOGGER.info("开始下载星瀚影像发票快照文件,下载地址:{}", snapshotUrl);
            try {
                // The snapshot is saved under the same name plus 快照. If the main file is missing,
                // the snapshot copy becomes downloadUrl and sets the file name.
                String snapshot = invoiceService.download(snapshotUrl, fileName+"快照", relativePath, null);
                invoiceJson.put("snapshotUrl", StringUtil.substringBeforeLast(snapshot, ";"));
                if(StringUtil.isEmpty(invoiceJson.getString("downloadUrl"))) {
                    invoiceJson.put("downloadUrl", invoiceJson.getString("snapshotUrl"));
                    invoiceJson.put("fileName", fileName + "." + StringUtil.substringAfterLast(snapshot, ";"));
                }
            } catch (Exception e) {
                LOGGER.error("下载星瀚影像发票快照文件失败",e);
                invoiceJson.put("snapshotUrl", "");
            }
        }
    }

    /**
     * Copies an image attachment into the bds_attachment directory and returns the new URL, or
     * null on any error so that appendAttachInfo can skip the file.
     */
    private String reDownloadAttachment(String attachUrl,String fileName){
        try {
            String relativePath= EafcUtil.getInvoiceDir("bds_attachment");
             return invoiceService.downloadAttachment(attachUrl,fileName,relativePath);

        } catch (Exception e) {
            LOGGER.error("下载星瀚影像附件文件失败",e);
            return null;
        }
    }

    /**
     * Builds the extension-less name for the local copy: original scan.01.pdf gives scan.01, and a
     * name without a dot is kept whole. With no original name it uses code_number when both are
     * present, else the serial number, else a random UUID.
     */
    private String getInvoiceFileName(String originalFileName ,String invoiceCode,String invoiceNo,String serialNo){
        if(StringUtils.isEmpty(originalFileName)){
            if(StringUtil.isNotEmpty(invoiceCode)&& StringUtil.isNotEmpty(invoiceNo)){
                return invoiceCode  +  "_"  +  invoiceNo;
            }
            if (StringUtil.isNotEmpty(serialNo)) {
                return serialNo;
            }else {
                return UUID.randomUuid();
            }
        }
        int lastDotIndex = originalFileName.lastIndexOf('.');
        if(lastDotIndex!=-1){
            return originalFileName.substring(0,lastDotIndex);
        }
        return originalFileName;
    }

    /**
     * 保存影像返回信息
     * @param synResult
     * @param billObj
     * @param typeDto
     */
    private boolean saveImageSynLog(JSONObject synResult, DynamicObject billObj, BusinessTypeDto typeDto){
        // Writes one eafc_image_syn_log row per call, unless building the row throws, and returns
        // whether the sync may go on.
        try {
            DynamicObject imageSynLog = BusinessDataServiceHelper.newDynamicObject("eafc_image_syn_log");
            imageSynLog.set("eafc_call_type", "2");
            imageSynLog.set("creator",RequestContext.get().getUserId());
            DynamicObject arcOrg = billObj.getDynamicObject("eafc_arcorg");
            Long currentOrgId = RequestContext.get().getOrgId();
            if (arcOrg != null) {
                imageSynLog.set("eafc_arcorg", arcOrg);
            } else {
                imageSynLog.set("eafc_arcorg", PageUtils.getArcorgByOrg(currentOrgId));
            }
            DynamicObject org = billObj.getDynamicObject("org");
            if (org != null) {
                imageSynLog.set("org", org);
            } else {
                imageSynLog.set("org", currentOrgId);
            }
            imageSynLog.set("createtime", new Date());
            imageSynLog.set("modifytime", new Date());
            imageSynLog.set("eafc_system_name", billObj.getString("eafc_source_system"));
            //不同的单据，获取不同的单据编号
            String billNo = "";
            // PZ bills log their primary key as the bill number; other types log their
            // eafc_billno.
            if ("PZ".equals(typeDto.getNumber())) {
                billNo = billObj.getPkValue() +"";
            } else{
                billNo = billObj.getString("eafc_billno");
            }
            imageSynLog.set("billno", billNo);
            imageSynLog.set("eafc_image_no", billObj.getString("eafc_scanbillno"));
            imageSynLog.set("billstatus", "1");
            imageSynLog.set("eafc_attach_num", 0);
            imageSynLog.set("eafc_invoice_num", 0);
            // A null result, or an error code other than 0000, is saved as failed (billstatus 0)
            // with the returned description or a fixed message.
            if(synResult==null||!"0000".equals(synResult.getString("errcode"))){//调用影像接口异常或业务异常
                imageSynLog.set("billstatus", "0");
                if (synResult == null) {
                    imageSynLog.set("eafc_call_result", "影像接口调用失败");
                } else {
                    imageSynLog.set("eafc_call_result",  synResult.getString("description"));
                }
                SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
                return false;
            }
            JSONObject data = synResult.getJSONObject("data");
            if(data==null||data.isEmpty()){
                imageSynLog.set("billstatus", "0");
                imageSynLog.set("eafc_call_result", "接口返回数据为空");
                SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
                return false;
            }
            JSONArray attachArrays =data.getJSONArray("attachment");
            JSONArray paperInvoiceArrays = data.getJSONArray("paperInvoice");
            JSONArray electronicInvoiceArrays = data.getJSONArray("electronicInvoice");
            if (attachArrays != null && !attachArrays.isEmpty()) {
                imageSynLog.set("eafc_attach_num",attachArrays.size());
            }
            // The invoice count adds paper and electronic invoices: 2 paper and 3 electronic give
            // 5.
            int invoiceNum = 0;
            if (paperInvoiceArrays != null && !paperInvoiceArrays.isEmpty()) {
                invoiceNum = paperInvoiceArrays.size();
            }
            if (electronicInvoiceArrays != null && !electronicInvoiceArrays.isEmpty()) {
                invoiceNum = invoiceNum + electronicInvoiceArrays.size();
            }
            imageSynLog.set("eafc_call_result", synResult.getString("description"));
            imageSynLog.set("eafc_invoice_num", invoiceNum);

            SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
            return true;
        } catch (Exception e) {
            LOGGER.error("saveImageSynLog error", e);
            return false;
        }
    }

    /**
     * Returns true when this document was already seen in the batch. The batch's cache set is kept
     * for TIMEOUT, and a return of 0 from addToSet is treated as a repeat.
     */
    protected boolean checkRepeat(Map<String, Object> xmlDataMap, Map<String, Object> paramMap) {
        String key = "archive_repeat_" + paramMap.get("batchNumber");
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        if ("PZ".equals(typeDto.getNumber())) {
            // For PZ, a repeat is either the billid or the combination of archive org, book type,
            // period, voucher type and number already being in the set. When the billid is a
            // repeat, the second member is not added, because || short-circuits.
            return CacheHelper.addToSet(CacheDbEnum.EAFC,key,new String[]{xmlDataMap.get("billid") + ""},TIMEOUT) == 0 || CacheHelper.addToSet(CacheDbEnum.EAFC,key,new String[]{String.format("%s_%s_%s_%s_%s", paramMap.get("arcOrgId"), paramMap.get("bookType"), xmlDataMap.get("period"), xmlDataMap.get("vouchertype"), xmlDataMap.get("vouchernum"))},TIMEOUT) == 0 ;
        } else if ("HD".equals(typeDto.getNumber())) {
            // HD, and every other type below, check the billid alone.
            return CacheHelper.addToSet(CacheDbEnum.EAFC,key,new String[]{xmlDataMap.get("billid") + ""},TIMEOUT) == 0;
        }
        return CacheHelper.addToSet(CacheDbEnum.EAFC,key,new String[]{xmlDataMap.get("billid") + ""},TIMEOUT) == 0 ;
    }

    /**
     * Shared by both lookup paths of insertExpenseInvoice. Each invoice gets the common fields,
     * the fixed source label and sourceInOut 1, joins the log list and is then linked, so one
     * whose link fails is still logged. New and existing link rows, and then the logs, are saved
     * after the loop.
     */
    private void handleInvoice(JSONArray invoiceArray, Map<String, Object> xmlDataMap, Map<String, Object> paramMap, BusinessTypeDto typeDto, StringBuilder logString) {
        List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
        List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
        List<JSONObject> invoiceJsons = Lists.newArrayList();
        invoiceArray.forEach(o -> {
            JSONObject invoiceJson = (JSONObject) o;
            try {
                setInvoiceCommonParam(invoiceJson,xmlDataMap,paramMap);
                invoiceJson.put("sourceSystem","发票云");
                invoiceJson.put("sourceInOut", "1");
                invoiceJsons.add(invoiceJson);
                createInvoiceRelation(invoiceJson,typeDto,xmlDataMap,saveDynamicObjects,updateDynamicObjects);
            } catch (Exception ex) {
                LOGGER.error(typeDto.getName() + "保存关联关系出错", ex);
                logString.append("关联发票失败");
                if (StringUtil.isNotBlank(invoiceJson.getString("serialNo"))) {
                    logString.append(",流水号:" + invoiceJson.getString("serialNo"));
                }
                if (StringUtil.isNotBlank(invoiceJson.getString("invoiceNo"))) {
                    logString.append(",发票号码:" + invoiceJson.getString("invoiceNo"));
                }
                if (StringUtil.isNotBlank(invoiceJson.getString("invoiceCode"))) {
                    logString.append(",发票代码:" + invoiceJson.getString("invoiceCode"));
                }
            }
        });
        if (!saveDynamicObjects.isEmpty()) {
            SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[0]));
        }
        if (!updateDynamicObjects.isEmpty()) {
            SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[0]));
        }
        if (!invoiceJsons.isEmpty()) {
            saveInvoiceDetailLog(invoiceJsons);
        }
    }

    /**
     * Boxing after image sync for the DY category. All four settings must match (image status 0,
     * receive box true, aggregation level 2, single-box paper management true), otherwise nothing
     * happens.
     */
    private void receiveBox(JSONObject jsonResult) {
        try {
            DynamicObject categoryDy = BusinessDataServiceHelper.loadSingle("eafc_category_edit",
                    new QFilter[]{new QFilter("eafc_category_code", "=", "DY")});
            String eafcImageStatus = ConfigHelper.getValue("eafc_image_status");  //影像状态
            String eafcReceiveBox = ConfigHelper.getValue("eafc_receive_box");    //电子凭证收单机自动装盒
            String aggregationLevel = categoryDy.getString("eafc_aggregation_level_g");   //聚合规则
            String paperManage = categoryDy.getString("eafc_is_alone_box");               //纸质凭证单盒管理

            LOGGER.info("收单机配置项：eafc_image_status={}, eafc_receive_box={}, eafc_aggregation_level_g={}, eafc_is_alone_box={}",
                    eafcImageStatus, eafcReceiveBox, aggregationLevel, paperManage);
            if (!"0".equals(eafcImageStatus) || !"true".equals(eafcReceiveBox) ||
                    !"2".equals(aggregationLevel) || !"true".equals(paperManage)) {
                return ;
            }

            // The box number and the scan number both come from the image data; a blank box number
            // stops here.
            String receiveBoxNum = jsonResult.getJSONObject("data").getString("receiveBoxNum");
            LOGGER.info("开始自动装盒, 盒号：{}", receiveBoxNum);
            if (StringUtils.isBlank(receiveBoxNum)) {
                return ;
            }
            IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();

            // 盒号存在, 凭证已装盒，凭证未装盒
            DynamicObject boxObj = BusinessDataServiceHelper.loadSingle("eafc_voucher_soft_box", new QFilter[]{
                    new QFilter("eafc_box_num", "=", receiveBoxNum)
            });
            DynamicObject scanBillObj = BusinessDataServiceHelper.loadSingle("eafc_bill", new QFilter[]{
                    new QFilter("eafc_scanbillno", "=", jsonResult.getJSONObject("data").getString("imageNo"))
            });
            LOGGER.info("开始装盒, 盒子{}, 影像单据{}", boxObj, scanBillObj);

            // A bill whose eafc_box is set to anything other than 0 already belongs to a box and
            // is left alone.
            if (StringUtil.isNotEmpty(scanBillObj.getString("eafc_box")) && !"0".equals(scanBillObj.getString("eafc_box"))) {
                return ;
            }
            if (null != boxObj && null != boxObj.get("id")){
                String boxStatus = boxObj.getString("eafc_box_status");

                // 盒子存在, 并且已上架, 将影像单据转入库房待整理文件
                if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(boxStatus)) {
                    LOGGER.info("盒子{}已上架, 影像单据{}转入库房待整理文件", receiveBoxNum, scanBillObj.getString("eafc_scanbillno"));
                    scanBillObj.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                    VolumeUtil.syncBaseBillData(scanBillObj);
                    return;
                }
                // 盒子存在, 并且未上架, 加入到盒子
                if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue().equals(boxStatus)) {
                    LOGGER.info("盒子{}未上架, 影像单据{}准备自动装盒", receiveBoxNum, scanBillObj.getString("eafc_scanbillno"));

                    boxService.loadFileIntoBox(boxObj.getPkValue(), new Object[]{scanBillObj.getPkValue()}, false, false);
                    DynamicObject box = BusinessDataServiceHelper.loadSingle(boxObj.getPkValue(), "eafc_voucher_soft_box");
                    box.set("eafc_box_source", EafcVoucherSoftBoxConstant.BoxSource.VAR_1.getValue());
                    SaveServiceHelper.update(box);
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(scanBillObj.getPkValue(), "eafc_bill");
                    bill.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                    VolumeUtil.syncBaseBillData(bill);
                    return;
                }
            }
            // Reached when no box has this number or its status is neither value, so a new box
            // with the same number is created through the save operation.
            LOGGER.info("新增盒{}", receiveBoxNum);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
            dynamicObject.set("eafc_box_num", receiveBoxNum);
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "eafc_voucher_soft_box", new DynamicObject[]{dynamicObject});
            if (operationResult.isSuccess()) {
                LOGGER.info("新增盒成功, id={}", operationResult.getSuccessPkIds().get(0));
                // The new box takes the bill and is then reloaded and given storage status 1 and
                // the same source value. A failed save is only logged.
                boxService.loadFileIntoBox(operationResult.getSuccessPkIds().get(0), new Object[]{scanBillObj.getPkValue()}, false, false);
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(scanBillObj.getPkValue(), "eafc_bill");
                bill.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                VolumeUtil.syncBaseBillData(bill);
                DynamicObject newBox = BusinessDataServiceHelper.loadSingle(operationResult.getSuccessPkIds().get(0), EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
                newBox.set("fpy_storage_status", "1"); //自动添加上架状态
                newBox.set("eafc_box_source", EafcVoucherSoftBoxConstant.BoxSource.VAR_1.getValue());  //设置盒来源-收单机
                SaveServiceHelper.update(newBox);
            } else {
                LOGGER.error("新增盒失败: {}", operationResult.getMessage());
            }
        } catch (Exception e) {
            // Any failure, including a missing DY category or scan bill, is logged here and does
            // not reach synByImageNo.
            LOGGER.error("收单机装盒失败", e);
        }
    }
}
