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
        Map<String, Object> resultMap = new HashMap<>();
        //基础数据非空校验
        convertOrgAndBookType(paramMap);
        if (paramMap == null || paramMap.isEmpty() || StringUtil.isEmpty(paramMap.get("accountBookNo")) || StringUtil.isEmpty(paramMap.get("period"))
            || StringUtil.isEmpty(paramMap.get("batchNumber")) || StringUtil.isEmpty(paramMap.get("businessType"))
            || StringUtil.isEmpty(paramMap.get("fileName")) || (StringUtil.isEmpty(paramMap.get("filebase64")) && StringUtil.isEmpty(paramMap.get("filePath")) && StringUtil.isEmpty(paramMap.get("file")))) {
            resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
            resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
            LOGGER.info("上传文件返回:{}", resultMap);
            return resultMap;
        }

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
            paramMap.put("businessType", "1");
        }

        if ("4".equals(paramMap.get("businessType").toString())) {
            paramMap.put("businessType", "3");
        }

        // 获取文件后缀
        String fileType = StringUtil.substringAfterLast(paramMap.get("fileName").toString(), ".");

        InputStream inputStream = null;
        ByteArrayOutputStream bos = null;
        byte[] buffer;
        try {
            // 获取文件流
            if (StringUtil.isNotEmpty(paramMap.get("filePath"))) {
                String filePath = paramMap.get("filePath") + "";
                LOGGER.info("开始上传文件,文件名:{},路径:{}", paramMap.get("fileName"), filePath);
                //临时文件缓存中的文件
                if (filePath.contains("configKey=") && TEMP_FILE_CACHE.exists(filePath)) {
                    buffer = FileUtils.getByte(TEMP_FILE_CACHE.getInputStream(filePath));
                    TEMP_FILE_CACHE.remove(filePath);
                } else if (filePath.startsWith("http")) {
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

                    if (fsDynamicObject == null) {
                        throw new Exception("未在文件服务器中配置苍穹文件服务器");
                    }
                    Map<String, String> params = HttpUtil.getParams(filePath);
                    DynamicObjectCollection collection = fsDynamicObject.getDynamicObjectCollection("eafc_entryentity");
                    List<DynamicObject> collect = collection.stream().filter(item -> params.get("tenantId").equals(item.getString("eafc_tenantid")) && params.get("accountId").equals(item.getString("eafc_accountid"))).collect(Collectors.toList());

                    if (collect.isEmpty()) {
                        throw new Exception("未在苍穹文件服务器的连接配置中配置该租户和数据中心,租户ID:" + params.get("tenantId") + ",数据中心ID:" + params.get("accountId"));
                    }
                    DynamicObject dynamicObject = collect.get(0);
                    //中转影像动态生成access_token，并拼接成能直接访问的url
                    String downloadUrl;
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
                    if (!FILE_SERVICE.exists(filePath)) {
                        throw new Exception("文件不存在:" + filePath);
                    }
                    buffer = FileUtils.getByte(FILE_SERVICE.getInputStream(filePath));
                }
            } else if (StringUtil.isNotEmpty(paramMap.get("filebase64"))) {
                buffer = Base64.decodeBase64(paramMap.get("filebase64").toString());
            } else {
                buffer = FileUtils.getByte(Files.newInputStream(((File) paramMap.get("file")).toPath()));
            }
            //插入hash信息
            paramMap.put("fileHash", FileUtils.getSha256(new ByteArrayInputStream(buffer)));
            String copyStr = "";
            if ("xml".equalsIgnoreCase(fileType)) {
                byte[] copy = new byte[128];
                if (buffer.length >= 128) {
                    System.arraycopy(buffer, 0, copy, 0, 128);
                }
                copyStr = new String(copy, "utf-8");
            }

            boolean isXml = "xml".equalsIgnoreCase(fileType) && copyStr.contains("<docinfo>");

            // 查询上传数据
            DynamicObject uploadFile = !isXml ? getUploadAttachment(paramMap) : getUploadXml(paramMap);

            if (uploadFile == null) {
                // 上传上影像
                inputStream = new ByteArrayInputStream(buffer);
                int fileSize = inputStream.available();

                // 处理业务类型，以及上传路径
                BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(Integer.valueOf(paramMap.get("businessType").toString()));
                String path = EafcUtil.getArchiveDir(DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period") + ""), "yyyyMMdd"), paramMap.get("accountBookNo"), typeDto.getBusinessCode()) + EafcUtil.replaceSpeSymbol(paramMap.get("fileName").toString());
                FileItem fileItem = new FileItem(paramMap.get("fileName").toString(), path, inputStream);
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
                        }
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
                } else {
                    //本地缓存反序列化成JSONArray
                    localVal = (String) CacheHelper.getLocalVal(CacheTypeConstant.EAFC_LOCAL_SYSET_ORGMAPP_CACHE);
                    cacheArray = JSONArray.parseArray(localVal);
                }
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
        paramMap.put("accountBookNo", itemObj.getString("tarOrgNum"));
        paramMap.put("accountBookName", itemObj.getString("tarOrgName"));
        paramMap.put("institutionIssuesNo", itemObj.getString("tarBookNum"));
        paramMap.put("institutionIssuesName", itemObj.getString("tarBookName"));
    }


}
