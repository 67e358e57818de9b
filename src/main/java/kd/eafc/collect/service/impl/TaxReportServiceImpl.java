/*
 * Archives tax declaration records into the eafc_tax_declaration entity from parsed XML data, and
 * keeps their archive number and inspection results up to date. The header's rearchflag drives
 * saveMainData: "delete" retires the matching record, "addnew" creates or refills a record, and
 * "update" runs the delete branch and then the addnew branch on the same maps. Both branches write
 * results such as file code, file sign, business id and saved id back into xmlDataMap. Every
 * outcome message goes into one log buffer, which the finally block always passes to
 * saveDetailLog.
 */
package kd.eafc.collect.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant.DataStauts;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

public class TaxReportServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(TaxReportServiceImpl.class);

    /**
     * Entity saved by this service, and also passed to the print template and upstream behaviour
     * helpers.
     */
    private static final String ENTITY_NAME = "eafc_tax_declaration";

    /**
     * Entry collection that holds the attached files. It is cleared when a record is retired.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        OperationResult result = null;
        try {
            // The filter matches unique id, archive org, book type and period, and only statuses
            // 1, 2 or 3. A record in any other status is reported as missing or already archived.
            if (("delete".equalsIgnoreCase(rearchflag)) || ("update".equalsIgnoreCase(rearchflag))) {
                // 删除
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME, new String[]{}), qFilter.toArray());
                if (null != dynamicObject) {
                    // The old file code, sign and business id are returned to the caller even if
                    // the retire save below fails.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    // 返回基础资料的内容给下游系统
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // The record is retired, not deleted: its status becomes 9, its attached files
                    // are dropped, and it is saved through the normal save operation.
                    dynamicObject.set("eafc_data_stauts", "9");
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format("删除纳税申报表失败:%s;", getErrorInfo(result)));
                    } else if (volumeId != 0L) {
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                        SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                    }
                } else {
                    logString.append("数据不存在或已归档;");
                }
            }
            // For update this runs after the delete branch, so xmlDataMap already holds the old
            // file code. The lookup below has no status filter, so it can find the record that was
            // just retired and reuse it.
            if (("addnew".equalsIgnoreCase(rearchflag)) || ("update".equalsIgnoreCase(rearchflag))) {
                // 判断是否重复归档
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is loaded first. The full object is then reloaded by primary key.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // For an existing record, a repeat or an already archived record (VAR_5)
                    // returns early with its current file code and sign. Otherwise the record is
                    // overwritten in place.
                    if (repeat) {
                        // 判断是否支持重复归档 true不支持重复归档
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据重复归档;");
                        return;
                    } else if (DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        // 判断是否已归档
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档;");
                        return;
                    }
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }

                // Both timestamps are reset, even when an existing record is reused.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());

                String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                UUID.getSerialNo(
                        String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), archiveTimeStr,
                                businessType.get("eafc_fcategory_code")), 4, 1);
                // The default storage period comes from the business type. It is replaced below
                // when a category configuration exists for this org, book type and business type;
                // that configuration also sets encryptType.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                setCurrency(xmlDataMap);
                // 根据单据类型参数配置 覆盖存储期限加密级别 categoryDyObj
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                        Long.parseLong(paramMap.get("bookType").toString()),
                        Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                }
                // The org and book type ids are replaced with loaded objects before field mapping.
                // fieldRelation decides which map keys go into which entity fields.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

                // 非打印模板时挂载来源系统提供的文件
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                    }
                }

                OperateOption operateOption = OperateOption.create();

                //设置一个操作参数：EAFC_OP_METHOD，表示归档方式
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // The first successful primary key becomes this record's id and is written
                    // back to the object. The object's own id may differ, which is why both are
                    // logged.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    // File code and sign may be filled in during the save. If they are not on the
                    // object, they are read back from the database by id.
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign",
                                new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }
                    if (isPrintTpl(xmlHeaderDTO)) {
                        // This needs the saved id and file code from above, so it runs only after
                        // a successful save.
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                    // 记录上游 单据关联关系
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    logString.append(String.format("保存纳税申报表失败:%s;", getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            LOGGER.error("保存纳税申报表失败", e);
            logString.append(String.format("保存纳税申报表失败:%s;", e.getMessage()));
        } finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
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
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts", DataStauts.VAR_11.getValue());
        } else {
            if (DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts"))
                    || DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                voucher.set("eafc_data_stauts", DataStauts.VAR_2.getValue());
            }
        }
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }

}
