package kd.eafc.collect.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.integrate.PushStatusService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.InspectConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    @Override
    public void afterArchived(Map<String, Object> paramMap) {
        String batchNumber = (String) paramMap.get("batchNumber");
        try {
            LOGGER.info("接收文件结束,批次号：{}", batchNumber);
            // Runs synchronously first; it adds orgId and arcOrgId to paramMap, so the async tasks
            // below see the map with those keys once they read it.
            startInspectAndAutoVolume(paramMap);

            //同步应收集数据差异
            ThreadPools.executeOnceIncludeRequestContext("ShouldCollectDataHelper", () -> ShouldCollectDataHelper.synToShouldDiff(batchNumber));

            ThreadPools.executeOnceIncludeRequestContext("PushStatusService", () -> {
                // Any other value, including a missing dataSource, takes the plain push path.
                if (!"integrate".equals(paramMap.get("dataSource"))) {
                    PushStatusService.pushStatus(paramMap);
                } else {
                    PushStatusService.pushIntegrateStatus(paramMap);
                }
            });
        } catch (Exception e) {
            LOGGER.error("解析完成后出错", e);
        } finally {
            // Runs even when inspection or the async submissions fail, so the task is always
            // marked 100% with this status once this method is entered.
            ArchiveUtil.taskUpdate("100%", EafcArchiveLogConstant.Status.VAR_9.getValue(), batchNumber, (Long) null);
            LOGGER.info("归档完成：" + batchNumber);
        }
    }

    /**
     * 解析完成后执行四性检测与自动组卷
     *
     * @return 结果信息
     */
    public Map<String, Object> startInspectAndAutoVolume(Map<String, Object> paramMap) {
        String batchNo = (String) paramMap.get("batchNumber");
        Map<String, Object> resultMap = new HashMap(2);
        if (StringUtils.isEmpty(batchNo)) {
            resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
            resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
            LOGGER.info("执行四性检测失败，批次号为空：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
        } else {
            // accountBookNo must be present in paramMap, since toString is called on it directly.
            DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
            if (arcOrg == null) {
                resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
                LOGGER.info("执行四性检测失败，组织编号为空：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
            } else {
                Long arcOrgId = arcOrg.getLong("id");
                DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
                paramMap.put("orgId", org.getLong("id"));
                paramMap.put("arcOrgId", arcOrgId);
                // One distributed lock per archive org means batches of the same org never
                // inspect, volume or reset status at the same time. It is released in finally even
                // when a step throws.
                DLock dLock = DLock.create("EAFC_ORG:" + arcOrgId);
                dLock.lock();
                try {
                    InspectInfo inspectInfo = new InspectInfo();
                    inspectInfo.setInspectUser(String.valueOf(paramMap.get("archivist")));
                    inspectInfo.setBatchNo(batchNo);
                    inspectInfo.setOrg(arcOrgId);
                    inspectInfo.setLogId(paramMap.get("logId"));
                    inspectInfo.setInspectLink(InspectConstant.INSPECT_LINK_RECEIVE);
                    inspectInfo.setDataSource("在线接收");
                    // bookType must be a Long or absent; any other type fails the cast.
                    inspectInfo.setBookTypeId((Long) paramMap.get("bookType"));
                    // 四性检测
                    AbstractDoInspect.startInspect(inspectInfo);
                    // 自动组卷
                    LOGGER.info("自动组卷开始：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
                    autoVolume(paramMap);
                    LOGGER.info("自动组卷结束：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
                    // 判断开关 同步文档中心
                    if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                        LOGGER.info("同步文档中心开始：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
                        syncDocCenter(paramMap);
                        LOGGER.info("同步文档中心结束：{}" + ",批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
                    }

                    //同步凭证等关联单据状态
                    syncUpdateStatusTask(paramMap);

                    //将当前状态设置为正常
                    try {
                        // Placed after auto volume so that the volume links it checks are already
                        // created. Its own catch gives this step a separate error log.
                        updateStatusToNormal(paramMap);
                    } catch (Exception e) {
                        LOGGER.error("将当前状态设置为正常方法出错", e);
                    }
                } catch (Exception e) {
                    LOGGER.error("四性检测或自动组卷期间出错", e);
                } finally {
                    dLock.unlock();
                }
                // Returned whenever the org resolves. Errors inside the lock are only logged and
                // do not change this result.
                resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
                resultMap.put("description", "检测成功");
            }
        }
        return resultMap;
    }

    @Override
    public void syncUpdateStatusTask(Map<String, Object> paramMap) {
        try {
            // The PZ configuration supplies the list of business numbers whose records go into
            // cusIds.
            BusinessTypeDto pzBusNumDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
            List<String> relationBusNums = pzBusNumDto.getRelationBusNums();
            String batchNumber = (String) paramMap.get("batchNumber");
            LOGGER.info("更新文件的状态 批次号:{}", batchNumber);
            Long orgId = (Long) paramMap.get("orgId");
            Long arcOrgId = (Long) paramMap.get("arcOrgId");
            Long bookTypeId = (Long) paramMap.get("bookType");
            String[] filterBusiness = {"PZ", "HD", "DY"};
            QFilter filter = new QFilter("eafc_batchnum", "=", batchNumber)
                    .and("eafc_business", "is not null", null)
                    .and("eafc_arcorg.id", "=", arcOrgId)
                    .and("eafc_book_type.id", "=", bookTypeId)
                    .and("eafc_business.number", "in", filterBusiness);
            List<DynamicObject> baseList = QueryServiceHelper.query("eafc_base_bill", "id,eafc_business.number", filter.toArray());
            // The invoice link queries filter by batch only, not by org or book type.
            List<DynamicObject> invoiceVouList = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter("eafc_batchnum", "=", batchNumber).toArray());
            List<DynamicObject> invoiceBillList = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter("eafc_batchnum", "=", batchNumber).toArray());

            List<Long> voucherIds = new ArrayList<>();
            List<Long> billIds = new ArrayList<>();
            List<Long> bankIds = new ArrayList<>();
            List<Long> cusIds = new ArrayList<>();
            // A set, because an invoice linked both to a voucher and to a bill would otherwise be
            // counted twice.
            Set<Long> invoiceIds = new HashSet<>();

            if (!baseList.isEmpty()) {
                voucherIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("PZ")).map(item -> item.getLong("id")).collect(Collectors.toList());
                billIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("DY")).map(item -> item.getLong("id")).collect(Collectors.toList());
                bankIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("HD")).map(item -> item.getLong("id")).collect(Collectors.toList());
                cusIds = baseList.stream().filter(item -> relationBusNums.contains(item.getString("eafc_business.number"))).map(item -> item.getLong("id")).collect(Collectors.toList());
            }
            if (!invoiceVouList.isEmpty()) {
                invoiceIds.addAll(invoiceVouList.stream().map(ds -> ds.getLong("eafc_invoiceid")).collect(Collectors.toSet()));
            }
            if (!invoiceBillList.isEmpty()) {
                invoiceIds.addAll(invoiceBillList.stream().map(ds -> ds.getLong("eafc_invoiceid")).collect(Collectors.toSet()));
            }
            List<ArcBaseDto> baseDtoList = new ArrayList<>();
            baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("PZ", voucherIds));
            baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("DY", billIds));
            baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("HD", bankIds));
            baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("FP", new ArrayList<>(invoiceIds)));

            //同步凭证关联单据状态
            BusRelationHelper.syncVoucherRelStatus(baseDtoList);

            //更新凭证等单据的文件方式
            ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(invoiceIds), cusIds);
        } catch (Exception e) {
            // Failures are only logged, so the caller continues with the status reset.
            LOGGER.warn("syncUpdateStatusTask方法执行出错! ", e);
        }
    }


    @Override
    public void updateStatusToNormal(Map<String, Object> paramMap) {

        //读取自动组卷配置
        ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        String batchNumber = (String) paramMap.get("batchNumber");
        LOGGER.info("将当前状态设置为正常 批次号:{}", batchNumber);
        Long arcOrgId = (Long) paramMap.get("arcOrgId");
        // Default inspect results are written before the ids are queried below.
        ArchiveUtil.setDefaultInspectResult(batchNumber, arcOrgId, true);
        List<String> filterDataStatus = Collections.singletonList(EafcBaseBillConstant.DataStauts.VAR_12.getValue());
        QFilter filter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_data_stauts", "in", filterDataStatus);
        // A limit of -1 returns every matching key. The ids are then handled 10000 per page, so
        // 25000 files give three loads.
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", filter.toArray(), null, -1);
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(fileIds, 10000, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                String selFiledList = "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status";
                DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill", selFiledList, new QFilter[]{new QFilter("id", "in", idList)});

                // A page can load nothing if its records were removed after the ids were queried.
                // Returning here skips only this page.
                if (fileList.length == 0) {
                    LOGGER.info("将当前状态设置为正常 批次号:{},文件数为0", batchNumber);
                    return;
                }

                //仍存在的关联案卷id
                List<Long> existVolumeIds = new ArrayList<>();
                // A relation id of 0 means the file has no volume. Only the linked volumes are
                // looked up, and only those that still exist come back.
                Set<Long> fileRelVolumeIds = Arrays.stream(fileList).filter(item -> item.getLong("eafc_volume_relationid") != 0L).map(item -> item.getLong("eafc_volume_relationid")).collect(Collectors.toSet());
                if (!fileRelVolumeIds.isEmpty()) {
                    existVolumeIds = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_volume", new QFilter("id", "in", fileRelVolumeIds).toArray(), null, -1));
                }
                //循环处理检测结果
                for (DynamicObject file : fileList) {
                    long volumeRelationId = file.getLong("eafc_volume_relationid");
                    String checkResult = file.getString("eafc_check_result");
                    LOGGER.info("四性检测检测结果描述:{}," , checkResult);
                    //检测中或空则置为检测通过
                    if (StringUtils.isEmpty(checkResult) || "检测中".equals(checkResult) || " ".equals(checkResult)) {
                        file.set("eafc_check_result", "检测通过");
                    }

                    // A file whose volume still exists gets VAR_3. A file whose linked volume is
                    // gone falls back to VAR_2, the same as a file with no volume.
                    if (volumeRelationId != 0L) {
                        if (existVolumeIds.contains(volumeRelationId)) {
                            file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                            continue;
                        }
                        file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                        continue;
                    }

                    file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                }

                if (fileList.length > 0) {
                    VolumeUtil.syncBaseBillData(fileList);
                }
            }
        });

        // This count is the number of ids queried, not the number of files that were loaded and
        // updated.
        LOGGER.info("当前状态已设置为正常 批次号:{},文件数量:{}", batchNumber, fileIds.size());
    }



}
