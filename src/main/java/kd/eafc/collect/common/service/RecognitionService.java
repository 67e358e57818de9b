/*
 * Runs recognition for one collection batch and records the outcome on the batch's archive task
 * and its tree file rows. It loads the task by batch number and gathers the tree files not in
 * status 0. Their ids go to the invoice or bank receipt recognizer, chosen by the business type,
 * and each file's status code and recognized record ids are then written back to its tree row.
 * Progress is saved on every fifth file during the loop. The final counts decide whether the task
 * ends in status 5 with the recognized records' eafc_delete set to 2, or in status 3 with
 * setFileEnableStatus setting them to 1.
 */
package kd.eafc.collect.common.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.recognition.BankReceiptAnalysisService;
import kd.eafc.collect.service.recognition.InvoiceRecognitionService;

public class RecognitionService {

    private static final Log logger = LogFactory.getLog(RecognitionService.class);

    /**
     * 开始识别
     * @param batchNo 批次号
     */
    public void startRecognition(String batchNo) {
        // 获取当前任务
        QFilter batchNoFilter = new QFilter("eafc_batch_no", "=", batchNo);

        // The task row is found by batch number with only the listed fields loaded; a missing task
        // or a zero id ends the run without changes.
        DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle("eafc_archive_info",
                "id, eafc_task_status, eafc_status_describe, eafc_org, eafc_arcorg, eafc_book_type, eafc_business_type, eafc_source_in_out," +
                        "eafc_collect_progress, eafc_store_form, eafc_end_date", batchNoFilter.toArray());
        if (collectInfo == null) {
            return ;
        }

        Long archiveId = collectInfo.getLong("id");

        if (archiveId ==0L) {
            return;
        }

        // Tree file rows are matched on eafc_archive_batch_no, the same batch number; if there are
        // none, there is nothing to recognize.
        QFilter treeFileFilter = new QFilter("eafc_archive_batch_no", "=", batchNo);
        DynamicObject[] treeFiles = BusinessDataServiceHelper.load("eafc_collect_tree",
                "id, eafc_file_detail_id_tag, fpy_file_repeat_id_tag, eafc_file_url, eafc_file_status", treeFileFilter.toArray());
        if (treeFiles == null || treeFiles.length == 0){
            return ;
        }
        // The business type number selects the recognizer below: FP for invoices, HD for bank
        // receipts. Any other value leaves the result map empty, so the per-file loop is skipped.
        String classificationType = collectInfo.getString("eafc_business_type.number");

        if (StringUtils.isEmpty(classificationType)){
            return ;
        }

        // Parameters passed to the recognizer: book type, organization, storage form and source
        // direction, plus the archive organization only when one is set.
        JSONObject collectInfoParam = new JSONObject();
        collectInfoParam.put("bookType", collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
        collectInfoParam.put("orgId", collectInfo.getDynamicObject("eafc_org").getLong("id"));
        if (collectInfo.getDynamicObject("eafc_arcorg") != null){
            collectInfoParam.put("arcorg", collectInfo.getDynamicObject("eafc_arcorg").getLong("id"));
        }
        collectInfoParam.put("storeForm", collectInfo.getString("eafc_store_form"));
        collectInfoParam.put("eafc_source_in_out", collectInfo.getString("eafc_source_in_out"));


        int successNum = 0;
        List<Long> fileIds = new ArrayList<>(treeFiles.length);
        Map<Long, DynamicObject> fileTreeObjMaps = new HashMap<>(treeFiles.length);
        // 开始识别
        for (int i =0 ; i < treeFiles.length; i++){
            DynamicObject savedTreeObj = treeFiles[i];
            if ("0".equals(savedTreeObj.getString("eafc_file_status"))){
                successNum++;
                continue;
            }
            fileIds.add(savedTreeObj.getLong("id"));
            fileTreeObjMaps.put(savedTreeObj.getLong("id"), savedTreeObj);
        }

        // Maps each tree file id to the record ids its file produced; an id prefixed with repeat_
        // marks a duplicate, and a null, empty or "null" entry counts as a failure in the loop
        // below.
        Map<Long, List<Object>> recognitionResultMap = new HashMap<>(8);

        // 发票
        if ("FP".equals(classificationType)) {
            InvoiceRecognitionService invoiceRecognitionService = new InvoiceRecognitionService();
            recognitionResultMap = invoiceRecognitionService.recognitionCheck(fileIds, collectInfoParam);
            logger.info("发票识别结果:" + recognitionResultMap.toString());
        }
        // 回单
        if ("HD".equals(classificationType)) {
            BankReceiptAnalysisService bankReceiptAnalysisService = new BankReceiptAnalysisService();
            recognitionResultMap = bankReceiptAnalysisService.saveBankReceipt(fileIds, collectInfoParam);
            logger.info("回单识别结果:" + recognitionResultMap.toString());
        }
        // 获取识别的结果，赋值到 eafc_file_detail_id_tag中

        int failNum = 0;
        List<DynamicObject> allBaseDataObj = new ArrayList<>(8);
        List<DynamicObject> needUpdateTreeFiles = new ArrayList<>(treeFiles.length);
        // 算识别结果
        if (!recognitionResultMap.isEmpty() && treeFiles.length > 0){
            for (int j = 0; j < fileIds.size(); j++){

                DynamicObject savedObj = fileTreeObjMaps.get(fileIds.get(j));
                needUpdateTreeFiles.add(savedObj);
                savedObj.set("eafc_file_status", "0");


                List<Object> fileInfoIds = recognitionResultMap.get(savedObj.getLong("id"));
                String fileInfoIdsStr = "";
                String repeatFileIdsStr = "";
                List<Object> newFileIds = new ArrayList<>();
                if (fileInfoIds == null || fileInfoIds.isEmpty()){
                    savedObj.set("eafc_file_status", "1");
                    failNum ++;
                    continue;
                }
                boolean containNullFile = false;
                boolean containRepeat = false;
                // Builds comma-terminated id lists; for example, results [11, repeat_12] give
                // fileInfoIdsStr "11,12," and repeatFileIdsStr "12,", and both ids are kept for
                // loading.
                for (Object fileInfoId : fileInfoIds){
                    if (fileInfoId == null || "".equals(fileInfoId) || "null".equals(fileInfoId)){
                        containNullFile = true;
                    }
                    if(String.valueOf(fileInfoId).contains("repeat_")){
                        containRepeat = true;
                        // 删除前缀
                        fileInfoId = Long.valueOf(fileInfoId.toString().replace("repeat_",""));
                        repeatFileIdsStr = repeatFileIdsStr.concat(fileInfoId.toString()).concat(",");
                    }
                    newFileIds.add(fileInfoId);
                    fileInfoIdsStr = fileInfoIdsStr.concat(String.valueOf(fileInfoId)).concat(",");

                }

                // 有一个识别失败就算文件识别失败
                if (containNullFile){
                    failNum ++;
                    savedObj.set("eafc_file_status", "1");

                    continue;
                }

                if (containRepeat){
                    savedObj.set("eafc_file_status", "2");
                }

                DynamicObject[] mainInvoices;

                // Recognized ids are loaded from the invoice entity for FP and from the bank
                // receipt entity for every other type.
                if ("FP".equals(classificationType)) {
                    mainInvoices = BusinessDataServiceHelper.load(newFileIds.toArray(new Object[0]), (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_invoice"));
                } else {
                    mainInvoices = BusinessDataServiceHelper.load(newFileIds.toArray(new Object[0]), (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
                }

                if (mainInvoices == null){
                    failNum ++;
                    savedObj.set("eafc_file_status", "1");
                } else {
                    // Each loaded record is kept so that the failure branch after the loop can
                    // update its eafc_delete flag.
                    allBaseDataObj.addAll(Arrays.asList(mainInvoices));
                    boolean isComplete = true;

                    for (DynamicObject mainInvoice : mainInvoices){
                        if (mainInvoice != null) {
                            String invoiceDeletion = mainInvoice.getString("eafc_delete");
                            if ("0".equals(invoiceDeletion)){
                                savedObj.set("eafc_file_status", "3");
                                isComplete = false;
                            }
                        }
                    }

                    // A file counts as a success only when no loaded record has eafc_delete 0 and
                    // no id was a duplicate; duplicates keep status 2 but still add to the failure
                    // count.
                    if (!isComplete || containRepeat){
                        failNum ++;
                    } else {
                        successNum ++ ;
                    }
                }

                if (StringUtils.isEmpty(fileInfoIdsStr)){
                    savedObj.set("eafc_file_status", "1");
                } else {
                    // Progress is saved at every fifth index as (j + 1) divided by the file count,
                    // to five decimals, rounded half up; with 12 files, j = 0 gives 0.08333 and j
                    // = 5 gives 0.50000.
                    if (j % 5 == 0) {
                        BigDecimal currentProcess = new BigDecimal(j + 1).divide(new BigDecimal(fileIds.size()), 5, RoundingMode.HALF_UP);
                        collectInfo.set("eafc_collect_progress", currentProcess);
                        SaveServiceHelper.save(new DynamicObject[]{collectInfo});
                    }
                    // The comma-terminated id lists are stored on the tree row;
                    // setFileEnableStatus later splits the first one back into ids.
                    savedObj.set("eafc_file_detail_id_tag", fileInfoIdsStr);
                    savedObj.set("fpy_file_repeat_id_tag", repeatFileIdsStr);
                }
            }

            // All tree rows are saved in one call, including those skipped earlier as already in
            // status 0, which this method leaves unchanged.
            SaveServiceHelper.save(treeFiles);
        }

        // 保存结果
        if (failNum > 0) {
            // 存在部分采集成功
            for (DynamicObject baseObj : allBaseDataObj){
                if (baseObj != null) {
                    String invoiceDeletion = baseObj.getString("eafc_delete");
                    if (!"0".equals(invoiceDeletion)){
                        baseObj.set("eafc_delete", "2");
                    }
                }
            }
            // 更新基础数据
            SaveServiceHelper.save(allBaseDataObj.toArray(new DynamicObject[0]));

            collectInfo.set("eafc_task_status", "5");
            collectInfo.set("eafc_status_describe", "识别完成,采集成功数量:" + successNum + ",采集失败数量：" + failNum);
            collectInfo.set("eafc_collect_progress", new BigDecimal(1));
            collectInfo.set("eafc_end_date",new Date());
        } else {

            // With no failures, the task gets status 3 and the recognized records are updated
            // through setFileEnableStatus before the task is saved.
            collectInfo.set("eafc_task_status", "3");
            collectInfo.set("eafc_status_describe", "识别完成,全部识别成功");
            collectInfo.set("eafc_collect_progress", new BigDecimal(1));
            // 全部识别成功
            setFileEnableStatus(treeFiles, classificationType);
            collectInfo.set("eafc_end_date",new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{collectInfo});
    }

    /**
     * 设置识别后的单据启用状态
     * 任务采集成功后，将对应的发票或回单设置为启用
     */
    public void setFileEnableStatus(DynamicObject[] treeFiles , String classificationStr) {
        if (treeFiles == null || treeFiles.length <= 0) {
            return ;
        }
        List<Long> fileIds = new ArrayList<>(treeFiles.length);
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            String fileIdsStr = treeFile.getString("eafc_file_detail_id_tag");
            if (StringUtils.isEmpty(fileIdsStr)){
                continue;
            }
            // split drops trailing empty strings, so "11,12," yields 11 and 12, and each part is
            // parsed as a Long.
            String[] fileIdsArray = fileIdsStr.split(",");
            if (fileIdsArray.length <= 0){
                continue;
            }

            for (int i = 0; i < fileIdsArray.length; i++){
                fileIds.add(Long.valueOf(fileIdsArray[i]));
            }
        }
        if (fileIds.size() > 0){
            DynamicObject[] mainObjs = null;
            if ("FP".equals(classificationStr)){
                mainObjs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_invoice"));
            } else if ("HD".equals(classificationStr)){
                mainObjs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
            }
            if (mainObjs == null || mainObjs.length <= 0) {
                return;
            }
            for (DynamicObject mainObj : mainObjs) {
                if (mainObj != null) {
                    mainObj.set("eafc_delete", "1");
                }
            }
            SaveServiceHelper.save(mainObjs);
        }
    }
}
