/*
 * Archives bank statements received through the collection interface, driven by the request's
 * rearchflag. A delete voids the matching stored record and re-saves its volume. An update does
 * the same, then runs the add path. An add builds or refills a record from the XML data map, adds
 * its statement lines and attachments, and saves it with the archiving option. The shared
 * xmlDataMap carries values between steps and back to the caller: file code, file sign, volume,
 * business and the saved id. Every outcome, including early returns and exceptions, adds to one
 * log buffer that is saved in the finally block.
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
import kd.eafc.collect.model.XmlBankStatementJelineDTO;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

public class BankStatementServiceImpl extends AbstractBusinessService {

    /**
     * Records the start and end of line-item loading and any exception thrown while saving.
     */
    private static final Log  logger = LogFactory.getLog(BankStatementServiceImpl.class);
    /**
     * Header entity of a stored bank statement; every load, save and lookup in this class uses it.
     */
    private static final String ENTITY_NAME = "eafc_bank_statement";
    /**
     * Entry collection holding one row per statement transaction; cleared when a record is voided
     * and before lines are rebuilt.
     */
    private static final String ENTRY_ENTITY_NAME = "eafc_eafc_entryentity";
    /**
     * Entry collection of attached files; cleared together with the statement lines when a record
     * is voided.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    /**
     * Dispatches on rearchflag: "delete" only voids, "addnew" only saves, and "update" voids first
     * and then saves, because both if blocks run. Any other flag skips both blocks but still
     * writes the detail log.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // 获取调用方式 ，新增/更新/删除
        String rearchflag = xmlHeaderDTO.getRearchflag();
        // Collects semicolon-terminated messages from every branch; it is also passed to the
        // attachment and print-template helpers so their messages reach the same log.
        StringBuilder logString = new StringBuilder();
        try {
            // 删除或更新时，先作废原有数据
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Matches the stored record by source bill id, archive org, book type and period,
                // and only in status 1, 2 or 3. A record in any other status yields the "not found
                // or already archived" message.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId")).and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                // Loads every field so the record can be re-saved whole after its status and
                // entries change.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME, new String[] {}),
                        qFilter.toArray());
                if (null != dynamicObject) {
                    // File code, sign and business are copied back so the caller's response and
                    // the later save keep the old identifiers.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Status 9 marks the old record as voided before it is saved.
                    dynamicObject.set("eafc_data_stauts", "9");
                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        // A delete detaches the record from its volume (id 0, no volume object);
                        // an update keeps the old volume so the rebuilt record stays in it.
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }
                    // Both entry collections are emptied so the voided record no longer carries
                    // files or lines.
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME).clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format("删除银行对账单失败:%s;", getErrorInfo(result)));
                    } else {
                        // 重新保存所属档案卷
                        if (volumeId != 0) {
                            // The owning volume is re-saved after a successful void, so the
                            // volume's save runs again without this record's entries.
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId,"eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[] {volume}, OperateOption.create());
                        }
                    }
                }else {
                    logString.append("数据不存在或已归档;");
                }
            }
            // 新增/更新
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // 判断是否已进行重复新增或更新
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                //通过业务类别获取对应的档案卷内容类别和保管期限及其他信息
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                //基础数据字段
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                // This lookup has no status filter, so after an update it can find the record
                // voided above, and that same row is then refilled.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId")).and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is queried first; the full object is then loaded by id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // 更新时，如果重复归档，不再进行接口调用，记录文件编码后直接跳过
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据重复归档;");
                        return;
                    }
                    //判断数据是否已归档
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档;");
                        return;
                    }
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                //归档时间
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                Date date = DateUtils.parseDate(xmlDataMap.get("archiveTime"));
                DateUtils.formatDate(date, new Object[] {"yyyyMMdd"});
                // Storage period starts from the business type and is replaced by the category's
                // value when a category is found below.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                // 币别名称
                setCurrency(xmlDataMap);
                // The category is looked up with the org and book type from paramMap, before the
                // xmlDataMap ids are replaced with loaded objects.
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                        Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                }
                // The map's org and book type ids are swapped for loaded objects before field
                // mapping, so reference fields are set with objects, not raw ids.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                // 设置属性值
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map<String, String>)paramMap.get("fieldRelation"));
                // 银行对账单分录
                if(StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                    logger.info("新增银行对账单分录开始.... billid ={}", xmlDataMap.get("billid"));
                    List<XmlBankStatementJelineDTO> entryList = getBankStatementJelineList(xmlDataMap);
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_eafc_entryentity");
                    // Existing lines are cleared so a refilled record holds only the lines from
                    // this request.
                    objectCollection.clear();
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (XmlBankStatementJelineDTO entry : entryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        entryDynamicObject.set("eafc_trading_date", entry.getAccounttime());
                        entryDynamicObject.set("eafc_tradetpye", entry.getTradetype());
                        entryDynamicObject.set("eafc_amount", strToDouble(entry.getAmount()));
                        entryDynamicObject.set("eafc_balance", strToDouble(entry.getAccountbalance()));
                        entryDynamicObject.set("eafc_opposite_account", entry.getOppositeaccount());
                        entryDynamicObject.set("eafc_opposite_name", entry.getOppositename());
                        entryDynamicObject.set("eafc_voucher_num", entry.getVoucherNum());
                        entryDynamicObject.set("eafc_abstract", entry.getFabstract());
                        entryDynamicObject.set("eafc_tradeid", entry.getTradeid());
                        objectCollection.add(entryDynamicObject);
                    }
                    logger.info("新增银行对账单分录完毕....");
                }
               // 非打印模板的处理：来源系统提供的附件作为主文件接收并保存
                if(!this.isPrintTpl(xmlHeaderDTO)) {
                    // 来源系统不一定会提供附件，所以这里需要判空
                    if(StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    }else {
                        logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // This option variable marks the save as an archiving operation for the save
                // logic.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // The first saved primary key becomes baseBillId and is written back onto the
                    // object, so later steps and the print template use the stored id.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    logger.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}",result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    // If the in-memory object has no file code after the save, the code and sign
                    // are read back from the database by the saved id.
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    }else {
                        logger.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}",result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, 
                                "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id","=",result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }
                    // The print template runs only after a successful save, when xmlDataMap
                    // already holds baseBillId, fileCode and fileSign.
                    if(isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(),logString);
                    }
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    logString.append(String.format("保存银行对账单失败:%s;", getErrorInfo (result)));
                }
            }
        } catch (Exception e) {
            logger.error("保存银行对账单失败",e);
            logString.append(String.format("保存银行对账单失败:%s;", e.getMessage()));
        } finally {
            // 接口调用日志保存
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }
    
    /**
     * Builds a new object holding only the id, archive number and expiry time from the given
     * record, then updates the stored statement with it.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Copies the check result and inspection fields onto a new object with the given id. An
     * inspect status of "0" sets data status to VAR_11. Otherwise a record now in VAR_11 or VAR_9
     * moves to VAR_2. In any other case data status is not set on the new object.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        }else if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts"))
                ||EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        }
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }
    
    /**
     * Bank statements report a fixed count of 0 here.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }

    /**
    * 获取银行对账单明细
    * @param xmlDataMap xml参数
    * @return 银行对账单明细
     */
    private List<XmlBankStatementJelineDTO> getBankStatementJelineList(Map<String, Object> xmlDataMap) {
        // Stays empty when jeline-list has no "jeline" key or holds neither an object nor an
        // array, so the caller adds no lines.
        List<XmlBankStatementJelineDTO> jelineList = new ArrayList<>();
        // The value is serialized and re-parsed so both map and JSON inputs become a JSONObject.
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            //单条数据为 JSONObject类型，多条数据为 JSONArray类型
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), XmlBankStatementJelineDTO.class);
            }else if (jsonObject.get("jeline") instanceof JSONObject) {
                XmlBankStatementJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline")), XmlBankStatementJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }
}
