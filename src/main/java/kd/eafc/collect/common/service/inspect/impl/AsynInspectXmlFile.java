/*
 * Runs the four-property check on one XML batch file as a task that can run in parallel with
 * others. run takes a distributed lock on the batch id and loads the "eafc_inspect_batch" record.
 * It skips the batch if it is missing, already has status "1", or has business type "FP".
 * Otherwise it reads the XML through the attachment file service and calls doSingleInspect on each
 * data item. Each result is added to shared atomic counters, the changed bills are saved and the
 * batch is marked done. The caller owns the counters, the progress index, the total and the latch,
 * and shares them across every task.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * @Deacription：异步检测xml
 */
public class AsynInspectXmlFile implements Runnable{

    private static final Log log = LogFactory.getLog(AsynInspectXmlFile.class);
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Primary key of the "eafc_inspect_batch" record; it is also part of the lock key.
     */
    private Long xmlFileId;
    /**
     * The strict, serious, qualified and mild counters are shared by every task in the run and are
     * increased once per inspected bill.
     */
    private AtomicInteger strictNum;
    private AtomicInteger seriousNum;
    private AtomicInteger qualifiedNum;
    private AtomicInteger mildNum;
    /**
     * Counts batch files that are finished or skipped. The finally block divides it by allListSize
     * to get the progress percentage.
     */
    private AtomicInteger currentDataIndex;
    private DynamicObject inspectResult;
    private InspectInfo inspectInfo;
    private DynamicObject schemaObj;
    private int allListSize;
    /**
     * Counted down once in the finally block of the locked branch, so the submitting thread can
     * wait for all the files.
     */
    private CountDownLatch latch;

    /**
     * Only stores references: the counters and the latch stay shared with the caller, so changes
     * made here are visible to the caller.
     */
    public AsynInspectXmlFile(Long xmlFileId,
                              AtomicInteger strictNum,
                              AtomicInteger seriousNum,
                              AtomicInteger qualifiedNum,
                              AtomicInteger mildNum,
                              AtomicInteger currentDataIndex,
                              DynamicObject inspectResult,
                              InspectInfo inspectInfo,
                              DynamicObject schemaObj,
                              int allListSize,
                              CountDownLatch latch){
        this.xmlFileId = xmlFileId;
        this.strictNum = strictNum;
        this.seriousNum = seriousNum;
        this.qualifiedNum = qualifiedNum;
        this.mildNum = mildNum;
        this.currentDataIndex = currentDataIndex;
        this.inspectResult = inspectResult;
        this.inspectInfo = inspectInfo;
        this.schemaObj = schemaObj;
        this.allListSize = allListSize;
        this.latch = latch;
    }

    // 拼装所有需要更新的字段
    public static String BASE_BILL_ALL_FIELD = EafcUtil.getAllFieldSql("eafc_base_bill", new String[]{"eafc_entryfile"});

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // Keying the lock on the batch id means only one worker at a time can process a given
        // file.
        String lockKey = "AsynInspect-" + xmlFileId;
        try( DLock lock = DLock.create(lockKey)){
            // tryLock does not wait. If another worker holds the lock, this run logs the fact and
            // does nothing else.
            boolean flag = lock.tryLock();
            // 未获取到锁时说明该文件正在被处理
            if(flag){
                try {
                    DynamicObject inspectBatchObj = BusinessDataServiceHelper.loadSingle(xmlFileId, "eafc_inspect_batch");
                    if(inspectBatchObj==null || "1".equals(inspectBatchObj.getString("eafc_inspect_status"))){
                        log.info("四性检测文件不存在或者已经处理完成不再处理",xmlFileId);
                        // Skipped files still advance the index, so the progress can reach 100%.
                        currentDataIndex.getAndIncrement();
                        return;
                    }
                    String fxmlPath = inspectBatchObj.getString("eafc_xml_path");
                    log.info("四性检测文件开始：{}",fxmlPath);

                    // 获取归档业务类型
                    DynamicObject businessType = inspectBatchObj.getDynamicObject("eafc_business");
                    BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(businessType.getInt("eafc_businesstype"));
                    // Invoice ("FP") batches are not inspected. They are marked done at once, so
                    // later runs skip them too.
                    if("FP".equals(typeDto.getNumber())) {
                        log.info("四性检测文件， 发票类型的暂时不检测,已检测的内容也不再检测");
                        currentDataIndex.getAndIncrement();
                        inspectBatchObj.set("eafc_inspect_status","1");
                        SaveServiceHelper.save(new DynamicObject[]{inspectBatchObj});
                        return;
                    }
                    AbstractBusinessService businesstypeService = BusinessFactory.getBusinessService(businessType.getString("eafc_businesstype"));
                    Stopwatch resolveStopWatch = Stopwatch.createStarted();
                    XmlDocinfo xmlDocinfo = xmlConversion(fxmlPath,typeDto);
                    // If parsing fails or the file has no data list, the method returns without
                    // changing the batch status. The batch stays open for a later run.
                    if(null==xmlDocinfo || null==xmlDocinfo.getDataList() || null==xmlDocinfo.getDataList().getData()){
                        log.info("四性检测文件:{}解析出错{}",typeDto.getName(),fxmlPath);
                        currentDataIndex.getAndIncrement();
                        return;
                    }
                    resolveStopWatch.stop();
                    log.info("四性检测解析文件结束：{},文件解析耗时:{}s",fxmlPath,resolveStopWatch.elapsed(TimeUnit.SECONDS));
                    List dataList = xmlDocinfo.getDataList().getData();
                    String rearchflag = xmlDocinfo.getHeader().getRearchflag();
                    // 循环检测文件内的所有数据
                    List<DynamicObject> needUpdateBaseBill = new ArrayList<>(dataList.size());
                    List<DynamicObject> needUpdateInvoice = new ArrayList<>(dataList.size());
                    Stopwatch handleDataWatch = Stopwatch.createStarted();
                    for (int i = 0; i < dataList.size(); i++) {
                        log.info("四性检测文件，进入doSingleInspect");
                        doSingleInspect(dataList, i, rearchflag,
                        xmlDocinfo, typeDto, businesstypeService, needUpdateInvoice, needUpdateBaseBill);
                    }
                    handleDataWatch.stop();
                    log.info("四性检测处理数据结束耗时:{}s",handleDataWatch.elapsed(TimeUnit.SECONDS));
                    // The index is advanced before the saves, so a save failure below still counts
                    // this file toward progress.
                    currentDataIndex.getAndIncrement();
                    log.info("四性检测更新基表状态耗时：{}", handleDataWatch.elapsed(TimeUnit.SECONDS));
                    // Invoice bills are saved directly. Other bills go through
                    // VolumeUtil.syncBaseBillData. Both lists then get a behavior record.
                    if(needUpdateInvoice!=null && !needUpdateInvoice.isEmpty()){
                        SaveServiceHelper.save(needUpdateInvoice.toArray(new DynamicObject[0]));
                        saveBehavior(needUpdateInvoice);
                    }
                    if(needUpdateBaseBill!=null && !needUpdateBaseBill.isEmpty()){
                        VolumeUtil.syncBaseBillData(needUpdateBaseBill.toArray(new DynamicObject[0]));
                        saveBehavior(needUpdateBaseBill);
                    }
                    // The batch is marked done only after the bills above are saved. If one of
                    // those saves throws, the batch keeps its status and a later run takes it up
                    // again.
                    inspectBatchObj.set("eafc_inspect_status","1");
                    SaveServiceHelper.save(new DynamicObject[]{inspectBatchObj});
                    log.info("四性检测更新基表状态结束{}耗时{}",fxmlPath,handleDataWatch.elapsed(TimeUnit.SECONDS));
                } catch (Exception e) {
                    // The exception is logged and not rethrown, so the pool thread carries on. The
                    // batch keeps its earlier status.
                    log.error("四性检测异常，xml文件{}",xmlFileId,e);
                }finally {
                    // 检测完成后告知主线程
                    latch.countDown();
                    // 当前子任务完成后，更新数量统计  进度条（状态）
                    int processInt = currentDataIndex.get() * 100 / allListSize;
                    String process = processInt + "%";
                    long logStart = System.currentTimeMillis();
                    // 更新进度条
                    ArchiveUtil.taskUpdate(process, EafcArchiveLogConstant.Status.VAR_7.getValue(), inspectInfo.getBatchNo(),null);

                    log.info("四性检测结束：{},日志耗时{},总耗时{}", xmlFileId,System.currentTimeMillis()-logStart,System.currentTimeMillis()-start);
                }
            }else{
                log.error("四性检测当前文件处理中",xmlFileId);
            }
        }
    }

    /**
     * Records a behavior only for bills whose check result is "检测中" or "检测通过". Any Throwable is
     * caught and logged, so a failure here cannot stop the batch from being marked done.
     */
    private void saveBehavior(List<DynamicObject> needUpdateBills) {
        try {
            // 筛选检测中或检测通过的单据记录行为
            List<DynamicObject> updateBills = needUpdateBills.stream()
                    .filter(dynamicObject -> "检测中".equals(dynamicObject.getString("eafc_check_result")) || "检测通过".equals(dynamicObject.getString("eafc_check_result")))
                    .collect(Collectors.toList());
            BehaviorSaveService.saveBehavior(updateBills.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_2.getValue());
        }catch (Throwable e) {
            log.error("记录行为信息失败",e.getMessage());
        }
    }


    /**
     * xml 转 java对象
     * @param fxmlPath
     * @return
     */
    private XmlDocinfo xmlConversion(String fxmlPath,BusinessTypeDto typeDto) {
        // Returns the parsed document, or null when the stream is missing or parsing throws.
        // Try-with-resources closes the stream on both paths.
        try (InputStream inputStream = fileService.getInputStream(fxmlPath)) {
            Stopwatch.createStarted();
            log.info("四性检测解析文件：{}",fxmlPath);
            if (inputStream != null) {
                return XmlUtils.dataConversion(inputStream);
            } else {
                log.info("四性检测文件:{}文件找不到{}",typeDto.getName(),fxmlPath);
                currentDataIndex.getAndIncrement();
            }
        } catch (Exception e) {
            log.error("四性检测解析文件解析失败，文件{}", fxmlPath, e);
        }
        return null;
    }

    /**
     * 检测单个基表实体
     */
    private boolean doSingleInspect(List dataList, int i, String rearchflag, XmlDocinfo xmlDocinfo, BusinessTypeDto typeDto, AbstractBusinessService businesstypeService, List<DynamicObject> needUpdateInvoice, List<DynamicObject> needUpdateBaseBill) {
        // Each item is a JSONObject. The header's rearchflag and doctype, plus the business type,
        // are added to the item so the four inspectors can read them.
        Map<String, Object> xmlDataMap = (JSONObject) dataList.get(i);
        xmlDataMap.put("rearchflag",rearchflag);
        xmlDataMap.put("doctype",xmlDocinfo.getHeader().getDoctype());
        xmlDataMap.put("businessTypeDto",typeDto);
        xmlDataMap.get("voucherorgnumber");
        inspectInfo.getOrg();
        String batchNo = inspectInfo.getBatchNo();
        // Finds the base bill by the item's billid within the current batch number. An item with
        // no matching bill is skipped and no counter changes.
        QFilter filter = new QFilter("eafc_uniqueid", "=",xmlDataMap.get("billid")).and("eafc_batchnum","=",batchNo);
        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle("eafc_base_bill",BASE_BILL_ALL_FIELD, new QFilter[]{filter});
        if(baseBill==null){
            log.info("找不到"+filter+"的公共表信息");
            return true;
        }
        log.info("四性检测，开始检测文件：{}", baseBill.getString("eafc_file_code"));
        // Items flagged "delete" (case ignored) are not inspected and are not counted.
        if("delete".equalsIgnoreCase(rearchflag)){
            return true;
        }
        if (null!=schemaObj && null!=baseBill){
            log.info("四性检测，baseBill_id：{}, schemaObj={}", baseBill.getPkValue(), schemaObj.toString());
        }else{
            log.info("四性检测，baseBill 或 schemaObj 为空");
        }
        // Runs the four checks against the bill and returns the number of failed items for each
        // control level.
        JSONObject inspectItemNum = AbstractFourInspect.startFourInspect(xmlDataMap, businesstypeService, inspectInfo, baseBill, inspectResult, schemaObj);
        int itemStrictNum = inspectItemNum.getIntValue("strict");
        int itemSerious = inspectItemNum.getIntValue("serious");
        int itemMild = inspectItemNum.getIntValue("mild");

        StringBuilder checkResult = new StringBuilder();
        int accessLevel = 0;
        // accessLevel keeps the most severe level found: 1 strict, 2 serious, 3 mild, 0 none. For
        // example, strict 0, serious 2 and mild 1 gives level 2 and the text "重度提醒:2项,轻度提醒:1项,".
        // That case also adds one each to the qualified, serious and mild counters.
        if (itemStrictNum > 0) {// 有严格管控信息说明不合格
            accessLevel = 1;
            strictNum.getAndIncrement();
            checkResult.append("严格管控:").append(itemStrictNum).append("项未通过,");
        } else {
            // A bill counts as qualified whenever it has no strict failures, even if it has
            // serious or mild reminders.
            qualifiedNum.getAndIncrement();
        }
        if (itemSerious > 0) {// 有重度提醒 管控级别2
            accessLevel = accessLevel != 1 ? 2 : accessLevel;
            seriousNum.getAndIncrement();
            checkResult.append("重度提醒:").append(itemSerious).append("项,");
        }
        if (itemMild > 0) {// 有轻度提醒 管控级别3
            accessLevel = (accessLevel != 1 && accessLevel != 2) ? 3 : accessLevel;
            mildNum.getAndIncrement();
            checkResult.append("轻度提醒:").append(itemMild).append("项,");
        }
        // 更新检测状态
        DynamicObject needUpdateObj = AbstractFourInspect.updateBaseBillStatus(baseBill, accessLevel, inspectResult, checkResult.toString());
        // 按业务类型归入待更新列表
        if (needUpdateObj != null) {
            DynamicObject businessTypeObj = baseBill.getDynamicObject("eafc_business");
            int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
            // Business type code 99 goes to the invoice list, which is saved directly. Every other
            // code goes to the base-bill list, which is synced through VolumeUtil.
            if(99 == (businessTypeCode)){
                needUpdateInvoice.add(baseBill);
            }else{
                needUpdateBaseBill.add(baseBill);
            }
        }
        return false;
    }

}
