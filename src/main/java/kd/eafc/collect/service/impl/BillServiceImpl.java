/*
 * Files a bill record, received from a source system or typed in by hand, into the eafc_bill
 * entity, along with its entry rows, attached files and links to vouchers, invoices and images.
 * saveMainData is driven by the header's rearchflag. For "delete" and "update" it first voids the
 * matching record. For "addnew" and "update" it then either stops on a duplicate or writes the
 * record, using the fieldRelation map to copy values from xmlDataMap onto entity fields. The
 * messages it collects in one StringBuilder are always passed to saveDetailLog. The other public
 * methods handle the manual save path and write single status fields on an existing bill.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

/**
 * @description 单据数据保存服务
 */
public class BillServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(BillServiceImpl.class);

    /**
     * Entity key shared by every load, save, query and delete on the main bill record in this
     * class, so all those steps stay on the same entity.
     */
    private static final String ENTITY_NAME = "eafc_bill";

    /**
     * Flow depends on rearchflag: "delete" only voids, "update" voids and then re-adds, and
     * "addnew" only adds. Any other value touches no record and just writes the log. Each outcome,
     * including early returns and exceptions, ends in the finally block.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // Read before the try block so the finally block can pass it to saveDetailLog even when a
        // later step throws.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {

            // The org fields in xmlDataMap are replaced only when voucherorgnumber is present and
            // differs from the account book number in paramMap. A missing accountBookNo makes
            // toString throw, which the catch block logs as a failed save.
            if (StringUtil.isNotEmpty(xmlDataMap.get("voucherorgnumber")) && !paramMap.get("accountBookNo").toString().equals(xmlDataMap.get("voucherorgnumber"))) {  //目前用的是账套编码并不是核算组织
                DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(xmlDataMap.get("voucherorgnumber") + "");
                // If no org matches the number, xmlDataMap keeps whatever arcOrgId, orgId and
                // bookType values it already held.
                if (arcOrg != null) {
                    DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
                    xmlDataMap.put("arcOrgId", arcOrg.get("id"));
                    xmlDataMap.put("arcOrgName", arcOrg.get("name"));
                    xmlDataMap.put("arcOrg", arcOrg);
                    DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
                    xmlDataMap.put("generalOrg", generalOrg);
                    xmlDataMap.put("orgId", org.get("id"));
                    xmlDataMap.put("orgName", org.get("name"));
                    xmlDataMap.put("bookType", BookTypeUtil.getBookType(xmlDataMap.get("voucherorgnumber") + "", null, null));
                }
            }

            // The lookup key is archive org plus billid as unique id, limited to data statuses 1,
            // 2 and 3. A record in any other status is not found here and is logged as missing or
            // already archived.
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                //根据单据ID获取对应单据
                QFilter orgFilter = new QFilter("eafc_arcorg", "=", xmlDataMap.get("arcOrgId"));
                //数据状态
                QFilter statusFilter = new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), new QFilter[]{orgFilter, statusFilter, qFilter});
                if (null != dynamicObject) {
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // Read before the save because getLong yields 0 when the bill has no volume
                    // link, and that 0 is what skips the volume step below.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // The record is voided by status "9" and an emptied file list rather than
                    // removed, so its row and id stay for the update path to reuse.
                    dynamicObject.set("eafc_data_stauts", "9");
                    dynamicObject.getDynamicObjectCollection("eafc_entryfile").clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    // Voucher and invoice link rows are deleted only after the void save succeeds,
                    // so a failed save leaves the links intact.
                    if (result.isSuccess()) {
                        //删除单据和凭证、发票的关联关系
                        QFilter qFilter1 = new QFilter("eafc_billid", "=", dynamicObject.get("id"));
                        DeleteServiceHelper.delete("eafc_voucher_bill", qFilter1.toArray());
                        DeleteServiceHelper.delete("eafc_bill_invoice", qFilter1.toArray());
                        if (volumeId != 0) {
                            // The linked volume is reloaded and saved with no field changed, which
                            // runs its save operation again now that this bill is voided.
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }

                    } else {
                        logString.append(String.format("删除单据失败:%s;", getErrorInfo(result)));
                    }
                } else {
                    logString.append("数据不存在或已归档;");
                }
            }
            // After the void step, only addnew and update go on. An update therefore rewrites the
            // record it just voided.
            if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
                return;
            }
            /*
                查询是否存在相同业务唯一标识ID（eafc_uniqueid），同时判断该单据是否重复或已归档，
                若是，则跳过写入
             */
            boolean repeat = checkRepeat(xmlDataMap, paramMap);

            // paramMap must hold the business type as a DynamicObject. Its category and id go into
            // the map so the field mapping writes them onto the bill.
            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
            xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
            xmlDataMap.put("business", businessType.get("id"));
            QFilter orgFilter = new QFilter("eafc_arcorg", "=", xmlDataMap.get("arcOrgId"));
            QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
            // This second lookup has no status filter, so the record just voided by an update is
            // found again and reused. Only the id is fetched first, then the full object is loaded
            // by primary key.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", new QFilter[]{orgFilter, qFilter});
            if (dynamicObject != null) {
                //存在则判断重复还是更新
                dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                // On a duplicate, the stored file code and sign go back into xmlDataMap for the
                // caller, and only voucher links are written. A copy of the map carries billId and
                // the receiveFailSaveRelation flag so the original map is left unchanged.
                if (repeat) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append("数据重复归档;");
                    //修改凭证关联关系
                    if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                        Map<String, Object> newXmlDataMap = Maps.newHashMap(xmlDataMap);
                        newXmlDataMap.put("billId", dynamicObject.get("id"));
                        newXmlDataMap.put("receiveFailSaveRelation", "1");
                        insertBillVoucherRelation(newXmlDataMap, paramMap, logString);
                    }
                    return;
                } else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append("数据已归档'");
                    //更新凭证关联关系
                    if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                        Map<String, Object> newXmlDataMap = Maps.newHashMap(xmlDataMap);
                        newXmlDataMap.put("billId", dynamicObject.get("id"));
                        newXmlDataMap.put("receiveFailSaveRelation", "1");
                        insertBillVoucherRelation(newXmlDataMap, paramMap, logString);
                    }
                    return;
                }
            } else {
                LOGGER.info("去重查询查不到数据，归档组织ID：{}, 单据id：{}", xmlDataMap.get("arcOrgId"), xmlDataMap.get("billid"));
                // No record for this org and unique id exists, so a new one is created. Every
                // field below is filled from xmlDataMap.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            }
            // Both timestamps are reset even when an existing record is reused, so an update looks
            // freshly created.
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());
            // The business type's storage period is only a default. A management standard found
            // below replaces it and also supplies the encryption type.
            xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
            xmlDataMap.put("fileWay", 2);
            xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater()); //设置来源系统
            setCurrency(xmlDataMap); //设置本位币
            // The org id, book type and business type id are parsed with Long.parseLong. A missing
            // or non-numeric value throws and lands in the catch block as a failed save.
            DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString())); //根据管理标准设置
            if (null != categoryDyObj) {
                xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type")); //加密类型
            }
            //设置字段值
            xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
            if (!(xmlDataMap.get("bookType") instanceof DynamicObject)){
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
            }
            Map<String, String> fieldRelation = (Map<String, String>) paramMap.get("fieldRelation");
            // fieldRelation maps entity field names to xmlDataMap keys. Dotted keys such as
            // "entry.amount" address entry fields and are used again below.
            setDynamicObjectProperty(dynamicObject, xmlDataMap, fieldRelation);
            // With no rate mapped, the rate becomes 1 and the local amount copies the amount. For
            // example, an amount of 250 gives an eafc_amount_loc of 250.
            if (StringUtil.isEmpty(dynamicObject.get("fpy_rate"))) {
                dynamicObject.set("fpy_rate", strToDouble("1"));
                dynamicObject.set("eafc_amount_loc", dynamicObject.get("eafc_amount"));//无汇率时本位币=金额
            }
            //处理分录字段赋值
            if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                // Only the first dotted key is used to name the entry entity, so one entry table
                // is filled. For example, "entry.amount" gives "entry".
                Optional<String> keyFirst = fieldRelation.keySet().stream().filter(key -> key.indexOf(".") != -1).findFirst();
                if (keyFirst.isPresent()) {
                    String key = keyFirst.get();
                    String entryEntityExt = key.substring(0, key.indexOf("."));
                    DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                    // Entry rows are built only when that name is a real entry property of the
                    // bill type, which keeps a stray dotted key from failing the save.
                    Optional<IDataEntityProperty> first = properties.stream().filter(property -> property.getName().equals(entryEntityExt) && property instanceof EntryProp).findFirst();
                    if (first.isPresent()) {
                        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(entryEntityExt);
                        LOGGER.info("新增单据分录开始.... billid ={}", xmlDataMap.get("billid"));
                        List<JSONObject> voucherEntryList = getJelineList(xmlDataMap);
                        // Existing rows are cleared first, so on update the source rows replace
                        // the stored ones instead of being appended to them.
                        objectCollection.clear();
                        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                        for (JSONObject voucherEntry : voucherEntryList) {
                            DynamicObject entryDynamicObject = new DynamicObject(objectType);
                            DataEntityPropertyCollection entryProperties = entryDynamicObject.getDynamicObjectType().getProperties();
                            for (IDataEntityProperty prop : entryProperties) {
                                // Each entry property is looked up as "<entry>.<property>" to find
                                // its source key. Properties with no mapping, or whose key is
                                // absent from the row, keep their default value.
                                String name = fieldRelation.get(entryEntityExt + "." + prop.getName());
                                if (voucherEntry.containsKey(name)) {
                                    if (prop instanceof DateTimeProp) {
                                        // Values are converted by property type: dates are parsed,
                                        // decimals go through strToDouble on the string form, and
                                        // any other value is stored as is.
                                        entryDynamicObject.set(prop.getName(), DateUtils.parseDate(voucherEntry.get(name)));
                                    } else if (prop instanceof DecimalProp) {
                                        entryDynamicObject.set(prop.getName(), strToDouble(voucherEntry.get(name) + ""));
                                    } else {
                                        entryDynamicObject.set(prop.getName(), voucherEntry.get(name));
                                    }
                                }
                            }
                            objectCollection.add(entryDynamicObject);
                        }
                        LOGGER.info("新增单据分录完毕....");
                    }
                }
            }
            //保存单据归档附属资料信息
            if (!isPrintTpl(xmlHeaderDTO)) { //归档打印模板时不需要保存归档附属的主文件
                if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {//主文件为必传
                    insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                } else {
                    logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                }
            }
            //设置影像编号
            String imageNo = getImageNos(xmlDataMap.get("image-list"));
            dynamicObject.set("eafc_scanbillno", imageNo);

            //设置操作上下文，标识为归档操作
            OperateOption operateOption = OperateOption.create();
            // This option variable tags the save as an archiving operation, so save-side logic can
            // tell it apart from an ordinary save.
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            //保存单据
            OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);
            if (result.isSuccess()) {
                // One object is saved, so the first successful primary key is the bill id. It is
                // stored under both billId and baseBillId for the later relation steps.
                xmlDataMap.put("billId", result.getSuccessPkIds().get(0));
                xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                // ID的值不会主动设置到动态对象里面
                LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                // synImage reloads the bill by this id, so without this line the image sync would
                // look up a null id.
                dynamicObject.set("id", result.getSuccessPkIds().get(0));

                // A file code created during the save may not reach the in-memory object. If it is
                // blank, the code and sign are read back from the database and copied onto both
                // the map and the object.
                if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                } else {
                    LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                    // 从数据库中获取最新的数据
                    DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                    xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                    dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                    dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                }

                //表示归档的是打印模板
                if (isPrintTpl(xmlHeaderDTO)) {
                    insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                }
                //记录凭证关联关系
                if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                    insertBillVoucherRelation(xmlDataMap, paramMap, logString);
                }
                //同步最新的影像信息
                if (ConfigHelper.getSysConfig("eafc_image_file")) {
                    synImage(dynamicObject, paramMap, logString);
                }
                //票夹子发票明细
                if ("true".equals(xmlDataMap.get("isFPYBill")) && StringUtil.isEmpty(xmlDataMap.get("isFPYSIM"))) {
                    LOGGER.info("获取收票发票信息");
                    insertExpenseInvoice(xmlDataMap, paramMap, logString);
                } else if ("true".equals(xmlDataMap.get("isFPYBill")) && "true".equals(xmlDataMap.get("isFPYSIM"))) {
                    if ("issOuter".equals(ConfigHelper.getValue("eafc_iss_config")) && "true".equals(ConfigHelper.getValue("eafc_iss_status"))) { //外部对接&&对接状态开启
                        insertExpenseOutPutInvoice(xmlDataMap, paramMap, logString);
                    }
                } else {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))) {
                        insertInvoice(xmlDataMap, paramMap, logString);
                    }
                }
                //云同步
                if (!ConfigHelper.getSysConfig("eafc_image_file")) {
                    synImage(dynamicObject, paramMap, logString);
                }
                // 更新上游行为
                BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
            } else {
                logString.append(String.format("保存单据失败:%s;", getErrorInfo(result)));
            }
        } catch (Exception e) {
            // The exception is logged and its message added to the detail log, and the finally
            // block still writes that log.
            LOGGER.error("保存单据失败：{}", e);
            logString.append(String.format("保存单据失败:%s;", e.getMessage()));
        } finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    /**
     * Reloads the bill so that image data written by the earlier save steps is visible. If the AWS
     * image system is active it syncs through that path and stops there. Otherwise it syncs only
     * when eafc_online_syn_image is enabled for the bill's org, falling back to the request
     * context's org when the bill has none.
     */
    private void synImage(DynamicObject dynamicObject, Map<String, Object> paramMap, StringBuilder logString) {
        // 刷新一次，取云影信息
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dynamicObject.getDynamicObjectType());
        if (billObj == null) {
            LOGGER.error("synImage 根据id获取单据对象失败");
            return;
        }
        // aws云影
        boolean synAws = AwsInvoiceUtil.isAwsYXSys();
        if (synAws) {
            LOGGER.info("同步影像信息:aws");
            synAwsYXByImageNo(billObj, logString);
            return;
        }
        //需增量影像信息 根据当前单据的组织信息取配置
        long orgId = billObj.getDynamicObject("org") == null ? RequestContext.get().getOrgId() : billObj.getDynamicObject("org").getLong("id");
        boolean synImage = ConfigHelper.getSysConfig("eafc_online_syn_image", orgId);
        if (synImage) {
            LOGGER.info("同步影像信息:星瀚，组织id={}", orgId);
            synByImageNo(billObj, (BusinessTypeDto) paramMap.get("businessTypeDto"), logString);
        } else {
            LOGGER.info("同步影像信息:不同步，组织id={}", orgId);
        }
    }

    /**
     * Builds a fresh object holding only the id, archive number and expiry time, and passes it to
     * update without loading the full record first.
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
     * Counts the link rows in eafc_bill_invoice for this bill id. Each link row counts once, and a
     * bill with no links returns 0.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        //统计单据关联的发票数量
        QFilter qFilter = new QFilter("eafc_billid", "=", dynamicObject.get("id"));
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                "id,eafc_invoiceid", new QFilter[]{qFilter});
        return invoices.length;
    }

    /**
     * Inspection status "0" sets data status VAR_11. Any other inspection status resets a current
     * VAR_11 or VAR_9 to VAR_2. For example, inspection "1" with status VAR_9 gives VAR_2, while
     * inspection "1" with another status leaves the data status unset.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        } else if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts"))
                || EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {  //作废状态
            voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        }
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Saves a bill entered by hand. A bill whose eafc_billno matches is updated, and otherwise a
     * new one is built with defaults. Its file list is replaced, and after a successful save the
     * record is loaded as eafc_base_bill and inspection is started. Returns a one-element array
     * holding the bill, or an empty array when eafc_org is missing for a new bill or the save
     * fails.
     */
    public Object[] saveBillInfo(CategoryScheme categoryScheme, JSONObject saveParam, AbstractFormPlugin plugin) {
        String billNo = saveParam.getString("eafc_billno");
        DynamicObject billObj = null;
        // 如果设置了单据编号，查询是否已有该单据信息
        if (!StringUtils.isEmpty(billNo)) {
            QFilter billNoFilter = new QFilter("eafc_billno", "=", billNo);
            // The empty field list only serves to find the primary key, and the next line loads
            // the full object by that key.
            billObj = BusinessDataServiceHelper.loadSingle("eafc_bill", "", billNoFilter.toArray());
            if (billObj != null) {
                // 重新加载完整的单据对象
                billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "eafc_bill");
            }
        }
        //单据类型
        String billType = saveParam.getString("eafc_bill_type");
        // A new bill gets its defaults before the org check. If eafc_org is absent, that object is
        // discarded and an empty array is returned.
        if (billObj == null) {
            billObj = BusinessDataServiceHelper.newDynamicObject("eafc_bill");
            //设置默认值
            setDefaultParam(billObj);
            // 组织不能为空
            Long org = saveParam.getLong("eafc_org");
            if (org == null) {
                return new Object[0];
            }
            billObj.set("org", QueryUtil.getDynamicObjectOrId("bos_org", saveParam.getLong("eafc_org")));
            billObj.set("eafc_arcorg", saveParam.getLong("eafc_arcorg"));
            billObj.set("eafc_book_type", BusinessDataServiceHelper.loadSingle(saveParam.getLong("eafc_book_type"), "eafc_book_type"));
            // A new random unique id is given to each manually created bill, so it never matches a
            // source system's billid.
            billObj.set("eafc_uniqueid", UUID.randomUuid());
            billObj.set("eafc_billno", billNo);
            billObj.set("eafc_batchnum", saveParam.getString("eafc_batch_no"));
            billObj.set("createtime", new Date());
            billObj.set("modifytime", new Date());
            billObj.set("eafc_billtime", new Date());
            // The current user's name is the default creator. An eafc_creater value in saveParam
            // overwrites it below, for new and existing bills alike.
            billObj.set("eafc_creater", RequestContext.get().getUserName());   //制单人保存操作人姓名
            // 金额字段默认设置为0
            billObj.set("eafc_amount", BigDecimal.ZERO);
        }
        //制单人
        if (!StringUtils.isEmpty(saveParam.getString("eafc_creater"))) {
            billObj.set("eafc_creater", saveParam.getString("eafc_creater"));
        }
        //单据名称
        billObj.set("eafc_billname", billType);
        //影像流水号
        billObj.set("eafc_scanbillno", saveParam.getString("eafc_image_no"));
        // The entity status is always written here, so the "1" from setDefaultParam serves only as
        // a fallback and is replaced on each save.
        if (!StringUtils.isEmpty(saveParam.getString("eafc_entity_status"))) {
            billObj.set("eafc_entity_status", saveParam.getString("eafc_entity_status"));
        } else {
            //未传时使用默认值
            billObj.set("eafc_entity_status", "1");
        }
        // The business type comes from the bill itself, which new bills get from setDefaultParam.
        // When the scheme has a management standard for it, that standard sets the encryption
        // type, storage period and open-log flag.
        DynamicObject businessObj = QueryUtil.getDynamicObjectOrId("eafc_business_type", billObj.get("eafc_business"));
        if (businessObj != null) {
            ManagementStandard managementStandard = categoryScheme.getManagementStandard(businessObj.getLong("id"));
            if (managementStandard != null) {
                billObj.set("eafc_encrypt_type", managementStandard.getEncryptType());
                billObj.set("eafc_storage_period", managementStandard.getStoragePeriod());
                billObj.set("eafc_open_log", EafcBaseBillConstant.OpenLog.VAR_1.getValue());
            }
        }
        // Clearing before adding makes the saved file list match relatedFileArray exactly. An
        // empty or missing array leaves the bill with no files.
        DynamicObjectCollection billObjs = billObj.getDynamicObjectCollection("eafc_entryfile");
        // 删除原有的文件信息
        billObjs.clear();
        JSONArray relatedFileArray = saveParam.getJSONArray("relatedFileArray");
        if (relatedFileArray != null && !relatedFileArray.isEmpty()) {
            // 将附属文件信息添加到单据
            for (int i = 0; i < relatedFileArray.size(); i++) {
                JSONObject relatedFile = relatedFileArray.getJSONObject(i);
                // Null array elements are skipped. Every file row takes the same hash,
                // eafc_file_hash from saveParam, rather than a per-file value.
                if (relatedFile != null) {
                    DynamicObject newFileObj = billObjs.addNew();
                    // 更新附属文件
                    newFileObj.set("eafc_filetype", relatedFile.getString("eafc_filetype"));
                    newFileObj.set("eafc_filename", relatedFile.getString("eafc_file_name"));
                    newFileObj.set("eafc_fileurl", relatedFile.getString("eafc_file_url"));
                    newFileObj.set("eafc_file_createtime", relatedFile.getDate("createtime"));
                    newFileObj.set("eafc_file_updatetime", relatedFile.getDate("modifytime"));
                    newFileObj.set("eafc_filehash", saveParam.getString("eafc_file_hash"));
                    newFileObj.set("eafc_decimalfield", relatedFile.getBigDecimal("eafc_file_size"));
                }
            }
        }
        OperationResult operationResult = SaveServiceHelper.saveOperate("eafc_bill", new DynamicObject[]{billObj}, OperateOption.create());
        // Inspection starts only after a successful save. The bill is loaded by the same primary
        // key as an eafc_base_bill, and nothing happens if that load returns null.
        if (operationResult != null && operationResult.isSuccess()) {
            // 触发影像智能稽核功能
            DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "eafc_base_bill");
            if (baseBillObj != null) {
                AbstractFourInspect.startHandleInspect(baseBillObj, null);
            }
            // The saved bill is returned inside a DynamicObject array, which the Object[] return
            // type accepts.
            return new DynamicObject[]{billObj};
        } else {
            return new Object[0];
        }
    }

    /**
     * Defaults for a manual bill: business fields from the first ids found for numbers "PZ" and
     * "DY", the current user and time as archiver, data status "2", storage period "1", entity
     * status "1", and source system "手工". Calling get(0) throws if no business id exists for
     * either number.
     */
    private void setDefaultParam(DynamicObject billObj) {
        //业务字段设置为凭证
        billObj.set("eafc_basedatafield", VolumeUtil.getBusinessIdByNumber("PZ").get(0));
        //业务类型，查询单条
        billObj.set("eafc_business", VolumeUtil.getBusinessIdByNumber("DY").get(0));
        billObj.set("eafc_archive_user", RequestContext.get().getUserName());   //归档人
        billObj.set("eafc_archive_time", new Date());
        billObj.set("eafc_update_time", new Date());
        billObj.set("creator", RequestContext.get().getUserId());
        //数据状态
        billObj.set("eafc_data_stauts", "2");
        //保管期限
        billObj.set("eafc_storage_period", "1");
        //数据封存
        billObj.set("eafc_entity_status", "1");
        //来源系统
        billObj.set("eafc_source_system", "手工");
    }
}
