package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 删除任务-记录任务
     */
    private Object deleteTaskStart(Map<String, Object> paramMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_log");
        // orgId and arcOrgId must be present as Long values, because the cast and unboxing fail on
        // a missing entry or another type.
        long orgId = (Long) paramMap.get("orgId");
        long arcOrgId = (Long) paramMap.get("arcOrgId");
        DynamicObject generalOrg = (DynamicObject) paramMap.get("generalOrg");
        dynamicObject.set("org", orgId);
        dynamicObject.set("eafc_arcorg", arcOrgId);
        dynamicObject.set("eafc_general_org", generalOrg);
        dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
        dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
        // The task starts with status VAR_4, "0%" progress and zero totals. deleteTaskUpdate later
        // sets it to "100%" with the final total.
        dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_4.getValue());
        dynamicObject.set("eafc_progress", "0%");
        dynamicObject.set("eafc_total", 0);
        dynamicObject.set("eafc_fail", 0);
        dynamicObject.set("eafc_creator", paramMap.get("archivist"));
        dynamicObject.set("createtime", new Date());
        // The detail rows for this task are found later by this batch number, so the same value
        // must reach saveDeleteDetailLog and deleteTaskUpdate.
        dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
        dynamicObject.set("eafc_source_system", "1");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // The returned key is the taskId that deleteTaskUpdate loads.
        return dynamicObject.getPkValue();
    }

    /**
     * Finishes the task record created by deleteTaskStart. Progress is always set to "100%",
     * whatever the status.
     */
    private void deleteTaskUpdate(Map<String, Object> paramMap, Object taskId, int total, String status, String desc) {

        QFilter qFilter = new QFilter("id", "=", taskId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_log", EafcUtil.getAllFieldSql("eafc_archive_log", new String[0]), qFilter.toArray());
        dynamicObject.set("eafc_progress", "100%");
        dynamicObject.set("eafc_total", total);
        dynamicObject.set("eafc_status", status);
        // Only the status VAR_5 path builds the summary from this batch's detail log rows, found
        // by batch number. Every other status stores the caller's desc unchanged.
        if (EafcArchiveLogConstant.Status.VAR_5.getValue().equals(status)) {
            QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
            List<DynamicObject> dynamicObjects = Lists.newArrayList();
            // 查询成功与失败的数据
            while (primaryKeys.size() > 0) {
                // A remainder under 10000, including the whole list when it is small, is fetched
                // in one last query and ends the loop.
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
            // Any failed detail row turns the task status to VAR_6, even though VAR_5 was passed
            // in, and only the failures are listed. Successes are listed only when nothing failed.
            if (failCollect.size() > 0) {
                // Business id 0 is left out of the summary. Keys are sorted by ascending business
                // id, so two failed types A (id 3, 2 rows) and B (id 7, 1 row) give
                // ",A[2件],B[1件]".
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
            // Drops the leading comma, turning ",A[2件],B[1件]" into "A[2件],B[1件]". When no row has
            // a nonzero business id, the text is empty.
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
        // Duplicate ids are skipped only within this list. Each of the three loops keeps its own
        // id list, so the same bill can still get rows from two lists.
        for (DynamicObject delObj : delObjs) {
            if (delObjIds.contains(delObj.get("id"))) {
                continue;
            }
            delObjIds.add(delObj.get("id"));
            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            // For business type "FP", the unique id is left blank and org comes from eafc_org
            // instead of org. eafc_business must be set on every row, since its number is read
            // here.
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
            // Rows removed successfully get status "5" and type "3". Failed rows below take the
            // VAR_6 status and carry a reason text.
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
            // The reason text starts with the dataSource value from paramMap.
            String desc = paramMap.get("dataSource") + "数据已被删除或被其它来源系统的系统数据覆盖";
            dynamicObject.set("eafc_desc", desc);
            dynamicObject.set("fpy_desc", desc);
            dynamicObject.set("fpy_desc_tag", desc);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));
            dyObjList.add(dynamicObject);
        }
        // These ids have no source row. The id goes into eafc_uniqueid, no eafc_billid is set, and
        // business, org and book type come from paramMap.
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
        // Rows from all four sources are saved together in one call after every loop has finished.
        SaveServiceHelper.save(dyObjList.toArray(new DynamicObject[0]));
    }
}
