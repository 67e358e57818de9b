/*
 * Archives financial report records received as parsed XML data, using a month, quarter, year or
 * half-year entity chosen by the type code. saveMainData first handles delete or update requests
 * by setting the matching record's status to "9", clearing its attachment entries and re-saving
 * its linked volume. For addnew or update it then checks for duplicates, fills the data map with
 * derived values, copies them onto a new or existing record, attaches files or a print template
 * and saves. Results such as file code, file sign and baseBillId are written back into the same
 * xmlDataMap. The log text built along the way goes to saveDetailLog in a finally block, so it
 * runs on every path, including early returns.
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
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

public class ReportServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(ReportServiceImpl.class);
    /**
     * Set once from type in the constructor and used as the form id for every load, save and
     * update in this class.
     */
    private String entityName;
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    // 类型 12年报 11季报 10月报 14半年报
    private String type;

    /**
     * Example: "11" gives eafc_report_quarter; any value other than "10", "11" or "12" falls
     * through to the half-year entity, and a null type makes the switch throw
     * NullPointerException.
     */
    public ReportServiceImpl(String type) {
        this.type = type;
        this.entityName = getEntityNameByType(type);
    }

    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // The flag drives the flow: "delete" runs only the first block, "update" runs both blocks,
        // "addnew" runs only the second, and any other value just logs and returns.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            // 先处理删除/修改的情况
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Only records with status 1, 2 or 3 match, so a record in any other status is
                // left alone and "not found or archived" is logged instead.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))//账簿类型
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList(new String[]{"1", "2", "3"}));
                // Loaded with all fields so the object saved below carries the whole record, not
                // just the changed status.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.entityName, EafcUtil.getAllFieldSql(this.entityName), qFilter.toArray());
                if (null != dynamicObject) {
                    // Copied before the record is changed so the map holds the existing archive
                    // identifiers even if the request stops after this block.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));

                    // If the record has no business reference this throws, and the outer catch
                    // turns it into a failure log entry.
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // For an update, the second lookup below has no status filter, so it finds
                    // this same record again and overwrites it rather than creating a new one.
                    dynamicObject.set("eafc_data_stauts", "9");
                    //清空附件分录
                    dynamicObject.getDynamicObjectCollection("eafc_entryfile").clear();
                    OperationResult result = SaveServiceHelper.saveOperate(this.entityName, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format("删除报表失败:%s;", getErrorInfo(result)));
                    } else {
                        //重新保存关联的案卷
                        if (volumeId != 0) {
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    }
                } else {
                    logString.append("数据不存在或已归档;");
                }
            }

            if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
                return;
            }
            // 校验重复数据
            boolean repeat = checkRepeat(xmlDataMap, paramMap);
            // 获取业务类型
            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
            xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
            xmlDataMap.put("business", businessType.get("id"));

            QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                    .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                    .and(getPeriodFilter(xmlDataMap.get("period").toString()));
            //判断在数据库里面是否存在这个表单
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id", qFilter.toArray());

            if (dynamicObject != null) {
                // The first load read only the id, so the full record is reloaded before its
                // fields are read or overwritten.
                dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entityName);
                // 数据重复返回重复的档号
                if (repeat) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append("数据重复归档;");
                    return;
                }
                // 已经归档不处理
                else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append("数据已归档;");
                    return;
                }
            } else {
                //没有生成数据，直接获取实体
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            }
            //添加创建时间 修改时间
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());

            // 生成流水号
            String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
            UUID.getSerialNo(String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);
            // This default comes from the business type and is replaced below when a category
            // configuration exists.
            xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
            xmlDataMap.put("fileWay", 2);
            xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            // The period must have at least two dash-separated parts; the second may carry a "T"
            // prefix, e.g. "T08" parses to month 8.
            String[] period = StringUtil.split(xmlDataMap.get("period").toString(), "-");
            xmlDataMap.put("year", period[0]);
            int month = Integer.parseInt(period[1].replace("T", ""));
            // Monthly reports clamp the month, so 13 is stored as "12"; yearly type "12" sets no
            // sub-period field at all.
            if ("10".equals(type)) {
                xmlDataMap.put("month", Math.min(month, 12) + "");
            }
            // 季度报表
            else if ("11".equals(type)) {
                // Example: month 8 is not below 4 or 7 but is below 10, giving quarter "3".
                xmlDataMap.put("quarter", (month < 4) ? "1" : (month < 7) ? "2" : (month < 10) ? "3" : "4");
            }
            // 半年报
            else if ("14".equals(type)) {
                // Example: month 6 gives "1", month 7 gives "2".
                xmlDataMap.put("halfyear", (month < 7) ? "1" : "2");
            }
            // 来源系统，用创建者替换
            xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
            setCurrency(xmlDataMap);
            //按组织、账簿、业务类型获取品类配置
            DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
            if (null != categoryDyObj) {
                // Category settings take priority over the business type's storage period and also
                // add the encryption type.
                xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
            }
            // 处理组织、账簿
            xmlDataMap.put("orgId",
                    BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
            // Both map entries are replaced by loaded objects read from xmlDataMap, not paramMap;
            // the parseLong call above uses paramMap and so is unaffected by this.
            xmlDataMap.put("bookType",
                    BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));

            // 设置单据属性
            setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

            // 打印模板不用插入附件
            if (!isPrintTpl(xmlHeaderDTO)) {
                // 插入附件
                if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                    // Without a file list the record is still saved; only a missing-main-file
                    // message is logged.
                    insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                } else {
                    logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                }
            }

            // 保存操作
            OperateOption operateOption = OperateOption.create();
            // Marks this save as an archiving operation for whatever handles the save operation.
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            OperationResult result = SaveServiceHelper.saveOperate(entityName, new DynamicObject[]{dynamicObject}, operateOption);
            // 保存成功后回填档号
            if (result.isSuccess()) {
                // The first successful primary key is taken as the saved record's id and is also
                // set on the in-memory object for the steps that follow.
                xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                dynamicObject.set("id", result.getSuccessPkIds().get(0));
                if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                } else {
                    // 未取到文件编码时从数据库重新获取
                    LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                    // If the query finds no row, queryOne's result is null, and reading from it
                    // throws into the outer catch.
                    DynamicObject queryOne = QueryServiceHelper.queryOne(entityName, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                    xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                    // 给后面生成打印模板存档时使用
                    dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                    dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                }
                //打印模板插入开始
                if (isPrintTpl(xmlHeaderDTO)) {
                    // Runs only after a successful save, so the file code and sign are already on
                    // the record and in the map.
                    insertPrintTpl(xmlDataMap, paramMap, this.entityName, xmlHeaderDTO.getPrinttplnumber(), logString);
                }
                //打印模板插入结束
                BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), this.entityName);
            } else {
                logString.append(String.format("保存报表失败:%s;", getErrorInfo(result)));
            }
        } catch (Exception e) {
            // Every exception becomes a log entry here, so callers learn of failures only through
            // the detail log and map contents.
            logString.append(String.format("保存报表失败:%s;", e.getMessage()));
            LOGGER.error("保存失败", e);
        } finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // A fresh object with the given id, archive number and expiry time is passed to update,
        // which writes them against that id.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(this.entityName);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));

        SaveServiceHelper.update(voucher);
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(this.entityName);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));

        // Inspect status "0" forces status VAR_11; otherwise a record currently in VAR_11 or VAR_9
        // moves to VAR_2, and any other status is not set.
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
           voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        } else if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts")) || EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        }

        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }

    /**
     * Maps "10" to month, "11" to quarter and "12" to year; every other code, "14" included, maps
     * to half-year.
     */
    private String getEntityNameByType(String type) {
        switch (type) {
            case "10":
                return "eafc_report_month";
            case "11":
                return "eafc_report_quarter";
            case "12":
                return "eafc_report_year";
            default:
                return "eafc_report_half_year";
        }
    }
}
