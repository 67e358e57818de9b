/*
 * Files accounting vouchers sent by an upstream system into the eafc_voucher entity, with their
 * entry lines and related records. saveMainData holds a distributed lock for the whole run. Under
 * that lock it first handles a delete or update of an existing voucher. It then builds or reuses
 * the voucher record for addnew or update, saves it, and attaches print templates, related bills,
 * images and invoices. Each problem is added to a shared StringBuilder instead of being thrown,
 * and saveDetailLog writes it out in the finally block. The other methods count invoice links and
 * write check or archive results back onto a voucher.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant.DataStauts;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * @ClassName: VoucherServiceImpl 
 * @Description: 会计凭证业务类
 */
public class VoucherServiceImpl  extends AbstractBusinessService {
    private static final Log LOGGER = LogFactory.getLog(VoucherServiceImpl.class);
    /**
     * Header entity that every query, load and save in this class targets.
     */
    private static final String ENTITY_NAME = "eafc_voucher";
    /**
     * Entry-line collection on the voucher, rebuilt from jeline-list in saveMainData.
     */
    private static final String ENTRY_ENTITY_NAME = "eafc_entryentity";

    /**
     * Loads every eafc_voucher_invoice row whose eafc_voucherid equals this voucher's id and
     * returns the array length, so 0 means no invoice is linked.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject arData) {
        QFilter filter = new QFilter("eafc_voucherid", QCP.equals, arData.get("id"));
        DynamicObject[] relationRecord = BusinessDataServiceHelper.load("eafc_voucher_invoice", "id,eafc_invoiceid", new QFilter[]{filter});
        return relationRecord.length;
    }

    /**
     * The rearchflag decides the path: "delete" runs only the first block and then returns,
     * "addnew" skips the first block, and "update" runs both, so the old record is emptied and
     * then refilled. Null or any other value returns early, with the lock released and the log
     * still written.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString =new StringBuilder();
        //通过记账机构+账簿类型+会计期间+凭证字+凭证号来加锁
        DLock dLock = DLock.create(String.format("%s_%s_%s_%s_%s",paramMap.get("arcOrgId"),paramMap.get("bookType"),getPeriodFilter(xmlDataMap.get("period").toString()),xmlDataMap.get("vouchertype"),xmlDataMap.get("vouchernum")));
        // The lock is taken before the try, so the finally only unlocks a lock that was acquired.
        // The key joins archive org, book type, period filter, voucher type and number with
        // underscores. The period value must be non-null, because toString is called on it outside
        // the try.
        dLock.lock();
        try{
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) { //1.（单据ID==billid）或 2.(arcorg和bookType执行的auditperiod）和vouchertype和vouchernum以上２位条件任意同时成立
                // Only records in status 1, 2 or 3 can be removed; a record in any other status
                // falls through to the "数据不存在或已归档" message.
                QFilter statusFilter = new QFilter("eafc_data_stauts", QCP.in, Arrays.asList(new String[]{"1", "2", "3"}));
                // A record matches either by eafc_uniqueid equal to billid or by the full
                // composite key, so an upstream resend with a new billid still finds the same
                // voucher.
                QFilter filter = new QFilter("eafc_uniqueid", QCP.equals, xmlDataMap.get("billid"))
                        .or(new QFilter("eafc_arcorg", QCP.equals, paramMap.get("arcOrgId"))
                                .and("eafc_book_type", QCP.equals, paramMap.get("bookType"))
                                .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                                .and("eafc_voucher_type", QCP.equals, xmlDataMap.get("vouchertype"))
                                .and("eafc_vouchernum", QCP.equals, xmlDataMap.get("vouchernum")));

                //原表
                DynamicObject arData = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), new QFilter[]{statusFilter,filter});
                if (null != arData) {
                    // Values carried over into xmlDataMap so that, on update, the second half can
                    // copy the old file code, sign, business type and volume links onto the
                    // rebuilt record.
                    xmlDataMap.put("fileCode",arData.get("eafc_file_code"));
                    xmlDataMap.put("fileSign",arData.get("eafc_file_sign"));
                    xmlDataMap.put("business",arData.getDynamicObject("eafc_business").get("id"));
                    // Read before the save below; at the check further down, a value of 0 means no
                    // volume has to be saved again.
                    Long volumeId= arData.getLong("eafc_volume_relationid");
                    // 更新主表的状态，结构不变
                    arData.set("eafc_data_stauts", "9");
                    xmlDataMap.put("eafc_volume",arData.get("eafc_volume"));
                    xmlDataMap.put("eafc_volume_relationid",arData.get("eafc_volume_relationid"));
                    xmlDataMap.put("eafc_book_relationid",arData.get("eafc_book_relationid"));
                    xmlDataMap.put("eafc_volume_serial_no",arData.get("eafc_volume_serial_no"));

                    // 确保在不删除arData的情况下，清空 他的明细
                    arData.getDynamicObjectCollection("eafc_entryfile").clear();
                    arData.getDynamicObjectCollection("eafc_entryentity").clear();
                    //2.保存删除后原表
                    OperationResult operationResult = SaveServiceHelper.saveOperate(ENTITY_NAME,new DynamicObject[]{arData}, OperateOption.create());

                    // The relation rows for bills, bank receipts and invoices are deleted only
                    // after the emptied record saves. On failure they stay and the error text is
                    // logged.
                    if(operationResult .isSuccess()) {
                        //3.删除对应关联文件表
                        QFilter filter1 = new QFilter("eafc_voucherid", QCP.equals, arData.get("id"));
                        DeleteServiceHelper.delete("eafc_voucher_bill", filter1.toArray());//凭证对应源单
                        DeleteServiceHelper.delete("eafc_voucher_bank_receipt", filter1.toArray());//凭证对应银行回单
                        DeleteServiceHelper.delete("eafc_voucher_invoice", filter1.toArray());//凭证对应发票
                        //volumeId不为0时重新保存卷
                        if(volumeId != 0) {
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume",new DynamicObject[]{volume}, OperateOption.create());
                        }
                    }else{
                        logString.append(String.format("删除凭证失败:%s;", getErrorInfo(operationResult)));
                    }
                }else{
                    logString.append("数据不存在或已归档;");
                }

            }

            // A plain delete ends here; the finally block still unlocks and writes the log.
            if(!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)){
                return;
            }
            // The result is used only when a matching record exists below; for a new record it has
            // no effect.
            boolean repeat = checkRepeat(xmlDataMap, paramMap);

            // The businessType entry must be a DynamicObject. Its id serves as the business value
            // and as the category lookup key further down.
            DynamicObject task = (DynamicObject) paramMap.get("businessType");
            //获取当前单据对应的业务类型
            xmlDataMap.put("baseDataField",task.get("eafc_category"));
            xmlDataMap.put("business",task.get("id"));
            // Same match as in the delete block but without the status filter, so archived records
            // are found here too and can stop the run.
            QFilter filter = new QFilter("eafc_uniqueid", QCP.equals, xmlDataMap.get("billid"))
                    .or(new QFilter("eafc_arcorg", QCP.equals, paramMap.get("arcOrgId"))
                            .and("eafc_book_type", QCP.equals, paramMap.get("bookType"))
                            .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                            .and("eafc_voucher_type", QCP.equals, xmlDataMap.get("vouchertype"))
                            .and("eafc_vouchernum", QCP.equals, xmlDataMap.get("vouchernum")));

            // Loads only the id to test for existence, then loads the full object by that id.
            DynamicObject bdData = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,"id",filter.toArray());
            DynamicObject arData;
            if(bdData!=null) {
                arData = BusinessDataServiceHelper.loadSingle(bdData.get("id"),ENTITY_NAME);
                // A repeat returns before any field is written, giving the caller back the
                // existing file code and sign.
                if(repeat ==true) {
                    xmlDataMap.put("fileCode",arData.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign",arData.getString("eafc_file_sign"));
                    logString.append("数据重复归档;");
                    return;
                }
                // An already archived record (VAR_5) is never overwritten; its file code and sign
                // are returned instead.
                if(DataStauts.VAR_5.getValue().equals(arData.getString("eafc_data_stauts"))) {//找到数据且状态为已归档，提示数据已归档
                    xmlDataMap.put("fileCode",arData.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign",arData.getString("eafc_file_sign"));
                    logString.append("数据已归档;");
                    return;
                }
            }else{
                arData = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            }

            // Both timestamps are reset, including createtime on a reused record.
            arData.set("createtime", new Date());
            arData.set("modifytime", new Date());
            xmlDataMap.put("storagePeriod",task.get("eafc_storage_period"));
            // Every collected voucher enters as file way 2 with status VAR_12, whatever its
            // earlier status was.
            xmlDataMap.put("fileWay",2);//2-收集
            xmlDataMap.put("dataStatus",DataStauts.VAR_12.getValue());//待完善
            xmlDataMap.put("sourceSystem",xmlHeaderDTO.getCreater());

            // check 币别精度
            setCurrency(xmlDataMap);

            // A category found for org, book type and business type overrides the storage period
            // taken from the task and adds the encrypt type. orgId and bookType must parse as
            // long.
            DynamicObject categoryDyObj = getCategoryDyObj(
                    Long.parseLong(paramMap.get("orgId").toString()),
                    Long.parseLong(paramMap.get("bookType").toString()),
                    Long.parseLong(task.get("id").toString()));
            if (null != categoryDyObj){
                xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
            }
            // The ids for orgId and bookType are replaced in the map by loaded bos_org and
            // eafc_book_type objects before the map is copied onto the record.
            xmlDataMap.put("orgId",BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"),"bos_org"));//组织
            xmlDataMap.put("bookType",BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"),"eafc_book_type"));//账簿
            // Maps "entity.field" names on the record to keys in the source data. It is used for
            // the header copy and for each entry line below.
            Map<String, String> fieldRelation = (Map<String, String>) paramMap.get("fieldRelation");
            setDynamicObjectProperty(arData, xmlDataMap, fieldRelation);
            boolean rateIsEmpty = false;
            //设置固定汇率为1
            if(StringUtil.isEmpty(arData.get("fpy_rate"))){
                arData.set("fpy_rate",strToDouble("1"));//固定汇率
                rateIsEmpty = true;
            }

            //明细
            if(StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))){
                LOGGER.info("新增凭证分录开始.... billid ={}",xmlDataMap.get("billid"));
                List<JSONObject> voucherEntryList = getJelineList(xmlDataMap);
                DynamicObjectCollection objectCollection = arData.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
                // Cleared first, so an update replaces the old lines instead of adding to them.
                objectCollection.clear();
				DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                for (JSONObject voucherEntry:voucherEntryList) {
                    DynamicObject entryDynamicObject = new DynamicObject(objectType);
                    entryDynamicObject.set("eafc_account_code", voucherEntry.get("accountcode"));//科目编码
                    entryDynamicObject.set("eafc_account_name", voucherEntry.get("accountname"));//科目名称
                    entryDynamicObject.set("eafc_abstract", voucherEntry.get("desc"));//摘要
                    entryDynamicObject.set("eafc_cost_center", voucherEntry.get("costcenter"));//成本中心
                    // A missing or empty amount passes "" to strToDouble rather than null.
                    entryDynamicObject.set("eafc_debit", strToDouble( StringUtil.isNotEmpty(voucherEntry.get("dr")) ? voucherEntry.getString("dr"):""));//借方原币金额
                    entryDynamicObject.set("eafc_credit",strToDouble(StringUtil.isNotEmpty( voucherEntry.get("cr"))? voucherEntry.getString("cr"):""));//贷方原币金额
                    entryDynamicObject.set("eafc_debit_loc", strToDouble(StringUtil.isNotEmpty(voucherEntry.get("drloc")) ? voucherEntry.getString("drloc"):""));//借方本币金额
                    entryDynamicObject.set("eafc_credit_loc", strToDouble(StringUtil.isNotEmpty(voucherEntry.get("crloc")) ? voucherEntry.getString("crloc"):""));//贷方本币金额

                    //固定汇率为1情况
                    if(rateIsEmpty){
                        entryDynamicObject.set("eafc_debit_loc",entryDynamicObject.get("eafc_debit") );//借方本币金额
                        entryDynamicObject.set("eafc_credit_loc", entryDynamicObject.get("eafc_credit") );//贷方本币金额
                    }
                    //核算项目
                    if(StringUtil.isNotEmpty(voucherEntry.get("accountdimensions"))){
                        // Text over 100 characters is cut for display. Example: 150 characters
                        // become the first 100 plus "...", while the tag field keeps the full 150.
                        entryDynamicObject.set("eafc_account_dimensions", voucherEntry.getString("accountdimensions").length() <=100 ? voucherEntry.get("accountdimensions"): voucherEntry.getString("accountdimensions").substring(0,100)+"...");
                        entryDynamicObject.set("eafc_account_dimensions_tag", voucherEntry.get("accountdimensions"));
                    }
                    DataEntityPropertyCollection properties = entryDynamicObject.getDynamicObjectType().getProperties();

                    // The generic mapping runs after the fixed fields, so a fieldRelation entry
                    // for a field such as eafc_debit overwrites the value set above. Dates go
                    // through DateUtils.parseDate and decimals through strToDouble.
                    for(IDataEntityProperty prop : properties) {
                        String name = fieldRelation.get(ENTRY_ENTITY_NAME + "." + prop.getName());
                        if(voucherEntry.containsKey(name)){
                            if(prop instanceof DateTimeProp) {
                                entryDynamicObject.set(prop.getName(), DateUtils.parseDate(voucherEntry.get(name)));
                                continue;
                            }
                            if(prop instanceof DecimalProp) {
                                entryDynamicObject.set(prop.getName(), strToDouble(voucherEntry.get(name)+""));
                                continue;
                            }
                            entryDynamicObject.set(prop.getName(), voucherEntry.get(name));
                        }
                    }
                    objectCollection.add(entryDynamicObject);
				}
				LOGGER.info("新增凭证分录完毕....");
            }
            //非打印模板
            if (!isPrintTpl(xmlHeaderDTO)) {
                if(StringUtil.isNotEmpty(xmlDataMap.get("file-list"))){//附件
                    insertAppend(xmlDataMap, paramMap, arData,logString);
                }else{
                    logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
                }
            }
            String imageNo = getImageNos(xmlDataMap.get("image-list"));
            // Image numbers from image-list are stored before the save so the image sync further
            // down can use them.
            arData.set("eafc_scanbillno",imageNo);
            //保存主表
            OperateOption operateOption = OperateOption.create();
            // Tags this save with an archiving method variable; the delete block's save above has
            // no such tag.
            operateOption.setVariableValue("EAFC_OP_METHOD","METHOD_ARCHIVING");
            OperationResult operationResult = SaveServiceHelper.saveOperate(ENTITY_NAME,new DynamicObject[]{arData}, operateOption);
            if(operationResult .isSuccess()){
                // The first success pk becomes both voucherId and baseBillId, which the relation,
                // template and invoice steps below read from the map.
                xmlDataMap.put("voucherId",operationResult.getSuccessPkIds().get(0));
                xmlDataMap.put("baseBillId",operationResult.getSuccessPkIds().get(0));

                LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", operationResult.getSuccessPkIds().get(0), arData.get("id"));
                // The id is set from the pk so that synImage, which reloads by this id, finds the
                // saved record.
                arData.set("id", operationResult.getSuccessPkIds().get(0));
                // The file code may not be on the in-memory object after save; in that case it is
                // queried back by id and copied to both the map and the object.
                if (StringUtil.isNotBlank(arData.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode",arData.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign",arData.getString("eafc_file_sign"));
                } else {
                    LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}",operationResult.getSuccessPkIds().get(0));
                    QFilter tempQf = new QFilter("id", "=", operationResult.getSuccessPkIds().get(0));
                    DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[] {tempQf});
                    xmlDataMap.put("fileCode",queryOne.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign",queryOne.getString("eafc_file_sign"));
                    arData.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                    arData.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                }

                //添加打印模板附件
                if (isPrintTpl(xmlHeaderDTO)){
                    // Runs only after a successful save, once voucherId and baseBillId are in
                    // xmlDataMap.
                    insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(),logString);
                }

                //关联单据
                if( StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))){
                    insertBillVoucherRelation(xmlDataMap, paramMap,logString);//添加关联单据
                }

                //同步影像
                if (ConfigHelper.getSysConfig("eafc_image_file")) {
                    synImage(arData, paramMap, logString);
                }

                //费用云
                if("true".equals(xmlDataMap.get("isFPYBill")) ){
                    insertExpenseInvoice(xmlDataMap, paramMap,logString);
                }else{
                    //关联发票
                    if( StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))){
                        insertInvoice(xmlDataMap, paramMap,logString);//添加关联发票
                    }

                }
                BehaviorSaveService.saveUpstreamBehavior(operationResult.getSuccessPkIds().get(0), "eafc_voucher");
                if (!ConfigHelper.getSysConfig("eafc_image_file")) {
                    synImage(arData, paramMap, logString);
                }

            }else{
                logString.append(String.format("保存凭证失败:%s;", getErrorInfo(operationResult)));
            }
        }catch (Exception e) {
            LOGGER.error("保存凭证失败", e);
            logString.append(String.format("保存凭证失败:%s;", e.getMessage()));
        }finally{
            // Unlocking comes before saveDetailLog, so writing the log happens outside the lock.
            dLock.unlock();
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }

    }

    /**
     * Reloads the voucher by id with its own type, then picks one sync target. AWS is used when
     * isAwsYXSys is true; otherwise the per-org eafc_online_syn_image setting decides whether
     * synByImageNo runs.
     */
    private void synImage(DynamicObject arData, Map<String, Object> paramMap, StringBuilder logString) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(arData.get("id"), arData.getDynamicObjectType());
        if (dynamicObject == null) {
            LOGGER.error("synImage 根据id获取单据对象失败");
            return;
        }

        boolean synAws = AwsInvoiceUtil.isAwsYXSys();
        if (synAws) {
            LOGGER.info("同步影像信息:aws");
            synAwsYXByImageNo(dynamicObject, logString);
            return;
        }

        // A voucher with no org falls back to the org of the current request context.
        long orgId = dynamicObject.getDynamicObject("org") == null ? RequestContext.get().getOrgId() : dynamicObject.getDynamicObject("org").getLong("id");
        boolean synImage = ConfigHelper.getSysConfig("eafc_online_syn_image", Long.valueOf(orgId));
        if (synImage) {
            LOGGER.info("同步影像信息:星瀚，组织id={}", orgId);
            synByImageNo(dynamicObject, (BusinessTypeDto)paramMap.get("businessTypeDto"), logString);
        } else {
            LOGGER.info("同步影像信息:不同步，组织id={}", orgId);
        }
    }

    /**
     * Puts only the id, archive number and expiry time on a new voucher object and passes it to
     * SaveServiceHelper.update.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        data.set("id", dynamicObject.get("id"));
        data.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        data.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        //修改数据
        SaveServiceHelper.update(data);
    }

    /**
     * Writes back the check result, inspect status and detail. Status changes only in two cases:
     * inspect status "0" gives VAR_11, and a current status of VAR_11 or VAR_9 gives VAR_2.
     * Example: inspect "1" with status VAR_9 gives VAR_2, while inspect "1" with VAR_5 leaves
     * status unset.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        data.set("id", dynamicObject.get("id"));
        data.set("eafc_check_result",dynamicObject.get("eafc_check_result"));//检测结果
        if("0".equals(dynamicObject.getString("eafc_inspect_status"))) {//未检测
            //归档失败——数据检测
            data.set("eafc_data_stauts",DataStauts.VAR_11.getValue());//归档失败——数据检测
        }else if(DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts"))
                || DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts")) ) {
            //否则（已检测） 修改后归档没有选自动归档时，变更为待提交
            //原先为已检测或拆分结果已查看的，不是调接口检测的，其状态保持不变
            data.set("eafc_data_stauts",DataStauts.VAR_2.getValue());//待提交
        }
        data.set("eafc_inspect_status",dynamicObject.get("eafc_inspect_status"));//检测状态
        data.set("eafc_inspect_detail",dynamicObject.get("eafc_inspect_detail"));//检测详情
        //修改数据
        SaveServiceHelper.update(data);
    }
}
