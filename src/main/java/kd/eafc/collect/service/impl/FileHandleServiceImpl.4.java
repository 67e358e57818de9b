package kd.eafc.collect.service.impl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * Lets a data source match a record stored under its alias: "cangqiong" and "CLOUD" both map
     * to "苍穹", and "苍穹" maps back to "CLOUD". For a source with no entry, the lookup gives null
     * and only a direct match keeps the record.
     */
    public static final Map<String, String> SOURCE_TRANSFER = new HashMap<String, String>() {{
        put("cangqiong", "苍穹");
        put("CLOUD", "苍穹");
        put("苍穹", "CLOUD");
    }};

    @Override
    public Map<String, Object> isRepeatArchive(Map<String, Object> paramMap) {
        LOGGER.info("开始反归档：" + paramMap);
        convertOrgAndBookType(paramMap);
        Map<String,Object> resultMap=new HashMap<>();

        // 收集需要更新状态的案卷
        Set<Long> relVolumeIds=new HashSet<>();
        List<Long> relBoxIds = new ArrayList<>(16);
        List<Object> attachmentInterIds = Lists.newArrayList();

        //查询组织
        DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
        if (arcOrg==null){
            resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
            LOGGER.info("反归档返回:{}",resultMap);
            return resultMap;
        }else {
            DynamicObject bookType = BookTypeUtil.getBookType(paramMap.get("accountBookNo").toString(),(String) paramMap.get("institutionIssuesNo"),(String) paramMap.get("institutionIssuesName"));
            if (bookType == null) {
                resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
                LOGGER.info("反归档返回:{}",resultMap);
                return resultMap;
            }
            DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
            //查询业务主体
            DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
            // Later helpers read these enriched entries from paramMap. The batch number is new for
            // every call.
            paramMap.put("arcOrgId", arcOrg.get("id"));
            paramMap.put("arcOrgName", arcOrg.get("name"));
            paramMap.put("arcOrg", arcOrg);
            paramMap.put("generalOrg", generalOrg);
            paramMap.put("org", org);
            paramMap.put("orgId", org.get("id"));
            paramMap.put("bookTypeObj", bookType);
            paramMap.put("bookType", bookType.get("id"));
            paramMap.put("batchNumber", UUID.randomUuid());
        }
        // One lock per archive org serialises concurrent reverse-archive runs for that org. It is
        // taken only after validation, so the early returns have nothing to release.
        DLock dLock = DLock.create("EAFC_ORG_IS_REPEAT_ARCHIVE:"+arcOrg.getString("id"));
        dLock.lock();
        Object taskId=null;
        try {
            // All deletes, relation updates, logs and the task status run in one new transaction.
            // Any exception rolls all of it back and the caller gets DEAL_DELETE_FAIL.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    List<ArcBaseDto> relBaseDtoList = new ArrayList<>();
                    taskId = deleteTaskStart(paramMap);
                    List<DynamicObject>delObjs = Lists.newArrayList();
                    List<DynamicObject>delFailObjs=Lists.newArrayList();
                    //数据来源不匹配
                    List<DynamicObject>delFailResObjs=Lists.newArrayList();
                    Set<String> notExistBillIds = Sets.newHashSet();
                    int done=0;
                    //全量反归档
                    if (StringUtil.isEmpty(paramMap.get("billids"))){
                        String businessTypes = paramMap.get("businessType").toString();
                        String[] split = businessTypes.split(",");
                        for (String businessType : split) {
                            // Codes 2 and 4 are folded into 1 and 3. A non-numeric code throws,
                            // which rolls back the whole run.
                            int business = Integer.parseInt(businessType);
                            if (business==2){
                                business=1;
                            }else if (business == 4){
                                business=3;
                            }
                            DynamicObject businessTypeObject = getBusinessType(business);
                            // In full mode types 3, 13 and 15 are skipped, so a request of "4"
                            // alone deletes nothing.
                            if (3==business||13==business){
                                // 该业务类型在全量反归档中跳过
                            }else if (1==business){
                                //凭证
                                QFilter qFilter5 = new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                                        .and("eafc_data_stauts", "!=", "9")
                                        .and("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                                        .and("eafc_source_system", "!=", "手工");
                                List<Object> voucherIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher", qFilter5.toArray(), null, -1);
                                // A counter object is used because the pager callback cannot
                                // assign to the local done. Only voucher counts reach done; other
                                // types add nothing to it.
                                AtomicInteger voucherIdCount = new AtomicInteger();
                                if (voucherIds.size()>0){
                                    // Vouchers are loaded and processed in pages of 10000 ids, so
                                    // one period never loads every voucher at once.
                                    DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(voucherIds,10000,new HashMap<>());
                                    dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                                        @Override
                                        public void pageProvideList(List<Object> idList, Map<String, Object> params, int currentBatch, int totalBatch) {
                                            DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("eafc_voucher", EafcUtil.getAllFieldSql("eafc_voucher"), new QFilter[]{new QFilter("id", "in", idList)});
                                            List<DynamicObject> voucherList = Lists.newArrayList(voucherObjs);
                                            // Records with status VAR_4, VAR_5 or VAR_12, or with
                                            // storage status "2", are reported back as "archived,
                                            // archiving or out of storage" and are never deleted.
                                            List<DynamicObject> voucherFilterList = voucherList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_12.getValue()).contains(item.getString("eafc_data_stauts")) || item.getString("fpy_storage_status").equals("2")).collect(Collectors.toList());
                                            delFailObjs.addAll(voucherFilterList);
                                            voucherList.removeAll(voucherFilterList);
                                            // A record is kept only if its source system equals
                                            // the requested dataSource or that source's alias,
                                            // ignoring case. All others are set aside into
                                            // delFailResObjs, which only goes to the detail log.
                                            List<DynamicObject> voucherReFilterList = voucherList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource")) && !item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))).collect(Collectors.toList());
                                            delFailResObjs.addAll(voucherReFilterList);
                                            voucherList.removeAll(voucherReFilterList);
                                            //收集需要更新的案卷
                                            voucherList.forEach(item-> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                                            deleteBill(voucherList, delObjs, attachmentInterIds, relBoxIds);
                                            voucherIdCount.addAndGet(voucherList.size());
                                            // From here on, idList holds only the vouchers that
                                            // survived both filters, so relations are removed only
                                            // for deleted vouchers.
                                            idList = voucherList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                                            List<Long> voucherIds = CollectionUtil.convertToLongList(idList);
                                            ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, true);
                                            relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
                                            deleteVoucherBillRelation(idList, delObjs, attachmentInterIds, relBoxIds,paramMap);
                                            deleteVoucherBankRelation(idList, delObjs, attachmentInterIds, relBoxIds,paramMap);
                                            deleteVoucherInvoiceRelation(idList, delObjs, relBoxIds,paramMap);
                                            deleteBillRelation(idList,paramMap);
                                        }
                                    });
                                }
                                done += voucherIdCount.get();
                                LOGGER.info("删除凭证"+voucherIdCount.get()+"条");
                                deleteArchiveNumKey(paramMap,businessTypeObject.getString("id"));
                            } else if (15==business) {
                                // 该业务类型在全量反归档中跳过
                            }else {
                                // 根据业务类型删除数据
                                String entityName = businessTypeObject.getString("eafc_billid");
                                QFilter qFilter7 = new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                                        .and("eafc_data_stauts", "!=", "9")
                                        .and("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                        .and("eafc_book_type", "=", paramMap.get("bookType"));
                                // Types 10, 11, 12 and 14 can be narrowed by report type and
                                // currency. The currency is upper-cased and matched against either
                                // number or name. An unknown currency adds no filter, so every
                                // currency in the period is deleted.
                                if(Arrays.asList(10, 11, 12,14).contains(business)) {
                                    if(StringUtil.isNotEmpty(paramMap.get("reportType"))){
                                        qFilter7.and("eafc_type", "=", paramMap.get("reportType"));
                                    }
                                    if(StringUtil.isNotEmpty(paramMap.get("currency"))){
                                        String currency = paramMap.get("currency").toString().toUpperCase();
                                        DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
                                        if(currencyObject != null){
                                            qFilter7.and("eafc_currency", "=", currencyObject.get("id"));
                                        }
                                    }
                                }
                                DynamicObject[] voucherObjs = BusinessDataServiceHelper.load(entityName, EafcUtil.getAllFieldSql(entityName), qFilter7.toArray());
                                List<DynamicObject> voucherList = Lists.newArrayList(voucherObjs);
                                List<DynamicObject> voucherFilterList = voucherList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_12.getValue()).contains(item.getString("eafc_data_stauts")) || item.getString("fpy_storage_status").equals("2")).collect(Collectors.toList());
                                delFailObjs.addAll(voucherFilterList);
                                voucherList.removeAll(voucherFilterList);
                                List<DynamicObject> voucherReFilterList = voucherList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource")) && !item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))).collect(Collectors.toList());
                                delFailResObjs.addAll(voucherReFilterList);
                                voucherList.removeAll(voucherReFilterList);
                                //收集需要更新的案卷
                                voucherList.forEach(item-> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                                if (voucherList.size()>0){
                                    deleteBill(voucherList, delObjs, attachmentInterIds, relBoxIds);
                                }
                                deleteArchiveNumKey(paramMap,businessTypeObject.getString("id"));
                            }
                        }
                    }else {
                        int business = Integer.parseInt(paramMap.get("businessType").toString());
                        if (business==2){
                            business=1;
                        }else if (business == 4){
                            business=3;
                        }
                        String[] billids = paramMap.get("billids").toString().split(",");
                        DynamicObject businessType = getBusinessType(business);
                        // From here on paramMap holds the business type object rather than the
                        // code, and helper calls below receive that form.
                        paramMap.put("businessType",businessType);
                        if (!"FP".equals(businessType.getString("number"))){
                            QFilter qFilter = new QFilter("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                                    .and("eafc_data_stauts", "!=", "9")
                                    .and("eafc_business.id", "=", businessType.get("id"))
                                    .and("eafc_uniqueid", "in", billids);
                            // The period restricts the match only for business numbers listed in
                            // DELETE_PERIOD_FILTER. Other types match by unique id alone.
                            if (EafcCollectConstant.DELETE_PERIOD_FILTER.contains(businessType.getString("number"))){
                                qFilter.and("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
                            }
                            DynamicObject[] baseBillObjs = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), qFilter.toArray());
                            List<DynamicObject> baseBillList = Lists.newArrayList(baseBillObjs);
                            //从billids中去掉已存在的单号，剩下的为数据库中不存在的单号
                            List<String> totalBillIds = Lists.newArrayList(billids);
                            List<String> existBillIds = baseBillList.stream().map(item -> item.getString("eafc_uniqueid")).collect(Collectors.toList());
                            // Whatever remains are requested ids with no matching live record
                            // under all of the filters above, including the period. The set
                            // collapses duplicate ids.
                            totalBillIds.removeAll(existBillIds);
                            notExistBillIds = Sets.newHashSet(totalBillIds);
                            List<DynamicObject> baseBillFilterList = baseBillList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_12.getValue()).contains(item.getString("eafc_data_stauts")) || item.getString("fpy_storage_status").equals("2")).collect(Collectors.toList());
                            delFailObjs.addAll(baseBillFilterList);
                            baseBillList.removeAll(baseBillFilterList);
                            List<DynamicObject> baseBillReFilterList = baseBillList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource")) && !item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))).collect(Collectors.toList());
                            delFailResObjs.addAll(baseBillReFilterList);
                            baseBillList.removeAll(baseBillReFilterList);
                            //收集需要更新的案卷
                            baseBillList.forEach(item-> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                            Object[] baseBillIds = baseBillList.stream().map(DataEntityBase::getPkValue).toArray();
                            if (1 == business) {
                                List<Long> voucherIds = CollectionUtil.convertToLongList(baseBillIds);
                                ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, true);
                                relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
                                deleteVoucherBillRelation(Arrays.asList(baseBillIds),delObjs,attachmentInterIds,relBoxIds,paramMap);
                                deleteVoucherBankRelation(Arrays.asList(baseBillIds),delObjs,attachmentInterIds,relBoxIds,paramMap);
                                deleteVoucherInvoiceRelation(Arrays.asList(baseBillIds),delObjs,relBoxIds,paramMap);
                                deleteBillRelation(Arrays.asList(baseBillIds),paramMap);
                            } else if (3 == business) {
                                softDeleteBillRelation("eafc_voucher_bill", "eafc_billid", baseBillIds,paramMap);
                                deleteBillInvoiceRelation(Arrays.asList(baseBillIds),delObjs,relBoxIds,paramMap);
                                deleteBillBankRelation(Arrays.asList(baseBillIds),delObjs,attachmentInterIds,relBoxIds,paramMap);
                                deleteBillRelation(Arrays.asList(baseBillIds),paramMap);
                            }else if (13==business){
                                softDeleteBillRelation("eafc_voucher_bank_receipt", "eafc_bankreceiptid",baseBillIds,paramMap);
                                softDeleteBillRelation("eafc_bill_bank_receipt", "eafc_bankreceiptid",baseBillIds,paramMap);
                            }
                            deleteBill(baseBillList, delObjs, attachmentInterIds, relBoxIds);
                        }else {
                            // Invoices are matched by serial_no and skip the status and source
                            // checks. Their voucher and bill link rows are deleted before the
                            // invoices themselves.
                            QFilter qFilter = new QFilter("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                                    .and("serial_no", "in", billids);
                            List<Object> invoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_invoice", qFilter.toArray(), null, -1);
                            if (!invoiceIds.isEmpty()){
                                DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter("eafc_invoiceid","in",invoiceIds).toArray());
                                DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter("eafc_invoiceid","in",invoiceIds).toArray());
                                deleteInvoice(invoiceIds,delObjs,relBoxIds);
                            }
                        }
                    }
                    // Runs once for the voucher relations gathered in either mode, after every
                    // voucher delete in this transaction.
                    BusRelationHelper.syncVoucherRelStatus(relBaseDtoList);
                    saveDeleteDetailLog(delObjs,delFailObjs,notExistBillIds,paramMap,delFailResObjs);
                    //保存单据行为
                    BehaviorSaveService.saveBehavior(delObjs.toArray(new DynamicObject[0]),FpyBehaviorLogConstant.Behavior.VAR_0.getValue());
                    afterDelete(delObjs);
                    BoxUtil.updateBoxNum(relBoxIds);
                    deleteTaskUpdate(paramMap,taskId,done,EafcArchiveLogConstant.Status.VAR_5.getValue(),"");
                    resultMap.put("errcode",ErrorType.SUCCESS.getErrcode());
                    resultMap.put("description","反归档成功");
                    // Locked records do not stop the deletion of the others: their changes still
                    // commit, but the errcode becomes DEAL_DELETE_FAIL and each locked unique id
                    // is listed under "data". Records skipped for a source mismatch are not listed
                    // here.
                    if (delFailObjs.size()>0){
                        List<Map<String, String>> failList = Lists.newArrayList();
                        for (DynamicObject failObj : delFailObjs) {
                            Map<String, String> failMap = Maps.newHashMap();
                            failMap.put("billid", failObj.getString("eafc_uniqueid"));
                            failMap.put("message","数据已正式归档或正在归档或已出库");
                            failList.add(failMap);
                        }
                        resultMap.put("errcode", ErrorType.DEAL_DELETE_FAIL.getErrcode());
                        resultMap.put("description", "反归档部分失败。");
                        resultMap.put("data", failList);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.info("反归档失败：", e);
                    // taskId is still null if the failure happened before the task record was
                    // created.
                    if (null!=taskId){
                        deleteTaskUpdate(paramMap, taskId, 0, EafcArchiveLogConstant.Status.VAR_6.getValue(), e.getMessage());
                    }
                    resultMap.put("errcode", ErrorType.DEAL_DELETE_FAIL.getErrcode());
                    resultMap.put("description", String.format(ErrorType.DEAL_DELETE_FAIL.getDescription(),e.getMessage()));
                }
            }

            // Full and partial success both count as success here, and the partial case is
            // recognised only by its exact description text, so that text must stay identical to
            // the one set where failures are reported. The catch path uses the same errcode with a
            // different description, so it counts as failure.
            boolean isSuccess = ErrorType.SUCCESS.getErrcode().equals(resultMap.get("errcode")) ||
                    "反归档部分失败。".equals(resultMap.get("description"));

            // 更新案卷状态
            if (isSuccess && relVolumeIds.size() > 0) {
                try {
                    LOGGER.info("开始更新案卷状态,relVolumeIds:{}",relVolumeIds);
                    updateVolumeStatus(relVolumeIds);
                } catch (Exception e) {
                    LOGGER.info("更新案卷状态失败：", e);
                }
            }

            //反归档成功时删除附件面板上的附件数据
            try(TXHandle tx = TX.requiresNew()){
                try {
                    if (isSuccess){
                        if (attachmentInterIds.size()>0){
                            int delete = DeleteServiceHelper.delete("bos_attachment", new QFilter("FInterID", "in", attachmentInterIds).toArray());
                            LOGGER.info("删除附件面板上的附件数据,FInterID:{},条数:{}",attachmentInterIds,delete);
                        }
                    }
                }catch (Exception e){
                    tx.markRollback();
                    LOGGER.info("删除附件面板上的附件数据失败：", e);
                }
            }
        }finally {
            // The lock is released even when an exception escapes either transaction.
            dLock.unlock();
        }
        LOGGER.info("反归档返回:{}",resultMap);
        return resultMap;
    }

}
