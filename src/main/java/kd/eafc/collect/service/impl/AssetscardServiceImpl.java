/*
 * Saves fixed-asset card records from parsed XML data into the asset card entity, with the
 * header's rearchflag choosing the steps. A "delete" or "update" first finds the live record
 * (status 1, 2 or 3), sets its status to "9", clears its file entries, saves it and re-saves its
 * volume. An "addnew" or "update" then reuses or creates the record for the same unique id, org,
 * book type and period, fills it from the XML map, attaches files, saves it with an archiving
 * option and syncs images. The XML map also carries results back: file code, file sign and the
 * saved id are written into it. Two other overrides write archive numbers and inspection results
 * onto the entity.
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
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

/**
 * 固定资产卡片保存
 */
public class AssetscardServiceImpl extends AbstractBusinessService {

    private final static Log LOGGER = LogFactory.getLog(AssetscardServiceImpl.class);
    /**
     * Entity key used for every load, save and query of asset cards in this class.
     */
    private static final String ENTITY_NAME = "eafc_assetscard";
    private static final String ENTRY_FILE_NAME ="eafc_entryfile";

    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // "update" runs both blocks below in turn, retiring the old record before refilling; any
        // other value matches neither block and only reaches the final log.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // The status list limits the match to live records, so a record already set to "9"
                // is not found again and only the "not found or archived" note is logged.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList(new String[]{"1", "2", "3"}));
                // Loads every field so the file entry collection and the volume reference are
                // present to clear and reuse below.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME, new String[]{}), qFilter.toArray());
                if (null != dynamicObject) {
                    // The retired record's file code, sign and business id go back into the map,
                    // which the add block and the final log call receive.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // A volume id of 0 means the card is not linked to any volume; that case skips
                    // the volume re-save below.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    dynamicObject.set("eafc_data_stauts", "9");
                    // On delete the volume link is dropped; on update the old volume id and object
                    // are kept in the map for the add step.
                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }
                    dynamicObject.getDynamicObjectCollection("eafc_entryfile").clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format("删除固定资产卡片失败:%s;", getErrorInfo(result)));
                    } else {
                        // The volume is re-saved only after the card save succeeds and only when a
                        // volume was linked.
                        if (volumeId != 0L) {
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    }

                } else {
                    logString.append("数据不存在或已归档;");
                }
            }
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));

                // Unlike the delete filter this has no status condition, so a record just retired
                // above can be found again and refilled instead of a new one being created.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                    .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                    .and(getPeriodFilter(xmlDataMap.get("period").toString()));

                // Only the id is queried first; the full record is then loaded by that id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // The repeat check only matters when a record already exists; a repeat or an
                    // archived record returns early, though the finally block still writes the
                    // log.
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据重复归档;");
                        return;
                    }
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档;");
                        return;
                    }
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                // Both timestamps are reset on every save, including when an existing record is
                // reused.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                UUID.getSerialNo(String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                // The depreciation-use number is whatever follows the org number's length in the
                // account book number: book "ORG01A1" with org "ORG01" gives "A1". A book number
                // shorter than the org number throws, which the catch below turns into a log line.
                String depreuse = paramMap.get("accountBookNo").toString().substring(((DynamicObject) paramMap.get("arcOrg")).getString("number").length());
                if (StringUtil.isNotBlank(depreuse)) {
                    // The cache lookup only finds the id; the record is then loaded in full.
                    DynamicObject depreuseObj = BusinessDataServiceHelper.loadSingleFromCache("fa_depreuse", new QFilter("number", "=", depreuse).toArray());
                    if (null != depreuseObj) {
                        xmlDataMap.put("depreuse", BusinessDataServiceHelper.loadSingle(depreuseObj.get("id"), "fa_depreuse"));
                    }
                }
                setCurrency(xmlDataMap);
                // Category settings for this org, book type and business type, when present,
                // replace the storage period taken from the business type above.
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                }
                // These map entries change from ids to loaded objects before the field mapping
                // copies them onto the record.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

                // With a print template the file is produced after saving; otherwise the file list
                // is required, and when it is missing the card is still saved with the gap noted
                // in the log.
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                    }
                }
                //赋值影像地址
                String imageNo = getImageNos(xmlDataMap.get("image-list"));
                dynamicObject.set("eafc_scanbillno", imageNo);

                OperateOption operateOption = OperateOption.create();
                // Marks the save as an archiving run through an option variable passed to the save
                // operation.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // One object is saved, so the first success key is its id.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    // Puts the saved key on the in-memory object so the image sync and later steps
                    // use the stored id.
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    // When the file code is not on the in-memory object after saving, it and the
                    // sign are read back from the database by id.
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME,"eafc_file_code,eafc_file_sign",new QFilter[] {new QFilter("id","=",result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code",queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign",queryOne.getString("eafc_file_sign"));
                    }
                    // The print template is added only after the save, once the saved id and file
                    // code are in the map.
                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                    synImage(dynamicObject,logString);
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    logString.append(String.format("保存固定资产卡片失败:%s;", getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            // Any exception becomes a log entry instead of being rethrown; the finally block saves
            // the collected log on every path, early returns included.
            LOGGER.error("保存固定资产卡片失败" , e);
            logString.append(String.format("保存固定资产卡片失败:%s;" , e.getMessage()));
        } finally {
            saveDetailLog(xmlDataMap , paramMap , logString, rearchflag);
        }
    }


    private void synImage(DynamicObject dynamicObject, StringBuilder logString) {
        // Images are pushed only when AwsInvoiceUtil reports the AWS image system; otherwise the
        // method just logs.
        boolean synAws = AwsInvoiceUtil.isAwsYXSys();
        if (synAws) {
            LOGGER.info("同步影像信息:aws");
            // 同步aws
            synAwsYXByImageNo(dynamicObject,logString);
        }else {
            LOGGER.info("同步影像信息:不同步");
        }
    }

    /**
     * Builds a new object holding only the id, archive number and expiry time and passes it to
     * SaveServiceHelper.update, without loading the stored record.
     */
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
        // An inspect status of "0" sets data status VAR_11; otherwise a record in VAR_11 or VAR_9
        // moves to VAR_2, and any other status is not set on the update object.
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        } else if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts")) || EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        }
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Asset cards count no invoice relations, so this always returns 0.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
}
