/*
 * Runs the four-property quality inspection for one collection batch. doInsepect reads the batch
 * rows in eafc_inspect_batch and stops early when there are none, when none are left to inspect,
 * or when any row is flagged deleted. Otherwise it picks one enabled schema, resets document
 * results, and reuses or builds a result record. It then submits one AsynInspectXmlFile task per
 * remaining row to a shared pool, passing the same atomic counters, record and latch to every
 * task. After the wait it sets progress to 100%, recounts the log rows into the batch list log,
 * and saves the counters.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.ContentTypeEnum;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlInvoiceListDTO;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.collect.util.XinghanInvOuterUtil;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.lang3.StringUtils;

public class ArchiveInpsect extends AbstractDoInspect {
    private static final Log log = LogFactory.getLog(ArchiveInpsect.class);
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * The pool is static, so every instance and batch shares it. Its size comes from config key
     * "four_inspect_threads", default "10"; a non-numeric value makes Integer.valueOf throw while
     * the class is initialised.
     */
    private static final ExecutorService inspectExecuteService = ThreadPools.newExecutorService("eafc_startInspect", Integer.valueOf(ConfigHelper.getValueIfEmpty("four_inspect_threads", "10")));
    /**
     * 60*60*24*7 = 604800 seconds, so the latch wait below lasts up to seven days.
     */
    private static final int TIMEOUT = 60 * 60 * 24 * 7;
    /**
     * This is the config key whose value checkByFilePrefix reads as the comma-separated extra file
     * types.
     */
    private String filePrefix = "File_usability_prefix:wps";

    @Override
    public void doInsepect(InspectInfo inspectInfo) {
        String batchNo = inspectInfo.getBatchNo();
        // 按批次查询该次采集到的XML所在的中间表是否全部质检完毕
        QFilter batchNoFilter = new QFilter("eafc_batch_num", "=", batchNo);
        // 采集到的数据所有ID集合
        List<Object> allXmlList = QueryServiceHelper.queryPrimaryKeys("eafc_inspect_batch", batchNoFilter.toArray(), null, -1);
        // Counts every row of the batch, inspected or not; this total later sets the starting
        // progress index.
        if (Objects.isNull(allXmlList) || allXmlList.isEmpty()) {
            log.info("四性检测：没有可质检的数据" + batchNo);
            return;
        }
        int allXmlSize = allXmlList.size();

        // 未质检的数据集合
        QFilter qFilter = new QFilter("eafc_batch_num", "=", batchNo).and("eafc_inspect_status", "!=", "1");
        // Rows whose eafc_inspect_status is not "1" are the ones still to inspect, sorted by id so
        // tasks are submitted in a stable order.
        DynamicObjectCollection xmlList = QueryServiceHelper.query("eafc_inspect_batch", "id", new QFilter[]{qFilter}, "id");
        if (Objects.isNull(xmlList) || xmlList.isEmpty()) {
            log.info("四性检测：该批次的数据已质检完成" + batchNo);
            return;
        }
        int listSize = xmlList.size();

        // A single row with eafc_is_delete = "2" is enough to skip the whole batch.
        QFilter deleteFilter = new QFilter("eafc_batch_num", "=", batchNo).and("eafc_is_delete", "=", "2");
        DynamicObjectCollection delXmlList = QueryServiceHelper.query("eafc_inspect_batch", "id", new QFilter[]{deleteFilter}, "id");
        if (Objects.nonNull(delXmlList) && !delXmlList.isEmpty()) {
            log.info("四性检测：该批次的数据已删除" + batchNo);
            return;
        }
        long start = System.currentTimeMillis();
        log.info("四性检测质检开始，批次号: {}", batchNo);

        // 按批次获取此次采集的作用范围以及四性检测的方案匹配，获取四项特征是否检测以及权重 --- 默认取类型校验规则中优先级最高的一个方案
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters = new QFilter[]{enableFilter};
        // The limit of 1 with ascending eafc_priority_level keeps only the lowest level value. If
        // no schema is enabled, schemaObj stays null and null is passed on to the result record
        // and every task.
        DynamicObject[] schemaObjs = BusinessDataServiceHelper.load("eafc_inspect_schema", "eafc_real_config_tag, eafc_safe_config_tag, eafc_integrity_config_tag, eafc_usable_config_tag, name", filters, "eafc_priority_level asc", 1);
        DynamicObject schemaObj = null;
        if(!(null == schemaObjs || schemaObjs.length <= 0)){
            schemaObj = schemaObjs[0];
            log.info("批次号: {}, 当前使用的四性检测方案配置名称为：{}", batchNo, schemaObj.getString("name"));
        }

        // 获取导入数据的批次号
        String batchNum = inspectInfo.getBatchNo();
        //质检时增加对文挡的重置操作状态为正常
        ArchiveUtil.setDefaultInspectResult(batchNo, inspectInfo.getOrg(), false);
        // 修改任务进度
        ArchiveUtil.taskUpdate("0%", EafcArchiveLogConstant.Status.VAR_7.getValue(), batchNum, null);
        //在业务流程中，可多次执行，还原时，先查询，有就使用之前的检测结果
        QFilter billNoFilter = new QFilter("billno", "=", batchNum);
        // Looks for an existing result record whose billno equals the batch number, so a repeat
        // run updates that record; only the first key found is used.
        List<Object> inspectResultPks = QueryServiceHelper.queryPrimaryKeys("eafc_four_inspect_result", billNoFilter.toArray(), null, -1);
        DynamicObject inspectResult = null;
        if (Objects.nonNull(inspectResultPks) && !inspectResultPks.isEmpty()) {
            inspectResult = BusinessDataServiceHelper.loadSingle(inspectResultPks.get(0), EntityMetadataCache.getDataEntityType("eafc_four_inspect_result"));
        }
        if (Objects.isNull(inspectResult)) {
            // 获取四性检测记录
            inspectResult = AbstractFourInspect.buildDefaultInspectResult(inspectInfo.getBatchNo(), String.valueOf(inspectInfo.getInspectLink()), schemaObj);
        }

        AtomicInteger qualifiedNum = new AtomicInteger(0);
        AtomicInteger strictNum = new AtomicInteger(0);
        AtomicInteger seriousNum = new AtomicInteger(0);
        AtomicInteger mildNum = new AtomicInteger(0);
        AtomicInteger currentDataIndex = new AtomicInteger(0);
        // The progress index starts after the rows already inspected. Example: 100 rows in the
        // batch with 30 uninspected starts the index at 70, and tasks continue from there toward
        // allXmlSize.
        if (allXmlSize >= listSize) {
            currentDataIndex = new AtomicInteger(allXmlSize - listSize);
        }
        // 启动并发
        CountDownLatch latch = new CountDownLatch(listSize);
        int idx = 0;
        for (DynamicObject dynamicObject : xmlList) {
            //终止任务操作判断
            if (null != inspectInfo.getLogId() && ArchiveUtil.isStop(inspectInfo.getLogId())) {
                log.info("四性检测第{}/{}已主动停止,停止时间{}", idx, listSize, DateUtils.format(new Date(), "HHmmssSSS"));
                return;
            }
            // idx is post-incremented, so the logged positions run from 0 to listSize-1.
            log.info("四性检测第{}/{}", idx++, listSize);
            log.info("xmlFileId={}, 批次号: {}, 当前使用的四性检测方案配置名称为：{}", dynamicObject.getLong("id"), batchNo, null!=schemaObj?schemaObj.getString("name"):"");
            inspectExecuteService.submit(new AsynInspectXmlFile(dynamicObject.getLong("id"), strictNum, seriousNum, qualifiedNum, mildNum, currentDataIndex, inspectResult, inspectInfo, schemaObj, allXmlSize, latch));
        }
        try {
            // The await result is ignored. After the timeout, the method still sets 100%,
            // recounts and saves the counters as they stand; an interruption ends the method.
            latch.await(TIMEOUT, TimeUnit.SECONDS);
            log.info(String.format(
                    "四性检测质检结束，批次号:%s,线程:%s,结束时间:%s",
                    batchNo,Thread.currentThread().getName(), DateUtils.format(new Date(), "HHmmssSSS")
            ));
        } catch (InterruptedException e) {
            log.error("四性检测latch await fail", e);
            Thread.currentThread().interrupt();
            return;
        }
        // 完成进度
        ArchiveUtil.taskUpdate("100%", EafcArchiveLogConstant.Status.VAR_7.getValue(), batchNum, null);
        // The recount must follow the wait so that log rows written by the tasks are included.
        coutInspectInfo(inspectInfo);
        // 反写数据到四性检测记录
        AbstractFourInspect.saveInspectResult(inspectResult, qualifiedNum.get(), strictNum.get(), seriousNum.get(), mildNum.get());
        log.info("四性检测结束：{}，批次号: {}， 耗时{}", DateUtils.format(new Date(), "HHmmssSSS"), inspectInfo.getBatchNo(), System.currentTimeMillis() - start);
    }


    /**
     * Counts the distinct log ids for the batch, then the ones with eafc_inspect_completeness =
     * "1". The fail count is the difference: 50 rows with 45 passing stores 45 passed and 5
     * failed. It expects a list log row for the batch to exist, because set is called on the
     * loaded object without a null check.
     */
    private void coutInspectInfo(InspectInfo inspectInfo) {
        QFilter qFilter = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_standard_inspect_log", "id", new QFilter[]{qFilter}, "id");
        int count = dataSet.count("id", true);
        // Each DataSet is closed right after its count to release the query.
        dataSet.close();

        QFilter qFilter2 = new QFilter("eafc_inspect_completeness", "=", "1");
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_standard_inspect_log", "id,eafc_inspect_completeness", new QFilter[]{qFilter, qFilter2}, "id");
        int pass = dataSet2.count("id", true);
        dataSet2.close();

        QFilter qFilter3 = new QFilter("eafc_inspect_batchno", "=", inspectInfo.getBatchNo());
        DynamicObject inspectList = BusinessDataServiceHelper.loadSingle("eafc_inspect_list_log", "id,eafc_inspect_batchno,eafc_inspectnum,eafc_inspectpass,eafc_inspectfail,eafc_inspectstatus", new QFilter[]{qFilter3});
        inspectList.set("eafc_inspectnum",count);
        inspectList.set("eafc_inspectpass",pass);
        inspectList.set("eafc_inspectfail",count-pass);
        inspectList.set("eafc_inspectstatus","2");
        SaveServiceHelper.save(new DynamicObject[]{inspectList});
    }

    /**
     * Selects the base bills of the batch and organisation that have a business type, then
     * processes them in pages of 10000 ids. For each page it blanks eafc_check_result and hands
     * the bills to VolumeUtil.syncBaseBillData, which receives the changed objects.
     */
    private void setDefaultInspectResult(String batchNumber, Long orgId) {
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("org.id", "=", orgId);
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", fileFilter.toArray(), null, -1);
        DataPagerExecHelper<Object> dataHelper= new DataPagerExecHelper(fileIds,10000,new HashMap<>());
        log.info("四性检测设置默认检测结果开始：{}",DateUtils.format(new Date(), "HHmmssSSS"));
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int currentPage, int totalPage) {
                DynamicObject[] fileList = BusinessDataServiceHelper.load(
                        "eafc_base_bill",
                        "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status," +
                                "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason," +
                                "eafc_sign_status,eafc_entity_status",
                        new QFilter[]{new QFilter("id", "in", idList)}
                );
                // A page that loads no bills returns before the sync call.
                if (fileList.length == 0) {
                    log.info("将当前状态设置为正常 批次号:{},文件数为0",batchNumber);
                    return;
                }
                for (DynamicObject fileObj : fileList) {
                    if(null != fileObj){
                        fileObj.set("eafc_check_result","");
                    }
                }
                //同步文挡全宗数据
                VolumeUtil.syncBaseBillData(fileList);
            }
        });
        log.info("四性检测设置默认检测结果结束：{}",DateUtils.format(new Date(), "HHmmssSSS"));
    }
    /**
     * Returns an empty message for every bill, so the safety property never reports a problem.
     */
    private String doSafetyInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill) {
        return "";
    }

    /**
     * Takes the text after the last dot of each attachment name as its type; a name without a dot
     * is used whole, so "scan.PDF" gives "PDF" and "readme" gives "readme". A file is reported
     * only when ContentTypeEnum has no match for it and the configured list has none either.
     * Messages pile up in one builder, and an empty result means every file passed.
     */
    private String doUsabilityInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill) {
        StringBuilder builder = new StringBuilder();
        Boolean res =  true;
        DynamicObjectCollection dynamicObjectCollection = baseBill.getDynamicObjectCollection("eafc_entryfile");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String fileName =  dynamicObject.getString("eafc_filename");
            if(StringUtils.isNotEmpty(fileName)){
                String fileType=fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());
                ContentTypeEnum byExtension = ContentTypeEnum.getByExtension(fileType);
                res = checkByFilePrefix(fileType);
                if(null == byExtension && !res){
                    builder.append(fileName).append("文件类型暂不支持;");
                    log.info(builder.toString());
                }
            }
           }
        return builder.toString();
    }

    //检查文件类型是否在配置的可用类型中
    public  Boolean  checkByFilePrefix(String fileType) {
        String filePrefixValue = ConfigHelper.getValue(filePrefix);
        if(StringUtils.isNotEmpty(filePrefixValue)){
            String[] split = filePrefixValue.split(",");
            for (String s : split) {
                if(fileType.equalsIgnoreCase(s)){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Compares expected and stored counts. Expected is XML files plus XML invoices plus queried
     * invoices; stored is attachment rows plus archived invoice relations. Example: 3 files and 2
     * invoices expect 5, while 3 attachments and 1 relation give 4, which adds a mismatch message.
     * The list is read from the "fileList" key that doTrustInspect stores, so that call must come
     * first.
     */
    private String doCompletenessInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill,AbstractBusinessService businesstypeService,InspectInfo inspectInfo) {
        StringBuilder builder = new StringBuilder();
        int archiveInvoiceCount = 0;
        DynamicObjectCollection fileObjects = baseBill.getDynamicObjectCollection("eafc_entryfile");
        List<XmlFileDTO> fileList = (List<XmlFileDTO>) xmlDataMap.get("fileList");
        List<XmlInvoiceListDTO> invoiceXmlList = new ArrayList<>();
        //查询发票
        JSONArray invoiceData =getXmlInvoice(xmlDataMap,invoiceXmlList);
        // The relation count is queried only when at least one invoice is expected; otherwise it
        // stays 0.
        if(invoiceXmlList.size()+invoiceData.size()>0){
            archiveInvoiceCount = businesstypeService.getInoiveRloationCout(baseBill);
        }
        int ftoatl = fileList.size()+invoiceXmlList.size()+invoiceData.size();
        log.info("应入库统计:fileList:{},invoiceXmlList:{},invoiceData:{}实际入库统计:appendLists{},invoiceLists{}",
                fileList.size(),invoiceXmlList.size(),invoiceData.size(),fileObjects.size(),archiveInvoiceCount);
        if (ftoatl != fileObjects.size()+archiveInvoiceCount) {
            builder.append("校验总文件数为").append(ftoatl).append("实际入库文件数").append(fileObjects.size()+archiveInvoiceCount);
            log.info("{}完整性校验失败，{}", xmlDataMap.get("billid"), builder.toString());
        }
        BusinessTypeDto typeDto = (BusinessTypeDto) xmlDataMap.get("businessTypeDto");
        //PZ业务类型额外执行业务校验
        if("PZ".equals(typeDto.getNumber())){
            String result = new BusinessInspect().doInspectSingle(inspectInfo, baseBill.get("id"));
            if (StringUtil.isNotEmpty(result)) {
                builder.append((builder.length()>0 ?";":"")+result);
                log.info("{}完整性校验失败，{}", xmlDataMap.get("billid"), builder.toString());
            }
        }
        return builder.toString();
    }

    /**
     * 获取响应发票
     *
     * @param xmlDataMap
     * @param invoiceXmlList
     * @return
     */
    public JSONArray getXmlInvoice(Map<String, Object> xmlDataMap,List<XmlInvoiceListDTO> invoiceXmlList) {
        // Fills invoiceXmlList from the XML, or returns invoices from a remote query, but never
        // both. When the remote query returns data, the XML list is cleared so invoices are not
        // counted twice. The result is never null: an empty JSONArray stands for no remote
        // invoices.
        JSONArray invoiceData = null;
        //发票配置
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        //发票查询开关
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        String billid = xmlDataMap.get("billid").toString();
        //查询发票获取附件
        if ("true".equals(xmlDataMap.get("isFPYBill"))&& StringUtil.isEmpty(xmlDataMap.get("isFPYSIM"))) {
            Map<String, Object> param = new HashMap<>();
            // Splits billid at its last "_": "er_bill_123" gives entityId "er_bill" and billId
            // "123".
            param.put("billId", StringUtil.substringAfterLast(billid, "_"));
            param.put("entityId", StringUtil.substringBeforeLast(billid, "_"));

            //外网发票查询
            if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) {
                JSONObject resultJson = XinghanInvOuterUtil.getXinghanInvOuter(param);

                log.info("结束发票查询,billid:{},返回:{}", billid, resultJson);
                assert resultJson != null;
                // Invoices are accepted only when errcode is "0000" and data.invoice is a
                // non-empty array.
                if ("0000".equals(resultJson.getString("errcode")) && resultJson.getJSONObject("data").getJSONArray("invoice") != null && !resultJson.getJSONObject("data").getJSONArray("invoice").isEmpty()) {
                    invoiceData = resultJson.getJSONObject("data").getJSONArray("invoice");
                } else {
                    log.info("查询不到发票,billid:{}", billid);
                }
            } else if ("invInner".equals(invConfig) && "true".equals(invConfigStatus)) {
                //内网发票查询
                JSONObject resultJson = (JSONObject) DispatchServiceHelper.invokeBizService(
                        "imc", "rim", "FpzsService", "queryInvoice"
                        , new Object[]{param}
                );

                // Data is taken only when errcode is present and equals the success code from
                // ErrorType and data is non-empty; anything else is logged as not found.
                if (!(StringUtil.isNotEmpty(resultJson.getString("errcode"))
                        && resultJson.getString("errcode").equals(ErrorType.SUCCESS.getErrcode())
                        && StringUtil.isNotEmpty(resultJson.getJSONArray("data"))
                        && StringUtil.isNotEmpty(resultJson.getJSONArray("data")))) {
                    log.info("{}查询出错不到发票", billid);
                } else {
                    invoiceData = resultJson.getJSONArray("data");
                }
            }
        }else{
            //第三方关联工作流 附件信息xml解析
            if (StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))) {
                JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("invoice-list")));
                if (StringUtil.isNotEmpty(invoiceXmlJson)) {
                    if(invoiceXmlJson.containsKey("invoice")){
                        // The "invoice" node can be either an array or a single object, so both
                        // shapes are turned into XmlInvoiceListDTO entries.
                        if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                            invoiceXmlList.addAll(JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), XmlInvoiceListDTO.class));
                        } else if (invoiceXmlJson.get("invoice") instanceof JSONObject) {
                            XmlInvoiceListDTO xmlInvoiceListDTO = JSONObject.parseObject(JSON.toJSONString(invoiceXmlJson.get("invoice")), XmlInvoiceListDTO.class);
                            invoiceXmlList.add(xmlInvoiceListDTO);
                        }
                    }
                }
                //对数据进行过滤
                invoiceXmlList.removeIf(a -> !(StringUtils.isNotEmpty(a.getSerialNo()) || StringUtils.isNotEmpty(a.getInvoiceno()) && StringUtils.isNotEmpty(a.getInvoicecode())));
            }
        }
        if (null == invoiceData) {
            invoiceData = new JSONArray();
        } else {
            invoiceXmlList.clear();
        }
        return invoiceData;
    }



    /**
     * Checks that each stored attachment's eafc_filehash appears among the MD5 values from the
     * XML. Example: XML MD5s {a, b} and attachments with hashes a and c report only the c file.
     * The check is skipped when the XML list is empty or its first entry has no MD5. In every case
     * the list is stored back under "fileList" for the completeness check.
     */
    private String doTrustInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill) {
        StringBuilder builder = new StringBuilder();
        List<XmlFileDTO> fileList = AbstractBusinessService.getFileList(xmlDataMap);
        List<String> md5Lists=fileList.stream().map(a->a.getFileMd5()).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjectCollection = baseBill.getDynamicObjectCollection("eafc_entryfile");
        // 校验入库文件的MD5是否在xml的文件MD5中
        if(!CollectionUtils.isEmpty(fileList) && StringUtils.isNotEmpty(fileList.get(0).getFileMd5())){
            for (DynamicObject dynamicObject : dynamicObjectCollection) {

                String filehash=dynamicObject.getString("eafc_filehash");
                if(!md5Lists.contains(filehash)){
                    log.info("文件真实性校验失败保存MD5值{}，实际xml值{}",md5Lists,filehash);
                    builder.append("文件").append( dynamicObject.getString("eafc_filename")).append("校验不通过，文件md5值为").append(filehash).append(";");
                }
            }
        }
        xmlDataMap.put("fileList",fileList);
        return builder.toString();
    }


    private void delInspectDetailInfo(DynamicObject baseBill, InspectInfo inspectInfo) {
        // Deletion is limited to this bill's unique id within the current batch, so log rows from
        // other batches are kept.
        QFilter uniqeIdQf = new QFilter("eafc_uniqueid", "=", baseBill.get("eafc_uniqueid"));
        QFilter batchNoQf = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo());
        DeleteServiceHelper.delete("eafc_standard_inspect_log", new QFilter[]{uniqeIdQf, batchNoQf});
    }


    /**
     * Matches on eafc_uniqueid alone, across all batches, and loads only the id column.
     */
    private DynamicObject getInspectDetailBybillid(DynamicObject baseBill) {
        String selectClumn = "id";
        QFilter idQf = new QFilter("eafc_uniqueid", "=", baseBill.get("eafc_uniqueid"));
        DynamicObject inspectLog = BusinessDataServiceHelper.loadSingle("eafc_standard_inspect_log", selectClumn, new QFilter[]{idQf});
        return inspectLog;
    }


    /**
     * Trust, safety and usability start as "1" and the row is saved at once. Completeness is left
     * unset here, and coutInspectInfo counts a row as passed only when eafc_inspect_completeness
     * is "1". eafc_file_sign is filled from eafc_file_code as well.
     */
    private DynamicObject insertInspectDetailInfo(InspectInfo inspectInfo, DynamicObject baseBill) {
        DynamicObject inspectLog = BusinessDataServiceHelper.newDynamicObject("eafc_standard_inspect_log");
        inspectLog.set("eafc_uniqueid", baseBill.get("eafc_uniqueid"));
        inspectLog.set("eafc_batchno", inspectInfo.getBatchNo());
        inspectLog.set("eafc_base_data_type", baseBill.get("eafc_business"));
        inspectLog.set("eafc_inspect_trust", "1");
        inspectLog.set("eafc_inspect_safety", "1");
        inspectLog.set("eafc_inspect_usability", "1");
        inspectLog.set("eafc_inspect_link", inspectInfo.getInspectLink());
        inspectLog.set("eafc_file_code", baseBill.get("eafc_file_code"));
        inspectLog.set("eafc_file_sign", baseBill.get("eafc_file_code"));
        SaveServiceHelper.save(new DynamicObject[]{inspectLog});
        return inspectLog;
    }

    /**
     * Lists the class's public fields, inherited ones included, in lower case and joined by
     * commas: fields Id and Name give "id,name". The trailing comma is cut off, so a class with no
     * public fields makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public String getAllField(Class c){
        StringBuilder builder = new StringBuilder();
        Field[] fields = c.getFields();
        for (Field field : fields) {
            builder.append(field.getName().toLowerCase()).append(",");
        }
        return builder.substring(0,builder.length()-1);
    }



}
