/*
 * Stores fixed-asset list archive records in fpy_assetscard_list from parsed XML data, driven by
 * the header's rearchflag. saveMainData first runs a removal step for delete and update: it marks
 * a matching record in status 1, 2 or 3 with status 9, clears its attachment entries and re-saves
 * its box. It then runs an insert step for addnew and update, which either stops on a repeat or
 * already-archived record, or fills a new or reused record from xmlDataMap and saves it. Both
 * steps exchange values through xmlDataMap, such as fileCode, fileSign and the box link, and a
 * finally block hands the collected log text to saveDetailLog. The remaining methods write archive
 * number, expiry time and inspection results back onto an existing record by id.
 */
package kd.eafc.collect.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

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
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 固定资产清单表档案归档入库服务
 */
public class AssetscardListServiceImpl extends AbstractBusinessService {
    /**
     * 日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(AssetscardServiceImpl.class);
    /**
     * 实体标识
     */
    private static final String ENTITY_NAME = "fpy_assetscard_list";
    /**
     * 单据体标识
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";
    /**
     * 固定资产清单表业务落表服务-保存主表数据
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // The flag is compared case-insensitively. "update" runs both blocks below in order, and
        // any other value runs neither but is still logged.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            // 逻辑删除旧的数据，即标记为已删除状态
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {

                // Only records in status 1, 2 or 3 are removed. A record in any other status is
                // left alone and reported as missing or already archived.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                        ENTITY_NAME,
                        EafcUtil.getAllFieldSql(ENTITY_NAME),
                        qFilter.toArray());

                // 如果数据存在
                if (null != dynamicObject) {
                    // The old record's file code and sign are copied so the detail log can report
                    // them. For update, business is set again by the insert step from paramMap's
                    // business type.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // 逻辑删除原单据，并重新保存关联的盒
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");// 盒关联id
                    dynamicObject.set("eafc_data_stauts", "9");
                    // Delete unlinks the box by writing 0 and null. Update carries the box link
                    // over, so a record written in the insert step can keep the same box.
                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }
                    //清空归档附件分录
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    OperationResult result = SaveServiceHelper
                            .saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format("删除固定资产清单失败:%s;", getErrorInfo(result)));
                    } else if (volumeId != 0L) {
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                        SaveServiceHelper
                                .saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                    }
                } else {
                    logString.append("数据不存在或已归档;");
                }

            }
            // 重复校验，即在目标系统中判断该业务数据是否已经存在
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // The repeat check runs first, but its result only matters when an existing record
                // is found below.
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                // paramMap must hold the business type as a DynamicObject. Its category and id go
                // into the map for field mapping.
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                // This lookup has no status filter. In update it can find the record just marked 9
                // by the removal step and reuse it.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                DynamicObject dynamicObject = BusinessDataServiceHelper
                        .loadSingle(ENTITY_NAME, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    // The record is reloaded in full by id, because the first load fetched only
                    // id.
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // A repeat or an already-archived (VAR_5) record stops processing with the
                    // existing file code and sign. The finally block still writes the log.
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据重复归档;");
                        return;
                    } else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue()
                            .equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档;");
                        return;
                    }
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                // Both timestamps are set to now, even when an existing record is reused.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                //主表默认值设置
                xmlDataMap.put("storagePeriod",
                        businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);

                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());

                // A depreciation-usage number or name is swapped for the loaded fa_depreuse
                // object. If no match is found, the raw text stays in the map.
                if (StringUtil.isNotEmpty(xmlDataMap.get("depreuse"))) {
                    DynamicObject depreuseObj = BusinessDataServiceHelper.loadSingleFromCache("fa_depreuse",
                            new QFilter("number", "=", xmlDataMap.get("depreuse")).or(
                                    "name", "=",
                                    xmlDataMap.get("depreuse")).toArray());
                    if (null != depreuseObj) {
                        xmlDataMap.put("depreuse",
                                BusinessDataServiceHelper.loadSingle(depreuseObj.get("id"), "fa_depreuse"));
                    }
                }

                //转换币种
                setCurrency(xmlDataMap);

                // orgId, bookType and the business id must be numeric text. A missing or
                // non-numeric value throws here, and the catch block logs it, so nothing is saved.
                DynamicObject categoryDyObj = getCategoryDyObj(
                        Long.parseLong(paramMap.get("orgId").toString()),
                        Long.parseLong(paramMap.get("bookType").toString()),
                        Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod",
                            categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType",
                            categoryDyObj.get("eafc_encrypt_type"));
                }
                // 档案组织
                xmlDataMap.put("orgId", BusinessDataServiceHelper
                        .loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                //账簿
                xmlDataMap.put("bookType", BusinessDataServiceHelper
                        .loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                // This must follow every xmlDataMap preparation above, since it copies the map
                // onto the record through paramMap's fieldRelation mapping.
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

                // For non-template archives, files come from file-list. When file-list is empty,
                // only a missing-main-file note is logged and the record is still saved.
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // Marks this save with the EAFC_OP_METHOD variable set to METHOD_ARCHIVING for the
                // save operation.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper
                        .saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);

                if (result.isSuccess()) {
                    // The first saved primary key is exposed as baseBillId for the caller and the
                    // detail log.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        // 保存后未取到文件编码时从数据库重新查询
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        // When the saved object lacks a file code, it and the sign are read back
                        // from the database by the saved id.
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME,
                                "eafc_file_code,eafc_file_sign",
                                new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }
                    // Print templates are attached only after a successful save, once baseBillId
                    // and fileCode are in the map.
                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                    // Upstream behavior is recorded only for a successful save, keyed by the saved
                    // id.
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    logString.append(String.format("保存固定资产清单失败:%s;", getErrorInfo(result)));
                }

            }
        } catch (Exception e) {
            // Any exception from either step stops processing, and its message is appended to the
            // log text.
            LOGGER.error("保存固定资产清单失败", e);
            logString.append(String.format("保存固定资产清单失败:%s;", e.getMessage()));
        } finally {
            // Runs on every exit, including early returns and exceptions, so each request leaves a
            // detail log entry.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }

    }

    /**
     * 固定资产清单表业务落表服务- 更新档号
     *
     * @param dynamicObject 单据数据
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Builds a fresh object carrying just the id, archive number and expiry time, then passes
        // it to SaveServiceHelper.update.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * 固定资产清单表业务落表服务-同步检测结果
     *
     * @param dynamicObject 商业数据单据数据
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        // Inspection status "0" sets data status VAR_11. Any other inspection status moves a
        // VAR_11 or VAR_9 record back to VAR_2. In all other cases no data status is set on the
        // update object.
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts",
                    EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        } else {
            //质检状态非0时，将VAR_11/VAR_9状态重置为VAR_2
            if (EafcBaseBillConstant.DataStauts.VAR_11.getValue()
                    .equals(dynamicObject.getString("eafc_data_stauts"))
                    || EafcBaseBillConstant.DataStauts.VAR_9.getValue()
                    .equals(dynamicObject.getString("eafc_data_stauts"))) {
                voucher.set("eafc_data_stauts",
                        EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            }
        }
        voucher.set("eafc_inspect_status",
                dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail",
                dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * 固定资产清单表业务落表服务-获取影像关联单据的数量
     *
     * @param dynamicObject 商业数据单据数据
     * @return 影像件数
     **/
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }


}
