/*
 * Receives archive files for a batch, parses uploaded XML receipts into archive records, and
 * reverses archiving on request. upload stores each file through the attachment file service and
 * records it in eafc_upload_attachment or eafc_upload_xml. startAnalysis later reads the pending
 * XML rows of the same batch number and saves every record on per-type thread pools. When all
 * types finish, it runs updateRelation, taskEnd and afterArchived, which chains inspection, auto
 * volume, document-center sync and status updates. isRepeatArchive marks records deleted, cascades
 * through voucher, bill, bank-receipt and invoice links, and writes deletion logs; the batch
 * number ties upload rows, the archive log and detail logs together.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.filecenter.service.FileCenterService;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.HttpUtil;
import kd.eafc.common.util.StringUtil;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.utils.StringUtils;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.integrate.PushStatusService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.InspectConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.VolumeUtil;
import com.google.common.collect.Sets;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.UUID;
import kd.bos.orm.ORM;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.DynamicObjectUtil;
import com.google.common.base.Stopwatch;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.util.QueryUtil;
import org.apache.commons.collections4.CollectionUtils;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.bos.entity.property.EntryProp;

/**
 * Request data travels in the paramMap passed between methods, and several steps add keys to it
 * (orgId, arcOrgId, bookType, logId, rearchflag) that later steps read. The executor pools, file
 * service and caches are static and shared by every instance; only the file-center and invoice
 * service helpers are created per instance.
 */
public class FileHandleServiceImpl implements FileHandleService {

    /**
     * 日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 缓存过期时间
     */
    private static final int TIMEOUT = 24 * 3600 * 7;

    /**
     * 文件服务
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * 扩展缓存
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * 临时文件缓存
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * 识别入口线程池
     */
    private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_business_threads", "10")));

    /**
     * 更新文件状态线程池
     */
    private static final ExecutorService UPDATE_FILE_EX_SERVICE = ThreadPools.newExecutorService("updateFileStatus", Integer.valueOf(ConfigHelper.getValueIfEmpty("update_file_status_threads", "4")));

    /**
     * 凭证识别线程池
     */
    private static final ExecutorService VOUCHER_EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis-voucher", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_voucher_threads", "10")));

    /**
     * 单据识别线程池
     */
    private static final ExecutorService BILL_EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis-bill", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_bill_threads", "10")));

    /**
     * 回单识别线程池
     */
    private static final ExecutorService BANK_EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis-bank", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_bank_threads", "10")));

    /**
     * 其他识别线程池
     */
    private static final ExecutorService OTHER_EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis-other", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_other_threads", "10")));

    /**
     * 文件服务类
     */
    private FileCenterService fileCenterService = new FileCenterService();

    /**
     * 发票服务类
     */
    private InvoiceService invoiceService = new InvoiceService();

    /**
     * 来源名称转换
     */
    public static final Map<String, String> SOURCE_TRANSFER = new HashMap<String, String>() {{
        // Maps a dataSource value to the alternate source-system name that may be stored on
        // records; the in-memory source checks compare, ignoring case, against both dataSource and
        // this alias. A dataSource missing from the map yields a null alias,
        // equalsIgnoreCase(null) is false, and only the direct comparison can match: dataSource
        // integrate then matches only records whose source is integrate in some letter case.
        put("cangqiong", "苍穹");
        put("CLOUD", "苍穹");
        put("苍穹", "CLOUD");
    }};

    /**
     * 上传附件
     *
     * @param paramMap 上传参数
     * @return map
     */
    @Override
    public Map<String, Object> upload(Map<String, Object> paramMap) {
        // Returns a map with errcode and description. Any exception inside the read-and-store
        // block becomes UPLOAD_FILE_IS_FAIL carrying the exception message instead of being
        // thrown. On success the stored file URL, size and SHA-256 hash are both put into paramMap
        // and saved on the upload row.
        Map<String, Object> resultMap = new HashMap<>();
        //基础数据非空校验
        convertOrgAndBookType(paramMap);
        // Checked after the account mapping has already rewritten accountBookNo, so the mapped
        // number is what must be present. One of filebase64, filePath or file must be non-empty;
        // if several are given, filePath wins, then filebase64, then file. A null map makes the
        // mapping step throw inside its own try, which only logs, so this check then rejects it.
        if (paramMap == null || paramMap.isEmpty() || StringUtil.isEmpty(paramMap.get("accountBookNo")) || StringUtil.isEmpty(paramMap.get("period"))
            || StringUtil.isEmpty(paramMap.get("batchNumber")) || StringUtil.isEmpty(paramMap.get("businessType"))
            || StringUtil.isEmpty(paramMap.get("fileName")) || (StringUtil.isEmpty(paramMap.get("filebase64")) && StringUtil.isEmpty(paramMap.get("filePath")) && StringUtil.isEmpty(paramMap.get("file")))) {
            resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
            resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
            LOGGER.info("上传文件返回:{}", resultMap);
            return resultMap;
        }

        // Only the first upload of a batch pays for the org lookup: a successful lookup stores an
        // upload-<batchNumber> marker for TIMEOUT seconds, and later uploads within those seven
        // days skip the check. An unknown org returns DEAL_ORG_VALID_FAIL and stores no marker, so
        // the next upload of the batch checks again.
        if (StringUtil.isEmpty(CacheHelper.get(CacheDbEnum.EAFC, "upload-" + paramMap.get("batchNumber")))) {
            DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
            if (arcOrg == null) {
                resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
                LOGGER.info("上传文件返回:{}", resultMap);
                return resultMap;
            }

            CacheHelper.put(CacheDbEnum.EAFC, "upload-" + paramMap.get("batchNumber"), "1", TIMEOUT);
        }

        LOGGER.info("开始上传文件,文件名:{},批次号:{}", paramMap.get("fileName"), paramMap.get("batchNumber"));
        // 业务类型2按1处理，4按3处理
        if ("2".equals(paramMap.get("businessType").toString())) {
            // Type 2 is merged into 1 and type 4 into 3 before the archive path and the upload row
            // are built, so such files are stored and later parsed under the merged type.
            // businessType is non-empty here because the check above rejects a missing value, so
            // toString cannot fail.
            paramMap.put("businessType", "1");
        }

        if ("4".equals(paramMap.get("businessType").toString())) {
            paramMap.put("businessType", "3");
        }

        // 获取文件后缀
        String fileType = StringUtil.substringAfterLast(paramMap.get("fileName").toString(), ".");

        // Both streams are declared outside the try so the finally block can close them on every
        // exit, including the early return when the file service gives back an empty URL.
        InputStream inputStream = null;
        ByteArrayOutputStream bos = null;
        byte[] buffer;
        try {
            // 获取文件流
            if (StringUtil.isNotEmpty(paramMap.get("filePath"))) {
                // filePath has four forms, tried in this order: a temp-cache key (contains
                // configKey= and still exists), a URL starting with http that is downloaded
                // directly, a remote-tenant path carrying tenantId= and accountId=, and otherwise
                // a path inside the attachment file service.
                String filePath = paramMap.get("filePath") + "";
                LOGGER.info("开始上传文件,文件名:{},路径:{}", paramMap.get("fileName"), filePath);
                //临时文件缓存中的文件
                if (filePath.contains("configKey=") && TEMP_FILE_CACHE.exists(filePath)) {
                    // Read fully, then removed from the temp cache once the stream is closed; a
                    // second upload with the same key no longer finds it there and falls through
                    // to the later branches.
                    try (InputStream tempInputStream = TEMP_FILE_CACHE.getInputStream(filePath)) {
                        buffer = FileUtils.getByte(tempInputStream);
                    }
                    TEMP_FILE_CACHE.remove(filePath);
                } else if (filePath.startsWith("http")) {
                    // Any path starting with http is opened with java.net.URL and copied whole
                    // into memory; bos is kept in the outer variable so the finally block closes
                    // it.
                    bos = new ByteArrayOutputStream();
                    URL url = new URL(filePath);
                    DataInputStream dis = new DataInputStream(url.openStream());
                    try {
                        IOUtils.copy(dis, bos);
                    } finally {
                        dis.close();
                    }
                    buffer = bos.toByteArray();
                } else if (filePath.contains("tenantId=") && filePath.contains("accountId=")) {
                    //影像传过来别的租户id，需要查询是否在文件服务配置了数据中心和系统
                    DynamicObject fsDynamicObject = BusinessDataServiceHelper.loadSingle("eafc_im_fs",
                            new QFilter[]{
                                    // 类型为苍穹
                                    new QFilter("eafc_fs_type", "=", "3")
                            });

                    // Needs a file-server configuration whose eafc_fs_type is 3; without one the
                    // upload fails with a message naming the missing server configuration.
                    if (fsDynamicObject == null) {
                        throw new Exception("未在文件服务器中配置苍穹文件服务器");
                    }
                    // The path's query parameters pick the connection entry whose tenant id and
                    // account id both match; the first match is used, and no match fails the
                    // upload with both ids in the message.
                    Map<String, String> params = HttpUtil.getParams(filePath);
                    DynamicObjectCollection collection = fsDynamicObject.getDynamicObjectCollection("eafc_entryentity");
                    List<DynamicObject> collect = collection.stream().filter(item -> params.get("tenantId").equals(item.getString("eafc_tenantid")) && params.get("accountId").equals(item.getString("eafc_accountid"))).collect(Collectors.toList());

                    if (collect.isEmpty()) {
                        throw new Exception("未在苍穹文件服务器的连接配置中配置该租户和数据中心,租户ID:" + params.get("tenantId") + ",数据中心ID:" + params.get("accountId"));
                    }
                    DynamicObject dynamicObject = collect.get(0);
                    //中转影像动态生成access_token，并拼接成能直接访问的url
                    String downloadUrl;
                    // A new access token is fetched with the matched entry's credentials for every
                    // file. When the path carries configKey it is appended to the entry's base URL
                    // as it is; otherwise it is passed as the path parameter of
                    // attachment/download.do. Both forms add the token as access_token.
                    if (params.containsKey("configKey")) {
                        downloadUrl = String.format("%s/%s&access_token=%s",
                                dynamicObject.getString("eafc_erpurl"),
                                filePath,
                                CQAuthUtil.getAccessToken(dynamicObject.getString("eafc_tenantid"),
                                        dynamicObject.getString("eafc_accountid"),
                                        dynamicObject.getString("eafc_appid"),
                                        dynamicObject.getString("eafc_appsecret"),
                                        dynamicObject.getString("eafc_user"),
                                        dynamicObject.getString("eafc_usertype"),
                                        dynamicObject.getString("eafc_erpurl")));
                    } else {
                        downloadUrl = String.format("%s/attachment/download.do?path=%s&access_token=%s",
                                dynamicObject.getString("eafc_erpurl"),
                                filePath, CQAuthUtil.getAccessToken(dynamicObject.getString("eafc_tenantid"),
                                        dynamicObject.getString("eafc_accountid"),
                                        dynamicObject.getString("eafc_appid"),
                                        dynamicObject.getString("eafc_appsecret"),
                                        dynamicObject.getString("eafc_user"),
                                        dynamicObject.getString("eafc_usertype"),
                                        dynamicObject.getString("eafc_erpurl")));
                    }

                    bos = new ByteArrayOutputStream();
                    URL url = new URL(downloadUrl);
                    DataInputStream dis = new DataInputStream(url.openStream());
                    try {
                        IOUtils.copy(dis, bos);
                    } finally {
                        dis.close();
                    }
                    buffer = bos.toByteArray();
                } else {
                    // A plain path must already exist in the attachment file service; the thrown
                    // message, like every exception in this block, becomes the description of an
                    // UPLOAD_FILE_IS_FAIL result.
                    if (!FILE_SERVICE.exists(filePath)) {
                        throw new Exception("文件不存在:" + filePath);
                    }
                    buffer = FileUtils.getByte(FILE_SERVICE.getInputStream(filePath));
                }
            } else if (StringUtil.isNotEmpty(paramMap.get("filebase64"))) {
                // Decoded with commons-codec Base64, which skips characters outside the base64
                // alphabet rather than rejecting the input.
                buffer = Base64.decodeBase64(paramMap.get("filebase64").toString());
            } else {
                // Last resort: the value under file must be a java.io.File; any other type throws
                // ClassCastException and the upload fails.
                buffer = FileUtils.getByte(Files.newInputStream(((File) paramMap.get("file")).toPath()));
            }
            //插入hash信息
            paramMap.put("fileHash", FileUtils.getSha256(new ByteArrayInputStream(buffer)));
            // The SHA-256 of the whole content was stored in paramMap just above; it is saved on
            // the upload row and, when the hash-check setting is on, lets getUploadAttachment and
            // getUploadXml find an earlier identical upload.
            String copyStr = "";
            if ("xml".equalsIgnoreCase(fileType)) {
                // Only the first 128 bytes are examined, decoded as UTF-8. A buffer shorter than
                // 128 bytes is not copied at all, so the sample stays zero bytes and such a small
                // file is never treated as a receipt. fileType is the text after the last dot of
                // fileName and the xml test ignores case, so a.b.XML qualifies.
                byte[] copy = new byte[128];
                if (buffer.length >= 128) {
                    System.arraycopy(buffer, 0, copy, 0, 128);
                }
                copyStr = new String(copy, "utf-8");
            }

            // A receipt needs both the xml extension and a <docinfo> tag inside that 128-byte
            // sample; an XML file whose tag starts later, or any other file, is stored as a plain
            // attachment and is not picked up by startAnalysis.
            boolean isXml = "xml".equalsIgnoreCase(fileType) && copyStr.contains("<docinfo>");

            // 查询上传数据
            DynamicObject uploadFile = !isXml ? getUploadAttachment(paramMap) : getUploadXml(paramMap);

            // A non-null row means an identical file (same hash, still present in the file
            // service) was uploaded before; its URL and size are reused and nothing is uploaded,
            // but a new upload row is still saved below for this batch.
            if (uploadFile == null) {
                // 上传上影像
                inputStream = new ByteArrayInputStream(buffer);
                // available() on a ByteArrayInputStream returns the remaining byte count, which
                // before any read is the full buffer length.
                int fileSize = inputStream.available();

                // 处理业务类型，以及上传路径
                BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(Integer.valueOf(paramMap.get("businessType").toString()));
                // The stored path is the archive directory built from the period (formatted
                // yyyyMMdd), the account book and the business code, followed by the file name
                // with special symbols replaced. typeDto must exist for the merged businessType;
                // for an unknown type getBusinessCode throws and the upload fails through the
                // catch.
                String path = EafcUtil.getArchiveDir(DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period") + ""), "yyyyMMdd"), paramMap.get("accountBookNo"), typeDto.getBusinessCode()) + EafcUtil.replaceSpeSymbol(paramMap.get("fileName").toString());
                FileItem fileItem = new FileItem(paramMap.get("fileName").toString(), path, inputStream);
                // An empty URL from the file service is reported as UPLOAD_FILE_IS_FAIL, and no
                // upload row is saved.
                String fileUrl = FILE_SERVICE.upload(fileItem);
                if (StringUtil.isEmpty(fileUrl)) {
                    resultMap.put("errcode", ErrorType.UPLOAD_FILE_IS_FAIL.getErrcode());
                    resultMap.put("description", ErrorType.UPLOAD_FILE_IS_FAIL.getDescription());
                    LOGGER.info("上传文件返回:{}", resultMap);
                    return resultMap;
                }
                paramMap.put("fileUrl", fileUrl);
                paramMap.put("fileSize", fileSize);
            } else {
                paramMap.put("fileUrl", uploadFile.get("eafc_fileurl"));
                paramMap.put("fileSize", uploadFile.get("eafc_filesize"));
            }

            // 保存上传数据
            if (!isXml) {
                // Receipts go to eafc_upload_xml with status 1 and record index 0, the pending
                // state startAnalysis looks for; other files go to eafc_upload_attachment.
                saveUploadAttachment(paramMap);
            } else {
                saveUploadXml(paramMap);
            }

            LOGGER.info("上传文件成功,文件名:{},批次号:{},地址:{}", paramMap.get("fileName"), paramMap.get("batchNumber"), paramMap.get("fileUrl"));
        } catch (Exception e) {
            LOGGER.error("上传文件出错", e);
            resultMap.put("errcode", ErrorType.UPLOAD_FILE_IS_FAIL.getErrcode());
            resultMap.put("description", "上传文件出错" + e.getMessage());
            LOGGER.info("上传文件返回:{}", resultMap);
            return resultMap;
        } finally {
            // Runs on every exit path, including the early returns inside the try, so the
            // in-memory streams are always closed; close failures are only logged.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LOGGER.error("流关闭异常");
            }

            try {
                if (null != bos) {
                    bos.close();
                }
            } catch (IOException e) {
                LOGGER.error("流关闭异常");
            }

            buffer = null;
        }

        // Reached only when the try block completed; every error path has already returned its own
        // map.
        resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
        resultMap.put("description", ErrorType.SUCCESS.getDescription());
        LOGGER.info("上传文件返回:{}", resultMap);
        return resultMap;
    }

    /****
     * 设置本地存根获取的，原账簿 和 账簿类型的 对应目标参数
     * @param paramMap 当前入参参数
     */
    private static void convertOrgAndBookType(Map<String, Object> paramMap) {
        try {
            // The four values must be Strings; any other type throws ClassCastException, which the
            // outer catch logs, leaving paramMap unmapped. A blank accountBookNo skips mapping
            // entirely.
            String inpOrgNo = (String) paramMap.get("accountBookNo");
            String inpOrgName = (String) paramMap.get("accountBookName");
            String inpInstitutionIssuesNo = (String) paramMap.get("institutionIssuesNo");
            String inpInstitutionIssuesName = (String) paramMap.get("institutionIssuesName");
            //入参空值判定
            if (StringUtil.isBlank(inpOrgNo)) {
                return;
            }
            LOGGER.info("转换前 accountBookNo = {},accountBookName = {},institutionIssuesNo = {},institutionIssuesName = {}"
                    , inpOrgNo, inpOrgName, inpInstitutionIssuesNo, inpInstitutionIssuesName);
            QFilter filter = new QFilter("number", "=", inpOrgNo);
            // Mapping is attempted only when fpy_syset_orgmapp has a row whose number equals the
            // incoming accountBookNo; otherwise paramMap is left untouched.
            boolean exists = QueryServiceHelper.exists("fpy_syset_orgmapp", filter.toArray());
            if (exists) {
                //取本地缓存
                String localVal = (String) CacheHelper.getLocalVal(CacheTypeConstant.EAFC_LOCAL_SYSET_ORGMAPP_CACHE);
                JSONArray cacheArray = new JSONArray();
                if (StringUtil.isBlank(localVal)) {
                    synchronized (FileHandleServiceImpl.class) {
                        String tmpLocalVal = (String) CacheHelper.getLocalVal(CacheTypeConstant.EAFC_LOCAL_SYSET_ORGMAPP_CACHE);
                        if (StringUtil.isNotBlank(tmpLocalVal)) {
                            cacheArray = JSONArray.parseArray(tmpLocalVal);
                        } else {
                            // An empty filter array loads every mapping row; each is flattened
                            // into source org and book numbers plus target org and book numbers
                            // and names.
                            DynamicObjectCollection query = QueryServiceHelper.query("fpy_syset_orgmapp"
                                    , "number,fpy_srcorgname,fpy_srcaccountnum,fpy_tarorg.number,fpy_tarorg.name,fpy_taraccount.number,fpy_taraccount.name"
                                    , new QFilter[]{});
                            for (DynamicObject queryObj : query) {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("srcOrgNum", queryObj.getString("number"));
                                jsonObj.put("srcOrgName", queryObj.getString("fpy_srcorgname"));
                                jsonObj.put("srcBookNumber", queryObj.getString("fpy_srcaccountnum"));
                                jsonObj.put("tarOrgNum", queryObj.getString("fpy_tarorg.number"));
                                jsonObj.put("tarOrgName", queryObj.getString("fpy_tarorg.name"));
                                jsonObj.put("tarBookNum", queryObj.getString("fpy_taraccount.number"));
                                jsonObj.put("tarBookName", queryObj.getString("fpy_taraccount.name"));
                                cacheArray.add(jsonObj);
                            }
                            //写入缓存
                            CacheHelper.setLocalVal(CacheTypeConstant.EAFC_LOCAL_SYSET_ORGMAPP_CACHE, cacheArray.toJSONString());
                        }
                    }
                } else {
                    //本地缓存反序列化成JSONArray
                    localVal = (String) CacheHelper.getLocalVal(CacheTypeConstant.EAFC_LOCAL_SYSET_ORGMAPP_CACHE);
                    cacheArray = JSONArray.parseArray(localVal);
                }
                // Match precedence: a row with the same source org and the same source book number
                // wins; failing that, a row with the same org and a blank source book number.
                // Without an input book number only the second kind is tried. Example: input org
                // A01 with book B2 and rows (A01, B1) and (A01, blank) uses the blank row; with an
                // (A01, B2) row present, that row wins. The first match in table order is taken.
                if (!cacheArray.isEmpty()) {
                    //如果入参的institutionIssuesNo不为空
                    if (StringUtil.isNotBlank(inpInstitutionIssuesNo)) {
                        //从cacheArray中匹配 inpOrgNo和inpInstitutionIssuesNo
                        Optional<Object> optional = cacheArray.stream()
                                .filter(item -> {
                                    JSONObject son = (JSONObject) item;
                                    return inpOrgNo.equals(son.getString("srcOrgNum")) && inpInstitutionIssuesNo.equals(son.getString("srcBookNumber"));
                                })
                                .findFirst();
                        if (optional.isPresent()) {
                            JSONObject itemObj = (JSONObject) optional.get();
                            setAccountParams(paramMap, itemObj);
                        }else {
                            //从cacheArray中匹配 inpOrgNo和srcBookNumber为空
                            Optional<Object> second = cacheArray.stream()
                                    .filter(item -> {
                                        JSONObject son = (JSONObject) item;
                                        return inpOrgNo.equals(son.getString("srcOrgNum")) && StringUtil.isBlank(son.getString("srcBookNumber"));
                                    })
                                    .findFirst();
                            if (second.isPresent()) {
                                JSONObject itemObj = (JSONObject) second.get();
                                setAccountParams(paramMap, itemObj);
                            }
                        }
                    } else {
                        //如果inpInstitutionIssuesNo为空值
                        Optional<Object> first = cacheArray.stream()
                                .filter(item -> {
                                    JSONObject son = (JSONObject) item;
                                    return inpOrgNo.equals(son.getString("srcOrgNum"))
                                            && StringUtil.isBlank(son.getString("srcBookNumber"));
                                }).findFirst();
                        if (first.isPresent()) {
                            JSONObject itemObj = (JSONObject) first.get();
                            setAccountParams(paramMap, itemObj);
                        }
                    }
                }
                // Logged so the conversion can be traced; when no row matched, these are the
                // incoming values.
                String outOrgNo = (String) paramMap.get("accountBookNo");
                String outOrgName = (String) paramMap.get("accountBookName");
                String outInstitutionIssuesNo = (String) paramMap.get("institutionIssuesNo");
                String outInstitutionIssuesName = (String) paramMap.get("institutionIssuesName");
                LOGGER.info("转换后 accountBookNo = {},accountBookName = {},institutionIssuesNo = {},institutionIssuesName = {}"
                        , outOrgNo, outOrgName, outInstitutionIssuesNo, outInstitutionIssuesName);
            }
        } catch (Exception e) {
            LOGGER.warn(e);
        }
    }

    /***
     * 设置目标账簿和账簿类型的参数
     * @param paramMap 当前入参参数
     * @param item     目标参数对象
     */
    private static void setAccountParams(Map<String, Object> paramMap, JSONObject item) {
        JSONObject itemObj = item;
        // Overwrites all four keys with the target values; a target field missing from the cached
        // row becomes null in paramMap instead of keeping the old value.
        paramMap.put("accountBookNo", itemObj.getString("tarOrgNum"));
        paramMap.put("accountBookName", itemObj.getString("tarOrgName"));
        paramMap.put("institutionIssuesNo", itemObj.getString("tarBookNum"));
        paramMap.put("institutionIssuesName", itemObj.getString("tarBookName"));
    }


    /**
     * Validates the request, collects the uploaded XML files, parses them in parallel per
     * business type, saves each record and finishes the batch once all files are done.
     */
    @Override
    public Map<String, Object> startAnalysis(Map<String, Object> paramMap) {
        LOGGER.info("开始文件解析：" + paramMap);
        // Both settings default to 0 and travel in paramMap, and so in every per-file copy, for
        // the business services to read; this method itself only logs them.
        String intervalTime = ConfigHelper.getValueIfEmpty("PARAMS_XML_ARCHIVE_INTERVAL_TIME", "0");
        String intervalCount = ConfigHelper.getValueIfEmpty("PARAMS_XML_ARCHIVE_INTERVAL_COUNT", "0");
        paramMap.put("intervalTime", intervalTime);
        paramMap.put("intervalCount", intervalCount);
        LOGGER.info("调用新打印的阻塞时间：{},每多少次对新打印阻塞:{}", intervalTime, intervalCount);
        // Runs before validation, so the mapped accountBookNo and book numbers are what the checks
        // and lookups below use.
        convertOrgAndBookType(paramMap);
        Map<String, Object> resultMap = new HashMap<>();
        new CustomArcMetaGenImpl();
        // Validation, taskStart and task submission run inside a not-supported transaction scope,
        // so their saves are not bound into a transaction the caller may have open. The scope
        // closes when this method returns, while the parsing it started keeps running on the
        // pools.
        try (TXHandle tx = TX.notSupported()) {
            try {
                // Required keys are accountBookNo, period, batchNumber and dataSource;
                // businessType is not needed because each upload row carries its own type. Every
                // rejection returns an error map without creating an archive log.
                if (StringUtil.isEmpty(paramMap) || StringUtil.isEmpty(paramMap.get("accountBookNo")) || StringUtil.isEmpty(paramMap.get("period")) || StringUtil.isEmpty(paramMap.get("batchNumber")) || StringUtil.isEmpty(paramMap.get("dataSource"))) {
                    resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
                    resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
                    LOGGER.info("文件解析返回:{}", resultMap);
                    return resultMap;
                }
                Map<String, Object> baseMap = Maps.newHashMap();
                DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
                if (arcOrg == null) {
                    resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                    resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
                    LOGGER.info("文件解析返回:{}", resultMap);
                    return resultMap;
                }
                // The book type is resolved from the account book number plus the optional book
                // number and name; no match is reported with the same org-validation error as an
                // unknown org.
                DynamicObject bookType = BookTypeUtil.getBookType(paramMap.get("accountBookNo").toString(), (String) paramMap.get("institutionIssuesNo"), (String) paramMap.get("institutionIssuesName"));
                if (bookType == null) {
                    resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                    resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
                    LOGGER.info("文件解析返回:{}", resultMap);
                    return resultMap;
                }

                // Only files queried with status "1" are parsed. Those with status "2" (queried below)
                // count as already done.
                DynamicObject[] dynamicObjects = queryUploadXml(paramMap, "1");
                // Pending means status 1. A batch whose files are all done (status 2) gets the
                // nothing-to-archive failure, so calling again after completion does not rerun the
                // finishing steps.
                if (dynamicObjects.length == 0) {
                    resultMap.put("errcode", ErrorType.DEAL_ARCHIVE_FAIL.getErrcode());
                    resultMap.put("description", String.format(ErrorType.DEAL_ARCHIVE_FAIL.getDescription(), "没有要归档的数据"));
                    LOGGER.info("文件解析返回:{}", resultMap);
                    return resultMap;
                }
                // baseMap holds the defaults copied into every record before its XML fields; the
                // archive time is taken once here, so all records of this call share it.
                DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
                DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
                baseMap.put("arcOrgId", arcOrg.get("id"));
                baseMap.put("arcOrgName", arcOrg.get("name"));
                baseMap.put("arcOrg", arcOrg);
                baseMap.put("generalOrg", generalOrg);
                baseMap.put("orgId", org.get("id"));
                baseMap.put("orgName", org.get("name"));
                baseMap.put("bookType", bookType.get("id"));
                baseMap.put("batchNum", paramMap.get("batchNumber"));
                baseMap.put("archiveUser", paramMap.get("archivist"));
                baseMap.put("dutyUser", arcOrg.get("name"));
                baseMap.put("archiveTime", DateUtils.getDateTime());
                baseMap.put("encryptType", "2");
                baseMap.put("openLog", "1");
                baseMap.put("fileStatus", "3");
                baseMap.put("entityStatus", "1");
                baseMap.put("billStatus", "C");
                // paramMap gets the same org, book type and general org keys because taskStart,
                // the file tasks and the finishing steps read them from there.
                paramMap.put("org", org);
                paramMap.put("orgId", baseMap.get("orgId"));
                paramMap.put("arcOrg", arcOrg);
                paramMap.put("generalOrg", generalOrg);
                paramMap.put("arcOrgId", baseMap.get("arcOrgId"));
                paramMap.put("orgName", baseMap.get("orgName"));
                paramMap.put("bookType", baseMap.get("bookType"));
                // Must run before any task starts: it finds or creates the eafc_archive_log row of
                // the batch and puts its id under logId, which the stop checks and taskEnd read. A
                // failure here is rethrown and becomes DEAL_ARCHIVE_FAIL below, with no parsing
                // started.
                taskStart(paramMap);
                LOGGER.info("接收文件开始,批次号：{}", paramMap.get("batchNumber"));
                DynamicObject[] doneDynamicObjects = queryUploadXml(paramMap, "2");
                // Progress counts files. Example: 3 pending and 1 done give fileCount 4 and a
                // start value of 1; finishing files then report 2 × 100 / 4 = 50%, then 75%, and
                // the one that reaches 4 reports 99% instead of 100%, which the finishing steps
                // write later.
                int fileCount = dynamicObjects.length + doneDynamicObjects.length;
                AtomicInteger fileDone = new AtomicInteger(0);
                fileDone.addAndGet(doneDynamicObjects.length);
                AtomicInteger finalFileDone = fileDone;
                // Shared by all file tasks of the batch; every parsed file overwrites it with its
                // own flag.
                AtomicReference<String> rearchflagRef = new AtomicReference<>();
                List<CompletableFuture> completableFutures = Lists.newArrayList();
                // Files are grouped by their business-type string and one task per group goes to
                // EXECUTOR_SERVICE; each group task fans its files out to the per-type pool and
                // waits for them.
                Map<String, List<DynamicObject>> collect = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("eafc_businesstype")));
                collect.forEach((business, list) -> {
                    completableFutures.add(CompletableFuture.runAsync(() -> {
                        BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(Integer.valueOf(business));
                        // A type without configuration is skipped whole: its files stay pending
                        // and never add to the done count, so the progress of the batch stays
                        // below 99%, while the finishing steps still run once every group has
                        // ended.
                        if (typeDto == null) {
                            LOGGER.info("不支持的业务类型,business:{}", business);
                            return;
                        }
                        LOGGER.info(String.format("开始%s解析,线程:%s,批次号:%s", typeDto.getName(), Thread.currentThread().getName(), paramMap.get("batchNumber")));
                        LOGGER.info("开始更新任务状态,logId:{}", paramMap.get("logId"));
                        DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
                        // Each group rereads the log. A stopped batch (VAR_11) is skipped unless
                        // reRun is true; reRun must be present in paramMap, since toString on a
                        // missing value throws, and the exceptionally handler below only logs it.
                        if (EafcArchiveLogConstant.Status.VAR_11.getValue().equals(archiveLog.get("eafc_status"))
                                && !Boolean.valueOf(paramMap.get("reRun").toString())) {
                            LOGGER.info("任务已停止且不是重新执行,批次号：{}", paramMap.get("batchNumber"));
                            return;
                        }
                        // A freshly created log (VAR_10) moves to VAR_1 at 0%; a stopped one being
                        // rerun moves to VAR_1 keeping its stored progress.
                        if (EafcArchiveLogConstant.Status.VAR_10.getValue().equals(archiveLog.get("eafc_status"))
                                || EafcArchiveLogConstant.Status.VAR_11.getValue().equals(archiveLog.get("eafc_status"))) {
                            ArchiveUtil.taskUpdate(EafcArchiveLogConstant.Status.VAR_10.getValue().equals(archiveLog.get("eafc_status")) ? "0%" : archiveLog.getString("eafc_progress"), EafcArchiveLogConstant.Status.VAR_1.getValue(), paramMap.get("batchNumber").toString(), null);
                            LOGGER.info("更新任务状态为接收中,批次号：{}", paramMap.get("batchNumber"));
                        }
                        // Service, business-type record and field mapping are resolved once per
                        // group and shared by all its files.
                        AbstractBusinessService businessService = BusinessFactory.getBusinessService(business);
                        DynamicObject businessType = getBusinessType(Integer.valueOf(business));
                        Map<String, String> fieldRelation = getFieldRelation(businessType);

                        // The latch counts this group's files, and every file task counts down in
                        // its finally block, so success, failure and an early stop all release it.
                        CountDownLatch latch = new CountDownLatch(list.size());
                        ExecutorService ANALYSIS_EXECUTOR = getAnalysisExecutor(typeDto);
                        for (DynamicObject dynamicObject : list) {
                            // Each file gets its own shallow copy of paramMap plus the
                            // type-specific entries; FP files get no fieldRelation, and every file
                            // gets a fresh newPrintCount counter.
                            Map<String, Object> newParamMap = new HashMap<>(paramMap);
                            newParamMap.put("businessTypeDto", typeDto);
                            newParamMap.put("businessType", businessType);
                            if (!"FP".equals(typeDto.getNumber())) {
                                newParamMap.put("fieldRelation", fieldRelation);
                            }
                            AtomicInteger newPrintCount = new AtomicInteger(0);
                            newParamMap.put("newPrintCount", newPrintCount);
                            ANALYSIS_EXECUTOR.submit(() -> {
                                // The stream is closed when the task ends. A null stream or a
                                // receipt without data throws, which the catch below logs; the
                                // file then keeps status 1 and its saved record index, so a later
                                // run resumes it.
                                try (InputStream inputStream = FILE_SERVICE.getInputStream(dynamicObject.getString("eafc_fileurl"))) {
                                    if (isStop(paramMap.get("logId"))) {
                                        return;
                                    }
                                    if (inputStream == null) {
                                        throw new KDBizException(String.format("%s文件%s找不到%s", typeDto.getName(), dynamicObject.getString("eafc_filename"), dynamicObject.getString("eafc_fileurl")));
                                    }
                                    XmlDocinfo xmlDocinfo = XmlUtils.dataConversion(inputStream);
                                    if (null == xmlDocinfo || null == xmlDocinfo.getDataList() || null == xmlDocinfo.getDataList().getData()) {
                                        throw new KDBizException(String.format("%s文件%s解析出错%s", typeDto.getName(), dynamicObject.getString("eafc_filename"), dynamicObject.getString("eafc_fileurl")));
                                    }
                                    // A header without a rearchflag is treated as addnew, both for
                                    // the inspect batch row and for the batch-wide flag.
                                    if (StringUtil.isEmpty(xmlDocinfo.getHeader().getRearchflag())) {
                                        xmlDocinfo.getHeader().setRearchflag("addnew");
                                    }
                                    String rearchflag = xmlDocinfo.getHeader().getRearchflag();
                                    // Whichever file sets it last decides the flag used in the
                                    // completion step.
                                    rearchflagRef.set(rearchflag);
                                    // One eafc_inspect_batch row per file, written before any
                                    // record is saved; the finishing step falls back to these rows
                                    // when no flag was captured.
                                    addInspectBatch(newParamMap, dynamicObject.getString("eafc_fileurl"), dynamicObject.getString("eafc_filename"), rearchflag);
                                    List<?> dataList = xmlDocinfo.getDataList().getData();
                                    // eafc_current_data is the index of the next record to save
                                    // and is stored after each record, which makes a rerun resume.
                                    // Example: a run stopped after saving records 0 to 4 has
                                    // stored 5, so the next run starts at index 5 and does not
                                    // save those five again.
                                    int index = dynamicObject.getInt("eafc_current_data");
                                    while (index < dataList.size()) {
                                        // Checked before every record; a stop returns at once,
                                        // leaving status 1 and the index at the first unsaved
                                        // record.
                                        if (isStop(paramMap.get("logId"))) {
                                            return;
                                        }
                                        Map<String, Object> xmlDataMap = Maps.newHashMap();
                                        xmlDataMap.putAll(baseMap);
                                        // XML fields are added after the defaults, so a key
                                        // present in both takes the XML value; convertData then
                                        // maps entityStatus true and false to 2 and 1.
                                        xmlDataMap.putAll(XmlUtils.parseJson2Map((JSONObject) dataList.get(index)));
                                        convertData(xmlDataMap);
                                        // The distributed lock serialises saves of the same record
                                        // across threads and nodes. Non-invoice records lock on
                                        // arcOrgId_bookType_period_billid; invoices (FP) lock on
                                        // arcOrgId_bookType_invoiceNo_invoiceCode_serialNo_sourceInOut.
                                        // A missing value becomes the text null inside the key.
                                        DLock dLock = !"FP".equals(typeDto.getNumber()) ? DLock.create(String.format("%s_%s_%s_%s", newParamMap.get("arcOrgId"), newParamMap.get("bookType"), xmlDataMap.get("period"), xmlDataMap.get("billid"))) : DLock.create(String.format("%s_%s_%s_%s_%s_%s", newParamMap.get("arcOrgId"), newParamMap.get("bookType"), xmlDataMap.get("invoiceNo"), xmlDataMap.get("invoiceCode"), xmlDataMap.get("serialNo"), xmlDataMap.get("sourceInOut")));
                                        dLock.lock();
                                        try {
                                            LOGGER.info(String.format("开始保存%s:%s,线程:%s,批次号:%s", typeDto.getName(), xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
                                            // The record and then the advanced index are saved
                                            // under the lock; if saving the record throws, the
                                            // index is not advanced, the loop ends through the
                                            // catch, and that record is tried again on the next
                                            // run.
                                            businessService.saveMainData(xmlDataMap, newParamMap, xmlDocinfo.getHeader());
                                            dynamicObject.set("eafc_current_data", index + 1);
                                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                            LOGGER.info(String.format("结束保存%s:%s,线程:%s,批次号:%s", typeDto.getName(), xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
                                        } finally {
                                            dLock.unlock();
                                        }
                                        index++;
                                    }
                                    // Reached only after every record was saved; status 2 is what
                                    // marks the file done for later runs and for the progress
                                    // count.
                                    dynamicObject.set("eafc_status", "2");
                                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                } catch (Exception ex) {
                                    LOGGER.error("单次解析xml出错", ex);
                                } finally {
                                    // Runs for failed and stopped files too, so the counter
                                    // reaches fileCount once every file has ended in any way, and
                                    // the latch is always released.
                                    ArchiveUtil.taskUpdate(finalFileDone.incrementAndGet() != fileCount ? finalFileDone.get() * 100 / fileCount + "%" : "99%", "", paramMap.get("batchNumber").toString(), null);
                                    latch.countDown();
                                }
                            });
                        }

                        try {
                            // Waits up to 604800 seconds, seven days; an interrupt is only logged,
                            // and the group task then ends as if finished.
                            latch.await(604800L, TimeUnit.SECONDS);
                            LOGGER.info(String.format("结束%s解析,线程:%s,批次号:%s", typeDto.getName(), Thread.currentThread().getName(), paramMap.get("batchNumber")));
                        } catch (InterruptedException ie) {
                            LOGGER.error("latch await fail", ie);
                        }

                    }, EXECUTOR_SERVICE).exceptionally( e -> {
                        LOGGER.error("解析出错",e);
                        return null;
                    }));
                });
                // allOf completes once every group task has ended; thenRun then runs the finishing
                // steps on the thread that completed it, or on the calling thread if all were
                // already done.
                CompletableFuture<Void> completableFuture = CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]));
                completableFuture.thenRun(() -> {
                    // The flag of the last file parsed decides for the whole batch.
                    if (rearchflagRef.get() != null) {
                        paramMap.put("rearchflag", rearchflagRef.get());
                    }
                    // A batch stopped during parsing gets no finishing steps unless it is a rerun.
                    if (isStop(paramMap.get("logId")) && !Boolean.valueOf(paramMap.get("reRun").toString())) {
                        return;
                    }
                    // Without a captured flag, for example when every file failed before its
                    // header was read, the batch's inspect batch row returned by queryOne decides:
                    // xml type 1 is addnew, 2 is update and anything else is delete. With no row
                    // at all the batch ends without taskEnd, leaving the log as parsing left it.
                    if (StringUtil.isEmpty(paramMap.get("rearchflag"))) {
                        DynamicObject batchObj = QueryServiceHelper.queryOne("eafc_inspect_batch", "eafc_xml_type", new QFilter[]{new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))});
                        if (batchObj == null) {
                            return;
                        }
                        paramMap.put("rearchflag", "1".equals(batchObj.getString("eafc_xml_type")) ? "addnew" : ("2".equals(batchObj.getString("eafc_xml_type")) ? "update" : "delete"));
                    }
                    // Order matters: relations are repaired first so taskEnd can count linked
                    // pairs, taskEnd then writes totals and status, and afterArchived runs
                    // inspection and volume steps. A delete batch only gets taskEnd.
                    if (!"delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
                        this.updateRelation(paramMap);
                    }
                    this.taskEnd(paramMap);
                    if (!"delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
                        this.afterArchived(paramMap);
                    }
                }).exceptionally(e -> {
                    LOGGER.error("解析完成后出错", e);
                    return null;
                });
                // Returned as soon as the tasks are queued; parsing and finishing continue in the
                // background, so callers follow progress through the archive log.
                resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
                resultMap.put("description", "接收成功");
                LOGGER.info("文件解析返回:{}", resultMap);
                return resultMap;
            } catch (Exception e) {
                LOGGER.info("文件解析失败：", e);
                resultMap.put("errcode", ErrorType.DEAL_ARCHIVE_FAIL.getErrcode());
                resultMap.put("description", String.format(ErrorType.DEAL_ARCHIVE_FAIL.getDescription(), e.getMessage()));
                LOGGER.info("文件解析返回:{}", resultMap);
                return resultMap;
            }
        }

    }

    @Override
    public void afterArchived(Map<String, Object> paramMap) {
        // Runs inspection and volume steps synchronously, then starts two background tasks that
        // keep the request context: the should-collect difference sync and the status push, which
        // uses pushIntegrateStatus only when dataSource is integrate. The finally block marks the
        // log VAR_9 at 100% even if a step failed, and without waiting for the background tasks.
        String batchNumber = (String) paramMap.get("batchNumber");
        try {
            LOGGER.info("接收文件结束,批次号：{}", batchNumber);
            startInspectAndAutoVolume(paramMap);

            //同步应收集数据差异
            ThreadPools.executeOnceIncludeRequestContext("ShouldCollectDataHelper", () -> ShouldCollectDataHelper.synToShouldDiff(batchNumber));

            ThreadPools.executeOnceIncludeRequestContext("PushStatusService", () -> {
                if (!"integrate".equals(paramMap.get("dataSource"))) {
                    PushStatusService.pushStatus(paramMap);
                } else {
                    PushStatusService.pushIntegrateStatus(paramMap);
                }
            });
        } catch (Exception e) {
            LOGGER.error("解析完成后出错", e);
        } finally {
            ArchiveUtil.taskUpdate("100%", EafcArchiveLogConstant.Status.VAR_9.getValue(), batchNumber, (Long) null);
            LOGGER.info("归档完成：" + batchNumber);
        }
    }

    /**
     * 解析完成后执行四性检测与自动组卷
     *
     * @return 结果信息
     */
    public Map<String, Object> startInspectAndAutoVolume(Map<String, Object> paramMap) {
        // Reports problems in the returned map rather than throwing; an empty batch number or
        // unknown org returns an error map and runs no step.
        String batchNo = (String) paramMap.get("batchNumber");
        Map<String, Object> resultMap = new HashMap(2);
        if (StringUtils.isEmpty(batchNo)) {
            resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
            resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
            LOGGER.info("执行四性检测失败，批次号为空：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
        } else {
            // accountBookNo must be present; toString on a missing value throws here, outside any
            // try.
            DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
            if (arcOrg == null) {
                resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
                LOGGER.info("执行四性检测失败，组织编号为空：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
            } else {
                // orgId and arcOrgId are written back as Longs because the steps below cast them
                // to Long.
                Long arcOrgId = arcOrg.getLong("id");
                DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
                paramMap.put("orgId", org.getLong("id"));
                paramMap.put("arcOrgId", arcOrgId);
                // One lock per archive org, so two batches of the same org never inspect, volume
                // and update statuses at the same time; the finally block always releases it.
                DLock dLock = DLock.create("EAFC_ORG:" + arcOrgId);
                dLock.lock();
                try {
                    // Steps run in this order inside the lock: inspection, auto volume,
                    // document-center sync (only when the unified-access switch is 1),
                    // related-status sync, then the normal-status pass. An exception in an early
                    // step skips the rest, while the returned map still reports success. bookType
                    // must already be a Long, as startAnalysis leaves it.
                    InspectInfo inspectInfo = new InspectInfo();
                    inspectInfo.setInspectUser(String.valueOf(paramMap.get("archivist")));
                    inspectInfo.setBatchNo(batchNo);
                    inspectInfo.setOrg(arcOrgId);
                    inspectInfo.setLogId(paramMap.get("logId"));
                    inspectInfo.setInspectLink(InspectConstant.INSPECT_LINK_RECEIVE);
                    inspectInfo.setDataSource("1");
                    inspectInfo.setBookTypeId((Long) paramMap.get("bookType"));
                    // 四性检测
                    AbstractDoInspect.startInspect(inspectInfo);
                    // 自动组卷
                    LOGGER.info("自动组卷开始：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
                    autoVolume(paramMap);
                    LOGGER.info("自动组卷结束：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
                    // 判断开关 同步文档中心
                    if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                        LOGGER.info("同步文档中心开始：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
                        syncDocCenter(paramMap);
                        LOGGER.info("同步文档中心结束：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
                    }

                    //同步凭证等关联单据状态
                    syncUpdateStatusTask(paramMap);

                    //将当前状态设置为正常
                    try {
                        // Wrapped on its own so its failure is logged with a specific message; it
                        // is the last step, so nothing after it is skipped.
                        updateStatusToNormal(paramMap);
                    } catch (Exception e) {
                        LOGGER.error("将当前状态设置为正常方法出错", e);
                    }
                } catch (Exception e) {
                    LOGGER.error("四性检测或自动组卷期间出错", e);
                } finally {
                    dLock.unlock();
                }
                // Set whenever the org was found, even if a step above failed and was only logged.
                resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
                resultMap.put("description", "检测成功");
            }
        }
        return resultMap;
    }

    @Override
    public void syncUpdateStatusTask(Map<String, Object> paramMap) {
        try {
            // cusIds later collects records whose business number is listed in the PZ type's
            // relation numbers.
            BusinessTypeDto pzBusNumDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
            List<String> relationBusNums = pzBusNumDto.getRelationBusNums();
            String batchNumber = (String) paramMap.get("batchNumber");
            LOGGER.info("更新文件的状态 批次号:{}", batchNumber);
            Long orgId = (Long) paramMap.get("orgId");
            Long arcOrgId = (Long) paramMap.get("arcOrgId");
            Long bookTypeId = (Long) paramMap.get("bookType");
            String[] filterBusiness = {"PZ", "HD", "DY"};
            // Only PZ, DY and HD records of this batch, archive org and book type are loaded;
            // invoice ids come from both invoice link tables filtered by batch alone and are
            // merged into a set to drop duplicates.
            QFilter filter = new QFilter("eafc_batchnum", "=", batchNumber)
                    .and("eafc_business", "is not null", null)
                    .and("eafc_arcorg.id", "=", arcOrgId)
                    .and("eafc_book_type.id", "=", bookTypeId)
                    .and("eafc_business.number", "in", filterBusiness);
            List<DynamicObject> baseList = QueryServiceHelper.query("eafc_base_bill", "id,eafc_business.number", filter.toArray());
            List<DynamicObject> invoiceVouList = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter("eafc_batchnum", "=", batchNumber).toArray());
            List<DynamicObject> invoiceBillList = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter("eafc_batchnum", "=", batchNumber).toArray());

            List<Long> voucherIds = new ArrayList<>();
            List<Long> billIds = new ArrayList<>();
            List<Long> bankIds = new ArrayList<>();
            List<Long> cusIds = new ArrayList<>();
            Set<Long> invoiceIds = new HashSet<>();

            if (!baseList.isEmpty()) {
                voucherIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("PZ")).map(item -> item.getLong("id")).collect(Collectors.toList());
                billIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("DY")).map(item -> item.getLong("id")).collect(Collectors.toList());
                bankIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("HD")).map(item -> item.getLong("id")).collect(Collectors.toList());
                cusIds = baseList.stream().filter(item -> relationBusNums.contains(item.getString("eafc_business.number"))).map(item -> item.getLong("id")).collect(Collectors.toList());
            }
            if (!invoiceVouList.isEmpty()) {
                invoiceIds.addAll(invoiceVouList.stream().map(ds -> ds.getLong("eafc_invoiceid")).collect(Collectors.toSet()));
            }
            if (!invoiceBillList.isEmpty()) {
                invoiceIds.addAll(invoiceBillList.stream().map(ds -> ds.getLong("eafc_invoiceid")).collect(Collectors.toSet()));
            }
            // Related statuses are synced first, then the file way is updated for all five id
            // groups; any failure is logged as a warning and not rethrown.
            List<ArcBaseDto> baseDtoList = new ArrayList<>();
            baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("PZ", voucherIds));
            baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("DY", billIds));
            baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("HD", bankIds));
            baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("FP", new ArrayList<>(invoiceIds)));

            //同步凭证关联单据状态
            BusRelationHelper.syncVoucherRelStatus(baseDtoList);

            //更新凭证等单据的文件方式
            ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(invoiceIds), cusIds);
        } catch (Exception e) {
            LOGGER.warn("syncUpdateStatusTask方法执行出错! ", e);
        }
    }


    @Override
    public void updateStatusToNormal(Map<String, Object> paramMap) {

        //读取自动组卷配置
        ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        String batchNumber = (String) paramMap.get("batchNumber");
        LOGGER.info("将当前状态设置为正常 批次号:{}", batchNumber);
        Long arcOrgId = (Long) paramMap.get("arcOrgId");
        // Default inspect results for the batch are written before the pass below reads the check
        // results.
        ArchiveUtil.setDefaultInspectResult(batchNumber, arcOrgId, true);
        // Only records of this batch still in data status VAR_12 are touched, processed in pages
        // of 10000 ids.
        List<String> filterDataStatus = Collections.singletonList(EafcBaseBillConstant.DataStauts.VAR_12.getValue());
        QFilter filter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_data_stauts", "in", filterDataStatus);
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", filter.toArray(), null, -1);
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(fileIds, 10000, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                String selFiledList = "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status";
                DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill", selFiledList, new QFilter[]{new QFilter("id", "in", idList)});

                if (fileList.length == 0) {
                    LOGGER.info("将当前状态设置为正常 批次号:{},文件数为0", batchNumber);
                    return;
                }

                //仍存在的关联案卷id
                List<Long> existVolumeIds = new ArrayList<>();
                // Volume ids linked from this page are checked in one query; a link to a volume
                // that no longer exists is handled like no link below.
                Set<Long> fileRelVolumeIds = Arrays.stream(fileList).filter(item -> item.getLong("eafc_volume_relationid") != 0L).map(item -> item.getLong("eafc_volume_relationid")).collect(Collectors.toSet());
                if (!fileRelVolumeIds.isEmpty()) {
                    existVolumeIds = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_volume", new QFilter("id", "in", fileRelVolumeIds).toArray(), null, -1));
                }
                //循环处理检测结果
                for (DynamicObject file : fileList) {
                    long volumeRelationId = file.getLong("eafc_volume_relationid");
                    String checkResult = file.getString("eafc_check_result");
                    LOGGER.info("四性检测检测结果描述:{}," , checkResult);
                    //检测中或空则置为检测通过
                    if (StringUtils.isEmpty(checkResult) || "检测中".equals(checkResult) || " ".equals(checkResult)) {
                        file.set("eafc_check_result", "检测通过");
                    }

                    // New data status: VAR_3 when linked to an existing volume, otherwise VAR_2,
                    // which also covers a link to a deleted volume. Example: links to volumes 7
                    // and 8 where only 7 exists give VAR_3 and VAR_2.
                    if (volumeRelationId != 0L) {
                        if (existVolumeIds.contains(volumeRelationId)) {
                            file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                            continue;
                        }
                        file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                        continue;
                    }

                    file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                }

                if (fileList.length > 0) {
                    VolumeUtil.syncBaseBillData(fileList);
                }
            }
        });

        LOGGER.info("当前状态已设置为正常 批次号:{},文件数量:{}", batchNumber, fileIds.size());
    }

    @Override
    public Map<String, Object> isRepeatArchive(Map<String, Object> paramMap) {
        // Reverse-archives records: either every record of the given types for a period (no
        // billids) or the listed unique ids of one type. Full success returns SUCCESS, blocked
        // records give DEAL_DELETE_FAIL with a data list, and any exception rolls back the
        // deletion transaction and returns a failure map.
        LOGGER.info("开始反归档：" + paramMap);
        convertOrgAndBookType(paramMap);
        Map<String,Object> resultMap=new HashMap<>();

        // 收集需要更新状态的案卷
        Set<Long> relVolumeIds=new HashSet<>();
        // Shared by all deletion helpers: volumes to refresh, boxes whose counts change, and
        // record ids whose attachment-panel rows are removed after the deletion transaction.
        List<Long> relBoxIds = new ArrayList<>(16);
        List<Object> attachmentInterIds = Lists.newArrayList();

        //查询组织
        DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
        // accountBookNo must be present; toString on a missing value throws above, before any
        // result map is returned.
        if (arcOrg==null){
            resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
            LOGGER.info("反归档返回:{}",resultMap);
            return resultMap;
        }else {
            DynamicObject bookType = BookTypeUtil.getBookType(paramMap.get("accountBookNo").toString(),(String) paramMap.get("institutionIssuesNo"),(String) paramMap.get("institutionIssuesName"));
            if (bookType == null) {
                resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
                LOGGER.info("反归档返回:{}",resultMap);
                return resultMap;
            }
            DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
            //查询业务主体
            DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
            paramMap.put("arcOrgId", arcOrg.get("id"));
            paramMap.put("arcOrgName", arcOrg.get("name"));
            paramMap.put("arcOrg", arcOrg);
            paramMap.put("generalOrg", generalOrg);
            paramMap.put("org", org);
            paramMap.put("orgId", org.get("id"));
            paramMap.put("bookTypeObj", bookType);
            paramMap.put("bookType", bookType.get("id"));
            // Each reverse archive gets a new random batch number; its log row and detail logs
            // share it, and it replaces any batchNumber the caller sent.
            paramMap.put("batchNumber", UUID.randomUuid());
        }
        // One lock per archive org keeps two reverse archives of the same org apart; it is
        // released in the outer finally.
        DLock dLock = DLock.create("EAFC_ORG_IS_REPEAT_ARCHIVE:"+arcOrg.getString("id"));
        dLock.lock();
        Object taskId=null;
        try {
            // All deletion steps, including the task log, run in a new transaction; an exception
            // marks it for rollback, so none of the deletions persist, and the failure is written
            // to the task log inside the same scope.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    List<ArcBaseDto> relBaseDtoList = new ArrayList<>();
                    taskId = deleteTaskStart(paramMap);
                    List<DynamicObject>delObjs = Lists.newArrayList();
                    List<DynamicObject>delFailObjs=Lists.newArrayList();
                    //数据来源不匹配
                    List<DynamicObject>delFailResObjs=Lists.newArrayList();
                    Set<String> notExistBillIds = Sets.newHashSet();
                    // done is the total written to the log; only the voucher branch adds to it.
                    int done=0;
                    //全量反归档
                    if (StringUtil.isEmpty(paramMap.get("billids"))){
                        String businessTypes = paramMap.get("businessType").toString();
                        String[] split = businessTypes.split(",");
                        for (String businessType : split) {
                            // Each type must be an integer; a non-numeric value throws and fails
                            // the whole run. 2 is treated as 1 and 4 as 3, as in upload.
                            int business = Integer.parseInt(businessType);
                            if (business==2){
                                business=1;
                            }else if (business == 4){
                                business=3;
                            }
                            DynamicObject businessTypeObject = getBusinessType(business);
                            // Types 3 and 13 are skipped in full mode, as is 15 further down; 3
                            // and 13 are only handled in the listed-id branch.
                            if (3==business||13==business){
                                // 该业务类型在全量反归档中跳过
                            }else if (1==business){
                                //凭证
                                QFilter qFilter5 = new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                                        .and("eafc_data_stauts", "!=", "9")
                                        .and("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                                        .and("eafc_source_system", "!=", "手工");
                                // Voucher candidates: this period, not already deleted (status 9),
                                // this org and book type, and not entered manually (手工).
                                List<Object> voucherIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher", qFilter5.toArray(), null, -1);
                                AtomicInteger voucherIdCount = new AtomicInteger();
                                if (voucherIds.size()>0){
                                    // Vouchers are loaded in pages of 10000 ids with all fields,
                                    // because deleteBill and the detail log need them.
                                    DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(voucherIds,10000,new HashMap<>());
                                    dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                                        @Override
                                        public void pageProvideList(List<Object> idList, Map<String, Object> params, int currentBatch, int totalBatch) {
                                            DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("eafc_voucher", EafcUtil.getAllFieldSql("eafc_voucher"), new QFilter[]{new QFilter("id", "in", idList)});
                                            List<DynamicObject> voucherList = Lists.newArrayList(voucherObjs);
                                            // Records in status VAR_4, VAR_5 or VAR_12, or with
                                            // storage status 2, are not deleted and are reported
                                            // as blocked.
                                            List<DynamicObject> voucherFilterList = voucherList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_12.getValue()).contains(item.getString("eafc_data_stauts")) || item.getString("fpy_storage_status").equals("2")).collect(Collectors.toList());
                                            delFailObjs.addAll(voucherFilterList);
                                            voucherList.removeAll(voucherFilterList);
                                            // Records whose source matches neither dataSource nor
                                            // its alias are kept and logged as overwritten by
                                            // another source; only the rest are deleted.
                                            List<DynamicObject> voucherReFilterList = voucherList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource")) && !item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))).collect(Collectors.toList());
                                            delFailResObjs.addAll(voucherReFilterList);
                                            voucherList.removeAll(voucherReFilterList);
                                            //收集需要更新的案卷
                                            voucherList.forEach(item-> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                                            // Volume ids were collected just above; unlinked
                                            // records add 0, which updateVolumeStatus drops.
                                            deleteBill(voucherList, delObjs, attachmentInterIds, relBoxIds);
                                            voucherIdCount.addAndGet(voucherList.size());
                                            // From here idList holds only the vouchers actually
                                            // deleted, so linked bills, receipts and invoices are
                                            // cascaded only for those.
                                            idList = voucherList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                                            List<Long> voucherIds = CollectionUtil.convertToLongList(idList);
                                            // Relation data is collected before the links are
                                            // removed, for the status sync after all deletions.
                                            ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, true);
                                            relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
                                            deleteVoucherBillRelation(idList, delObjs, attachmentInterIds, relBoxIds,paramMap);
                                            deleteVoucherBankRelation(idList, delObjs, attachmentInterIds, relBoxIds,paramMap);
                                            deleteVoucherInvoiceRelation(idList, delObjs, relBoxIds,paramMap);
                                            deleteBillRelation(idList,paramMap);
                                        }
                                    });
                                }
                                done += voucherIdCount.get();
                                LOGGER.info("删除凭证"+voucherIdCount.get()+"条");
                                // Clears the cached archive-number key of this type for the org,
                                // book type and period.
                                deleteArchiveNumKey(paramMap,businessTypeObject.getString("id"));
                            } else if (15==business) {
                                // 该业务类型在全量反归档中跳过
                            }else {
                                // 根据业务类型删除数据
                                String entityName = businessTypeObject.getString("eafc_billid");
                                // Other types are read from their own entity, named by the
                                // business type's eafc_billid, all at once without paging, and
                                // filtered like vouchers; no linked records are cascaded for them.
                                QFilter qFilter7 = new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                                        .and("eafc_data_stauts", "!=", "9")
                                        .and("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                        .and("eafc_book_type", "=", paramMap.get("bookType"));
                                // Types 10, 11, 12 and 14 can be narrowed by reportType and by a
                                // currency given as number or name, upper-cased first; an unknown
                                // currency adds no filter, so every currency of the period is
                                // reversed.
                                if(Arrays.asList(10, 11, 12,14).contains(business)) {
                                    if(StringUtil.isNotEmpty(paramMap.get("reportType"))){
                                        qFilter7.and("eafc_type", "=", paramMap.get("reportType"));
                                    }
                                    if(StringUtil.isNotEmpty(paramMap.get("currency"))){
                                        String currency = paramMap.get("currency").toString().toUpperCase();
                                        DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
                                        if(currencyObject != null){
                                            qFilter7.and("eafc_currency", "=", currencyObject.get("id"));
                                        }
                                    }
                                }
                                DynamicObject[] voucherObjs = BusinessDataServiceHelper.load(entityName, EafcUtil.getAllFieldSql(entityName), qFilter7.toArray());
                                List<DynamicObject> voucherList = Lists.newArrayList(voucherObjs);
                                List<DynamicObject> voucherFilterList = voucherList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_12.getValue()).contains(item.getString("eafc_data_stauts")) || item.getString("fpy_storage_status").equals("2")).collect(Collectors.toList());
                                delFailObjs.addAll(voucherFilterList);
                                voucherList.removeAll(voucherFilterList);
                                List<DynamicObject> voucherReFilterList = voucherList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource")) && !item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))).collect(Collectors.toList());
                                delFailResObjs.addAll(voucherReFilterList);
                                voucherList.removeAll(voucherReFilterList);
                                //收集需要更新的案卷
                                voucherList.forEach(item-> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                                if (voucherList.size()>0){
                                    deleteBill(voucherList, delObjs, attachmentInterIds, relBoxIds);
                                }
                                deleteArchiveNumKey(paramMap,businessTypeObject.getString("id"));
                            }
                        }
                    }else {
                        // Listed-id mode: businessType is a single integer, and paramMap's
                        // businessType is replaced by the business-type record, which
                        // saveDeleteDetailLog uses for ids that are not found.
                        int business = Integer.parseInt(paramMap.get("businessType").toString());
                        if (business==2){
                            business=1;
                        }else if (business == 4){
                            business=3;
                        }
                        String[] billids = paramMap.get("billids").toString().split(",");
                        DynamicObject businessType = getBusinessType(business);
                        paramMap.put("businessType",businessType);
                        if (!"FP".equals(businessType.getString("number"))){
                            QFilter qFilter = new QFilter("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                                    .and("eafc_data_stauts", "!=", "9")
                                    .and("eafc_business.id", "=", businessType.get("id"))
                                    .and("eafc_uniqueid", "in", billids);
                            // The period filter applies only to business numbers in
                            // DELETE_PERIOD_FILTER; other types match by unique id across all
                            // periods.
                            if (EafcCollectConstant.DELETE_PERIOD_FILTER.contains(businessType.getString("number"))){
                                qFilter.and("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
                            }
                            DynamicObject[] baseBillObjs = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), qFilter.toArray());
                            List<DynamicObject> baseBillList = Lists.newArrayList(baseBillObjs);
                            //从billids中去掉已存在的单号，剩下的为数据库中不存在的单号
                            List<String> totalBillIds = Lists.newArrayList(billids);
                            // Requested ids matching no loaded record are logged as not existing.
                            // Example: billids a,b,c with records found for a and c leave {b}.
                            List<String> existBillIds = baseBillList.stream().map(item -> item.getString("eafc_uniqueid")).collect(Collectors.toList());
                            totalBillIds.removeAll(existBillIds);
                            notExistBillIds = Sets.newHashSet(totalBillIds);
                            List<DynamicObject> baseBillFilterList = baseBillList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_12.getValue()).contains(item.getString("eafc_data_stauts")) || item.getString("fpy_storage_status").equals("2")).collect(Collectors.toList());
                            delFailObjs.addAll(baseBillFilterList);
                            baseBillList.removeAll(baseBillFilterList);
                            List<DynamicObject> baseBillReFilterList = baseBillList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource")) && !item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))).collect(Collectors.toList());
                            delFailResObjs.addAll(baseBillReFilterList);
                            baseBillList.removeAll(baseBillReFilterList);
                            //收集需要更新的案卷
                            baseBillList.forEach(item-> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                            Object[] baseBillIds = baseBillList.stream().map(DataEntityBase::getPkValue).toArray();
                            // Cascades depend on type: vouchers (1) delete linked bills, receipts,
                            // invoices and relations; bills (3) are unlinked from vouchers without
                            // removing those rows, then lose their invoices, receipts and
                            // relations; bank receipts (13) are only unlinked from voucher and
                            // bill link rows. Any other type deletes only the records themselves.
                            if (1 == business) {
                                List<Long> voucherIds = CollectionUtil.convertToLongList(baseBillIds);
                                ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, true);
                                relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
                                deleteVoucherBillRelation(Arrays.asList(baseBillIds),delObjs,attachmentInterIds,relBoxIds,paramMap);
                                deleteVoucherBankRelation(Arrays.asList(baseBillIds),delObjs,attachmentInterIds,relBoxIds,paramMap);
                                deleteVoucherInvoiceRelation(Arrays.asList(baseBillIds),delObjs,relBoxIds,paramMap);
                                deleteBillRelation(Arrays.asList(baseBillIds),paramMap);
                            } else if (3 == business) {
                                softDeleteBillRelation("eafc_voucher_bill", "eafc_billid", baseBillIds,paramMap);
                                deleteBillInvoiceRelation(Arrays.asList(baseBillIds),delObjs,relBoxIds,paramMap);
                                deleteBillBankRelation(Arrays.asList(baseBillIds),delObjs,attachmentInterIds,relBoxIds,paramMap);
                                deleteBillRelation(Arrays.asList(baseBillIds),paramMap);
                            }else if (13==business){
                                softDeleteBillRelation("eafc_voucher_bank_receipt", "eafc_bankreceiptid",baseBillIds,paramMap);
                                softDeleteBillRelation("eafc_bill_bank_receipt", "eafc_bankreceiptid",baseBillIds,paramMap);
                            }
                            deleteBill(baseBillList, delObjs, attachmentInterIds, relBoxIds);
                        }else {
                            // Invoices are found by serial number within org and book type, with
                            // no status or source filter; their voucher and bill link rows are
                            // hard-deleted before the invoices themselves.
                            QFilter qFilter = new QFilter("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                                    .and("serial_no", "in", billids);
                            List<Object> invoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_invoice", qFilter.toArray(), null, -1);
                            if (!invoiceIds.isEmpty()){
                                DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter("eafc_invoiceid","in",invoiceIds).toArray());
                                DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter("eafc_invoiceid","in",invoiceIds).toArray());
                                deleteInvoice(invoiceIds,delObjs,relBoxIds);
                            }
                        }
                    }
                    // After all deletions: sync related statuses, write detail logs, record the
                    // delete behaviour, clear serial numbers, recount boxes and close the log as
                    // VAR_5, which deleteTaskUpdate turns into VAR_6 when failed details exist.
                    BusRelationHelper.syncVoucherRelStatus(relBaseDtoList);
                    saveDeleteDetailLog(delObjs,delFailObjs,notExistBillIds,paramMap,delFailResObjs);
                    //保存单据行为
                    BehaviorSaveService.saveBehavior(delObjs.toArray(new DynamicObject[0]),FpyBehaviorLogConstant.Behavior.VAR_0.getValue());
                    afterDelete(delObjs);
                    BoxUtil.updateBoxNum(relBoxIds);
                    deleteTaskUpdate(paramMap,taskId,done,EafcArchiveLogConstant.Status.VAR_5.getValue(),"");
                    resultMap.put("errcode",ErrorType.SUCCESS.getErrcode());
                    resultMap.put("description","反归档成功");
                    // Blocked records turn the answer into a partial failure listing each unique
                    // id; records skipped for a source mismatch are logged but not listed.
                    if (delFailObjs.size()>0){
                        List<Map<String, String>> failList = Lists.newArrayList();
                        for (DynamicObject failObj : delFailObjs) {
                            Map<String, String> failMap = Maps.newHashMap();
                            failMap.put("billid", failObj.getString("eafc_uniqueid"));
                            failMap.put("message","数据已正式归档或正在归档或已出库");
                            failList.add(failMap);
                        }
                        resultMap.put("errcode", ErrorType.DEAL_DELETE_FAIL.getErrcode());
                        resultMap.put("description", "反归档部分失败。");
                        resultMap.put("data", failList);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.info("反归档失败：", e);
                    if (null!=taskId){
                        deleteTaskUpdate(paramMap, taskId, 0, EafcArchiveLogConstant.Status.VAR_6.getValue(), e.getMessage());
                    }
                    resultMap.put("errcode", ErrorType.DEAL_DELETE_FAIL.getErrcode());
                    resultMap.put("description", String.format(ErrorType.DEAL_DELETE_FAIL.getDescription(),e.getMessage()));
                }
            }

            // Success here also includes the partial-failure answer, so volumes and
            // attachment-panel rows are still updated when only some records were blocked.
            boolean isSuccess = ErrorType.SUCCESS.getErrcode().equals(resultMap.get("errcode")) ||
                    "反归档部分失败。".equals(resultMap.get("description"));

            // 更新案卷状态
            if (isSuccess && relVolumeIds.size() > 0) {
                try {
                    LOGGER.info("开始更新案卷状态,relVolumeIds:{}",relVolumeIds);
                    // Runs after the deletion transaction has closed; a failure is only logged.
                    updateVolumeStatus(relVolumeIds);
                } catch (Exception e) {
                    LOGGER.info("更新案卷状态失败：", e);
                }
            }

            //反归档成功时删除附件面板上的附件数据
            try(TXHandle tx = TX.requiresNew()){
                // Attachment-panel rows are removed in a separate new transaction, matched by the
                // string ids collected in deleteEntry; a failure rolls back only this removal.
                try {
                    if (isSuccess){
                        if (attachmentInterIds.size()>0){
                            int delete = DeleteServiceHelper.delete("bos_attachment", new QFilter("FInterID", "in", attachmentInterIds).toArray());
                            LOGGER.info("删除附件面板上的附件数据,FInterID:{},条数:{}",attachmentInterIds,delete);
                        }
                    }
                }catch (Exception e){
                    tx.markRollback();
                    LOGGER.info("删除附件面板上的附件数据失败：", e);
                }
            }
        }finally {
            dLock.unlock();
        }
        LOGGER.info("反归档返回:{}",resultMap);
        return resultMap;
    }

    private void deleteVoucherBillRelation(List<Object> idList, List<DynamicObject> delObjs, List<Object> attachmentInterIds,
                                           List<Long> relBoxIds, Map<String, Object> paramMap) {
        // For each voucher: hard-delete its bill link rows of the same source, then take linked
        // bills that no other voucher uses and that are not manually sourced, and cascade their
        // invoices, bank receipts and relations. The bills are collected across all vouchers and
        // marked deleted in one call at the end.
        List<Object> delBillIds = Lists.newArrayList();
        // 获取关联的业务单据
        for (Object id : idList) {
            DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                    "id,eafc_billid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_voucherid", "=", id),
                            new QFilter("eafc_billid", "!=", 0L)});
            // 关联业务单据存在且为数据源一致的数据
            List<DynamicObject> voucherReBills = Arrays.stream(voucherBills).filter(
                    item -> item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                            || item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))
            ).collect(Collectors.toList());
            // The link rows are removed before the other-voucher check, which also excludes this
            // voucher's id, so only links from other vouchers keep a bill alive.
            if (voucherReBills.size() > 0) {
                DeleteServiceHelper.delete(voucherReBills.get(0).getDataEntityType(),
                        voucherReBills.stream().map(voucherBill -> voucherBill.get("id")).toArray());
                // 排除被其他凭证关联的以及手工来源的业务单据
                List<DynamicObject> voucherBillObj = voucherReBills.stream()
                        .filter(voucherBill -> !ORM.create().exists("eafc_voucher_bill",
                                new QFilter[]{new QFilter("eafc_voucherid", "!=", id)
                                        , new QFilter("eafc_voucherid", "!=", 0L)
                                        , new QFilter("eafc_billid", "=", voucherBill.get("eafc_billid"))})
                                && !ORM.create().exists("eafc_bill",
                                        new QFilter[] {
                                                new QFilter("id", "=", voucherBill.get("eafc_billid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                // 获取关联的业务单据
                List<Object> billIds = voucherBillObj.stream().map(voucherBill -> voucherBill.get("eafc_billid")).collect(Collectors.toList());
                DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bill",
                        EafcUtil.getAllFieldSql("eafc_bill"), new QFilter[] {
                                new QFilter("id", "in", billIds)
                        }
                );
                // 校验业务单据数据源是否一致
                List<DynamicObject> billReObjs = Arrays.stream(billObjs).filter(item -> item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                        || item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))
                ).collect(Collectors.toList());
                // Bills must match the source themselves; their cascades run on these ids before
                // the bills are marked deleted.
                List<Object> billReIds = billReObjs.stream().map(bill -> bill.get("id")).collect(Collectors.toList());
                delBillIds.addAll(billReIds);

                // 删除业务单据关联的发票
                deleteBillInvoiceRelation(billReIds, delObjs, relBoxIds, paramMap);
                // 删除业务单据关联的银行回单
                deleteBillBankRelation(billReIds, delObjs, attachmentInterIds, relBoxIds, paramMap);
                // 删除业务单据的关联关系
                deleteBillRelation(billReIds, paramMap);
            }
        }

        // Reloaded with all fields so deleteBill can copy them for the detail log.
        if (delBillIds.size() > 0) {
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bill",
                    EafcUtil.getAllFieldSql("eafc_bill"), new QFilter[] {
                            new QFilter("id", "in", delBillIds)
                    }
            );
            deleteBill(Arrays.asList(billObjs), delObjs, attachmentInterIds, relBoxIds);
        }
    }

    private void deleteVoucherBankRelation(List<Object> idList, List<DynamicObject> delObjs, List<Object> attachmentInterIds,
                                           List<Long> relBoxIds, Map<String, Object> paramMap) {
        // Same pattern for bank receipts: source-matched link rows of each voucher are
        // hard-deleted, and receipts not linked to another voucher and not manually sourced are
        // marked deleted when their own source matches too.
        List<Object> delBankIds = Lists.newArrayList();
        // 获取关联的银行回单
        for (Object id : idList) {
            DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                    "id,eafc_bankreceiptid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_voucherid", "=", id),
                            new QFilter("eafc_bankreceiptid", "!=", 0L)});

            // 校验被关联的银行回单数据源是否一致
            DynamicObject[] voucherReBanks = getReObjs(paramMap, voucherBanks);

            if (voucherReBanks.length > 0) {
                DeleteServiceHelper.delete(voucherReBanks[0].getDataEntityType(),
                        Arrays.stream(voucherReBanks).map(voucherBank -> voucherBank.get("id")).toArray());
                // 排除被其他凭证关联的以及手工来源的银行回单
                List<DynamicObject> voucherBankObj = Arrays.stream(voucherReBanks)
                        .filter(voucherBank -> !ORM.create().exists("eafc_voucher_bank_receipt",
                                new QFilter[]{new QFilter("eafc_voucherid", "!=", id)
                                        , new QFilter("eafc_voucherid", "!=", 0L)
                                        , new QFilter("eafc_bankreceiptid", "=", voucherBank.get("eafc_bankreceiptid"))})
                                && !ORM.create().exists("eafc_bank_receipt",
                                        new QFilter[] {
                                                new QFilter("id", "=", voucherBank.get("eafc_bankreceiptid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                delBankIds.addAll(voucherBankObj.stream().map(voucherBank -> voucherBank.get("eafc_bankreceiptid")).collect(Collectors.toList()));
            }
        }

        if (delBankIds.size() > 0) {
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bank_receipt",
                    EafcUtil.getAllFieldSql("eafc_bank_receipt"), new QFilter[] {
                            new QFilter("id", "in", delBankIds)
                    }
            );
            DynamicObject[] billReObjs = getReObjs(paramMap, billObjs);
            deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIds, relBoxIds);
        }
    }

    private void deleteBillBankRelation(List<Object> billIds, List<DynamicObject> delObjs, List<Object> attachmentInterIds,
                                        List<Long> relBoxIds, Map<String, Object> paramMap) {
        // Bill-side version: each bill's source-matched receipt link rows are removed, and a
        // receipt survives only when another bill links it or it is manually sourced.
        List<Object> delBankIds = Lists.newArrayList();
        for (Object billId : billIds) {
            DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
                    "id,eafc_bankreceiptid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_billid", "=", billId),
                            new QFilter("eafc_bankreceiptid", "!=", 0L)});

            // 校验被关联的银行回单数据源是否一致
            DynamicObject[] billReBanks = getReObjs(paramMap, billBanks);

            if (billReBanks.length > 0) {
                DeleteServiceHelper.delete(billReBanks[0].getDataEntityType(),
                        Arrays.stream(billReBanks).map(billBank -> billBank.get("id")).toArray());
                // 排除被其他业务单据关联的以及手工来源的银行回单
                List<DynamicObject> billBankObj = Arrays.stream(billReBanks)
                        .filter(billBank -> !ORM.create().exists("eafc_bill_bank_receipt",
                                new QFilter[]{new QFilter("eafc_billid", "!=", billId)
                                        , new QFilter("eafc_billid", "!=", 0L)
                                        , new QFilter("eafc_bankreceiptid", "=", billBank.get("eafc_bankreceiptid"))})
                                && !ORM.create().exists("eafc_bank_receipt",
                                        new QFilter[]{
                                                new QFilter("id", "=", billBank.get("eafc_bankreceiptid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                delBankIds.addAll(billBankObj.stream().map(billBank -> billBank.get("eafc_bankreceiptid")).collect(Collectors.toList()));
            }
        }

        if (delBankIds.size() > 0) {
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bank_receipt",
                    EafcUtil.getAllFieldSql("eafc_bank_receipt"), new QFilter[] {
                            new QFilter("id", "in", delBankIds)
                    }
            );
            DynamicObject[] billReObjs = getReObjs(paramMap, billObjs);
            deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIds, relBoxIds);
        }
    }

    private DynamicObject[] getReObjs(Map<String, Object> paramMap, DynamicObject[] billObjs) {
        // Keeps objects whose eafc_source_system equals dataSource or its alias, ignoring case.
        return Arrays.stream(billObjs).filter(
                item -> item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                        || item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))
        ).toArray(DynamicObject[]::new);
    }

    private void deleteBillRelation(List<Object> billIds, Map<String, Object> paramMap) {
        // 先找到单据的关联关系
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds)
                .or("eafc_upper_billid", "in", billIds);
        // Relation rows where the bill is either side are deleted, but only those of this source.
        // The filter uses equality, so case is covered by listing the value as given, upper-cased
        // and lower-cased, plus the alias: integrate matches integrate and INTEGRATE but not
        // Integrate.
        QFilter reFilter = new QFilter("eafc_source_system", "=", paramMap.get("dataSource"))
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toUpperCase())
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toLowerCase())
                .or("eafc_source_system", "=", SOURCE_TRANSFER.get(paramMap.get("dataSource")));
        DeleteServiceHelper.delete("eafc_bill_relation", qFilter.and(reFilter).toArray());
    }

    private void deleteVoucherInvoiceRelation(List<Object> idList, List<DynamicObject> delObjs, List<Long> relBoxIds, Map<String, Object> paramMap) {
        // Invoice version of the voucher cascade: invoices still linked to another voucher or
        // manually sourced survive, and the rest go through deleteInvoice.
        List<Object> delInvoiceIds = Lists.newArrayList();
        // 获取关联的发票
        for (Object id : idList) {
            DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                    "id,eafc_invoiceid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_voucherid", "=", id),
                            new QFilter("eafc_invoiceid", "!=", 0L)});

            // 校验被关联的发票数据源是否一致
            DynamicObject[] voucherReInvoices = getReObjs(paramMap, voucherInvoices);
            if (voucherReInvoices.length > 0) {
                DeleteServiceHelper.delete(voucherReInvoices[0].getDataEntityType(),
                        Arrays.stream(voucherReInvoices).map(voucherInvoice -> voucherInvoice.get("id")).toArray());
                // 排除被其他凭证关联的以及手工来源的发票
                List<DynamicObject> voucherInvoiceObj = Arrays.stream(voucherReInvoices)
                        .filter(voucherInvoice -> !ORM.create().exists("eafc_voucher_invoice",
                                new QFilter[]{new QFilter("eafc_voucherid", "!=", id)
                                        , new QFilter("eafc_voucherid", "!=", 0L)
                                        , new QFilter("eafc_invoiceid", "=", voucherInvoice.get("eafc_invoiceid"))})
                                && !ORM.create().exists("eafc_invoice",
                                        new QFilter[] {
                                                new QFilter("id", "=", voucherInvoice.get("eafc_invoiceid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                delInvoiceIds.addAll(voucherInvoiceObj.stream().map(voucherInvoice -> voucherInvoice.get("eafc_invoiceid")).collect(Collectors.toList()));
            }
        }

        if (delInvoiceIds.size() > 0) {
            deleteInvoice(delInvoiceIds, delObjs, relBoxIds);
        }
    }

    private void deleteBillInvoiceRelation(List<Object> idList, List<DynamicObject> delObjs, List<Long> relBoxIds, Map<String, Object> paramMap) {
        // Same as the voucher invoice cascade, but for bill invoice links; an invoice survives
        // when another bill links it.
        List<Object> delInvoiceIds = Lists.newArrayList();
        // 获取关联的发票
        for (Object billId : idList) {
            DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                    "id,eafc_invoiceid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_billid", "=", billId),
                            new QFilter("eafc_invoiceid", "!=", 0L)});

            // 校验被关联的发票数据源是否一致
            DynamicObject[] billReInvoices = getReObjs(paramMap, billInvoices);

            if (billReInvoices.length > 0) {
                DeleteServiceHelper.delete(billReInvoices[0].getDataEntityType(),
                        Arrays.stream(billReInvoices).map(billInvoice -> billInvoice.get("id")).toArray());
                // 排除被其他业务单据关联的以及手工来源的发票
                List<DynamicObject> billInvoiceObj = Arrays.stream(billReInvoices)
                        .filter(billInvoice -> !ORM.create().exists("eafc_bill_invoice",
                                new QFilter[]{new QFilter("eafc_billid", "!=", billId)
                                        , new QFilter("eafc_billid", "!=", 0L)
                                        , new QFilter("eafc_invoiceid", "=", billInvoice.get("eafc_invoiceid"))})
                                && !ORM.create().exists("eafc_invoice",
                                        new QFilter[] {
                                                new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                delInvoiceIds.addAll(billInvoiceObj.stream().map(billInvoice -> billInvoice.get("eafc_invoiceid")).collect(Collectors.toList()));
            }
        }

        if (delInvoiceIds.size() > 0) {
            deleteInvoice(delInvoiceIds, delObjs, relBoxIds);
        }
    }

    private void softDeleteBillRelation(String entityName, String key, Object[] values, Map<String, Object> paramMap) {
        // Instead of deleting link rows, sets the given id column to 0 on source-matched rows, so
        // the other side keeps its row; updateRelation later treats a zero id as unresolved and
        // may relink it by number to a record not in status 9.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName,
                key + ",eafc_source_system", new QFilter[]{
                        new QFilter(key, "in", values)
                });
        DynamicObject[] reDynamicObjects = getReObjs(paramMap, dynamicObjects);
        if (reDynamicObjects.length > 0) {
            Arrays.stream(reDynamicObjects).forEach(
                    dynamicObject -> dynamicObject.set(key, 0L)
            );
            SaveServiceHelper.update(reDynamicObjects);
        }
    }

    private void deleteInvoice(List<Object> delInvoiceIds, List<DynamicObject> delObjs, List<Long> relBoxIds) {
        // Each invoice is removed through invoiceService by number, code, type and serial number;
        // any box id is collected for recounting, and the loaded objects are added to delObjs for
        // the detail log.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                EafcUtil.getAllFieldSql("eafc_invoice"), new QFilter[] {
                        new QFilter("id", "in", delInvoiceIds)
                }
        );

        Arrays.stream(invoices).forEach(invoice -> {
            JSONObject invoiceJson = new JSONObject();
            invoiceJson.put("invoiceNo", invoice.getString("invoice_no"));
            invoiceJson.put("invoiceCode", invoice.getString("invoice_code"));
            invoiceJson.put("invoiceType", InputInvoiceTypeEnum.getByCode(invoice.getLong("invoice_type.id")).getType());
            invoiceJson.put("serialNo", invoice.getString("serial_no"));
            long eafcBox = invoice.getLong("eafc_box");
            if (eafcBox != 0L) {
                relBoxIds.add(eafcBox);
            }
            // 删除发票
            invoiceService.deleteInsideInvoice(invoiceJson);
        });

        delObjs.addAll(Arrays.asList(invoices));
        LOGGER.info("删除发票" + invoices.length + "条");
    }

    private void deleteBill(List<DynamicObject> billObjs, List<DynamicObject> delObjs, List<Object> attachmentInterIds, List<Long> relBoxIds) {
        // The copy is taken before any field is cleared, so delObjs, and through it the detail
        // log, keep the original file code and sign. Each record then leaves its box, gets status
        // 9, loses code, sign and volume data, and has its files and entries removed; all are then
        // saved together.
        List<DynamicObject> copyBillObjs = DynamicObjectUtil.copy(billObjs, true);
        for (DynamicObject baseBillObj : billObjs) {
            BoxUtil.emptyBox(baseBillObj, relBoxIds);
            baseBillObj.set("eafc_data_stauts", "9");
            baseBillObj.set("eafc_file_code", "");
            baseBillObj.set("eafc_file_sign", "");
            // 清空案卷相关的字段
            VolumeUtil.clearFileVolumeInfo(baseBillObj);
            // 删除附件
            deleteEntry(baseBillObj, attachmentInterIds);
        }
        if (billObjs.size() > 0) {
            VolumeUtil.syncBaseBillDataSave(billObjs.toArray(new DynamicObject[0]));
            delObjs.addAll(copyBillObjs);
        }
    }

    private void afterDelete(List<DynamicObject> billObjs) {
        // Groups deleted ids by the entity mapped from each business number, updates the file way
        // for bill, bank and related ids, then deletes their serial numbers per entity; any
        // failure inside the try is logged and swallowed.
        BusinessTypeDto pzBusinessDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
        List<String> relationBusNums = pzBusinessDto.getRelationBusNums();
        try {
            Map<String, List<Long>> busDelMap = new HashMap<>();
            List<Long> voucherIds = new ArrayList<>();
            List<Long> billIds = new ArrayList<>();
            List<Long> bankIds = new ArrayList<>();
            List<Long> cusIds = new ArrayList<>();
            billObjs.forEach(dynamicObject -> {
                String number = dynamicObject.getString("eafc_business.number");
                String entityId = (String) EafcCollectConstant.getEntityMap().get(number);
                List<Long> delSerialList = busDelMap.computeIfAbsent(entityId, k -> new ArrayList<>());
                long id = dynamicObject.getLong("id");
                delSerialList.add(id);
                if ("HD".equals(number)) {
                    bankIds.add(id);
                } else if ("DY".equals(number)) {
                    billIds.add(id);
                } else if (relationBusNums.contains(number)) {
                    cusIds.add(id);
                }
            });

            ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(), cusIds);

            // 清空对应流水
            SerialHelper serialHelper = new SerialHelper(null);
            if (!busDelMap.isEmpty()) {
                busDelMap.forEach((k, v) -> {
                    if (StringUtil.isNotBlank(k) && !v.isEmpty()) {
                        serialHelper.delSerial(k, v);
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.error("删除流水号失败", e);
        }
    }

    private void emptyBox(DynamicObject billObj, List<Long> relBoxIds) {
        if (billObj == null) return;
        long boxId = billObj.getLong("eafc_box");
        if (boxId != 0L) {
            billObj.set("eafc_box", 0L);
            billObj.set("eafc_box_no", "");
            billObj.set("eafc_box_status", "1");
            relBoxIds.add(boxId);
        }
    }

    /**
     * 更新案卷信息
     * @param volumeIds 删除的卷内文件对应的案卷id集合
     */
    public void updateVolumeStatus(Set<Long> volumeIds) {
        // Volume id 0, added for unlinked records, is dropped before the refresh.
        if (!volumeIds.isEmpty()) {
            VolumeServiceImpl service = new VolumeServiceImpl();
            service.updateVolumeInfo(volumeIds.stream()
                    .filter(item -> item != 0L).collect(Collectors.toList()));
        }
    }

    @Override
    public String testServiceConnect(String baseInfo) {
        LOGGER.info("testServiceConnect 接收: " + baseInfo);
        // Echoes the input with a fresh UUID, so repeated calls can be told apart.
        String outStr = baseInfo + ": service is Connectting";
        String uuidStr = UUID.randomUuid();
        outStr += ",UUID:" + uuidStr;
        return outStr;
    }

    private void deleteArchiveNumKey(Map<String, Object> paramMap, String businessType) {
        // 删除缓存
        StringBuilder archiveNumKey = new StringBuilder();
        // Key format orgId:bookType:period:businessTypeId, built from paramMap, for example
        // 11:22:P:33; only the cache entry is removed.
        archiveNumKey.append(paramMap.get("orgId")).append(":")
                .append(paramMap.get("bookType")).append(":")
                .append(paramMap.get("period")).append(":")
                .append(businessType);
        CACHE.remove(archiveNumKey.toString());
    }


    @Override
    public void syncDocCenter(Map<String, Object> paramMap) {
        LOGGER.info("开始同步文档中心,参数:{}", paramMap.get("batchNumber"));
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The tenant id is sent as the client id of every copy request.
        String tenantId = RequestContext.get().getTenantId();
        try {
            QFilter voucherFilter = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"));
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                    "id,eafc_file_sign,eafc_file_code,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename," +
                            "eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd",
                    voucherFilter.toArray());
            // For each voucher of the batch, files are copied under the business number sign_code:
            // main file, attachments, bank receipt files and invoices, then each linked bill's
            // main file, attachments and invoices one directory level deeper. A voucher or bill
            // without a main file (type 1) makes get(0) throw, which ends the whole sync for the
            // batch through the catch.
            for (DynamicObject voucher : vouchers) {
                Object voucherId = voucher.get("id");
                // 凭证对象业务id
                String bizNo = StringUtil.join(new String[]{voucher.getString("eafc_file_sign"), "_", voucher.getString("eafc_file_code")});
                // 凭证文件
                DynamicObjectCollection voucherFiles = voucher.getDynamicObjectCollection("eafc_entryfile");
                // 凭证主文件
                DynamicObject voucherMainFile = voucherFiles.stream().filter(f -> StringUtil.equals(f.getString("eafc_filetype"), "1")).collect(Collectors.toList()).get(0);
                docSyncRelation(Arrays.asList(voucherMainFile.getString("eafc_doc_filefd")), tenantId, bizNo, "凭证", "主文件");
                // 凭证附件
                List<DynamicObject> voucherAppendFiles = voucherFiles.stream().filter(f -> StringUtil.equals(f.getString("eafc_filetype"), "2")).collect(Collectors.toList());
                docSyncRelation(voucherAppendFiles.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()), tenantId, bizNo, "凭证", "附件");
                // 凭证银行回单
                docSyncRelation(getVoucherBankList(voucherId), tenantId, bizNo, "凭证", "银行回单");
                // 凭证发票
                docSyncRelation(getVoucherInvoiceList(voucherId), tenantId, bizNo, "凭证", "发票");
                // 凭证关联单据
                DynamicObject[] bills = getVoucherBillList(voucherId);
                for (DynamicObject bill : bills) {
                    // 单据文件
                    DynamicObjectCollection billFiles = bill.getDynamicObjectCollection("eafc_entryfile");
                    // 单据主文件
                    DynamicObject billMainFile = billFiles.stream().filter(f -> StringUtil.equals(f.getString("eafc_filetype"), "1")).collect(Collectors.toList()).get(0);
                    docSyncRelation(Arrays.asList(billMainFile.getString("eafc_doc_filefd")), tenantId, bizNo, "凭证", "单据", "主文件");
                    // 单据附件
                    List<DynamicObject> billAppendFiles = billFiles.stream().filter(f -> StringUtil.equals(f.getString("eafc_filetype"), "2")).collect(Collectors.toList());
                    docSyncRelation(billAppendFiles.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()), tenantId, bizNo, "凭证", "单据", "附件");
                    // 单据发票
                    docSyncRelation(getBillInvoiceList(bill.get("id")), tenantId, bizNo, "凭证", "单据", "发票");
                }
            }
        } catch (Exception e) {
            LOGGER.error("同步文档中心失败", e);
        } finally {
            stopwatch.stop();
            LOGGER.info("结束同步文档中心,耗时:{}s", stopwatch.elapsed(TimeUnit.SECONDS));
        }
    }

    // 获取凭证银行回单list
    private List<String> getVoucherBankList(Object voucherId) {
        QFilter voucherBankFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "id,eafc_bankreceiptid", voucherBankFilter.toArray());

        // Receipts are ordered by createtime, and the document id of every file entry is returned,
        // whatever its file type.
        QFilter bankFilter = new QFilter("id", "in", Arrays.asList(voucherBanks).stream().map(o -> o.getString("eafc_bankreceiptid")).toArray());
        DynamicObject[] banks = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl" + ",eafc_entryfile.eafc_doc_filefd",
                bankFilter.toArray(), "createtime");
        List<String> appendList = Lists.newArrayList();
        for (DynamicObject c : banks) {
            DynamicObjectCollection files = c.getDynamicObjectCollection("eafc_entryfile");
            appendList.addAll(files.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()));
        }
        return appendList;
    }

    // 获取凭证发票list
    private List<String> getVoucherInvoiceList(Object voucherId) {
        QFilter voucherInvoiceFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice", "id,eafc_invoiceid", voucherInvoiceFilter.toArray());

        QFilter invoiceFilter = new QFilter("id", "in", Arrays.asList(voucherInvoices).stream().map(o -> o.getString("eafc_invoiceid")).toArray());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_doc_filefd", invoiceFilter.toArray(), "createtime");
        return Arrays.asList(invoices).stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList());
    }

    // 获取单据发票list
    private List<String> getBillInvoiceList(Object billId) {
        QFilter billInvoiceFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice", "id,eafc_invoiceid", billInvoiceFilter.toArray());

        QFilter invoiceFilter = new QFilter("id", "in", Arrays.asList(billInvoices).stream().map(o -> o.getString("eafc_invoiceid")).toArray());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_doc_filefd", invoiceFilter.toArray(), "createtime");
        return Arrays.asList(invoices).stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList());
    }

    // 获取凭证关联单据list
    private DynamicObject[] getVoucherBillList(Object voucherId) {
        QFilter voucherBillFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill", "id,eafc_billid", voucherBillFilter.toArray());

        QFilter billFilter = new QFilter("id", "in", Arrays.asList(voucherBills).stream().map(o -> o.getString("eafc_billid")).toArray());
        return BusinessDataServiceHelper.load("eafc_bill",
                "id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl" + ",eafc_entryfile.eafc_doc_filefd",
                billFilter.toArray(), "createtime");
    }

    /**
     * 文档关联关系同步
     *
     * @param fileFdList 文件fd
     * @param clientId   客户标识
     * @param bizNo      业务对象编号
     * @param bizType    业务对象
     * @param dirName    文件目录 层级
     */
    private void docSyncRelation(List<String> fileFdList, String clientId, String bizNo, String bizType, String... dirName) {
        // Empty or null lists are skipped, so no copy request is sent for them.
        if (CollectionUtils.isNotEmpty(fileFdList)) {
            fileCenterService.docCpBatchFile(fileFdList, clientId, bizNo, bizType, dirName);
        }
    }

    // 根据增量生成编码：首字母由千位数决定，后接三位数字
    private String getGeneralCode(Long increment) {
        int count = (int) (increment / 1000L);
        int remain = (int) (increment % 1000L);
        char firstString = (char) (count + 65);
        String generalCode = "000" + (count + remain);
        return firstString + generalCode.substring(generalCode.length() - 3, generalCode.length());
    }

    // 获取业务类型
    private DynamicObject getBusinessType(Integer businessType) {
        // Loaded from cache by the numeric business type; null when none is configured.
        QFilter qFilter = new QFilter("eafc_businesstype", "=", businessType);
        return BusinessDataServiceHelper.loadSingleFromCache("eafc_business_type",
                EafcUtil.getAllFieldSql("eafc_business_type", new String[0]), qFilter.toArray());
    }


    /**
     * 往质检批次表插入数据
     */
    private void addInspectBatch(Map<String, Object> paramMap, String filePath, String fileName, String rearchflag) {
        // Failures are only logged, so a missing inspect batch row never stops parsing. paramMap's
        // businessType must be the business-type record, as each file's copy holds it, and any
        // flag other than addnew or update is stored as 3.
        try {
            // 创建质检批次表
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_inspect_batch");
            // 核算组织
            dynamicObject.set("org", paramMap.get("orgId"));
            // 批次号
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            // 会计期间
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            // 所属业务单元
            dynamicObject.set("eafc_business", ((DynamicObject) paramMap.get("businessType")).get("id"));
            // 采集类型
            dynamicObject.set("eafc_xml_type", "addnew".equals(rearchflag) ? "1" : ("update".equals(rearchflag) ? "2" : "3"));
            // 文件路径
            dynamicObject.set("eafc_xml_path", filePath);
            // 文件名称
            dynamicObject.set("eafc_xml_name", fileName);
            // 数据来源
            dynamicObject.set("eafc_datasource", paramMap.get("dataSource"));
            dynamicObject.set("eafc_is_delete", "1");

            // 执行保存操作,插入质检批次表
            SaveServiceHelper.saveOperate("eafc_inspect_batch", new DynamicObject[]{dynamicObject}, OperateOption.create());
        } catch (Exception e) {
            LOGGER.error("插入质检批次失败", e);
        }
    }


    /**
     * 保存接收日志
     */
    private void taskStart(Map<String, Object> paramMap) throws Exception {
        try {
            // Reuses the log of an existing batch, so a rerun keeps its counts and only gets
            // logId. A new log starts in VAR_10 with progress -, expected counts from
            // getFileAndRefbillCount, and source system 1, or 2 for integrate.
            QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
            //查询批次是否已存在
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_log", "id", qFilter.toArray());
            if (null != dynamicObject) {
                //如果数据存在 则直接获取接收日志id
                paramMap.put("logId", dynamicObject.get("id"));
                return;
            }
            //创建接收日志
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_log");
            long orgId = (Long) paramMap.get("orgId");
            long arcOrgId = (Long) paramMap.get("arcOrgId");
            Map<String, Integer> fileAndRefbillCount = getFileAndRefbillCount(paramMap);
            dynamicObject.set("org", orgId);
            // 档案组织
            dynamicObject.set("eafc_arcorg", arcOrgId);
            // 账簿类型
            dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
            // 基础档案
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_10.getValue());
            dynamicObject.set("eafc_progress", "-");
            dynamicObject.set("eafc_total", 0);
            dynamicObject.set("eafc_fail", 0);

            dynamicObject.set("eafc_main_count", fileAndRefbillCount.get("mainCount"));
            dynamicObject.set("eafc_main_ok_count", 0);
            dynamicObject.set("eafc_main_fail_count", 0);

            dynamicObject.set("eafc_append_count", fileAndRefbillCount.get("appendCount"));
            dynamicObject.set("eafc_append_ok_count", 0);
            dynamicObject.set("eafc_append_fail_count", 0);

            dynamicObject.set("eafc_refbill_count", fileAndRefbillCount.get("refbillCount"));
            dynamicObject.set("eafc_ref_ok_count", 0);
            dynamicObject.set("eafc_ref_fail_count", 0);

            dynamicObject.set("eafc_bytediffer_count", 0);
            // 设置创建人为归档人
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("eafc_source_system", !"integrate".equals(paramMap.get("dataSource")) ? "1" : "2");
            dynamicObject.set("createtime", new Date());

            OperationResult result = SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
            // A failed save throws with the joined validation messages, which startAnalysis turns
            // into its failure answer.
            if (!result.isSuccess()) {
                List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(i -> i.getMessage()).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                throw new Exception(errMsg);
            }
            LOGGER.info("保存接收日志成功:{}", result.getSuccessPkIds().get(0));
            paramMap.put("logId", result.getSuccessPkIds().get(0));
        } catch (Exception e) {
            LOGGER.error("保存接收日志失败", e);
            throw e;
        }
    }

    public static void autoVolume(Map<String, Object> paramMap) {
        String batchNumber = (String) paramMap.get("batchNumber");
        Long orgId = (Long) paramMap.get("orgId");
        Long bookTypeId = (Long) paramMap.get("bookType");
        String inputPeriod = (String) paramMap.get("period");
        // Skipped when the archive org no longer exists.
        DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", paramMap.get("arcOrgId"));
        if (arcOrg == null) {
            LOGGER.info("业务组织没有对应的归档组织,自动组卷取消 批次号:{}", batchNumber);
            return;
        }
        // 归档组织
        long arcOrgId = arcOrg.getLong("id");
        String autoVolumeWl = ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        LOGGER.info("进入更新组卷信息方法 批次号:{}", batchNumber);
        //更新组卷信息
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_arcorg.id", "=", arcOrg.getPkValue())
                .and("eafc_volume_relationid", "!=", 0L)
                .and("eafc_volume_relationid", "is not null", 0L)
                // 账簿类型过滤
                .and("eafc_book_type.id", "=", bookTypeId);
        // First refreshes every volume already linked from records of this batch, org and book
        // type; then new records are volumed, through the old path when PARAMS_AUTO_VOLUME_WL is
        // true, otherwise with automatic volumes for PZ, MXZ and ZZ in that order.
        List<Long> volumeIds = CollectionUtil.convertToLongList(QueryUtil.queryId("eafc_base_bill", "eafc_volume_relationid", fileFilter.toArray()));
        IVolumeService volumeService = new VolumeServiceImpl();
        volumeService.updateVolumeInfo(volumeIds);
        LOGGER.info("完成组卷信息更新 批次号:{}", batchNumber);

        if ("true".equalsIgnoreCase(autoVolumeWl)) {
            /* 走旧的自动组卷逻辑 */
            autoVolumeOld(paramMap);
        } else {
            LOGGER.info("进入自动组卷 批次号:{}", batchNumber);
            QFilter beforeFilter = new QFilter("eafc_batchnum", "=", batchNumber);
            AutoVolumeHelper helperPz = new AutoVolumeHelper(arcOrgId, bookTypeId, "PZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            AutoVolumeHelper helperMxz = new AutoVolumeHelper(arcOrgId, bookTypeId, "MXZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            AutoVolumeHelper helperZz = new AutoVolumeHelper(arcOrgId, bookTypeId, "ZZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            helperPz.autoVolume(beforeFilter);
            helperMxz.autoVolume(beforeFilter);
            helperZz.autoVolume(beforeFilter);
            LOGGER.info("自动组卷完成 批次号:{}", batchNumber);
        }

    }

    /**
     * 自动组卷
     */
    private synchronized static void autoVolumeOld(Map<String, Object> paramMap) {
        //是否启用自动组卷
        String autoVolumeWl = ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        // Synchronised on the class, so only one old-style volume run happens per node at a time;
        // it rereads the setting and returns unless it is true.
        String batchNumber = (String) paramMap.get("batchNumber");
        LOGGER.info("判断是否自动组卷 批次号:{}", batchNumber);
        Long orgId = (Long) paramMap.get("orgId");
        Long arcorgId = (Long) paramMap.get("arcOrgId");
        Long bookTypeId = (Long) paramMap.get("bookType");
        String inputPeriod = (String) paramMap.get("period");
        if (!"true".equalsIgnoreCase(autoVolumeWl)) {
            return;
        }
        AtomicBoolean havAutoVolume = new AtomicBoolean(false);
        LOGGER.info("进入组卷方法 批次号:{}", batchNumber);
        String[] filterBusinessList = {"PZ"};
        // Only vouchers of this batch, org and book type in status VAR_12 and not linked to any
        // volume are volumed; none found ends the run.
        List<String> filterDataStatus = Collections.singletonList(EafcBaseBillConstant.DataStauts.VAR_12.getValue());
        //按批次号、组织、账簿类型查询尚未组卷的凭证
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_business.number", "in", filterBusinessList)
                .and("org.id", "=", orgId)
                .and("eafc_book_type.id", "=", bookTypeId)
                .and("eafc_data_stauts", "in", filterDataStatus)
                .and(new QFilter("eafc_volume_relationid", "=", 0L).or("eafc_volume_relationid", "is null", 0L));
        List<DynamicObject> periodList = QueryServiceHelper.query("eafc_voucher", "id,eafc_period,eafc_business.id,eafc_data_stauts,eafc_voucher_type,eafc_source_system", fileFilter.toArray());
        if (periodList.isEmpty()) {
            return;
        }
        List<Long> voucherIds = periodList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

        // 更新日志回填进度
        DataPagerExecHelper<Long> vouDataHelper = new DataPagerExecHelper<>(voucherIds, 1000, new HashMap<>());
        // The log is updated in pages of 1000 voucher ids, each setting 0% with status VAR_8.
        vouDataHelper.execProvidePager(new IDataPagerExec<Long>() {
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                //更新归档日志状态
                ArchiveUtil.taskUpdate("0%", EafcArchiveLogConstant.Status.VAR_8.getValue(), batchNumber, pageList);
            }
        });

        //获取业务标识为记账凭证的业务类型
        DynamicObject[] businessTypes = BusinessDataServiceHelper.load("eafc_business_type", "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,eafc_category,eafc_fcategory_code,eafc_businessname,eafc_storage_period,eafc_frecords_code,eafc_fuseing,eafc_fis_system,eafc_billid,eafc_businesstype,eafc_identification,eafc_businesscode,eafc_radiogroupfield,eafc_archive,fpy_layout_pre,fpy_layout_file,fpy_layout_report,fpy_layout_cateview,fpy_im_template,fpy_layout_volume", new QFilter[]{new QFilter("number", "=", "PZ")});
        //根据凭证类型、来源系统、期间分组
        Long busId = (Long) businessTypes[0].getPkValue();
        // Groups by voucher type, source system and period month, with keys like T:S:YYYY-MM; each
        // group goes into one volume.
        Map<String, List<DynamicObject>> groupTypeMap = periodList.stream().collect(Collectors.groupingBy(item -> item.getString("eafc_voucher_type") + ":" + item.getString("eafc_source_system") + ":" + DateUtils.format(item.getDate("eafc_period"), "yyyy-MM")));
        //进行组卷
        Set<String> typeSrcGroup = groupTypeMap.keySet();
        for (String typeSrc : typeSrcGroup) {
            String[] voucherTypeSrc = typeSrc.split(":");
            String voucherType = voucherTypeSrc[0];
            String system = voucherTypeSrc[1];
            String periodStr = inputPeriod;
            // When the key has no third part or it is blank, the input period from paramMap is
            // used; the chosen text is split on - into year and month.
            if (voucherTypeSrc.length > 2 && StringUtil.isNotBlank(voucherTypeSrc[2])) {
                periodStr = voucherTypeSrc[2];
            }
            String[] splitDate = periodStr.split("-");
            List<DynamicObject> typeList = groupTypeMap.get(typeSrc);
            Map<String, Object> paramsMap = new HashMap<>();
            //通过组织、账簿类型获取档案方案
            CategoryManagerHelper helper = new CategoryManagerHelper(orgId, bookTypeId);
            CategoryScheme categoryScheme = helper.defaultScheme();
            // The volume is found or created first; the group's records are then linked to it in
            // pages of 1000.
            DynamicObject volumeObj = createVolumeOld(splitDate, categoryScheme, busId, orgId, arcorgId, bookTypeId, voucherType, system);
            havAutoVolume.set(true);
            //修改单据的案卷关联关系、文件状态、数据状态
            DataPagerExecHelper<DynamicObject> dataHelper = new DataPagerExecHelper<>(typeList, 1000, paramsMap);
            dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                @Override
                public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> params, int start, int end) {
                    List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                    DynamicObject[] baseBillArr = BusinessDataServiceHelper.load("eafc_base_bill",
                            "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status," + "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status", new QFilter[]{new QFilter("id", "in", billIds)});
                    Arrays.stream(baseBillArr).forEach(item -> {
                        item.set("eafc_volume_relationid", volumeObj.getPkValue());
                        item.set("eafc_volume", volumeObj.getString("eafc_eafc_volume"));
                        item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());

                        boolean autoSign = ConfigHelper.getSysConfig("eafc_auto_sign");
                        boolean openSign = ConfigHelper.getSysConfig("eafc_open_sign");

                        // When signing is automatic or disabled, entity status 2 sets sign status
                        // 1, and entity status 1 with no sign status gets 2; otherwise the sign
                        // status is untouched.
                        if (autoSign || !openSign) {
                            if ("2".equals(item.getString("eafc_entity_status"))) {
                                item.set("eafc_sign_status", "1");
                            }
                            if ("1".equals(item.getString("eafc_entity_status")) && StringUtils.isEmpty(item.getString("eafc_sign_status"))) {
                                item.set("eafc_sign_status", "2");
                            }
                        }
                    });
                    VolumeUtil.syncBaseBillData(baseBillArr);
                    BehaviorSaveService.saveBehavior(baseBillArr, FpyBehaviorLogConstant.Behavior.VAR_4.getValue());
                }
            });

            //修改案卷状态
            volumeObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
            // The volume is saved as VAR_2 only after its records are linked; if that save fails,
            // every record of the group is unlinked again, returned to VAR_2 and given an empty
            // sign status.
            OperationResult volumeOpResult = OperationServiceHelper.executeOperate("save", "eafc_volume", new DynamicObject[]{volumeObj}, OperateOption.create());
            if (!volumeOpResult.isSuccess()) {
                List<IOperateInfo> validateInfos = volumeOpResult.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(item -> {
                        return item.getMessage();
                    }).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                LOGGER.warn("调用案卷保存操作失败,开始回滚文件状态! " + "原因:" + errMsg);

                //回滚文件状态
                dataHelper = new DataPagerExecHelper<>(typeList, 1000, new HashMap<>());
                dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                    @Override
                    public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> params, int start, int end) {
                        List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                        DynamicObject[] baseBillArr = BusinessDataServiceHelper.load("eafc_base_bill",
                                "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status," + "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status", new QFilter[]{new QFilter("id", "in", billIds)});
                        Arrays.stream(baseBillArr).forEach(item -> {
                            item.set("eafc_volume_relationid", 0L);
                            item.set("eafc_volume", null);
                            item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                            item.set("eafc_sign_status", "");
                        });
                        VolumeUtil.syncBaseBillData(baseBillArr);
                    }
                });
                LOGGER.warn("回滚文件状态成功! 批次号:{}", batchNumber);
            } else {
                LOGGER.info("成功组卷 批次号:{},卷号:{}", batchNumber, volumeObj.getString("eafc_eafc_volume"));
            }
        }

        if (havAutoVolume.get()) {
            LOGGER.warn("组卷结束,有进入组卷方法! 批次号:{}", batchNumber);
        } else {
            LOGGER.warn("组卷结束,没有进入组卷方法! 批次号:{}", batchNumber);
        }
    }

    private static DynamicObject createVolumeOld(String[] splitDate, CategoryScheme scheme, Long busId, Long orgId, Long arcorgId, Long bookTypeId, String voucherType, String system) {
        //是否存在默认案卷
        CategorySchemeRow schemeRow = scheme.getCategorySchemeRowByBusId(busId);
        ManagementStandard manager = scheme.getManagementStandard(busId);
        DynamicObject busDyObj = schemeRow.getBusDyObj();
        Calendar yearCal = DateUtils.getCalendar(new Date());
        // Calendar months count from 0, so index 0 is January: the year date is January 1 of the
        // parsed year at 01:00, with seconds and milliseconds left from the current time. A new
        // volume gets this date as its year, and as its period when no month is given.
        yearCal.set(Integer.parseInt(splitDate[0]), 0, 1, 1, 0);
        //期间所在年份
        Date year = yearCal.getTime();
        // month stays 0 when the period has no month part; the cycle value comes from category
        // number, business number and month.
        int month = 0;
        if (splitDate.length > 1 && StringUtil.isNotBlank(splitDate[1])) {
            month = Integer.parseInt(splitDate[1]);
        }
        String cateNum = busDyObj.getString("eafc_category.number");
        long categoryId = busDyObj.getLong("eafc_category.id");
        String busNum = busDyObj.getString("number");
        String cycleVal = VolumeUtil.getCycleStr(cateNum, busNum, month);
        QFilter cycleFilter = VolumeUtil.getCycleFilter(busNum, year, cycleVal);
        List<DynamicObject> categoryVolumes = VolumeUtil.getSystemInputVolumesOld(new ArrayList<>(), cycleFilter, orgId, bookTypeId, busId, voucherType, system);

        DynamicObject volumeObject = null;
        if (!categoryVolumes.isEmpty()) {
            volumeObject = categoryVolumes.get(categoryVolumes.size() - 1);
        } else {
            String volumeNo = manager.getVolumeNum(null, null);
            SchemeBookDto bookNum = schemeRow.getBookNum(year, cycleVal, null);
            //创建默认案卷
            volumeObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
            volumeObject.set("eafc_voucher_type", voucherType);
            volumeObject.set("eafc_source_system", system);
            volumeObject.set("eafc_org", orgId);
            volumeObject.set("eafc_arcorg", arcorgId);
            volumeObject.set("eafc_eafc_book_type", bookTypeId);
            volumeObject.set("eafc_eafc_business", busDyObj);
            Calendar periodCal = Calendar.getInstance();
            periodCal.setTime(year);
            // Example: month 3 sets Calendar.MONTH to 2, that is March of the year date; month 0
            // keeps January.
            if (month != 0) {
                periodCal.set(Calendar.MONTH, month - 1);
            }
            volumeObject.set("eafc_eafc_period", periodCal.getTime());
            volumeObject.set("eafc_year", year);
            // The cycle value goes to the quarter for JB, the half-year for BNB and the month for
            // every other business number.
            if ("JB".equals(busNum)) {
                volumeObject.set("eafc_quarter", cycleVal);
            } else if ("BNB".equals(busNum)) {
                volumeObject.set("eafc_halfyear", cycleVal);
            } else {
                volumeObject.set("eafc_month", cycleVal);
            }
            volumeObject.set("eafc_eafc_basedatafield", categoryId);
            volumeObject.set("eafc_eafc_volume", volumeNo);
            volumeObject.set("eafc_book", bookNum.getBookNum());
            volumeObject.set("eafc_book_total", bookNum.getBookTotal());
            volumeObject.set("eafc_volume_stauts", "1");
            volumeObject.set("eafc_volume_time", new Date());
            volumeObject.set("eafc_volume_user", RequestContext.get().getUserName());
            volumeObject.set("eafc_eafc_encrypt_type", 2);
            volumeObject.set("eafc_eafc_eafc_entity_status", 1);
            volumeObject.set("eafc_eafc_open_log", 1);
            volumeObject.set("eafc_eafc_storage_period", busDyObj.get("eafc_storage_period"));
            volumeObject.set("billstatus", "A");
            //保存案卷
            EafcUtil.save(volumeObject);
        }
        return volumeObject;
    }

    /**
     * 归档完成
     *
     * @param paramMap
     */
    private void taskEnd(Map<String, Object> paramMap) {
        // Loads the log by logId and every detail log of the batch; paramMap must hold rearchflag,
        // which the finishing step sets before calling.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
        dynamicObject.set("eafc_progress", "100%");
        QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
        List<DynamicObject> dynamicObjects = Lists.newArrayList();
        // Chunks of 10000 ids are taken from the front and removed, so the loop ends once fewer
        // than 10000 remain and the rest is read in one query.
        while (primaryKeys.size() > 0) {
            if (primaryKeys.size() < 10000) {
                dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log", "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name,eafc_business.number", new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                break;
            }
            List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
            dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log", "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name,eafc_business.number", new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
            primaryKeys.removeAll(subPrimaryKeys);
        }
        //非失败
        Map<Long, List<DynamicObject>> collect = dynamicObjects.stream().filter(dynamicObject1 -> !EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status")) && !EafcArchiveLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
        // The description lists each business type with its non-failed count, sorted by type id
        // and skipping id 0; two types with 3 and 1 records give Name1[3件],Name2[1件] once the
        // leading comma is cut. Non-failed means a status other than VAR_3 and VAR_6.
        StringBuilder desc = new StringBuilder();
        List<Long> list = collect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
        for (Long key : list) {
            desc.append(",").append(collect.get(key).get(0).getString("eafc_business.name")).append("[")
                    .append(collect.get(key).size())
                    .append("件]");
        }
        dynamicObject.set("eafc_desc", desc.length() > 0 ? desc.substring(1) : "");
        dynamicObject.set("eafc_total", dynamicObjects.size());
        List<DynamicObject> successList = dynamicObjects.stream().filter(dynamicObject1 -> !EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status")) && !EafcArchiveLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.toList());
        long failCount = dynamicObjects.size() - successList.size();
        dynamicObject.set("eafc_fail", failCount);
        //归档
        if (!"delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
            // Archive runs end VAR_2 when anything succeeded and VAR_3 otherwise; delete runs end
            // VAR_5 or VAR_6 by the same test.
            dynamicObject.set("eafc_status", successList.size() > 0 ? EafcArchiveLogConstant.Status.VAR_2.getValue() : EafcArchiveLogConstant.Status.VAR_3.getValue());
            // Invoice (FP) detail logs are added to the stored expected main count; the fail count
            // is that sum minus successes, so 10 expected plus 2 invoices with 11 successes gives
            // 1.
            int mainCount = dynamicObject.getInt("eafc_main_count") + Integer.parseInt(dynamicObjects.stream().filter(dynamicObject1 -> "FP".equals(dynamicObject1.getString("eafc_business.number"))).count() + "");
            //单据数量
            dynamicObject.set("eafc_main_count", mainCount);
            //单据归档成功数量
            dynamicObject.set("eafc_main_ok_count", successList.size());
            int i = mainCount - successList.size();
            dynamicObject.set("eafc_main_fail_count", i);

            List<Long> billids = successList.stream().map(success -> success.getLong("eafc_billid")).collect(Collectors.toList());
            // Counts successful base bills having an attachment entry (file type 2) whose file
            // source is a single space, in chunks of 10000 ids.
            int appendOkCount = 0;
            while (billids.size() > 0) {
                if (billids.size() < 10000) {
                    //文件类型为2且文件来源为空白的附件数量
                    appendOkCount += ORM.create().
                            queryDataSet(this.getClass().getName(), "eafc_base_bill", "id",
                                    new QFilter[]{new QFilter("id", "in", billids),
                                            new QFilter("eafc_entryfile.eafc_filetype", "=", "2"),
                                            new QFilter("eafc_entryfile.eafc_file_source", "=", " ")}
                            ).count("id", false);
                    break;
                }
                List<Long> subBillids = billids.subList(0, 10000);
                appendOkCount += ORM.create().
                        queryDataSet(this.getClass().getName(), "eafc_base_bill", "id",
                                new QFilter[]{new QFilter("id", "in", subBillids),
                                        new QFilter("eafc_entryfile.eafc_filetype", "=", "2"),
                                        new QFilter("eafc_entryfile.eafc_file_source", "=", " ")}
                        ).count("id", false);
                billids.removeAll(subBillids);
            }
            //附件归档成功、失败数量
            dynamicObject.set("eafc_append_ok_count", appendOkCount);
            dynamicObject.set("eafc_append_fail_count", dynamicObject.getInt("eafc_append_count") - appendOkCount);

            //成功关联凭证、单据数量
            int voucherBillCount = ORM.create().
                    queryDataSet(this.getClass().getName(), "eafc_voucher_bill", "id",
                            new QFilter[]{new QFilter("eafc_voucherid", "!=", 0L)
                                    , new QFilter("eafc_billid", "!=", 0L)
                                    , new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))}
                    ).count("id", false);

            int voucherBankCount = ORM.create().
                    queryDataSet(this.getClass().getName(), "eafc_voucher_bank_receipt", "id",
                            new QFilter[]{
                                    new QFilter("eafc_voucherid", "!=", 0L)
                                    , new QFilter("eafc_bankreceiptid", "!=", 0L)
                                    , new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                            }
                    ).count("id", false);
            int billBankCount = ORM.create().
                    queryDataSet(this.getClass().getName(), "eafc_bill_bank_receipt", "id",
                            new QFilter[]{
                                    new QFilter("eafc_billid", "!=", 0L)
                                    , new QFilter("eafc_bankreceiptid", "!=", 0L)
                                    , new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                            }
                    ).count("id", false);
            // Linked pairs of this batch across the three link tables count as successful
            // references; the fail count is the expected reference count minus that sum, with no
            // floor at zero.
            dynamicObject.set("eafc_ref_ok_count", voucherBillCount + voucherBankCount + billBankCount);
            //关联失败凭证、单据数量
            dynamicObject.set("eafc_ref_fail_count", dynamicObject.getInt("eafc_refbill_count") - (voucherBillCount + voucherBankCount + billBankCount));
        } else {
            dynamicObject.set("eafc_status", successList.size() > 0 ? EafcArchiveLogConstant.Status.VAR_5.getValue() : EafcArchiveLogConstant.Status.VAR_6.getValue());
        }
        SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
    }

    /**
     * 删除任务-记录任务
     */
    private Object deleteTaskStart(Map<String, Object> paramMap) {
        // Creates the deletion log in VAR_4 at 0% for the new batch number, always with source
        // system 1, and returns its id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_log");
        long orgId = (Long) paramMap.get("orgId");
        long arcOrgId = (Long) paramMap.get("arcOrgId");
        DynamicObject generalOrg = (DynamicObject) paramMap.get("generalOrg");
        dynamicObject.set("org", orgId);
        dynamicObject.set("eafc_arcorg", arcOrgId);
        dynamicObject.set("eafc_general_org", generalOrg);
        dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
        dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
        dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_4.getValue());
        dynamicObject.set("eafc_progress", "0%");
        dynamicObject.set("eafc_total", 0);
        dynamicObject.set("eafc_fail", 0);
        dynamicObject.set("eafc_creator", paramMap.get("archivist"));
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
        dynamicObject.set("eafc_source_system", "1");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject.getPkValue();
    }

    private void deleteTaskUpdate(Map<String, Object> paramMap, Object taskId, int total, String status, String desc) {

        // Closes the log at 100%. For VAR_5 the description is rebuilt from the batch's detail
        // logs: any failed detail (VAR_6) turns the status to VAR_6 and lists failure counts per
        // type, otherwise success counts are listed. Other statuses store the given text.
        QFilter qFilter = new QFilter("id", "=", taskId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_log", EafcUtil.getAllFieldSql("eafc_archive_log", new String[0]), qFilter.toArray());
        dynamicObject.set("eafc_progress", "100%");
        dynamicObject.set("eafc_total", total);
        dynamicObject.set("eafc_status", status);
        if (EafcArchiveLogConstant.Status.VAR_5.getValue().equals(status)) {
            QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
            List<DynamicObject> dynamicObjects = Lists.newArrayList();
            // 查询成功与失败的数据
            while (primaryKeys.size() > 0) {
                if (primaryKeys.size() < 10000) {
                    dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log",
                            "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
                            new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                    break;
                }
                List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
                dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log",
                        "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
                        new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
                primaryKeys.removeAll(subPrimaryKeys);
            }
            Map<Long, List<DynamicObject>> successCollect = dynamicObjects.stream()
                    .filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_5.getValue().equals(dynamicObject1.getString("eafc_status")))
                    .collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
            Map<Long, List<DynamicObject>> failCollect = dynamicObjects.stream()
                    .filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status")))
                    .collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
            StringBuilder descSb = new StringBuilder();
            if (failCollect.size() > 0) {
                List<Long> list = failCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
                for (Long key : list) {
                    descSb.append(",").append(failCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(failCollect.get(key).size()).append("件]");
                }
                dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_6.getValue());
            } else {
                List<Long> list = successCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
                for (Long key : list) {
                    descSb.append(",").append(successCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(successCollect.get(key).size()).append("件]");
                }
            }
            dynamicObject.set("eafc_desc", descSb.length() > 0 ? descSb.substring(1) : "");
        } else {
            dynamicObject.set("eafc_desc", desc);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    /**
     * 保存反归档明细日志数据
     */
    private void saveDeleteDetailLog(List<DynamicObject> delObjs, List<DynamicObject> delFailObjs, Set<String> notExistBillIds, Map<String, Object> paramMap, List<DynamicObject> delReFailObjs) {
        LOGGER.info("开始保存反归档明细日志,批次号:{},delObjs:{},delFailObjs:{}", paramMap.get("batchNumber"), delObjs.size(), delFailObjs.size());
        List<Object> delObjIds = new ArrayList<>();
        List<DynamicObject> dyObjList = new ArrayList<>();
        // Writes one detail log per object in four groups: deleted (status 5, type 3), blocked,
        // source mismatch and not found. Each group skips ids it has already logged, since
        // cascades can add the same record more than once; all rows are saved together at the end.
        for (DynamicObject delObj : delObjs) {
            if (delObjIds.contains(delObj.get("id"))) {
                continue;
            }
            delObjIds.add(delObj.get("id"));
            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            // Invoices (FP) get an empty unique id and take their org from eafc_org.
            dynamicObject.set("eafc_uniqueid", !("FP".equals(businessType.getString("number"))) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            dynamicObject.set("org", !("FP".equals(businessType.getString("number"))) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            dynamicObject.set("eafc_status", "5");
            dynamicObject.set("eafc_type", "3");
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));
            dyObjList.add(dynamicObject);
        }
        List<Object> delFailObjIds = new ArrayList<>();
        for (DynamicObject delObj : delFailObjs) {
            if (delFailObjIds.contains(delObj.get("id"))) {
                continue;
            }
            delFailObjIds.add(delObj.get("id"));
            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            dynamicObject.set("eafc_uniqueid", !("FP".equals(businessType.getString("number"))) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            dynamicObject.set("org", !("FP".equals(businessType.getString("number"))) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue()); // 失败
            dynamicObject.set("eafc_desc", "数据已正式归档或正在归档或已出库");
            dynamicObject.set("fpy_desc", "数据已正式归档或正在归档或已出库");
            dynamicObject.set("fpy_desc_tag", "数据已正式归档或正在归档或已出库");
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));
            dyObjList.add(dynamicObject);
        }
        List<Object> delReFailObjIds = new ArrayList<>();
        for (DynamicObject delObj : delReFailObjs) {
            if (delReFailObjIds.contains(delObj.get("id"))) {
                continue;
            }
            delReFailObjIds.add(delObj.get("id"));
            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            dynamicObject.set("eafc_uniqueid", !("FP".equals(businessType.getString("number"))) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            dynamicObject.set("org", !("FP".equals(businessType.getString("number"))) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue());// 失败
            String desc = paramMap.get("dataSource") + "数据已被删除或被其它来源系统的系统数据覆盖";
            dynamicObject.set("eafc_desc", desc);
            dynamicObject.set("fpy_desc", desc);
            dynamicObject.set("fpy_desc_tag", desc);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));
            dyObjList.add(dynamicObject);
        }
        // Ids not found carry only the request's business type, org, book type and the unique id;
        // this set is only filled in listed-id mode, where paramMap's businessType is the type
        // record.
        for (String billid : notExistBillIds) {
            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_uniqueid", billid);
            dynamicObject.set("eafc_business", businessType);
            dynamicObject.set("org", paramMap.get("org"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookTypeObj"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue());// 失败
            dynamicObject.set("eafc_desc", "数据不存在");
            dynamicObject.set("fpy_desc", "数据不存在");
            dynamicObject.set("fpy_desc_tag", "数据不存在");
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));
            dyObjList.add(dynamicObject);
        }
        SaveServiceHelper.save(dyObjList.toArray(new DynamicObject[0]));
    }


	@Override
	public void updateRelation(Map<String, Object> paramMap) {
		// Repairs link rows of the batch whose ids were left 0 because the other side was not
		// archived yet, matching by number against records not in status 9, in pages of 1000. It
		// then adds voucher links for ancestor bills, fills links from other batches waiting for
		// this batch's records, and recomputes each detail log's missing-link count. An exception
		// is logged, and passes already done stay saved.
		try {
			// 更新凭证单据连接关系
			LOGGER.info("开始更新凭证单据关系,批次号：{}", paramMap.get("batchNumber"));
			QFilter qFilter = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and(new QFilter("eafc_voucherid", "=", 0L).or("eafc_billid", "=", 0L));
			List<Object> voucherBillIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill", qFilter.toArray(),
					"id", -1);
			DataPagerExecHelper<Object> voucherBillDataHelper = new DataPagerExecHelper<Object>(voucherBillIds, 1000,
					new HashMap<>());
			voucherBillDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 1、凭证Id为空，根据凭证编码赋值；2、否则根据单据编码赋值单据Id
					DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
							"id,eafc_voucherid,eafc_billid,eafc_voucher_no,eafc_bill_no", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> voucherBillList = Lists.newArrayList();
					for (DynamicObject voucherBill : voucherBills) {
						// A zero voucher id is resolved first; a row missing both ids only gets
						// its voucher in this run.
						if (voucherBill.getInt("eafc_voucherid") == 0) {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherBill.get("eafc_voucher_no"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject voucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id",
									qFilter.toArray());
							if (voucher != null) {
								voucherBill.set("eafc_voucherid", voucher.get("id"));
								voucherBillList.add(voucherBill);
							}
						} else {
							// 同一单据编码可能对应多张单据
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherBill.get("eafc_bill_no"))
									.and("eafc_data_stauts", "!=", "9");

							DynamicObject[] bills =BusinessDataServiceHelper.load("eafc_bill", "id,eafc_arcorg", qFilter.toArray());

							if (bills.length == 1){
								voucherBill.set("eafc_billid", bills[0].get("id"));
								voucherBillList.add(voucherBill);
							}else if(bills.length > 1){

								// Several bills can share a number: the one in the batch's archive
								// org wins, else the first loaded.
								Optional<DynamicObject> first =Arrays.stream(bills).filter(bill->bill.getDynamicObject("eafc_arcorg").getLong("id")==Long.valueOf(paramMap.get("arcOrgId") + "")).findFirst();
								if(first.isPresent()){
									//说明有存在档案机构相同的,更新单据id
									voucherBill.set("eafc_billid",first.get().get("id"));

								}else{
									//否则默认取第一个
									voucherBill.set("eafc_billid",bills[0].get("id"));
								}
								voucherBillList.add(voucherBill);
							}

						}
					}
					if (voucherBillList.size() > 0) {
						SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新凭证单据关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherBillIds.size());
			// 更新凭证银行回单关系
			LOGGER.info("开始更新凭证回单关系,批次号：{}", paramMap.get("batchNumber"));
			// Same two-step repair for voucher to bank receipt links: voucher id by voucher number
			// first, otherwise receipt id by receipt number.
			QFilter qFilter2 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and(new QFilter("eafc_voucherid", "=", 0L).or("eafc_bankreceiptid", "=", 0L));
			List<Object> voucherBankIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bank_receipt",
					qFilter2.toArray(), "id", -1);

			DataPagerExecHelper<Object> voucherBankDataHelper = new DataPagerExecHelper<Object>(voucherBankIds, 1000,
					new HashMap<>());
			voucherBankDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 1、凭证Id为空，根据凭证编码赋值；2、否则根据回单编码赋值回单Id
					DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
							"id,eafc_voucherid,eafc_bankreceiptid,eafc_voucher_no,eafc_bankreceiptno", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> voucherBankList = Lists.newArrayList();
					for (DynamicObject voucherBank : voucherBanks) {
						if (voucherBank.getInt("eafc_voucherid") == 0) {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherBank.get("eafc_voucher_no"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject voucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id",
									qFilter.toArray());
							if (voucher != null) {
								voucherBank.set("eafc_voucherid", voucher.get("id"));
								voucherBankList.add(voucherBank);
							}
						} else {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherBank.get("eafc_bankreceiptno"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject bank = BusinessDataServiceHelper.loadSingle("eafc_bank_receipt", "id",
									qFilter.toArray());
							if (bank != null) {
								voucherBank.set("eafc_bankreceiptid", bank.get("id"));
								voucherBankList.add(voucherBank);
							}
						}
					}
					if (voucherBankList.size() > 0) {
						SaveServiceHelper.save(voucherBankList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新凭证回单关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherBankIds.size());
			// 更新单据回单关系
			LOGGER.info("开始更新单据回单关系,批次号：{}", paramMap.get("batchNumber"));
			// Same repair for bill to bank receipt links: bill id by bill number first, otherwise
			// receipt id by receipt number.
			QFilter qFilter9 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and(new QFilter("eafc_billid", "=", 0L).or("eafc_bankreceiptid", "=", 0L));
			List<Object> billBankIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_bank_receipt", qFilter9.toArray(),
					"id", -1);

			DataPagerExecHelper<Object> billBankDataHelper = new DataPagerExecHelper<Object>(billBankIds, 1000,
					new HashMap<>());
			billBankDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 1、单据Id为空，根据单据编码赋值；2、否则根据回单编码赋值回单Id
					DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
							"id,eafc_billid,eafc_bankreceiptid,eafc_bill_no,eafc_bankreceiptno", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> billBankList = Lists.newArrayList();
					for (DynamicObject billBank : billBanks) {
						if (billBank.getInt("eafc_billid") == 0) {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", billBank.get("eafc_bill_no"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject bill = BusinessDataServiceHelper.loadSingle("eafc_bill", "id",
									qFilter.toArray());
							if (bill != null) {
								billBank.set("eafc_billid", bill.get("id"));
								billBankList.add(billBank);
							}
						} else {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", billBank.get("eafc_bankreceiptno"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject bank = BusinessDataServiceHelper.loadSingle("eafc_bank_receipt", "id",
									qFilter.toArray());
							if (bank != null) {
								billBank.set("eafc_bankreceiptid", bank.get("id"));
								billBankList.add(billBank);
							}
						}
					}
					if (billBankList.size() > 0) {
						SaveServiceHelper.save(billBankList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新单据回单关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billBankIds.size());

			// 更新单据上下游关系
			LOGGER.info("开始更新单据上下游关系,批次号：{}", paramMap.get("batchNumber"));
			// Relation rows with an unknown upper bill take the id of any base bill with that
			// unique id that is not in status 9.
			QFilter qFilter3 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and("eafc_upper_billid", "=", 0L);
			List<Object> upperBillIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_relation", qFilter3.toArray(),
					"id", -1);

			DataPagerExecHelper<Object> upperBillDataHelper = new DataPagerExecHelper<Object>(upperBillIds, 1000,
					new HashMap<>());
			upperBillDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 更新上游单据id
					DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
							"id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> billRelationList = Lists.newArrayList();
					for (DynamicObject billRelation : billRelations) {
						QFilter qFilter = new QFilter("eafc_uniqueid", "=", billRelation.get("eafc_upper_uniqueid"))
								.and("eafc_data_stauts", "!=", "9");
						DynamicObject bill = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id",
								qFilter.toArray());
						if (bill != null) {
							billRelation.set("eafc_upper_billid", bill.get("id"));
							billRelationList.add(billRelation);
						}
					}

					if (billRelationList.size() > 0) {
						SaveServiceHelper.save(billRelationList.toArray(new DynamicObject[0]));
					}
				}
			});

			LOGGER.info("结束更新单据上下游关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), upperBillIds.size());

			// 新增上游单据关联凭证关系
			LOGGER.info("开始更新上游单据关联凭证关系,批次号：{}", paramMap.get("batchNumber"));
			// 根据当前批次中新增的单据关系，查询出单据的上游单据
			QFilter qFilter5 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and("eafc_voucherid", "!=", 0L).and("eafc_billid", "!=", 0L);
			// For every complete voucher-bill link of the batch, a new link is added from the same
			// voucher to each ancestor bill found by getUpperBills; the new rows carry this batch
			// number.
			List<Object> upperBillVoucherIds =QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill", qFilter5.toArray(), "id", -1);
			DataPagerExecHelper<Object> upperBillVoucherDataHelper = new DataPagerExecHelper<Object>(upperBillVoucherIds, 1000,
					new HashMap<>());
			upperBillVoucherDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 为每个上游单据新增一条凭证单据关系
					DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
							"id,eafc_voucherid,eafc_billid,eafc_voucher_no,eafc_bill_no", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> voucherBillList = Lists.newArrayList();
					for (DynamicObject voucherBill : voucherBills) {

						List<DynamicObject> upperBills = Lists.newArrayList();
						getUpperBills(voucherBill.getLong("eafc_billid"), upperBills);

						voucherBillList.addAll(upperBills.stream().map(upperBill -> {
							DynamicObject voucherBill1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
							voucherBill1.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
							voucherBill1.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
							voucherBill1.set("eafc_billid", upperBill.get("eafc_upper_billid"));
							voucherBill1.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));

							voucherBill1.set("eafc_batchnum", paramMap.get("batchNumber"));

							return voucherBill1;
						}).collect(Collectors.toList()));
					}
					if (voucherBillList.size() > 0) {
						SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[0]));
					}
				}
			});

			LOGGER.info("结束更新上游单据关联凭证关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"),upperBillVoucherIds.size());

			// 更新凭证发票关系
			LOGGER.info("开始更新凭证发票关系,批次号：{}", paramMap.get("batchNumber"));
			// Voucher invoice links without a voucher id are resolved by voucher number.
			QFilter qFilter6 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and("eafc_voucherid", "=", 0L);
			List<Object> voucherInvoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_invoice",
					qFilter6.toArray(), "id", -1);
			DataPagerExecHelper<Object> voucherInvoiceDataHelper = new DataPagerExecHelper<Object>(voucherInvoiceIds, 1000,
					new HashMap<>());
			voucherInvoiceDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
							"id,eafc_voucherid,eafc_voucherno", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> voucherInvoiceList = Lists.newArrayList();
					for (DynamicObject voucherInvoice : voucherInvoices) {
						QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherInvoice.get("eafc_voucherno"))
								.and("eafc_data_stauts", "!=", "9");
						DynamicObject voucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id",
								qFilter.toArray());
						if (voucher != null) {
							voucherInvoice.set("eafc_voucherid", voucher.get("id"));
							voucherInvoiceList.add(voucherInvoice);
						}
					}
					if (voucherInvoiceList.size() > 0) {
						SaveServiceHelper.save(voucherInvoiceList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新凭证发票关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherInvoiceIds.size());

			// 更新单据发票关系
			LOGGER.info("开始更新单据发票关系,批次号：{}", paramMap.get("batchNumber"));
			// Bill invoice links without a bill id use eafc_textfield as the bill number.
			QFilter qFilter7 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and("eafc_billid", "=", 0L);
			List<Object> billInvoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_invoice", qFilter7.toArray(),
					"id", -1);
			DataPagerExecHelper<Object> billInvoiceDataHelper = new DataPagerExecHelper<Object>(billInvoiceIds, 1000,
					new HashMap<>());
			billInvoiceDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
							"id,eafc_billid,eafc_textfield", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> billInvoiceList = Lists.newArrayList();
					for (DynamicObject billInvoice : billInvoices) {
						QFilter qFilter = new QFilter("eafc_uniqueid", "=", billInvoice.get("eafc_textfield"))
								.and("eafc_data_stauts", "!=", "9");
						DynamicObject bill = BusinessDataServiceHelper.loadSingle("eafc_bill", "id", qFilter.toArray());
						if (bill != null) {
							billInvoice.set("eafc_billid", bill.get("id"));
							billInvoiceList.add(billInvoice);
						}
					}
					if (billInvoiceList.size() > 0) {
						SaveServiceHelper.save(billInvoiceList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新单据发票关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billInvoiceIds.size());

			// 更新非本批次的关系
			LOGGER.info("开始更新非本批次关系,批次号：{}", paramMap.get("batchNumber"));
			// Covers links saved by other batches: each PZ, DY or HD record of this batch fills
			// rows still waiting for its unique id. Type 1 fills voucher ids, type 3 fills bill
			// ids, and any other type, the receipts among these three, fills receipt ids.
			List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
					new QFilter[] {new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
							new QFilter("eafc_business.number", "in", Arrays.asList("PZ", "DY", "HD"))},
					"id", -1);
			DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<Object>(fileIds, 1000,
					new HashMap<>());

			dataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idLists, Map<String, Object> params, int start, int end) {
					DynamicObjectCollection baseBills = QueryServiceHelper.query("eafc_base_bill",
							"id,eafc_uniqueid,eafc_business.eafc_businesstype", new QFilter[] {
									new QFilter("id", "in", idLists)});
					for (DynamicObject baseBill : baseBills) {
						if (baseBill.getInt("eafc_business.eafc_businesstype") == 1) {
							// 更新凭证单据关系
							DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
									EafcUtil.getAllFieldSql("eafc_voucher_bill"), new QFilter[] { new QFilter(
									"eafc_voucher_no", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_voucherid", "=", 0L) });
							if (voucherBills.length > 0) {
								List<DynamicObject> relationList = Lists.newArrayList();
								for (DynamicObject voucherBill : voucherBills) {
									voucherBill.set("eafc_voucherid", baseBill.get("id"));
									relationList.add(voucherBill);
									// 关联上游单据
									List<DynamicObject> upperBills = Lists.newArrayList();
									getUpperBills(voucherBill.getLong("eafc_billid"), upperBills);
									if (upperBills.size() > 0) {
										LOGGER.info("新增上游单据关联凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
												paramMap.get("batchNumber"), voucherBill.get("eafc_bill_no"),
												upperBills.size());
										// New ancestor links take the voucher id just set on
										// voucherBill and this batch's number.
										relationList.addAll(upperBills.stream().map(upperBill -> {
											DynamicObject voucherBill1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
											voucherBill1.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
											voucherBill1.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
											voucherBill1.set("eafc_billid", upperBill.get("eafc_upper_billid"));
											voucherBill1.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));

											voucherBill1.set("eafc_batchnum", paramMap.get("batchNumber"));

											return voucherBill1;
										}).collect(Collectors.toList()));
									}

								}
								SaveServiceHelper.save(relationList.toArray(new DynamicObject[0]));
							}
							// 更新凭证回单关系
							DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
									EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), new QFilter[] { new QFilter(
									"eafc_voucher_no", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_voucherid", "=", 0L) });
							if (voucherBanks.length > 0) {
								for (DynamicObject voucherBank : voucherBanks) {
									voucherBank.set("eafc_voucherid", baseBill.get("id"));
								}
								SaveServiceHelper.save(voucherBanks);
							}

						} else if (baseBill.getInt("eafc_business.eafc_businesstype") == 3) {
							// 更新单据上下游关系
							QFilter upFilter = new QFilter("eafc_upper_uniqueid", "=", baseBill.get("eafc_uniqueid"))
									.and("eafc_upper_billid", "=", 0L);
							DynamicObject[] upBillRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
									"id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
									upFilter.toArray());
							if (upBillRelations.length > 0) {
								for (DynamicObject billRelation : upBillRelations) {
									billRelation.set("eafc_upper_billid", baseBill.get("id"));
								}
								SaveServiceHelper.save(upBillRelations);
							}
							// Both directions of bill relations are filled: rows naming this bill
							// as the upper bill above, and rows naming it as the lower bill here.
							QFilter downFilter = new QFilter("eafc_uniqueid", "=", baseBill.get("eafc_uniqueid"))
									.and("eafc_billid", "=", 0L);
							DynamicObject[] downBillRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
									"id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
									downFilter.toArray());
							if (downBillRelations.length > 0) {
								for (DynamicObject billRelation : downBillRelations) {
									billRelation.set("eafc_billid", baseBill.get("id"));
								}
								SaveServiceHelper.save(downBillRelations);
							}
							// 更新凭证单据
							DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
									EafcUtil.getAllFieldSql("eafc_voucher_bill"), new QFilter[] { new QFilter(
									"eafc_bill_no", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_billid", "=", 0L) });
							if (voucherBills.length > 0) {

								List<DynamicObject> relationList = Lists.newArrayList();
								for (DynamicObject voucherBill : voucherBills) {
									voucherBill.set("eafc_billid", baseBill.get("id"));
									relationList.add(voucherBill);

									// 关联上游单据
									List<DynamicObject> upperBills = Lists.newArrayList();
									getUpperBills(baseBill.getLong("id"), upperBills);

									if (upperBills.size() > 0) {
										LOGGER.info("新增上游单据关联凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
												paramMap.get("batchNumber"), baseBill.get("eafc_uniqueid"),
												upperBills.size());
										relationList.addAll(upperBills.stream().map(upperBill -> {
											DynamicObject voucherBill1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
											voucherBill1.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
											voucherBill1.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
											voucherBill1.set("eafc_billid", upperBill.get("eafc_upper_billid"));
											voucherBill1.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));

											voucherBill1.set("eafc_batchnum", paramMap.get("batchNumber"));

											return voucherBill1;
										}).collect(Collectors.toList()));
									}

								}
								SaveServiceHelper.save(relationList.toArray(new DynamicObject[0]));
							}
							// 更新单据回单
							DynamicObject[] bankBills = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
									EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), new QFilter[] { new QFilter(
									"eafc_bill_no", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_billid", "=", 0L) });
							if (bankBills.length > 0) {
								for (DynamicObject bankBill : bankBills) {
									bankBill.set("eafc_billid", baseBill.get("id"));
								}
								SaveServiceHelper.save(bankBills);
							}
						} else {
							// 更新凭证回单关系
							DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
									EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), new QFilter[] { new QFilter(
									"eafc_bankreceiptno", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_bankreceiptid", "=", 0L) });
							if (voucherBanks.length > 0) {
								for (DynamicObject voucherBank : voucherBanks) {
									voucherBank.set("eafc_bankreceiptid", baseBill.get("id"));
								}
								SaveServiceHelper.save(voucherBanks);
							}
							// 更新单据回单关系
							DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
									EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), new QFilter[] { new QFilter(
									"eafc_bankreceiptno", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_bankreceiptid", "=", 0L) });
							if (billBanks.length > 0) {
								for (DynamicObject billBank : billBanks) {
									billBank.set("eafc_bankreceiptid", baseBill.get("id"));
								}
								SaveServiceHelper.save(billBanks);
							}
						}
					}
				}
			});

			LOGGER.info("结束更新非本批次关系,批次号:{}", paramMap.get("batchNumber"));

			// 更新关联文件差异数
			LOGGER.info("开始更新关联文件差异数,批次号：{}", paramMap.get("batchNumber"));
			// Only detail logs of the batch that expected references are rechecked.
			QFilter qFilter8 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
					.and("eafc_refbill_count", "!=", 0);
			List<Object> detailLogIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
					qFilter8.toArray(), "id", -1);
			DataPagerExecHelper<Object> detailLogDataHelper = new DataPagerExecHelper<Object>(detailLogIds, 1000,
					new HashMap<>());
			detailLogDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {

					DynamicObject[] detailLogs = BusinessDataServiceHelper.load("eafc_archive_detail_log",
							EafcUtil.getAllFieldSql("eafc_archive_detail_log"), new QFilter[] {
									new QFilter("id", "in", idList)});

					for (DynamicObject detailLog : detailLogs) {
						DynamicObject businessType = detailLog.getDynamicObject("eafc_business");
						if (businessType.getInt("eafc_businesstype") == 1) {
							// 差异数:关联文件数-(凭证单据关联关系个数+凭证回单关联关系个数)
							int voucherBillCount = ORM.create()
									.queryDataSet(this.getClass().getName(), "eafc_voucher_bill", "id", new QFilter[] {
											new QFilter("eafc_voucherid", "=", detailLog.get("eafc_billid")),
											new QFilter("eafc_billid", "!=", 0L),
											new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
									.count("id", false);
							int voucherBankCount = ORM.create().queryDataSet(this.getClass().getName(),
									"eafc_voucher_bank_receipt", "id", new QFilter[] {
											new QFilter("eafc_voucherid", "=", detailLog.get("eafc_billid")),
											new QFilter("eafc_bankreceiptid", "!=", 0L),
											new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
									.count("id", false);

							// Difference = expected references minus this batch's linked bill and
							// receipt rows, floored at 0; 5 expected with 2 bill links and 1
							// receipt link gives 2.
							detailLog.set("eafc_refbill_differ",
									Math.max(
											detailLog.getInt("eafc_refbill_count") - (voucherBillCount
													+ voucherBankCount),
											0));

							if (detailLog.getInt("eafc_refbill_differ") != 0) {
								// 描述
								StringBuilder desc = new StringBuilder(
										StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
								DynamicObjectCollection voucherBillColl = QueryServiceHelper.query(
										"eafc_voucher_bill", "eafc_bill_no", new QFilter[] {
												new QFilter("eafc_voucherid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_billid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject voucherBill : voucherBillColl) {
									desc.append("关联单据" + voucherBill.getString("eafc_bill_no") + "失败;");
								}

								DynamicObjectCollection voucherBankColl = QueryServiceHelper.query(
										"eafc_voucher_bank_receipt", "eafc_bankreceiptno", new QFilter[] {
												new QFilter("eafc_voucherid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_bankreceiptid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject voucherBank : voucherBankColl) {
									desc.append("关联回单" + voucherBank.getString("eafc_bankreceiptno") + "失败;");
								}

								// Each unresolved number is appended to the existing tag text;
								// fpy_desc keeps the first 100 characters plus ... while
								// fpy_desc_tag keeps the whole text.
								detailLog.set("fpy_desc",
										desc.toString().length() <= 100 ? desc.toString()
												: desc.toString().substring(0, 100) + "...");
								detailLog.set("fpy_desc_tag", desc.toString());
							}

						} else if (businessType.getInt("eafc_businesstype") == 3) {
							// 差异数:关联文件数-(凭证单据关联关系个数+单据回单关联关系个数)
							int voucherBillCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bill", "id",
                                    new QFilter[] { new QFilter("eafc_billid", "=", detailLog.get("eafc_billid")),
                                            new QFilter("eafc_voucherid", "!=", 0L),
                                            new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
                                    .count("id", false);
							int billBankCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill_bank_receipt", "id",
                                    new QFilter[] { new QFilter("eafc_billid", "=", detailLog.get("eafc_billid")),
                                            new QFilter("eafc_bankreceiptid", "!=", 0L),
                                            new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
                                    .count("id", false);
							// For bills the difference subtracts voucher links and bill-receipt
							// links, floored at 0.
							detailLog.set("eafc_refbill_differ",
									Math.max(detailLog.getInt("eafc_refbill_count")
											- (voucherBillCount + billBankCount), 0));
							if (detailLog.getInt("eafc_refbill_differ") != 0) {
								// 描述
								StringBuilder desc = new StringBuilder(
										StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
								DynamicObjectCollection voucherBillColl = QueryServiceHelper.query(
										"eafc_voucher_bill", "eafc_voucher_no", new QFilter[] {
												new QFilter("eafc_billid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_voucherid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject voucherBill : voucherBillColl) {
									desc.append("关联凭证" + voucherBill.getString("eafc_voucher_no") + "失败;");
								}

								DynamicObjectCollection billBankColl = QueryServiceHelper.query(
										"eafc_bill_bank_receipt", "eafc_bankreceiptno", new QFilter[] {
												new QFilter("eafc_billid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_bankreceiptid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject billBank : billBankColl) {
									desc.append("关联回单" + billBank.getString("eafc_bankreceiptno") + "失败;");
								}
								detailLog.set("fpy_desc",
										desc.toString().length() <= 100 ? desc.toString()
												: desc.toString().substring(0, 100) + "...");
								detailLog.set("fpy_desc_tag", desc.toString());
							}
						}else if(businessType.getInt("eafc_businesstype") ==13){
							// 差异数:关联文件数-(凭证回单关联关系个数+单据回单关联关系个数)
							int voucherBankCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bank_receipt", "id",
                                    new QFilter[] { new QFilter("eafc_bankreceiptid", "=", detailLog.get("eafc_billid")),
                                            new QFilter("eafc_voucherid", "!=", 0L),
                                            new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
                                    .count("id", false);
							int billBankCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill_bank_receipt", "id",
                                    new QFilter[] { new QFilter("eafc_bankreceiptid", "=", detailLog.get("eafc_billid")),
                                            new QFilter("eafc_billid", "!=", 0L),
                                            new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
                                    .count("id", false);
							// For bank receipts (type 13) the difference subtracts voucher and
							// bill links to the receipt, floored at 0.
							detailLog.set("eafc_refbill_differ",
									Math.max(detailLog.getInt("eafc_refbill_count")
											- (voucherBankCount + billBankCount), 0));
							if (detailLog.getInt("eafc_refbill_differ") != 0) {
								// 描述
								StringBuilder desc = new StringBuilder(
										StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
								DynamicObjectCollection voucherBankColl = QueryServiceHelper.query(
										"eafc_voucher_bank_receipt", "eafc_voucher_no", new QFilter[] {
												new QFilter("eafc_bankreceiptid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_voucherid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject voucherBank : voucherBankColl) {
									desc.append("关联凭证" + voucherBank.getString("eafc_voucher_no") + "失败;");
								}

								DynamicObjectCollection billBankColl = QueryServiceHelper.query(
										"eafc_bill_bank_receipt", "eafc_bill_no", new QFilter[] {
												new QFilter("eafc_bankreceiptid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_billid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject billBank : billBankColl) {
									desc.append("关联单据" + billBank.getString("eafc_bill_no") + "失败;");
								}
								detailLog.set("fpy_desc",
										desc.toString().length() <= 100 ? desc.toString()
												: desc.toString().substring(0, 100) + "...");
								detailLog.set("fpy_desc_tag", desc.toString());
							}

						}

					}
					if (detailLogs.length > 0) {
						SaveServiceHelper.save(detailLogs);
					}
				}
			});
			LOGGER.info("结束更新关联文件差异数,批次号:{},更新个数:{}", paramMap.get("batchNumber"), detailLogIds.size());
		} catch (Exception e) {
			LOGGER.error("更新关系失败,批次号:" + paramMap.get("batchNumber"), e);
		}
	}

    private void getUpperBills(Long billid, List<DynamicObject> upperBills) {
        // Depth-first walk up the relation rows: each row with a known upper bill is added, then
        // that upper bill's own rows are followed, so the list holds relation rows for all
        // ancestors rather than bill records.
        QFilter qFilter = new QFilter("eafc_billid", "=", billid)
                .and("eafc_upper_billid", "!=", 0L)
                .and("eafc_upper_billid", "is not null", null);
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation", "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            upperBills.addAll(Arrays.asList(billRelations));
            for (DynamicObject billRelation : billRelations) {
                getUpperBills(billRelation.getLong("eafc_upper_billid"), upperBills);
            }
        }

    }

    /**
     * 查询是否启用统一接入
     */
    public String getUnifiedAccessSwitch() {
        // Returns the eafc_configvalue of unified_access_switch, or 2 when the parameter is
        // missing; the document-center sync runs only for 1.
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }

    private Map<String, String> getFieldRelation(DynamicObject businessType) {
        // Builds entity field to archive field names. It starts with every entity property mapped
        // to itself, applies the entries of the first eafc_field_relation config of the type, then
        // the fixed entries below, each later put overriding earlier ones; id is removed last.
        // Example: eafc_period_new starts mapped to itself and ends mapped to period.
        Map<String, String> map = Maps.newHashMap();
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(businessType.getString("eafc_billid")).getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        map.putAll(properties.stream().collect(Collectors.toMap(property -> property.getName(), property -> property.getName())));
        QFilter qFilter = new QFilter("eafc_business_type.id", "=", businessType.get("id"));
        Map<Object, DynamicObject> fieldRelationMap = BusinessDataServiceHelper.loadFromCache("eafc_field_relation", EafcUtil.getAllFieldSql("eafc_field_relation"), qFilter.toArray());
        if (!fieldRelationMap.isEmpty()) {
            List<DynamicObject> values = Lists.newArrayList(fieldRelationMap.values());
            DynamicObjectCollection collection = values.get(0).getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject dynamicObject : collection) {
                map.put(dynamicObject.getString("eafc_entity_field"), dynamicObject.getString("eafc_archive_field"));
            }
        }
        map.put("eafc_arcorg", "arcOrg");
        map.put("eafc_duty_user", "dutyUser");

        map.put("billstatus", "billstatus");
        map.put("org", "orgId");
        map.put("eafc_batchnum", "batchNum");
        map.put("eafc_data_stauts", "dataStatus");
        map.put("eafc_entity_status", "entityStatus");

        map.put("eafc_uniqueid", "billid");
        map.put("eafc_book_type", "bookType");
        map.put("eafc_archive_user", "archiveUser");
        map.put("eafc_basedatafield", "baseDataField");
        map.put("eafc_file_code", "fileCode");
        map.put("eafc_file_sign", "fileSign");
        map.put("eafc_period_new", "period");
        map.put("eafc_archive_time", "archiveTime");
        map.put("eafc_business", "business");
        map.put("eafc_encrypt_type", "encryptType");
        map.put("eafc_file_way", "fileWay");
        map.put("eafc_storage_period", "storagePeriod");
        map.put("eafc_volume_relationid", "volumeRelationId");
        map.put("eafc_volume_serial_no", "volumeSerialNo");
        map.put("eafc_book_relationid", "bookRelationId");
        map.put("eafc_file_status", "fileStatus");
        map.put("eafc_source_system", "sourceSystem");
        map.put("eafc_open_log", "openLog");
        map.put("eafc_currency", "currency");
        map.put("eafc_general_org", "generalOrg");
        map.remove("id");
        LOGGER.info("查询到{}的实体字段与归档字段映射:{}", businessType.getString("name"), map);

        return map;
    }

    /**
     * 重点数据标识转换
     */
    private void convertData(Map<String, Object> xmlDataMap) {
        // entityStatus text true becomes 2 and false becomes 1; any other value, including a
        // Boolean object, is left as it is.
        if (null != xmlDataMap.get("entityStatus")) {
            if ("true".equals(xmlDataMap.get("entityStatus"))) {
                xmlDataMap.put("entityStatus", "2");
            } else if ("false".equals(xmlDataMap.get("entityStatus"))) {
                xmlDataMap.put("entityStatus", "1");
            }
        }
    }

    private void saveUploadAttachment(Map<String, Object> paramMap) {
       // Records a plain attachment for the batch; no parse status is kept because attachments are
       // not parsed.
       DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_attachment");
       dynamicObject.set("eafc_orgno",paramMap.get("accountBookNo"));
       dynamicObject.set("eafc_period",paramMap.get("period"));
       dynamicObject.set("eafc_batch_num",paramMap.get("batchNumber"));
       dynamicObject.set("eafc_businesstype",paramMap.get("businessType"));
       dynamicObject.set("eafc_filename",paramMap.get("fileName"));
       dynamicObject.set("eafc_filesize",paramMap.get("fileSize"));
       dynamicObject.set("eafc_fileurl",paramMap.get("fileUrl"));
       dynamicObject.set("eafc_createtime",new Date());
        dynamicObject.set("eafc_filehash",paramMap.get("fileHash"));
       SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

    }
    private DynamicObject getUploadAttachment(Map<String, Object> paramMap) {
        // Hash reuse is off unless archive_file_upload_check_hash is non-empty. The newest row
        // with the same hash is returned only if its stored file still exists, so a file removed
        // from storage is uploaded again.
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }
        QFilter qFilter = new QFilter("eafc_filehash","=",paramMap.get("fileHash"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"),qFilter.toArray(),"id desc",1);
        if (dynamicObjects.isEmpty()) {
            return null;
        }

        if (!FILE_SERVICE.exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
            return null;
        }
        return dynamicObjects.get(0);

    }

    private void saveUploadXml(Map<String, Object> paramMap) {
        // Status 1 and index 0 mark a receipt as pending from its first record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_xml");
        dynamicObject.set("eafc_orgno",paramMap.get("accountBookNo"));
        dynamicObject.set("eafc_period",paramMap.get("period"));
        dynamicObject.set("eafc_batch_num",paramMap.get("batchNumber"));
        dynamicObject.set("eafc_businesstype",paramMap.get("businessType"));
        dynamicObject.set("eafc_filename",paramMap.get("fileName"));
        dynamicObject.set("eafc_filesize",paramMap.get("fileSize"));
        dynamicObject.set("eafc_fileurl",paramMap.get("fileUrl"));
        dynamicObject.set("eafc_status","1");
        dynamicObject.set("eafc_current_data",0);
        dynamicObject.set("eafc_createtime",new Date());
        dynamicObject.set("eafc_filehash",paramMap.get("fileHash"));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

    }

    /**
     * Same reuse rule as getUploadAttachment, applied to eafc_upload_xml rows.
     */
    private DynamicObject getUploadXml(Map<String, Object> paramMap) {
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }
        QFilter qFilter = new QFilter("eafc_filehash","=",paramMap.get("fileHash"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_xml", EafcUtil.getAllFieldSql("eafc_upload_attachment"),qFilter.toArray(),"id desc",1);
        if (dynamicObjects.isEmpty()) {
            return null;
        }

        if (!FILE_SERVICE.exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
            return null;
        }
        return dynamicObjects.get(0);

    }


    /**
     * 查询回执xml信息
     * @param paramMap 参数
     * @param status 状态
     */
    private DynamicObject[] queryUploadXml(Map<String, Object> paramMap, String status){

        // A null status returns every upload row of the batch; results are ordered by id, so files
        // are submitted in upload order within each type.
        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
        if(null != status){
            qFilter.and("eafc_status", "=", status);
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_upload_xml", EafcUtil.getAllFieldSql("eafc_upload_xml"), qFilter.toArray(), "id");

        return dynamicObjects;
    }
    /**
     * 获取回执文档数量和关联单据数
     * @param paramMap 参数
     */
    private Map<String, Integer> getFileAndRefbillCount(Map<String, Object> paramMap){
        LOGGER.info("开始获取应归总数和关联文件数,批次号：{}", paramMap.get("batchNumber"));
        // Counts expected main records, attachments and references across all receipts of the
        // batch except type 99, using distributed cache sets with a seven-day TTL so each bill id
        // and each reference pair counts once. Unreadable files are skipped; only IOException is
        // caught, so other errors reach taskStart.
        Map<String, Integer> countMap = new HashMap<>(3);
        //需要分析的xml回执信息
        DynamicObject[] dynamicObjects = queryUploadXml(paramMap, null);
        List<DynamicObject> dynamicObjectList = Arrays.stream(dynamicObjects).filter(dynamicObject -> !"99".equals(dynamicObject.getString("eafc_businesstype"))).collect(Collectors.toList());
        //定义变量，统计主单据，附件，以及关联单据
        AtomicInteger mainCount = new AtomicInteger(0);
        AtomicInteger appendCount = new AtomicInteger(0);
        AtomicInteger refbillCount = new AtomicInteger(0);

        String mainKey = paramMap.get("batchNumber") + "_main";
        String relationKey = paramMap.get("batchNumber") + "_refbill";
        String relationBillKey = paramMap.get("batchNumber") + "_refbill_";

        for (DynamicObject dynamicObject : dynamicObjectList) {
            try (InputStream inputStream = FILE_SERVICE.getInputStream(dynamicObject.getString("eafc_fileurl"))){
                if (inputStream == null) {
                    continue;
                }

                XmlDocinfo xmlDocinfo = XmlUtils.dataConversion(inputStream);
                if ((null == xmlDocinfo) || (null == xmlDocinfo.getDataList()) || (null == xmlDocinfo.getDataList().getData())) {
                    continue;
                }
                List<?> dataList = xmlDocinfo.getDataList().getData();
                String printtplnumber = xmlDocinfo.getHeader().getPrinttplnumber();
                for (int y = 0; y < dataList.size(); y++) {
                    Map<String, Object> xmlDataMap = XmlUtils.parseJson2Map((JSONObject) dataList.get(y));
                    //附件
                    List<XmlFileDTO> fileList = getFileList(xmlDataMap);
                    //关联单据
                    List<XmlRefbillDTO> refbillList = getRefBillList(xmlDataMap);
                    if (StringUtil.isNotEmpty(xmlDataMap.get("billid"))) {
                        // addToSet returns how many members were new; 1 means this bill id is seen
                        // for the first time in the batch, and a repeated bill id adds nothing.
                        int addToSet = CacheHelper.addToSet(CacheDbEnum.EAFC, mainKey, new String[]{xmlDataMap.get("billid") + ""}, 604_800);
                        if (1 == addToSet ) {
                            //记账凭证唯一性校验 若 账簿编码 + 会计期间 + 凭证字号 + 凭证号 的组合已存在 则不计数
                            if("1".equals(dynamicObject.getString("eafc_businesstype"))) {
                                // Vouchers are also deduplicated by org, book type, period,
                                // voucher type and number in the same set; a repeat of that
                                // combination under a new bill id is skipped together with its
                                // attachments and references.
                                int addToSet2 = CacheHelper.addToSet(CacheDbEnum.EAFC, mainKey, new String[]{String.format("%s_%s_%s_%s_%s", paramMap.get("arcOrgId"), paramMap.get("bookType"), xmlDataMap.get("period"),
                                        xmlDataMap.get("vouchertype"), xmlDataMap.get("vouchernum"))}, 604_800);
                               if (0 == addToSet2) {
                                   continue;
                               }
                            }
                            mainCount.incrementAndGet();
                            if (!fileList.isEmpty()) {
                                // Without a print template number one listed file is not counted:
                                // 3 listed files give 2 attachments, while with a template all 3
                                // count.
                                appendCount.addAndGet(StringUtil.isEmpty(printtplnumber) ? fileList.size() - 1 : fileList.size());
                            }
                            for (int j = 0; j < refbillList.size(); j++) {
                                XmlRefbillDTO xmlRefbillDTO = refbillList.get(j);
                                xmlRefbillDTO.setSrcBillId(xmlDataMap.get("billid").toString());
                                // Both directions of a reference are added; 2 new members means
                                // neither was seen, so A→B is counted and a later B→A adds 0 and
                                // is not. Per-bill counters under _refbill_<billid> are
                                // incremented for both ends.
                                int addToSet2 = CacheHelper.addToSet(CacheDbEnum.EAFC, relationKey, new String[]{xmlRefbillDTO.getSrcBillId() + xmlRefbillDTO.getBillid(), xmlRefbillDTO.getBillid() + xmlRefbillDTO.getSrcBillId()}, 604_800);
                                //返回2时，表示两个方向的关联均为首次添加，此时计入关联单据数
                                if (2 == addToSet2) {
                                    refbillCount.incrementAndGet();
                                    CacheHelper.inc(CacheDbEnum.EAFC, relationBillKey + xmlRefbillDTO.getSrcBillId(), 604_800);
                                    CacheHelper.inc(CacheDbEnum.EAFC, relationBillKey + xmlRefbillDTO.getBillid(), 604_800);
                                }
                            }
                        }
                    }else {
                        // Records without a bill id are always counted, with all their references.
                        mainCount.incrementAndGet();
                        //关联单据
                        refbillCount.addAndGet(refbillList.size());
                    }

                }
            } catch (IOException e) {
                LOGGER.error("读取回执文件失败", e);
            }
        }
        // The main and pair sets are removed so a later count of the same batch starts empty; the
        // per-bill counters are not removed here and stay until their TTL ends.
        CacheHelper.remove(CacheDbEnum.EAFC, mainKey);
        CacheHelper.remove(CacheDbEnum.EAFC, relationKey);
        countMap.put("mainCount", mainCount.get());
        countMap.put("appendCount", appendCount.get());
        countMap.put("refbillCount", refbillCount.get());
        LOGGER.info("结束获取应归总数和关联文件数,批次号：{},countMap:{}", paramMap.get("batchNumber"), countMap);
        return countMap;
    }
    /**
     * 获取单据关联的文件
     * @param xmlDataMap xml回执数据
     * @return xmlDataMap 关联的文件集合
     */
    public static List<XmlFileDTO> getFileList(Map<String, Object> xmlDataMap) {
        // file may be a single object or an array; any other shape, or a missing file-list, gives
        // an empty list.
        List<XmlFileDTO> fileList = new ArrayList<>();
        if(StringUtil.isEmpty(xmlDataMap.get("file-list"))){
            return fileList;
        }
        JSONObject attachmentJsonObject = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("file-list")));
        // file可能是单个对象，也可能是数组
        if (StringUtil.isNotEmpty(attachmentJsonObject) && attachmentJsonObject.containsKey("file")) {
            if (attachmentJsonObject.get("file") instanceof JSONArray) {
                fileList = JSONObject.parseArray(attachmentJsonObject.get("file").toString(), XmlFileDTO.class);
            } else if (attachmentJsonObject.get("file") instanceof JSONObject) {
                XmlFileDTO fileOne = JSONObject.parseObject(JSON.toJSONString(attachmentJsonObject.get("file")), XmlFileDTO.class);
                fileList.add(fileOne);
            }
        }
        return fileList;
    }

    /**
     * 获取单据关联的关联单据
     * @param xmlDataMap xml回执数据
     * @return xmlDataMap refbill集合
     */
    public static List<XmlRefbillDTO> getRefBillList(Map<String, Object> xmlDataMap) {
        // Same shapes as getFileList; references without a billid are dropped.
        List<XmlRefbillDTO> fileList = new ArrayList<>();
        if(StringUtil.isEmpty(xmlDataMap.get("refbill-list"))){
            return fileList;
        }
        JSONObject voucherRelationJson = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("refbill-list")));
        // refbill可能是单个对象，也可能是数组
        if (StringUtil.isNotEmpty(voucherRelationJson) && voucherRelationJson.containsKey("refbill")) {
            if (voucherRelationJson.get("refbill") instanceof JSONArray) {
                fileList = JSONObject.parseArray(voucherRelationJson.get("refbill").toString(), XmlRefbillDTO.class);
            } else if (voucherRelationJson.get("refbill") instanceof JSONObject) {
                XmlRefbillDTO fileOne = JSONObject.parseObject(JSON.toJSONString(voucherRelationJson.get("refbill")), XmlRefbillDTO.class);
                fileList.add(fileOne);
            }
        }
        return fileList.stream().filter(file -> StringUtil.isNotBlank(file.getBillid())).collect(Collectors.toList());
    }
    private ExecutorService getAnalysisExecutor(BusinessTypeDto typeDto) {
        // PZ, DY and HD have dedicated pools; every other number shares the other pool.
        if ("PZ".equals(typeDto.getNumber())) {
            return VOUCHER_EXECUTOR_SERVICE;
        } else if ("DY".equals(typeDto.getNumber())) {
            return BILL_EXECUTOR_SERVICE;
        } else if ("HD".equals(typeDto.getNumber())) {
            return BANK_EXECUTOR_SERVICE;
        } else {
            return OTHER_EXECUTOR_SERVICE;
        }

    }
    /**
     * 校验归档任务是否停止
     */
    private boolean isStop(Object LogId) {
        // True only for status VAR_11, read through the cache; a log for the id must exist.
        DynamicObject archiveLog = BusinessDataServiceHelper.loadSingleFromCache(LogId, "eafc_archive_log", "eafc_status");
        return EafcArchiveLogConstant.Status.VAR_11.getValue().equals(archiveLog.get("eafc_status"));
    }

    private void deleteEntry(DynamicObject dynamicObject, List<Object> attachmentInterIds) {
        // 获取文件条目实体集合
        DynamicObjectCollection fileEntries;
        // Deletes each entry's stored file unless another entry of the same entity type uses the
        // same URL, and only when the file exists and lies in an archive directory; failures are
        // logged. The record id is collected once per non-shared entry, deleted or not, for the
        // attachment-panel removal; then every entry collection of the record is cleared.
        fileEntries = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        for (DynamicObject fileEntry : fileEntries) {
            // 如果文件条目中的文件路径在其他数据项中也存在, 忽略操作.
            boolean exists = ORM.create().exists(dynamicObject.getDataEntityType().getName(), new QFilter[]{
                    new QFilter("eafc_entryfile.id", "!=", fileEntry.get("id")),
                    new QFilter("eafc_entryfile.eafc_fileurl", "=", fileEntry.get("eafc_fileurl"))});
            if (exists) {
                // 当前地址其他的文件在使用
                continue;
            }

            try {
                if (!FILE_SERVICE.exists(fileEntry.getString("eafc_fileurl"))) {
                    throw new Exception("文件不存在,url:" + FileUtils.getRealPath(fileEntry.getString("eafc_fileurl")));
                }
                // Files outside the archive directory are never deleted; the thrown message is
                // only logged.
                if (!EafcUtil.isArchiveDir(FileUtils.getRealPath(fileEntry.getString("eafc_fileurl")))) {
                    // 防止删了其他文件
                    throw new Exception("文件路径不包含eafc,url:" + FileUtils.getRealPath(fileEntry.getString("eafc_fileurl")));
                }
                // 执行删除
                FILE_SERVICE.delete(fileEntry.getString("eafc_fileurl"));
                LOGGER.info("删除文件成功,文件名:{},文件题名:{},文件编码:{}",
                        fileEntry.getString("eafc_filename"),
                        dynamicObject.getString("eafc_file_sign"),
                        dynamicObject.getString("eafc_file_code"));
            } catch (Exception e) {
                LOGGER.info("删除文件失败,文件名:{},文件题名:{},文件编码:{}",
                        fileEntry.getString("eafc_filename"),
                        dynamicObject.getString("eafc_file_sign"),
                        dynamicObject.getString("eafc_file_code"),
                        e);
            }
            attachmentInterIds.add(dynamicObject.getPkValue() + "");
        }

        // 删除所有分录
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        // Clears every entry-type property, not just eafc_entryfile, so the record is saved with
        // no entries.
        dynamicObjectType.getProperties().stream().filter(p -> p instanceof EntryProp).forEach(p -> dynamicObject.getDynamicObjectCollection(p.getName()).clear());
    }
}
