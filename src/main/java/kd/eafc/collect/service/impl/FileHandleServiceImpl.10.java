package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();


    /**
     * Pool sizes come from configuration with a default of 10. A non-numeric value makes
     * Integer.valueOf throw while the class initialises.
     */
    private static final ExecutorService VOUCHER_EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis-voucher", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_voucher_threads", "10")));

    private static final ExecutorService BILL_EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis-bill", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_bill_threads", "10")));

    private static final ExecutorService BANK_EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis-bank", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_bank_threads", "10")));

    private static final ExecutorService OTHER_EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis-other", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_other_threads", "10")));

    /**
     * Walks the relation chain upward depth-first and appends every ancestor relation. Rows whose
     * upper id is 0 or null are excluded, which ends the recursion at a root.
     */
    private void getUpperBills(Long billid, List<DynamicObject> upperBills) {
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
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        // "2" is returned when no row for the switch exists.
        return "2";
    }

    /**
     * Starts from an identity map of every entity property. Configured relations then override it,
     * and the fixed entries below override both. A fixed key always wins over configuration.
     */
    private Map<String, String> getFieldRelation(DynamicObject businessType) {
        Map<String, String> map = Maps.newHashMap();
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(businessType.getString("eafc_billid")).getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        map.putAll(properties.stream().collect(Collectors.toMap(property -> property.getName(), property -> property.getName())));
        QFilter qFilter = new QFilter("eafc_business_type.id", "=", businessType.get("id"));
        Map<Object, DynamicObject> fieldRelationMap = BusinessDataServiceHelper.loadFromCache("eafc_field_relation", EafcUtil.getAllFieldSql("eafc_field_relation"), qFilter.toArray());
        if (!fieldRelationMap.isEmpty()) {
            List<DynamicObject> values = Lists.newArrayList(fieldRelationMap.values());
            // Only the first configured relation row is used when several match the business type.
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
        // Removed last so that "id" is never mapped, even when configured.
        map.remove("id");
        LOGGER.info("查询到{}的实体字段与归档字段映射:{}", businessType.getString("name"), map);

        return map;
    }

    /**
     * 重点数据标识转换
     */
    private void convertData(Map<String, Object> xmlDataMap) {
        // Only the strings "true" and "false" are converted, to "2" and "1". Any other value,
        // including a Boolean, is left as it is.
        if (null != xmlDataMap.get("entityStatus")) {
            if ("true".equals(xmlDataMap.get("entityStatus"))) {
                xmlDataMap.put("entityStatus", "2");
            } else if ("false".equals(xmlDataMap.get("entityStatus"))) {
                xmlDataMap.put("entityStatus", "1");
            }
        }
    }

    private void saveUploadAttachment(Map<String, Object> paramMap) {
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
    /**
     * Returns the latest attachment record with the same file hash whose file is still stored, or
     * null.
     */
    private DynamicObject getUploadAttachment(Map<String, Object> paramMap) {
        // Reuse by hash is enabled only when the config key is non-empty; otherwise this always
        // returns null.
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }
        QFilter qFilter = new QFilter("eafc_filehash","=",paramMap.get("fileHash"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"),qFilter.toArray(),"id desc",1);
        if (dynamicObjects.isEmpty()) {
            return null;
        }

        // Only the newest record with this hash is checked. If its stored file no longer exists,
        // the result is treated as no match, so the caller uploads again.
        if (!FILE_SERVICE.exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
            return null;
        }
        return dynamicObjects.get(0);

    }

    private void saveUploadXml(Map<String, Object> paramMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_xml");
        dynamicObject.set("eafc_orgno",paramMap.get("accountBookNo"));
        dynamicObject.set("eafc_period",paramMap.get("period"));
        dynamicObject.set("eafc_batch_num",paramMap.get("batchNumber"));
        dynamicObject.set("eafc_businesstype",paramMap.get("businessType"));
        dynamicObject.set("eafc_filename",paramMap.get("fileName"));
        dynamicObject.set("eafc_filesize",paramMap.get("fileSize"));
        dynamicObject.set("eafc_fileurl",paramMap.get("fileUrl"));
        // A new receipt starts with status 1 and current data 0.
        dynamicObject.set("eafc_status","1");
        dynamicObject.set("eafc_current_data",0);
        dynamicObject.set("eafc_createtime",new Date());
        dynamicObject.set("eafc_filehash",paramMap.get("fileHash"));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

    }

    /**
     * Returns the latest receipt record with the same file hash whose file is still stored, or
     * null.
     */
    private DynamicObject getUploadXml(Map<String, Object> paramMap) {
        // Reuse by hash is enabled only when the config key is non-empty; otherwise this always
        // returns null.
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

        // A null status returns records of every status. Results are ordered by id.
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
        Map<String, Integer> countMap = new HashMap<>(3);
        //需要分析的xml回执信息
        DynamicObject[] dynamicObjects = queryUploadXml(paramMap, null);
        // Receipts of business type 99 are left out of all counts.
        List<DynamicObject> dynamicObjectList = Arrays.stream(dynamicObjects).filter(dynamicObject -> !"99".equals(dynamicObject.getString("eafc_businesstype"))).collect(Collectors.toList());
        //定义变量，统计主单据，附件，以及关联单据
        AtomicInteger mainCount = new AtomicInteger(0);
        AtomicInteger appendCount = new AtomicInteger(0);
        AtomicInteger refbillCount = new AtomicInteger(0);

        // Keys are scoped per batch number so concurrent batches do not share dedup sets.
        String mainKey = paramMap.get("batchNumber") + "_main";
        String relationKey = paramMap.get("batchNumber") + "_refbill";
        String relationBillKey = paramMap.get("batchNumber") + "_refbill_";

        for (DynamicObject dynamicObject : dynamicObjectList) {
            // A file that is missing, yields no data or fails with an IOException is skipped, and
            // its items add nothing to the counts.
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
                        // A return of 1 means the bill id is new in this batch, so a bill repeated
                        // across receipt files is counted once.
                        int addToSet = CacheHelper.addToSet(CacheDbEnum.EAFC, mainKey, new String[]{xmlDataMap.get("billid") + ""}, 604_800);
                        if (1 == addToSet ) {
                            //记账凭证唯一性校验 若 账簿编码 + 会计期间 + 凭证字号 + 凭证号 的组合已存在 则不计数
                            if("1".equals(dynamicObject.getString("eafc_businesstype"))) {
                                // The voucher key shares the batch set with bill ids. A repeated
                                // combination skips the whole item, including its files and links.
                                // Its bill id has already been added, so a later copy of that bill
                                // is not counted either.
                                int addToSet2 = CacheHelper.addToSet(CacheDbEnum.EAFC, mainKey, new String[]{String.format("%s_%s_%s_%s_%s", paramMap.get("arcOrgId"), paramMap.get("bookType"), xmlDataMap.get("period"),
                                        xmlDataMap.get("vouchertype"), xmlDataMap.get("vouchernum"))}, 604_800);
                               if (0 == addToSet2) {
                                   continue;
                               }
                            }
                            mainCount.incrementAndGet();
                            if (!fileList.isEmpty()) {
                                // Without a print template number, one entry of the file list is
                                // left out of the count. For example, 3 files add 2; with a
                                // template number they add 3.
                                appendCount.addAndGet(StringUtil.isEmpty(printtplnumber) ? fileList.size() - 1 : fileList.size());
                            }
                            for (int j = 0; j < refbillList.size(); j++) {
                                XmlRefbillDTO xmlRefbillDTO = refbillList.get(j);
                                xmlRefbillDTO.setSrcBillId(xmlDataMap.get("billid").toString());
                                // Both directions of the pair go into one set, so the call returns
                                // 2 only when neither was seen before. If A lists B, 2 is returned
                                // and counted; if B later lists A, 0 is returned and the link is
                                // not counted again.
                                int addToSet2 = CacheHelper.addToSet(CacheDbEnum.EAFC, relationKey, new String[]{xmlRefbillDTO.getSrcBillId() + xmlRefbillDTO.getBillid(), xmlRefbillDTO.getBillid() + xmlRefbillDTO.getSrcBillId()}, 604_800);
                                //返回2时，表示两个方向的关联均为首次添加，此时计入关联单据数
                                if (2 == addToSet2) {
                                    refbillCount.incrementAndGet();
                                    // The per-bill link counters are keyed by prefix plus bill id.
                                    // They are not removed at the end of the count, so they
                                    // outlive it until their expiry.
                                    CacheHelper.inc(CacheDbEnum.EAFC, relationBillKey + xmlRefbillDTO.getSrcBillId(), 604_800);
                                    CacheHelper.inc(CacheDbEnum.EAFC, relationBillKey + xmlRefbillDTO.getBillid(), 604_800);
                                }
                            }
                        }
                    }else {
                        mainCount.incrementAndGet();
                        //关联单据
                        refbillCount.addAndGet(refbillList.size());
                    }

                }
            } catch (IOException e) {
            }
        }
        // The dedup sets are dropped so that counting the same batch again starts from empty sets.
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
        List<XmlFileDTO> fileList = new ArrayList<>();
        // An empty "file-list" gives an empty list.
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
        // Links without a bill id are dropped, so they are neither counted nor cached.
        return fileList.stream().filter(file -> StringUtil.isNotBlank(file.getBillid())).collect(Collectors.toList());
    }
    private ExecutorService getAnalysisExecutor(BusinessTypeDto typeDto) {
        // PZ, DY and HD each get their own pool; every other type shares the "other" pool.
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
        DynamicObject archiveLog = BusinessDataServiceHelper.loadSingleFromCache(LogId, "eafc_archive_log", "eafc_status");
        // True only when the log status equals VAR_11.
        return EafcArchiveLogConstant.Status.VAR_11.getValue().equals(archiveLog.get("eafc_status"));
    }
}
