/*
 * Stores cash journal records received as archive XML data in the eafc_journal_cash entity, and
 * later updates their archive number, expiry and inspection fields. saveMainData acts on
 * rearchflag: delete and update first mark the matching live record as status 9 and empty its
 * entry rows, then addnew and update load or create the record. It fills the record from
 * xmlDataMap through the fieldRelation mapping, rebuilds the entry rows from jeline-list, attaches
 * files or a print template, saves it as an archiving operation, and writes the file code and sign
 * back into xmlDataMap. Every path of saveMainData ends in saveDetailLog with the collected
 * messages, and the two update methods save a new object that holds the id and a few fields.
 */
package kd.eafc.collect.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.model.XmlJournalJelineDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant.DataStauts;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

/**
 * 现金日记账业务实现类
 */
public class JournalCashServiceImpl extends AbstractBusinessService {

    /**
     * Logs entry-building progress, the saved id, the fallback re-query of the file code and any
     * exception caught in saveMainData.
     */
    private static final Log LOGGER = LogFactory.getLog(JournalCashServiceImpl.class);

    /**
     * Entity key used for every load, query and save here, and passed on to insertPrintTpl and
     * BehaviorSaveService.
     */
    private static final String ENTITY_NAME = "eafc_journal_cash";

    //分录
    private static final String ENTRY_ENTITY_NAME = "eafc_eafc_entryentity";

    //附件分录
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";


    /**
     * The unchecked warning comes from casting paramMap's fieldRelation value to a map of field
     * names.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {

        // Compared ignoring case: delete only voids, update voids and then saves again, addnew
        // only saves, and any other value does nothing but is still logged by the finally block.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        // Gathers one message per failure or skip; saveDetailLog receives it in finally, so it is
        // written even after an early return or an exception.
        StringBuilder logString = new StringBuilder();
        try {

            //删除、更新 需要把原数据置为作废状态
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Finds the earlier record by billid, archive organisation, book type and period,
                // limited to statuses 1, 2 and 3, so a record already set to 9 is not voided
                // twice.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1","2","3"));

                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME),
                        qFilter.toArray());
                if (null != dynamicObject) {
                    // File code, sign and business id are copied into xmlDataMap before voiding so
                    // later steps and the detail log still have them; on update, business is
                    // replaced again from businessType further down.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // A value of 0 means the record is linked to no volume, and the volume re-save
                    // below is skipped.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    dynamicObject.set("eafc_data_stauts", "9");
                    // Both entry collections are emptied so the voided record keeps no file rows
                    // or journal lines.
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME).clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject},
                            OperateOption.create());
                    // A failed void is only logged; on update the method still goes on to build
                    // and save the record.
                    if (!result.isSuccess()) {
                        logString.append(String.format("删除现金日记账失败:%s;", getErrorInfo(result)));
                    } else if (volumeId.longValue() != 0) {
                        /**
                         * 已关联案卷时，重新保存案卷以更新卷内数量
                         */
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                        SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume},
                                OperateOption.create());
                    }
                } else {
                    // Also reached when the record exists but its status is outside 1 to 3.
                    logString.append("数据不存在或已归档;");
                }
            }

            // Delete stops here after voiding; only addnew and update continue.
            if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
                return;
            }


            //是否重复归档
            boolean repeat = checkRepeat(xmlDataMap, paramMap);

            // Supplied by the caller; its category, id, storage period and category code all feed
            // the record being built.
            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");

            xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
            xmlDataMap.put("business", businessType.get("id"));

            // Same key as the voiding lookup but with no status limit, so it can also match a
            // record voided above; that record is then reused and overwritten instead of a new one
            // being created.
            QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                    .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                    .and(getPeriodFilter(xmlDataMap.get("period").toString()));

            // Only the id is queried here; the full object is then loaded by that id on the next
            // step.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                    ENTITY_NAME, "id", qFilter.toArray());

            if (dynamicObject != null){
                dynamicObject = BusinessDataServiceHelper.loadSingle(
                        dynamicObject.get("id"), ENTITY_NAME);
                // A repeated archive or a record already in status VAR_5 returns without saving,
                // after reporting the existing file code and sign.
                if (repeat) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append("数据重复归档;");
                    return;
                } else if (DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append("数据已归档;");
                    return;
                }
            }else {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            }
            // Both timestamps are reset on every save, including when an existing record is
            // reused.
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());


            // The archive time is normalised to yyyyMMdd, so the serial-number key below is formed
            // from tenant, day and category code.
            String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")),
                    "yyyyMMdd");
            //文件编号流水号
            UUID.getSerialNo(
                    String.format("serialNo:%s:%s:%s",
                            RequestContext.get().getTenantId(),
                            archiveTimeStr,
                            businessType.get("eafc_fcategory_code")
                    ),
                    4,
                    1
            );
            //保管期限

            xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
            // storagePeriod first takes the business type's value and is overridden just below
            // when a category configuration is found.
            xmlDataMap.put("fileWay", 2);
            xmlDataMap.put("dataStatus", DataStauts.VAR_12.getValue());//数据状态默认待归档
            xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
            setCurrency(xmlDataMap);


            // orgId, bookType and the business type id must be numeric; a missing or non-numeric
            // value throws, which the catch block logs as a save failure.
            DynamicObject categoryDyObj = getCategoryDyObj(
                    Long.parseLong(paramMap.get("orgId").toString()),
                    Long.parseLong(paramMap.get("bookType").toString()),
                    Long.parseLong(businessType.get("id").toString()));
            if (null != categoryDyObj) {
                xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period")); /*保管期限*/
                xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));    /*加密类型*/
            }
            // The org and book type ids in xmlDataMap are replaced by their loaded objects before
            // the field mapping copies them.
            xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(   //源pk
                    xmlDataMap.get("orgId"), "bos_org"));
            xmlDataMap.put("bookType",
                            BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));

            // Must run after every put above, because it copies values from xmlDataMap into the
            // record through the fieldRelation mapping.
            setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map<String, String>) paramMap.get("fieldRelation"));

            /*
             *  获取分录所有信息并组装
             */
            if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                LOGGER.info("新增现金日记账分录开始.... billid ={}", xmlDataMap.get("billid"));
                List<XmlJournalJelineDTO> ledgeEntryList = getJournalJelineList(xmlDataMap);
                DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
                objectCollection.clear();
                DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                for (XmlJournalJelineDTO ledgeEntry : ledgeEntryList) {
                    DynamicObject entryDynamicObject = new DynamicObject(objectType);
                    entryDynamicObject.set("eafc_posting_date", ledgeEntry.getPostingdate());
                    entryDynamicObject.set("eafc_business_date", ledgeEntry.getBusinessdate());
                    entryDynamicObject.set("eafc_abstract", ledgeEntry.getFabstract());
                    // Debit, credit and balance arrive as strings and are converted with
                    // strToDouble; the other line fields are copied unchanged.
                    entryDynamicObject.set("eafc_debit_amount", strToDouble(ledgeEntry.getDebitamount()));
                    entryDynamicObject.set("eafc_credit_amount", strToDouble(ledgeEntry.getCreditamount()));
                    entryDynamicObject.set("eafc_trade_type", ledgeEntry.getTradetype());
                    entryDynamicObject.set("eafc_balance", strToDouble(ledgeEntry.getBalance()));
                    entryDynamicObject.set("eafc_other_account", ledgeEntry.getOtheraccount());
                    objectCollection.add(entryDynamicObject);
                }
                LOGGER.info("新增现金日记账分录完毕....");
            }

            // Outside print-template mode, file-list is required; when it is empty the missing
            // main file is logged and the record is still saved without it.
            if (!isPrintTpl(xmlHeaderDTO)) {
                if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                    insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                } else {
                    logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                }
            }

            /*
             *  执行保存操作
             */
            OperateOption operateOption = OperateOption.create();
            // Marks this save as an archiving operation for whatever operation logic reads
            // EAFC_OP_METHOD.
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME,
                    new DynamicObject[]{dynamicObject}, operateOption);
            if (result.isSuccess()) {
                // The first successful primary key becomes baseBillId and is set back onto the
                // object so later steps use the stored id.
                xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                dynamicObject.set("id", result.getSuccessPkIds().get(0));
                // If the save did not fill the file code on the in-memory object, both code and
                // sign are read back from the database by id.
                if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                } else {
                    LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                    DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[]{
                            new QFilter("id", "=", result.getSuccessPkIds().get(0))
                    });
                    xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                    dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                    dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                }
                // The print template is inserted only after a successful save, when baseBillId and
                // the file code are already in xmlDataMap.
                if (isPrintTpl(xmlHeaderDTO)) {
                    insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                }
                BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
            } else {
                logString.append(String.format("保存现金日记账失败:%s;", getErrorInfo(result)));
            }
        } catch (Exception e) {
            // Any exception, including one from a missing map key, ends the save; its message is
            // appended for the detail log.
            LOGGER.error("保存现金日记账失败", e);
            logString.append(String.format("保存现金日记账失败:%s;", e.getMessage()));
        } finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }


    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Builds a new object carrying only the id, archive number and expiry time, and passes it
        // to SaveServiceHelper.update for the stored record with that id.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        // Inspection status "0" sets status VAR_11; otherwise a current status of VAR_11 or VAR_9
        // becomes VAR_2; in every other case no status is set on the object being saved.
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts", DataStauts.VAR_11.getValue());
        } else if (DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts")) ||
                                DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
            //退回、审批中变回已归档
            voucher.set("eafc_data_stauts", DataStauts.VAR_2.getValue());
        }
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        // Always returns 0 for this entity.
        return 0;
    }
}
