/*
 * Archives bank deposit balance reconciliation bills received as parsed XML maps, and applies
 * audit and archive-number updates to stored bills. saveMainData is the entry point: "delete" and
 * "update" first retire the matching stored record, then "addnew" and "update" build or refill a
 * record, fill its business-side and bank-side entry rows from the XML lines, attach files or a
 * print template, and save it. The xmlDataMap passed in is shared state, used both to feed field
 * mapping and to return fileCode, fileSign and baseBillId. Every outcome is collected in a text
 * buffer and written by saveDetailLog.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
import kd.eafc.collect.model.XmlBankJelineDTO;
import kd.eafc.collect.model.XmlBusJelineDTO;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

/**
 * description  银行存款余额调节表
 */

public class BankReconciliationServiceImpl extends AbstractBusinessService {
    private static final Log LOGGER = LogFactory.getLog(BankReconciliationServiceImpl.class);

    /**
     * Entity key for the reconciliation bill; it is used for every load, create and save in this
     * class.
     */
    private static final String ENTITY_NAME = "eafc_bank_reconciliatio";

    private static final String BUS_ENTRY_ENTITY_NAME = "eafc_entryentity_bus"; // 企业分录

    private static final String BANK_ENTRY_ENTITY_NAME = "eafc_entryentity_bank"; // 银行分录

    /**
     * Attachment entry collection on the bill; it is emptied whenever an existing record is
     * retired.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";


    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // The action flag decides which blocks run: "delete" runs only the first block, "addnew"
        // only the second, and "update" runs both in that order.
        final String rearchflag = xmlHeaderDTO.getRearchflag();
        // Collects messages from every branch; the finally block hands it to saveDetailLog even
        // after an early return or an exception.
        StringBuilder logString = new StringBuilder();

        try {
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Finds the live copy of this bill: same unique id, archive org, book type and
                // period, and only with data status 1, 2 or 3.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList(new String[]{"1", "2", "3"}));

                // Loads all fields, because the file code, sign, business and volume values are
                // read from the record below.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());

                if (null != dynamicObject) {
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    // Copies the stored identity into the map so that a following re-archive or
                    // the detail log can reuse it.
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));

                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Status 9 marks the record as retired; it is saved together with the emptied
                    // entries below.
                    dynamicObject.set("eafc_data_stauts", "9");

                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        // A delete detaches the record from its volume (id 0), while an update
                        // keeps the volume link so the refilled record stays in the same volume.
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }
                    // 清空附件、分录
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(BUS_ENTRY_ENTITY_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(BANK_ENTRY_ENTITY_NAME).clear();

                    // Writes the retired, emptied record back before any rebuild, so for "update"
                    // the second block starts from a record with no entries or attachments.
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        //失败，写入失败信息
                        logString.append(String.format("删除余额调节表失败:%s;", getErrorInfo(result)));
                    } else {
                        //案卷关联档案数
                        if (volumeId != 0) {
                            // After a successful save, a volume link that is not 0 causes the
                            // volume to be reloaded and saved again, so that the volume reflects
                            // the changed record.
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume",new DynamicObject[] {volume},OperateOption.create());
                        }
                    }
                } else {
                    logString.append("数据不存在或已归档;");
                }
            }


            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Evaluated before the lookup below; it only takes effect when a stored record is
                // found.
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType"); //业务类别

                //基础资料字段
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));

                // Unlike the first query there is no status filter, so on "update" this finds the
                // record that was just set to status 9 and refills it rather than creating a
                // second one.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));

                // Only the id is queried here; the full object is loaded by id in the next step.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());

                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);

                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据重复归档;");
                        // Returning inside try still runs the finally block, so the repeat message
                        // is logged and the existing file code and sign are handed back.
                        return;
                    }

                    // A record already in status VAR_5 is not overwritten; its file code and sign
                    // are returned instead.
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档;");
                        return;
                    }
                } else {
                    // No stored record matches, so a new bill is created.
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }

                //时间处理
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());

                //流水号处理
                String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                // The serial key combines tenant, archive day (formatted yyyyMMdd) and the
                // category's code, so each combination keeps its own sequence; the arguments 4 and
                // 1 are passed unchanged to UUID.getSerialNo.
                UUID.getSerialNo(String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);

                // Default storage period from the business category; a matching category setting
                // below replaces it.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());

                // 币别
                setCurrency(xmlDataMap);

                //按组织、账簿类型和业务类别取保管期限与加密方式
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                }

                // The raw ids in the map are swapped for loaded org and book-type objects before
                // the field mapping runs, so reference fields receive objects and not ids.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));

                //反射处理属性
                setDynamicObjectProperty(dynamicObject, xmlDataMap,(Map)paramMap.get("fieldRelation"));
                // 处理企业分录
                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                    LOGGER.info("新增余额调节表企业分录开始.... billid ={}", xmlDataMap.get("billid"));
                    List<XmlBusJelineDTO> entryList = getBusJelineList(xmlDataMap);
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(BUS_ENTRY_ENTITY_NAME);
                    // Clearing first makes the business entries an exact copy of the incoming
                    // lines, with nothing kept from a reused record.
                    objectCollection.clear();
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (XmlBusJelineDTO entry : entryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        entryDynamicObject.set("eafc_business_date", entry.getBusinessdate());
                        entryDynamicObject.set("eafc_abstract", entry.getFabstract());
                        // Amounts arrive as strings and are converted by strToDouble; the text
                        // fields are copied unchanged.
                        entryDynamicObject.set("eafc_sub_bank_pay1", strToDouble(entry.getSubbankpay()));
                        entryDynamicObject.set("eafc_add_bank_receive1", strToDouble(entry.getAddbankreceive()));
                        entryDynamicObject.set("eafc_outstanding_reason", entry.getOutstandingreason());
                        objectCollection.add(entryDynamicObject);
                    }
                    LOGGER.info("新增余额调节表企业分录完毕....");
                }

                // 处理银行分录
                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list2"))) {
                    LOGGER.info("新增余额调节表银行分录开始.... billid ={}", xmlDataMap.get("billid"));
                    List<XmlBankJelineDTO> entryList = getBankJelineList(xmlDataMap);
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(BANK_ENTRY_ENTITY_NAME);
                    // Same rebuild for the bank-side entries, which also carry a posting date.
                    objectCollection.clear();
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (XmlBankJelineDTO entry : entryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        entryDynamicObject.set("eafc_business_date1", entry.getBusinessdate());
                        entryDynamicObject.set("eafc_abstract1", entry.getFabstract());
                        entryDynamicObject.set("eafc_add_busi_receive", strToDouble(entry.getAddbusinessreceive()));
                        entryDynamicObject.set("eafc_sub_business_pay1", strToDouble(entry.getSubbusinesspay()));
                        entryDynamicObject.set("eafc_outstanding_reason1", entry.getOutstandingreason());
                        entryDynamicObject.set("eafc_posting_date", entry.getPostingdate());
                        objectCollection.add(entryDynamicObject);
                    }
                    LOGGER.info("新增余额调节表银行分录完毕....");
                }

                //打印模板单据不需要归档附件
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        // A missing file list does not stop the save; the bill is still saved and
                        // the gap is recorded in the log.
                        logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                    }
                }

                OperateOption operateOption = OperateOption.create();
                // Tags this save as an archiving run through the EAFC_OP_METHOD variable that is
                // passed to the save operation.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    //成功，获取档案ID
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));

                    // 文件编码为空时从数据库重新读取
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[] {new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));

                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }

                    //打印模板
                    if (isPrintTpl(xmlHeaderDTO)) {
                        // Runs after the save because the template insert needs the saved bill's
                        // file code and id in the map.
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }

                    //记录上游行为
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    //失败，写入失败信息
                    logString.append(String.format("保存余额调节表失败:%s;", getErrorInfo(result)));
                }
            }

        } catch (Exception e) {
            // Any exception in either block ends processing; its message is added to the log text
            // and the error is not rethrown.
            LOGGER.error("保存余额调节表失败", e);
            logString.append(String.format("保存余额调节表失败:%s;", e.getMessage()));
        } finally {
            //保存处理信息
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time",dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result")); //审计结果
        //稽核状态为0时改写数据状态，否则把VAR_11、VAR_9状态改回VAR_2
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        } else if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts")) || EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        }
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status")); //稽核状态
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail")); //稽核描述
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }

    /**
     * 获取ufida-file节点下的企业分录一栏
     */
    private List<XmlBusJelineDTO> getBusJelineList(Map<String, Object> xmlDataMap) {

        List<XmlBusJelineDTO> jelineList = new ArrayList<>();
        // The value is converted to a JSON string and parsed back, so it is read the same way
        // whether it arrives as a map or as a JSON object.
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            // A single line arrives as an object and several arrive as an array; for example
            // {"jeline":{...}} gives one item, and {"jeline":[{...},{...}]} gives two.
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), XmlBusJelineDTO.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                XmlBusJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline")), XmlBusJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }


    /**
     * 获取ufida-file节点下银行分录这一栏
     */
    private List<XmlBankJelineDTO> getBankJelineList(Map<String, Object> xmlDataMap) {

        List<XmlBankJelineDTO> jelineList = new ArrayList<>();
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list2")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline2")) {
            if (jsonObject.get("jeline2") instanceof JSONArray) {
                // An array node is parsed straight into a list of bank lines, replacing the empty
                // list.
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline2")), XmlBankJelineDTO.class);
            } else if (jsonObject.get("jeline2") instanceof JSONObject) {
                // A single object node becomes a one-item list.
                XmlBankJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline2")), XmlBankJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }

}
