/*
 * Creates, replaces or retires an eafc_bank_receipt record from one parsed record map and its
 * header, matching records by archive organization and unique id. For "delete" and "update" flags,
 * saveMainData first marks the stored record as status "9", drops its files, saves it, removes its
 * voucher links and re-saves its volume. "update" then continues into the same add path as
 * "addnew": derive values into xmlDataMap, map them onto the record, attach files or a print
 * template, save, and report the file code back through xmlDataMap. Messages collect in one
 * StringBuilder that saveDetailLog writes in a finally block. The other methods build a fresh
 * object holding only the id and selected fields and pass it to SaveServiceHelper.update.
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 银行回单新增及更新服务实现类
 */
public class BankReturnServiceImpl extends AbstractBusinessService {
    private static final Log LOGGER = LogFactory.getLog(BankReturnServiceImpl.class);
    /**
     * Entity used for every load and save in saveMainData and updateCheckStatus.
     */
    private static final String ENTITY_NAME = "eafc_bank_receipt";

    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap,
        XmlHeaderDTO xmlHeaderDTO) {
        // The flag is compared case-insensitively. "delete" only retires, "update" retires then
        // re-adds, "addnew" only adds, and any other value does neither but is still passed to
        // saveDetailLog.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();

        try {
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                QFilter orgFilter = new QFilter("eafc_arcorg", "=", paramMap.get("arcOrgId"));
                // Only records in status 1, 2 or 3 are retired; otherwise a message is logged, and
                // for "update" the add path still runs.
                QFilter statusFilter = new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));

                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                    EafcUtil.getAllFieldSql(ENTITY_NAME), new QFilter[] {orgFilter, statusFilter, qFilter});

                if (null != dynamicObject) {
                    // These old values go into xmlDataMap for the detail log; on the add path
                    // business and fileSign are overwritten again later.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    dynamicObject.set("eafc_data_stauts", "9");

                    // On delete the volume link is cleared to 0 and null; on update the record's
                    // current volume values are kept in xmlDataMap.
                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }
                    // Clearing the file entries before the save removes the retired record's
                    // attached files.
                    dynamicObject.getDynamicObjectCollection("eafc_entryfile").clear();

                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME,
                        new DynamicObject[] {dynamicObject}, OperateOption.create());

                    // Voucher link rows pointing at this receipt are deleted only after the status
                    // change saved.
                    if (result.isSuccess()) {
                        QFilter deleteFilter = new QFilter("eafc_bankreceiptid", "=", dynamicObject.get("id"));
                        DeleteServiceHelper.delete("eafc_voucher_bank_receipt", deleteFilter.toArray());
                        // A volume id of 0 means the receipt had no volume, so nothing is
                        // re-saved.
                        if (volumeId != 0) {
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[] {volume},
                                OperateOption.create());
                        }
                    } else {
                        logString.append(String.format("删除回单失败:%s;", getErrorInfo(result)));
                    }
                } else {
                    logString.append("数据不存在或已归档;");
                }
            }

            // A "delete" request returns here; the finally block still writes the detail log.
            if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
                return;
            }

            // The repeat check is computed up front but only matters when a matching record
            // already exists.
            boolean repeat = checkRepeat(xmlDataMap, paramMap);
            DynamicObject businessType = (DynamicObject)paramMap.get("businessType");
            xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
            xmlDataMap.put("business", businessType.get("id"));

            QFilter orgFilter = new QFilter("eafc_arcorg", "=", paramMap.get("arcOrgId"));
            QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
            // This lookup has no status filter, so after an "update" it finds the record just set
            // to status "9" and refills that same record. Only the id is loaded here; the full
            // record is loaded by id next.
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", new QFilter[] {orgFilter, qFilter});

            if (dynamicObject != null) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                // A repeat, or an existing record in status VAR_5, returns early with the stored
                // file code and sign copied into xmlDataMap, so nothing is saved.
                if (repeat) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append("数据重复归档;");
                    return;
                } else {
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue()
                        .equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档;");
                        return;
                    }
                }
            } else {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            }

            // Both timestamps are reset even when an existing record is reused.
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());
            // The sign is the trade date reformatted as yyyyMMdd followed by a fixed suffix; after
            // the save it is replaced by the stored eafc_file_sign.
            xmlDataMap.put("fileSign",
                DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("tradedate")), "yyyyMMdd") + "银行回单");
            // The business type's storage period is a default that a matching category overrides
            // below.
            xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
            xmlDataMap.put("fileWay", 2);
            xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());

            setCurrency(xmlDataMap);

            // The ids are parsed with Long.parseLong on their string form; a non-numeric value
            // throws and lands in the catch as a failure message.
            DynamicObject categoryDyObj =
                getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                    Long.parseLong(paramMap.get("bookType").toString()),
                    Long.parseLong(businessType.get("id").toString()));
            if (null != categoryDyObj) {
                xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
            }

            // The org and book type ids in xmlDataMap are swapped for loaded objects before the
            // field mapping copies them onto the record.
            xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
            xmlDataMap.put("bookType",
                BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
            setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map<String, String>)paramMap.get("fieldRelation"));

            // This check must follow the mapping. When no rate was mapped, the rate becomes 1 and
            // the local amount equals eafc_amount.
            if (StringUtil.isEmpty(dynamicObject.get("fpy_rate"))) {
                dynamicObject.set("fpy_rate", strToDouble("1"));
                dynamicObject.set("eafc_amount_loc", dynamicObject.get("eafc_amount"));
            }

            dynamicObject.set("eafc_tradedate_date", DateUtils.parseDate(xmlDataMap.get("tradedate")));

            // Print-template requests attach no source files here; the template is inserted only
            // after a successful save, once xmlDataMap holds the file code.
            if (!isPrintTpl(xmlHeaderDTO)) {
                if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                    insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                } else {
                    logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                }
            }

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");

            // Exactly one object is saved, so on success the first id in getSuccessPkIds is this
            // record's id.
            OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject},
                operateOption);

            if (result.isSuccess()) {
                xmlDataMap.put("bankId", result.getSuccessPkIds().get(0));
                xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0),
                    dynamicObject.get("id"));
                dynamicObject.set("id", result.getSuccessPkIds().get(0));
                // If the in-memory object has no file code after saving, code and sign are read
                // back from the database by id and copied onto both xmlDataMap and the object.
                if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                } else {
                    // 获取数据库中文件编码
                    LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                    DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME,
                        "eafc_file_code,eafc_file_sign", new QFilter[] {new QFilter("id", "=", result.getSuccessPkIds()
                            .get(0))});
                    xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));

                    dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                    dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                }

                if (isPrintTpl(xmlHeaderDTO)) {
                    insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                }
                // Voucher relations are written only when the source supplied a non-empty
                // refbill-list.
                if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                    insertBillVoucherRelation(xmlDataMap, paramMap, logString);
                }

                BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
            } else {
                logString.append(String.format("保存回单失败:%s;", getErrorInfo(result)));
            }
        } catch (Exception e) {
            // Exceptions are not rethrown; the caller sees the failure only through the message
            // added to the detail log.
            LOGGER.error("保存回单失败", e);
            logString.append(String.format("保存回单失败:%s;", e.getMessage()));
        } finally {
            // Runs on every exit, including early returns and caught exceptions.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Only the id, archive number and expiry time are set on the new object, copied from the
        // given record.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("eafc_bank_receipt");
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        // 质检状态为"0"时修改数据状态
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        }
        // 其他质检状态下,数据状态为VAR_11或VAR_9时改为VAR_2
        else if (EafcBaseBillConstant.DataStauts.VAR_11.getValue()
            .equals(dynamicObject.getString("eafc_data_stauts"))
            || EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        }
        // Inspect status and detail are copied whatever branch ran above.
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }
}
