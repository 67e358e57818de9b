/*
 * Stores custom business-type archive records in the form entity that the constructor resolves
 * from a business number. saveMainData handles records that arrive from collected XML. A delete or
 * update request retires the active record and detaches its files. An addnew or update request
 * builds or refills a record from the XML map and saves it with an archiving option. saveBillInfo
 * handles records entered through a form: it fills in defaults, management-standard values and a
 * rebuilt file entry list, then saves the record and starts inspection. Both paths load from and
 * save to the single entity held in entityId.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

public class CustomBusinessServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(CustomBusinessServiceImpl.class);

    /**
     * Business type number given to the constructor; setDefaultParam looks the business type up by
     * this number.
     */
    private String businessNum;

    /**
     * Form id of the entity that every record here is loaded from and saved to; it is set once in
     * the constructor.
     */
    private String entityId;

    private static final String ENTRY_ENTITY_NAME = "eafc_entryentity";

    /**
     * The form id comes from the business type config entry matching the given number.
     */
    public CustomBusinessServiceImpl(String businessNum) {
        BusinessTypeConfig config = new BusinessTypeConfig();
        this.businessNum = businessNum;
        BusinessTypeDto typeDto = config.getBusinessObjByBusNum(businessNum);
        this.entityId = typeDto.getFormId();
    }


    /**
     * For "update" both blocks run in turn. The first retires the old record and copies its file
     * code, sign, business and volume fields into xmlDataMap, and the second then builds the
     * replacement from that map. Every outcome, including the early return for an archived record
     * and any caught exception, ends in saveDetailLog with the text collected in logString.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Only records in status 1, 2 or 3 are retired; a record in any other status
                // counts as missing, and only a message is logged.
                QFilter statusFilter = new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityId, EafcUtil.getAllFieldSql(entityId), new QFilter[]{statusFilter, qFilter});
                if (null != dynamicObject) {
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // Read before the save so the volume can be saved again afterwards; a value of
                    // 0 skips the volume step.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Status 9 marks the record as replaced, and its file entries are cleared in
                    // the same save.
                    dynamicObject.set("eafc_data_stauts", "9");
                    xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    xmlDataMap.put("eafc_volume_relationid", dynamicObject.get("eafc_volume_relationid"));
                    xmlDataMap.put("eafc_book_relationid", dynamicObject.get("eafc_book_relationid"));
                    xmlDataMap.put("eafc_volume_serial_no", dynamicObject.get("eafc_volume_serial_no"));

                    DynamicObjectCollection files = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    files.clear();
                    OperationResult result = SaveServiceHelper.saveOperate(entityId, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (result.isSuccess()) {
                        if (volumeId != 0) {
                            // The volume is reloaded and saved without changes, which reruns the
                            // volume's save operation after the record has left status 1 to 3.
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    } else {
                        logString.append(String.format("删除自定义单据失败:%s;", getErrorInfo(result)));
                    }
                } else {
                    logString.append("数据不存在或已归档");
                }
            }
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                // This lookup has no status filter, so on update it can find the record the first
                // block just set to status 9 and refill it instead of creating a second one.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityId, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    // The first load fetched only the id; the full record is reloaded so that
                    // every field can be read and overwritten.
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entityId);
                    // A record already in status VAR_5 is left as it is: its file code and sign go
                    // back to the caller through xmlDataMap, and the finally block still writes
                    // the log.
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append("数据已归档");
                        return;
                    }
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
                }
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                // These values reach the record only through setDynamicObjectProperty below, which
                // receives xmlDataMap together with the fieldRelation map.
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());

                setCurrency(xmlDataMap);
                //根据管理组织、账簿和业务分类查询保管期限和加密等级
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                        Long.parseLong(paramMap.get("bookType").toString()),
                        Long.parseLong(businessType.get("id").toString()));
                // When a category row exists for the org, book type and business type, its storage
                // period and encryption level are added alongside the storagePeriod taken from the
                // business type; a non-numeric id in paramMap throws and ends in the catch.
                if (null != categoryDyObj) {
                    xmlDataMap.put("eafc_storage_period", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("eafc_encrypt_type", categoryDyObj.get("eafc_encrypt_type"));
                }
                // The org and book type are loaded from the ids held in xmlDataMap, not the ones
                // in paramMap.
                xmlDataMap.put("org", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("eafc_book_type", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));
                // Print-template records skip the file list here and get their template attached
                // only after the save, once the record has an id.
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append("没有主文件;");
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // The EAFC_OP_METHOD variable tells the save operation that this is an archiving
                // run.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(entityId, new DynamicObject[]{dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    xmlDataMap.put("customId", result.getSuccessPkIds().get(0));
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    // File code and sign are read back from the record after the save and passed
                    // to the caller through xmlDataMap.
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    // The key from the operation result is also set on the in-memory object.
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, entityId, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                    // 创建回溯链
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), entityId);
                }else{
                    logString.append(String.format("保存自定义单据失败:%s;", getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            LOGGER.error("保存自定义单据失败", e);
            // The exception text goes into logString, so saveDetailLog records the failure instead
            // of it reaching the caller.
            logString.append(String.format("保存自定义单据失败:%s;", e.getMessage()));
        } finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    /**
     * Leaves the record unchanged for custom bills.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {

    }

    /**
     * Leaves the record unchanged for custom bills.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {

    }

    /**
     * Always reports zero related invoices.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
    
    /**
     * Loads the record named by CustomBusiness_archvieIdStr when that value is set and not "0";
     * otherwise it creates a record with defaults and copies each fieldMap key from saveParam.
     * Only the keys of fieldMap are used. An empty array means nothing was saved, either because a
     * new record lacked eafc_arcorg or because the save failed. On success the same key is
     * reloaded as eafc_base_bill and inspected, and the saved record is returned alone in an
     * array.
     */
    public DynamicObject[] saveBillInfo(CategoryScheme categoryScheme, Map<String, String> fieldMap, JSONObject saveParam, AbstractFormPlugin plugin) {
        DynamicObject billObj = null;
        String archiveId = saveParam.getString("CustomBusiness_archvieIdStr");
        // 修改单据生成才判断archiveId
        if (StringUtils.isNotBlank(archiveId) && !"0".equals(archiveId)) {
            billObj = BusinessDataServiceHelper.loadSingle(archiveId, entityId);
        }
        if (billObj == null) {
            billObj = BusinessDataServiceHelper.newDynamicObject(entityId);
            // 设置默认参数
            setDefaultParam(billObj);

            DynamicObject arcOrg = (DynamicObject) saveParam.get("eafc_arcorg");
            if (arcOrg == null) {
                return new DynamicObject[]{};
            }

            // An existing record skips this copy and only goes through the standard, status,
            // period and file steps below.
            Set<String> fieldKeys = fieldMap.keySet();
            // 设置动态对象字段
            for (String fieldKey : fieldKeys) {
                billObj.set(fieldKey, saveParam.get(fieldKey));
            }

        }

        // 按业务分类的管理标准设置加密等级和保管期限
        DynamicObject businessObj = QueryUtil.getDynamicObjectOrId("eafc_business_type",
                billObj.get("eafc_business"));
        // Management standard values override the encryption level and storage period defaults set
        // by setDefaultParam.
        if (businessObj != null) {
            ManagementStandard managementStandard = categoryScheme.getManagementStandard(businessObj.getLong("id"));
            if (managementStandard != null) {
                billObj.set("eafc_encrypt_type", managementStandard.getEncryptType());
                billObj.set("eafc_storage_period", managementStandard.getStoragePeriod());
                billObj.set("eafc_open_log", EafcBaseBillConstant.OpenLog.VAR_1.getValue());
            }
        }

        if (!StringUtils.isEmpty(saveParam.getString("eafc_entity_status"))) {
            billObj.set("eafc_entity_status", saveParam.getString("eafc_entity_status"));
        } else {
            billObj.set("eafc_entity_status", "1");
        }

        // Recomputed from eafc_period on every save.
        billObj.set("eafc_period_new", PeriodUtils.formatPeriodNew(billObj.getDate("eafc_period")));
        DynamicObjectCollection billObjs = billObj.getDynamicObjectCollection("eafc_entryfile");
        // 关联文件
        billObjs.clear();

        JSONArray relatedFileArray = saveParam.getJSONArray("relatedFileArray");
        if (relatedFileArray != null && !relatedFileArray.isEmpty()) {
            for (int i = 0; i < relatedFileArray.size(); i++) {
                JSONObject relatedFile = relatedFileArray.getJSONObject(i);
                // 检查 relatedFile 是否为 null
                if (relatedFile != null) {
                    DynamicObject newFileObj = billObjs.addNew();
                    newFileObj.set("eafc_filetype", relatedFile.getString("eafc_filetype"));
                    newFileObj.set("eafc_filename", relatedFile.getString("eafc_file_name"));
                    newFileObj.set("eafc_fileurl", relatedFile.getString("eafc_file_url"));
                    newFileObj.set("eafc_file_createtime", relatedFile.getDate("createtime"));
                    newFileObj.set("eafc_file_updatetime", relatedFile.getDate("modifytime"));
                    // The hash comes from the top level of saveParam, so every file row gets the
                    // same value.
                    newFileObj.set("eafc_filehash", saveParam.getString("eafc_file_hash"));
                    newFileObj.set("eafc_decimalfield", relatedFile.getBigDecimal("eafc_file_size"));
                }
            }
        }

        OperationResult operationResult = SaveServiceHelper.saveOperate(entityId, new DynamicObject[]{billObj}, OperateOption.create());
        if (operationResult == null || !operationResult.isSuccess()) {
            return new DynamicObject[]{};
        }
        // The same primary key is loaded through the eafc_base_bill entity so that inspection runs
        // on that view of the record.
        DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "eafc_base_bill");
        if (baseBillObj != null) {
            AbstractFourInspect.startHandleInspect(baseBillObj, null);
        }
        return new DynamicObject[]{billObj};
    }

    private void setDefaultParam(DynamicObject billObj) {
        // Only the first row is used if several business types share the number. No row throws
        // KDBizException, which stops saveBillInfo before anything is saved.
        DynamicObjectCollection query = QueryServiceHelper.query("eafc_business_type", "id,eafc_category.id", new QFilter[] {new QFilter("number", "=", businessNum)});

        if (query.isEmpty()) {
            throw new KDBizException("没有找到对应分类");
        }

        billObj.set("eafc_basedatafield", query.get(0).getLong("eafc_category.id"));
        billObj.set("eafc_business", query.get(0).getLong("id"));
        billObj.set("eafc_archive_user", RequestContext.get().getUserName());
        billObj.set("eafc_archive_time", new Date());
        billObj.set("eafc_update_time", new Date());
        billObj.set("creator", RequestContext.get().getUserId());
        // New manual records start with data status 2, storage period 1 and entity status 1;
        // saveBillInfo may then override the storage period and the entity status.
        billObj.set("eafc_data_stauts", "2");
        billObj.set("eafc_storage_period", "1");
        billObj.set("eafc_entity_status", "1");
        billObj.set("eafc_source_system", "手工");
    }
}
