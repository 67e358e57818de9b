/*
 * Persists detail ledger records parsed from an XML payload as eafc_subledger bills and reports
 * each outcome through saveDetailLog. saveMainData branches on the header's rearchflag: "delete"
 * marks the matching record with status 9 and empties its entry and file collections, "addnew"
 * loads or creates a record, fills it from xmlDataMap, rebuilds its entry lines, attaches files or
 * a print template and saves it with an archiving option, and "update" runs both steps in that
 * order. Results such as fileCode, fileSign and baseBillId are written back into xmlDataMap for
 * the caller. The other overrides copy inspection or archive fields onto a fresh object that
 * carries the record id.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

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
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

/**
 * 明细账数据接口处理
 */
public class SubLedgeServiceImpl extends AbstractBusinessService {

    /**
     * Logs entry-building progress and the exception raised by a failed save.
     */
    private final static Log LOGGER = LogFactory.getLog(SubLedgeServiceImpl.class);
    private final static String ENTITY_NAME = "eafc_subledger";
    /**
     * Entry lines and attached files live in these two collections on the bill; both are cleared
     * when a record is marked deleted.
     */
    private final static String ENTRY_ENTITY_NAME = "eafc_entryentity";
    private final static String ENTRY_FILE_NAME = "eafc_entryfile";

    public SubLedgeServiceImpl() {
        super();
    }

    /**
     * Every path, including early returns and exceptions, ends in saveDetailLog with the messages
     * gathered in logString.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // Compared case-insensitively with "delete", "update" and "addnew"; any other value skips
        // both branches, so only the log is written.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        final StringBuilder logString = new StringBuilder();
        try {
            // An "update" takes this branch and then the add branch below, so the old record is
            // marked before the new data is stored.
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Only records in status 1, 2 or 3 match; a record in any other status lands in
                // the "not found or already archived" message.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList(new String[]{"1", "2", "3"}));
                final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
                if (null != dynamicObject) {
                    // Copies the old record's file code, sign and business into xmlDataMap before
                    // it is marked, so the log can refer to it.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // Read before the save; a value of 0 means the record has no linked volume.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    dynamicObject.set("eafc_data_stauts", "9");
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME).clear();
                    final OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME,new DynamicObject[]{dynamicObject},OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format("删除明细账失败:%s;", getErrorInfo(result)));
                    } else {
                        // The linked volume is reloaded and saved with no field changes, and only
                        // when the ledger save succeeded; its result is not checked.
                        if (volumeId != 0) {
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            //保存案卷
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    }
                } else {
                    logString.append("数据不存在或已归档;");
                }
            }
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Evaluated before the lookup; it decides whether an existing record is left as it
                // is.
                final boolean isRepeat = checkRepeat(xmlDataMap,paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                //业务对象编码
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                // Unlike the removal filter this has no status condition, so during an update it
                // can find the record that was just marked 9 and reuse it.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is loaded here; the full record is loaded by id on the next line
                // when a match exists.
                final DynamicObject dataObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
                DynamicObject dynamicObject;
                if (dataObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dataObject.get("id"), ENTITY_NAME);
                    // Repeated data keeps the existing file code and is not saved again
                    if (isRepeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据重复归档;");
                        return;
                    }
                    // A record already in status VAR_5 is reported and left unsaved; the finally
                    // block still writes the log.
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档;");
                        return;
                    }
                } else {
                    // No match: a new record is created and filled from the payload.
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                //增加创建时间
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                //生成归档流水号
                final String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                UUID.getSerialNo(String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);
                // Default retention from the business type; it is replaced below when a category
                // record is found for the org, book type and business.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                // New and updated data enter with status VAR_12.
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                setCurrency(xmlDataMap);
                // orgId and bookType come from paramMap here and must parse as longs; a
                // non-numeric value throws NumberFormatException, which the catch block records.
                final DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                }
                // Replaces the ids in xmlDataMap with loaded org and book-type objects, so
                // setDynamicObjectProperty can assign them as references.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));
                /*获取明细账分录信息,插入分录*/
                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                    LOGGER.info("新增明细账分录开始.... billid ={}", xmlDataMap.get("billid"));
                    List<JSONObject> subLedgeEntryList = getJelineList(xmlDataMap);
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
                    // Cleared before adding, so a reused record does not keep its earlier lines.
                    objectCollection.clear();
                    //获取分录类型
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (JSONObject subLedgeEntry : subLedgeEntryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        //凭证类型
                        entryDynamicObject.set("eafc_vouchertype", subLedgeEntry.get("vouchertype"));
                        //凭证号
                        entryDynamicObject.set("eafc_vouchernum", subLedgeEntry.get("vouchernum"));
                        entryDynamicObject.set("eafc_date", DateUtils.parseDate(subLedgeEntry.get("accountdate")));
                        entryDynamicObject.set("eafc_abstract", subLedgeEntry.get("desc"));
                        //交易类型
                        entryDynamicObject.set("eafc_tradetype", subLedgeEntry.get("tradetype"));
                        // A missing or empty dr, cr or amount reaches strToDouble as an empty
                        // string.
                        entryDynamicObject.set("eafc_debit", strToDouble(StringUtil.isNotEmpty(subLedgeEntry.get("dr")) ? subLedgeEntry.getString("dr") : ""));
                        entryDynamicObject.set("eafc_credit", strToDouble(StringUtil.isNotEmpty(subLedgeEntry.get("cr")) ? subLedgeEntry.getString("cr") : ""));
                        entryDynamicObject.set("eafc_amount", strToDouble(StringUtil.isNotEmpty(subLedgeEntry.get("amount")) ? subLedgeEntry.getString("amount") : ""));
                        objectCollection.add(entryDynamicObject);
                    }
                    LOGGER.info("新增明细账分录完毕....");
                }
                // Print-template bills skip the file-list check because their template is inserted
                // after the save instead.
                if (!isPrintTpl(xmlHeaderDTO)) {
                    // From the source system, if the file download address/path/file name is not provided, the main file is missing
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // The archiving method is passed as an operation variable alongside this save.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                final OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject},operateOption);
                if (result.isSuccess()) {
                    // One object is saved, so the first successful primary key is the record's id.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    // The id is written back so the object matches what was stored.
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    // If the saved object has no file code in memory, it is read back from the
                    // database by id and copied both into xmlDataMap and onto the object.
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }
                    // Runs after the save, so xmlDataMap already holds baseBillId and fileCode
                    // when the template is inserted.
                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                }else {
                    logString.append(String.format("保存明细账失败:%s;", getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            LOGGER.error("保存明细账失败", e);
            logString.append(String.format("保存明细账失败:%s;", e.getMessage()));
        } finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    /**
     * Writes the archive number and expiry time onto a new object that carries only the source
     * record's id, rather than saving the loaded record.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Update the archive number and expiry time
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Status rule: inspect status "0" sets VAR_11; otherwise a record currently in VAR_11 or VAR_9
     * moves to VAR_2, and any other status is left unset on the new object. For example, inspect
     * status "1" on a VAR_9 record gives VAR_2.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        // Inspection status "0" means the check did not pass
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        } else if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts"))
                || EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        }
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Returns 0 for any input.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
}
