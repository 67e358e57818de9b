/*
 * Archives bank deposit journal records, received as parsed XML data, into the
 * eafc_journal_deposit entity, and writes back archive numbers and inspection results to them.
 * saveMainData is driven by the header's rearchflag: "delete" soft-deletes the matching record,
 * "addnew" builds or reuses a record, fills its header fields and journal lines, attaches files or
 * a print template and saves it, and "update" runs the delete step and then the add step, in that
 * order. xmlDataMap is shared state: it supplies the input keys and collects derived values such
 * as fileCode, fileSign, business and baseBillId for later steps and for the detail log. The
 * finally block writes that detail log on every path, including early returns and exceptions.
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
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

/**
 * 银行存款类-日记账
 */
public class JournalDepositServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(JournalDepositServiceImpl.class);
    /*实体编码*/
    private static final String ENTITY_NAME = "eafc_journal_deposit";
    /*分录实体编码*/
    private static final String ENTRY_ENTITY_NAME = "eafc_eafc_entryentity";
    /*附件分录编码*/
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    /**
     * 保存银行存款类日记账
     *
     * @param xmlDataMap
     * @param paramMap
     * @param xmlHeaderDTO
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // The flag is compared case-insensitively; any value other than delete, update or addnew
        // skips both branches, but a detail log is still written.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        // 业务日志
        StringBuilder logString = new StringBuilder();
        // Any exception from either branch is caught here and recorded in the business log, so the
        // caller never receives it.
        try {
            // 删除
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Only records in status 1, 2 or 3 with the same unique id, archiving org, book
                // type and period qualify; a record in any other status is not found and the
                // not-found message is logged instead.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                // All fields are loaded so that the save below writes back a complete object
                // rather than a partial one.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                        EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
                if (null != dynamicObject) {
                    // 获取编号信息和业务类型信息
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    // eafc_business must be filled; if it is null this line throws and the catch
                    // block records the failure.
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // A volume id of 0 is treated as no linked volume, and the volume step is
                    // skipped.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // This is a soft delete: the row keeps its id, gets status 9 and loses both
                    // entry collections, so an update can reuse the same row in the add step.
                    dynamicObject.set("eafc_data_stauts", "9");
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME).clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME,
                            new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format("删除银行存款日记账失败:%s;", getErrorInfo(result)));
                    } else if (volumeId != 0) {
                        // The linked volume is reloaded and saved unchanged, so that its own save
                        // operation runs again.
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                        SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume},
                                OperateOption.create());
                    }
                } else {
                    logString.append("数据不存在或已归档;");
                }
            }
            // 新增
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // 判断数据是否重复
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                // 业务类型
                DynamicObject businessType = ((DynamicObject) paramMap.get("businessType"));
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                // Unlike the delete filter, this one has no status condition, so in an update it
                // finds the row that was just soft-deleted and overwrites it.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is queried first; the full object is loaded only when a match
                // exists.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                        "id", qFilter.toArray());
                if (dynamicObject != null) {
                    // load获取完整数据
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // Both early returns still reach the finally block, and they pass the existing
                    // file code and sign back through xmlDataMap.
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据重复归档;");
                        return;
                    } else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档;");
                        return;
                    }
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                // 创建时间和修改时间
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                // 归档时间格式化
                String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                // 流水号键
                String orgNumber = String.format("serialNo:%s:%s:%s",
                        RequestContext.get().getTenantId(),
                        archiveTimeStr,
                        businessType.get("eafc_fcategory_code"));
                // 生成流水号
                UUID.getSerialNo(orgNumber, 4, 1);
                // 保管期限
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);// 归档途径
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());//数据状态
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                setCurrency(xmlDataMap);
                // 根据组织、账簿类型与业务类型，查找对应的档案分类
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                        Long.parseLong(paramMap.get("bookType").toString()),
                        Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                }
                // The raw org and book type ids in xmlDataMap are replaced with loaded entities,
                // so the field mapping below sets reference fields with objects. These ids come
                // from xmlDataMap, not from paramMap.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"),
                        "eafc_book_type"));
                // 设置主表字段信息
                setDynamicObjectProperty(dynamicObject, xmlDataMap,
                        (Map<String, String>) paramMap.get("fieldRelation"));
                // 设置银行存款日记账分录
                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                    LOGGER.info("新增银行存款日记账分录开始.... billid ={}", xmlDataMap.get("billid"));
                    List<XmlJournalJelineDTO> ledgeEntryList = getJournalJelineList(xmlDataMap);
                    DynamicObjectCollection objectCollection = dynamicObject
                            .getDynamicObjectCollection(ENTRY_ENTITY_NAME);
                    // The entry rows are cleared before the rebuild, so archiving an existing
                    // record again replaces its lines instead of appending to them.
                    objectCollection.clear();
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (XmlJournalJelineDTO ledgeEntry : ledgeEntryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        entryDynamicObject.set("eafc_posting_date", ledgeEntry.getPostingdate());//记账日期
                        entryDynamicObject.set("eafc_business_date", ledgeEntry.getBusinessdate());//业务日期
                        entryDynamicObject.set("eafc_abstract", ledgeEntry.getFabstract());//摘要
                        // Amount strings go through strToDouble before they are stored in the
                        // numeric entry fields.
                        entryDynamicObject.set("eafc_debit_amount", strToDouble(ledgeEntry.getDebitamount()));//借方金额
                        entryDynamicObject.set("eafc_credit_amount", strToDouble(ledgeEntry.getCreditamount()));//贷方金额
                        entryDynamicObject.set("eafc_trade_type", ledgeEntry.getTradetype());//交易类型
                        entryDynamicObject.set("eafc_balance", strToDouble(ledgeEntry.getBalance()));//余额
                        entryDynamicObject.set("eafc_other_account", ledgeEntry.getOtheraccount());//对方账号
                        objectCollection.add(entryDynamicObject);
                    }
                    LOGGER.info("新增银行存款日记账分录完毕....");
                }
                //打印模板
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // This operation variable tags the save as an archiving save for whatever
                // operation logic reads it.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject},
                        operateOption);
                if (result.isSuccess()) {
                    // Only one object is saved, so the first success key is its id; it is
                    // published as baseBillId and copied back onto the object.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    // The save operation may fill the file code on the server without updating
                    // this in-memory object, so a blank value triggers a reread from the database.
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        // 获取文件编码和文件标识
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME,
                                "eafc_file_code,eafc_file_sign",
                                new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }
                    // The print template is inserted only after the save, because it needs the
                    // saved record's id and file code from xmlDataMap.
                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                    //保存上游数据
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    logString.append(String.format("保存银行存款日记账失败:%s;", getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            LOGGER.error("保存银行存款日记账失败", e);
            logString.append(String.format("保存银行存款日记账失败:%s;", e.getMessage()));
        } finally {
            // 打印入库日志
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }

    }

    /**
     * 回写档号信息
     *
     * @param dynamicObject
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Only the id, archive number and expiry time are copied from the input onto a fresh
        // object, which is then passed to an update keyed by that id.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * 回写质检信息
     *
     * @param dynamicObject
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        // An inspect status of "0" sets the data status to VAR_11. Otherwise, a record currently
        // in VAR_11 or VAR_9 moves to VAR_2; for example, inspect status "1" with status VAR_9
        // gives VAR_2. Any other combination leaves the data status unset on the fresh object.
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
     * Returns 0 for every record of this entity, whatever the input.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
}
