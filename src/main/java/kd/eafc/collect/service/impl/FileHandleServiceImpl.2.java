package kd.eafc.collect.service.impl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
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
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    /**
     * The pool size comes from the config key analysis_business_threads and defaults to 10. A
     * non-numeric value makes Integer.valueOf throw while the class is being initialised.
     */
    private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newExecutorService("startAnalysis", Integer.valueOf(ConfigHelper.getValueIfEmpty("analysis_business_threads", "10")));

    /**
     * Validates the request, collects the uploaded XML files, parses them in parallel per
     * business type, saves each record and finishes the batch once all files are done.
     */
    @Override
    public Map<String, Object> startAnalysis(Map<String, Object> paramMap) {
        LOGGER.info("开始文件解析：" + paramMap);
        String intervalTime = ConfigHelper.getValueIfEmpty("PARAMS_XML_ARCHIVE_INTERVAL_TIME", "0");
        String intervalCount = ConfigHelper.getValueIfEmpty("PARAMS_XML_ARCHIVE_INTERVAL_COUNT", "0");
        paramMap.put("intervalTime", intervalTime);
        paramMap.put("intervalCount", intervalCount);
        LOGGER.info("调用新打印的阻塞时间：{},每多少次对新打印阻塞:{}", intervalTime, intervalCount);
        convertOrgAndBookType(paramMap);
        Map<String, Object> resultMap = new HashMap<>();
        new CustomArcMetaGenImpl();
        // Any surrounding transaction is suspended, so these saves are not held in a caller's
        // transaction.
        try (TXHandle tx = TX.notSupported()) {
            try {
                // accountBookNo, period, batchNumber and dataSource are required, and an empty map
                // is rejected.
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
                // A missing book type reports the same org validation error as a missing org.
                DynamicObject bookType = BookTypeUtil.getBookType(paramMap.get("accountBookNo").toString(), (String) paramMap.get("institutionIssuesNo"), (String) paramMap.get("institutionIssuesName"));
                if (bookType == null) {
                    resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                    resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
                    LOGGER.info("文件解析返回:{}", resultMap);
                    return resultMap;
                }

                // Only files queried with status "1" are parsed. Those with status "2" (line 127)
                // count as already done.
                DynamicObject[] dynamicObjects = queryUploadXml(paramMap, "1");
                if (dynamicObjects.length == 0) {
                    resultMap.put("errcode", ErrorType.DEAL_ARCHIVE_FAIL.getErrcode());
                    resultMap.put("description", String.format(ErrorType.DEAL_ARCHIVE_FAIL.getDescription(), "没有要归档的数据"));
                    LOGGER.info("文件解析返回:{}", resultMap);
                    return resultMap;
                }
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
                paramMap.put("org", org);
                paramMap.put("orgId", baseMap.get("orgId"));
                paramMap.put("arcOrg", arcOrg);
                paramMap.put("generalOrg", generalOrg);
                paramMap.put("arcOrgId", baseMap.get("arcOrgId"));
                paramMap.put("orgName", baseMap.get("orgName"));
                paramMap.put("bookType", baseMap.get("bookType"));
                taskStart(paramMap);
                LOGGER.info("接收文件开始,批次号：{}", paramMap.get("batchNumber"));
                DynamicObject[] doneDynamicObjects = queryUploadXml(paramMap, "2");
                // The total includes files already done so that the progress percentage covers the
                // whole batch, not just this run.
                int fileCount = dynamicObjects.length + doneDynamicObjects.length;
                AtomicInteger fileDone = new AtomicInteger(0);
                fileDone.addAndGet(doneDynamicObjects.length);
                AtomicInteger finalFileDone = fileDone;
                List<CompletableFuture> completableFutures = Lists.newArrayList();
                // Files are grouped by business type. Each type runs as one task on
                // EXECUTOR_SERVICE, and its files go to the executor for that type.
                Map<String, List<DynamicObject>> collect = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("eafc_businesstype")));
                collect.forEach((business, list) -> {
                    completableFutures.add(CompletableFuture.runAsync(() -> {
                        // An unknown business type skips its whole group. Its files are never
                        // counted toward progress.
                        BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(Integer.valueOf(business));
                        if (typeDto == null) {
                            LOGGER.info("不支持的业务类型,business:{}", business);
                            return;
                        }
                        LOGGER.info(String.format("开始%s解析,线程:%s,批次号:%s", typeDto.getName(), Thread.currentThread().getName(), paramMap.get("batchNumber")));
                        LOGGER.info("开始更新任务状态,logId:{}", paramMap.get("logId"));
                        DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
                        // A VAR_11 status skips this type unless reRun is true. reRun must be
                        // present in paramMap.
                        if (EafcArchiveLogConstant.Status.VAR_11.getValue().equals(archiveLog.get("eafc_status"))
                                && !Boolean.valueOf(paramMap.get("reRun").toString())) {
                            LOGGER.info("任务已停止且不是重新执行,批次号：{}", paramMap.get("batchNumber"));
                            return;
                        }
                        if (EafcArchiveLogConstant.Status.VAR_10.getValue().equals(archiveLog.get("eafc_status"))
                                || EafcArchiveLogConstant.Status.VAR_11.getValue().equals(archiveLog.get("eafc_status"))) {
                            // From VAR_10 the progress resets to 0%; from VAR_11 the stored
                            // progress is kept. In both cases the status moves to VAR_1.
                            ArchiveUtil.taskUpdate(EafcArchiveLogConstant.Status.VAR_10.getValue().equals(archiveLog.get("eafc_status")) ? "0%" : archiveLog.getString("eafc_progress"), EafcArchiveLogConstant.Status.VAR_1.getValue(), paramMap.get("batchNumber").toString(), null);
                            LOGGER.info("更新任务状态为接收中,批次号：{}", paramMap.get("batchNumber"));
                        }
                        AbstractBusinessService businessService = BusinessFactory.getBusinessService(business);
                        DynamicObject businessType = getBusinessType(Integer.valueOf(business));
                        Map<String, String> fieldRelation = getFieldRelation(businessType);

                        // The latch counts every file in this business type. countDown sits in
                        // finally, so a failed or stopped file still releases it.
                        CountDownLatch latch = new CountDownLatch(list.size());
                        ExecutorService ANALYSIS_EXECUTOR = getAnalysisExecutor(typeDto);
                        for (DynamicObject dynamicObject : list) {
                            // Each file gets its own copy so that per-file entries such as
                            // newPrintCount and businessType are not shared between threads.
                            Map<String, Object> newParamMap = new HashMap<>(paramMap);
                            newParamMap.put("businessTypeDto", typeDto);
                            newParamMap.put("businessType", businessType);
                            // FP files do not get the field mapping.
                            if (!"FP".equals(typeDto.getNumber())) {
                                newParamMap.put("fieldRelation", fieldRelation);
                            }
                            AtomicInteger newPrintCount = new AtomicInteger(0);
                            newParamMap.put("newPrintCount", newPrintCount);
                            ANALYSIS_EXECUTOR.submit(() -> {
                                try (InputStream inputStream = FILE_SERVICE.getInputStream(dynamicObject.getString("eafc_fileurl"))) {
                                    // A stop is checked before parsing and again before every
                                    // record.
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
                                    // A header without a rearchflag is treated as "addnew".
                                    if (StringUtil.isEmpty(xmlDocinfo.getHeader().getRearchflag())) {
                                        xmlDocinfo.getHeader().setRearchflag("addnew");
                                    }
                                    String rearchflag = xmlDocinfo.getHeader().getRearchflag();
                                    // This writes to the shared paramMap, so whichever file sets
                                    // it last decides the flag used in the completion step.
                                    paramMap.put("rearchflag", rearchflag);
                                    addInspectBatch(newParamMap, dynamicObject.getString("eafc_fileurl"), dynamicObject.getString("eafc_filename"), rearchflag);
                                    List<?> dataList = xmlDocinfo.getDataList().getData();
                                    // eafc_current_data is the resume position. It is saved after
                                    // each record, so if 5 records were saved before a stop or
                                    // failure, the next run starts at index 5.
                                    int index = dynamicObject.getInt("eafc_current_data");
                                    while (index < dataList.size()) {
                                        if (isStop(paramMap.get("logId"))) {
                                            return;
                                        }
                                        Map<String, Object> xmlDataMap = Maps.newHashMap();
                                        xmlDataMap.putAll(baseMap);
                                        xmlDataMap.putAll(XmlUtils.parseJson2Map((JSONObject) dataList.get(index)));
                                        convertData(xmlDataMap);
                                        // The lock key identifies one record: org, book type,
                                        // period and bill id, or for FP the invoice number, code,
                                        // serial number and in/out source. Saves of the same
                                        // record are serialised across threads.
                                        DLock dLock = !"FP".equals(typeDto.getNumber()) ? DLock.create(String.format("%s_%s_%s_%s", newParamMap.get("arcOrgId"), newParamMap.get("bookType"), xmlDataMap.get("period"), xmlDataMap.get("billid"))) : DLock.create(String.format("%s_%s_%s_%s_%s_%s", newParamMap.get("arcOrgId"), newParamMap.get("bookType"), xmlDataMap.get("invoiceNo"), xmlDataMap.get("invoiceCode"), xmlDataMap.get("serialNo"), xmlDataMap.get("sourceInOut")));
                                        dLock.lock();
                                        try {
                                            LOGGER.info(String.format("开始保存%s:%s,线程:%s,批次号:%s", typeDto.getName(), xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
                                            businessService.saveMainData(xmlDataMap, newParamMap, xmlDocinfo.getHeader());
                                            // The index advances only after saveMainData succeeds
                                            // and while the lock is still held. A failed save
                                            // therefore leaves this record to be retried.
                                            dynamicObject.set("eafc_current_data", index + 1);
                                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                            LOGGER.info(String.format("结束保存%s:%s,线程:%s,批次号:%s", typeDto.getName(), xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
                                        } finally {
                                            dLock.unlock();
                                        }
                                        index++;
                                    }
                                    // Status "2" is set only after every record is saved.
                                    // Returning early on a stop, or throwing, leaves the status
                                    // unchanged.
                                    dynamicObject.set("eafc_status", "2");
                                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                } catch (Exception ex) {
                                    // A failure is logged and swallowed, so one bad file does not
                                    // affect the others in the type.
                                    LOGGER.error("单次解析xml出错", ex);
                                } finally {
                                    latch.countDown();
                                    // Runs for every file, including ones that failed or stopped
                                    // early. The count starts at the number of files already done,
                                    // so progress picks up where it left off. For example, with 3
                                    // done and 7 pending (fileCount 10), the first file to finish
                                    // reports 40%. The last file reports 99% instead of 100%.
                                    ArchiveUtil.taskUpdate(finalFileDone.incrementAndGet() != fileCount ? finalFileDone.get() * 100 / fileCount + "%" : "99%", "", paramMap.get("batchNumber").toString(), null);
                                }
                            });
                        }

                        try {
                            // The wait is capped at 604800 seconds (7 days). After a timeout the
                            // type task ends anyway, while its files may still be running.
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
                // Completion handling runs asynchronously once every type task ends. The method
                // does not wait for it and reports success straight away.
                CompletableFuture<Void> completableFuture = CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]));
                completableFuture.thenRun(() -> {
                    // On a stop without reRun, relation updates and taskEnd are skipped.
                    if (isStop(paramMap.get("logId")) && !Boolean.valueOf(paramMap.get("reRun").toString())) {
                        return;
                    }
                    // If no file reached the header, the flag falls back to the inspect batch's
                    // XML type: 1 is addnew, 2 is update, anything else is delete. With no batch
                    // row, completion stops here.
                    if (StringUtil.isEmpty(paramMap.get("rearchflag"))) {
                        DynamicObject batchObj = QueryServiceHelper.queryOne("eafc_inspect_batch", "eafc_xml_type", new QFilter[]{new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))});
                        if (batchObj == null) {
                            return;
                        }
                        paramMap.put("rearchflag", "1".equals(batchObj.getString("eafc_xml_type")) ? "addnew" : ("2".equals(batchObj.getString("eafc_xml_type")) ? "update" : "delete"));
                    }
                    // A delete batch skips updateRelation and afterArchived, but taskEnd always
                    // runs.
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

}
