package kd.eafc.collect.service.impl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.DynamicObjectUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);
    /**
     * Entries in the shared "eafc" region are visible across nodes and sessions.
     * deleteArchiveNumKey removes from it.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    private InvoiceService invoiceService = new InvoiceService();

    // 数据源标识之间的互相转换
    public static final Map<String, String> SOURCE_TRANSFER = new HashMap<String, String>() {{
        put("cangqiong", "苍穹");
        put("CLOUD", "苍穹");
        put("苍穹", "CLOUD");
    }};

    private void deleteVoucherBillRelation(List<Object> idList, List<DynamicObject> delObjs, List<Object> attachmentInterIds,
                                           List<Long> relBoxIds, Map<String, Object> paramMap) {
        List<Object> delBillIds = Lists.newArrayList();
        // 获取关联的业务单据
        for (Object id : idList) {
            DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                    "id,eafc_billid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_voucherid", "=", id),
                            new QFilter("eafc_billid", "!=", 0L)});
            // 关联业务单据存在且为数据源一致的数据
            List<DynamicObject> voucherReBills = Arrays.stream(voucherBills).filter(
                    item -> item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                            || item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))
            ).collect(Collectors.toList());
            if (voucherReBills.size() > 0) {
                // Link rows are deleted before the shared-use check below. When one bill is linked
                // to two vouchers in idList, the first pass still sees the other link and keeps
                // the bill. The second pass no longer sees the first link, so the bill is queued
                // once the last voucher is processed.
                DeleteServiceHelper.delete(voucherReBills.get(0).getDataEntityType(),
                        voucherReBills.stream().map(voucherBill -> voucherBill.get("id")).toArray());
                // 排除被其他凭证关联的以及手工来源的业务单据
                List<DynamicObject> voucherBillObj = voucherReBills.stream()
                        .filter(voucherBill -> !ORM.create().exists("eafc_voucher_bill",
                                new QFilter[]{new QFilter("eafc_voucherid", "!=", id)
                                        , new QFilter("eafc_voucherid", "!=", 0L)
                                        , new QFilter("eafc_billid", "=", voucherBill.get("eafc_billid"))})
                                && !ORM.create().exists("eafc_bill",
                                        new QFilter[] {
                                                new QFilter("id", "=", voucherBill.get("eafc_billid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                // 获取关联的业务单据
                List<Object> billIds = voucherBillObj.stream().map(voucherBill -> voucherBill.get("eafc_billid")).collect(Collectors.toList());
                DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bill",
                        EafcUtil.getAllFieldSql("eafc_bill"), new QFilter[] {
                                new QFilter("id", "in", billIds)
                        }
                );
                // 校验业务单据数据源是否一致
                List<DynamicObject> billReObjs = Arrays.stream(billObjs).filter(item -> item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                        || item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))
                ).collect(Collectors.toList());
                List<Object> billReIds = billReObjs.stream().map(bill -> bill.get("id")).collect(Collectors.toList());
                delBillIds.addAll(billReIds);

                // 删除业务单据关联的发票
                deleteBillInvoiceRelation(billReIds, delObjs, relBoxIds, paramMap);
                // 删除业务单据关联的银行回单
                deleteBillBankRelation(billReIds, delObjs, attachmentInterIds, relBoxIds, paramMap);
                // 删除业务单据的关联关系
                deleteBillRelation(billReIds, paramMap);
            }
        }

        // All queued bills are reloaded with every field in one pass and handed to deleteBill
        // together.
        if (delBillIds.size() > 0) {
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bill",
                    EafcUtil.getAllFieldSql("eafc_bill"), new QFilter[] {
                            new QFilter("id", "in", delBillIds)
                    }
            );
            deleteBill(Arrays.asList(billObjs), delObjs, attachmentInterIds, relBoxIds);
        }
    }

    private void deleteVoucherBankRelation(List<Object> idList, List<DynamicObject> delObjs, List<Object> attachmentInterIds,
                                           List<Long> relBoxIds, Map<String, Object> paramMap) {
        List<Object> delBankIds = Lists.newArrayList();
        // 获取关联的银行回单
        for (Object id : idList) {
            DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                    "id,eafc_bankreceiptid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_voucherid", "=", id),
                            new QFilter("eafc_bankreceiptid", "!=", 0L)});

            // 校验被关联的银行回单数据源是否一致
            DynamicObject[] voucherReBanks = getReObjs(paramMap, voucherBanks);

            if (voucherReBanks.length > 0) {
                // Same order as for bills: the link rows go first, then the remaining links decide
                // which receipts are queued.
                DeleteServiceHelper.delete(voucherReBanks[0].getDataEntityType(),
                        Arrays.stream(voucherReBanks).map(voucherBank -> voucherBank.get("id")).toArray());
                // 排除被其他凭证关联的以及手工来源的银行回单
                List<DynamicObject> voucherBankObj = Arrays.stream(voucherReBanks)
                        .filter(voucherBank -> !ORM.create().exists("eafc_voucher_bank_receipt",
                                new QFilter[]{new QFilter("eafc_voucherid", "!=", id)
                                        , new QFilter("eafc_voucherid", "!=", 0L)
                                        , new QFilter("eafc_bankreceiptid", "=", voucherBank.get("eafc_bankreceiptid"))})
                                && !ORM.create().exists("eafc_bank_receipt",
                                        new QFilter[] {
                                                new QFilter("id", "=", voucherBank.get("eafc_bankreceiptid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                delBankIds.addAll(voucherBankObj.stream().map(voucherBank -> voucherBank.get("eafc_bankreceiptid")).collect(Collectors.toList()));
            }
        }

        if (delBankIds.size() > 0) {
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bank_receipt",
                    EafcUtil.getAllFieldSql("eafc_bank_receipt"), new QFilter[] {
                            new QFilter("id", "in", delBankIds)
                    }
            );
            // The source filter is applied a second time, here to the receipt records themselves,
            // not only to their link rows.
            DynamicObject[] billReObjs = getReObjs(paramMap, billObjs);
            deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIds, relBoxIds);
        }
    }

    private void deleteBillBankRelation(List<Object> billIds, List<DynamicObject> delObjs, List<Object> attachmentInterIds,
                                        List<Long> relBoxIds, Map<String, Object> paramMap) {
        List<Object> delBankIds = Lists.newArrayList();
        for (Object billId : billIds) {
            DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
                    "id,eafc_bankreceiptid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_billid", "=", billId),
                            new QFilter("eafc_bankreceiptid", "!=", 0L)});

            // 校验被关联的银行回单数据源是否一致
            DynamicObject[] billReBanks = getReObjs(paramMap, billBanks);

            if (billReBanks.length > 0) {
                // Bank receipts linked from the bills being removed follow the same rule, with
                // other bills taking the place of other vouchers.
                DeleteServiceHelper.delete(billReBanks[0].getDataEntityType(),
                        Arrays.stream(billReBanks).map(billBank -> billBank.get("id")).toArray());
                // 排除被其他业务单据关联的以及手工来源的银行回单
                List<DynamicObject> billBankObj = Arrays.stream(billReBanks)
                        .filter(billBank -> !ORM.create().exists("eafc_bill_bank_receipt",
                                new QFilter[]{new QFilter("eafc_billid", "!=", billId)
                                        , new QFilter("eafc_billid", "!=", 0L)
                                        , new QFilter("eafc_bankreceiptid", "=", billBank.get("eafc_bankreceiptid"))})
                                && !ORM.create().exists("eafc_bank_receipt",
                                        new QFilter[]{
                                                new QFilter("id", "=", billBank.get("eafc_bankreceiptid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                delBankIds.addAll(billBankObj.stream().map(billBank -> billBank.get("eafc_bankreceiptid")).collect(Collectors.toList()));
            }
        }

        if (delBankIds.size() > 0) {
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bank_receipt",
                    EafcUtil.getAllFieldSql("eafc_bank_receipt"), new QFilter[] {
                            new QFilter("id", "in", delBankIds)
                    }
            );
            DynamicObject[] billReObjs = getReObjs(paramMap, billObjs);
            deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIds, relBoxIds);
        }
    }

    /**
     * Shared source filter used for link rows and for the receipts and invoices they point to. It
     * returns a new array, and the input is left unchanged.
     */
    private DynamicObject[] getReObjs(Map<String, Object> paramMap, DynamicObject[] billObjs) {
        return Arrays.stream(billObjs).filter(
                item -> item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                        || item.getString("eafc_source_system").equalsIgnoreCase(SOURCE_TRANSFER.get(paramMap.get("dataSource")))
        ).toArray(DynamicObject[]::new);
    }

    private void deleteBillRelation(List<Object> billIds, Map<String, Object> paramMap) {
        // 先找到单据的关联关系
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds)
                .or("eafc_upper_billid", "in", billIds);
        // Unlike getReObjs, this builds exact-equality terms for the original, upper-case,
        // lower-case and mapped forms. With dataSource "CLOUD", a row stored as "Cloud" is not
        // matched here. paramMap must hold a non-null dataSource or toString throws.
        QFilter reFilter = new QFilter("eafc_source_system", "=", paramMap.get("dataSource"))
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toUpperCase())
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toLowerCase())
                .or("eafc_source_system", "=", SOURCE_TRANSFER.get(paramMap.get("dataSource")));
        DeleteServiceHelper.delete("eafc_bill_relation", qFilter.and(reFilter).toArray());
    }

    private void deleteVoucherInvoiceRelation(List<Object> idList, List<DynamicObject> delObjs, List<Long> relBoxIds, Map<String, Object> paramMap) {
        List<Object> delInvoiceIds = Lists.newArrayList();
        // 获取关联的发票
        for (Object id : idList) {
            DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                    "id,eafc_invoiceid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_voucherid", "=", id),
                            new QFilter("eafc_invoiceid", "!=", 0L)});

            // 校验被关联的发票数据源是否一致
            DynamicObject[] voucherReInvoices = getReObjs(paramMap, voucherInvoices);
            if (voucherReInvoices.length > 0) {
                // Invoices follow the same rule. They are removed through deleteInvoice rather
                // than marked like bills.
                DeleteServiceHelper.delete(voucherReInvoices[0].getDataEntityType(),
                        Arrays.stream(voucherReInvoices).map(voucherInvoice -> voucherInvoice.get("id")).toArray());
                // 排除被其他凭证关联的以及手工来源的发票
                List<DynamicObject> voucherInvoiceObj = Arrays.stream(voucherReInvoices)
                        .filter(voucherInvoice -> !ORM.create().exists("eafc_voucher_invoice",
                                new QFilter[]{new QFilter("eafc_voucherid", "!=", id)
                                        , new QFilter("eafc_voucherid", "!=", 0L)
                                        , new QFilter("eafc_invoiceid", "=", voucherInvoice.get("eafc_invoiceid"))})
                                && !ORM.create().exists("eafc_invoice",
                                        new QFilter[] {
                                                new QFilter("id", "=", voucherInvoice.get("eafc_invoiceid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                delInvoiceIds.addAll(voucherInvoiceObj.stream().map(voucherInvoice -> voucherInvoice.get("eafc_invoiceid")).collect(Collectors.toList()));
            }
        }

        if (delInvoiceIds.size() > 0) {
            deleteInvoice(delInvoiceIds, delObjs, relBoxIds);
        }
    }

    private void deleteBillInvoiceRelation(List<Object> idList, List<DynamicObject> delObjs, List<Long> relBoxIds, Map<String, Object> paramMap) {
        List<Object> delInvoiceIds = Lists.newArrayList();
        // 获取关联的发票
        for (Object billId : idList) {
            DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                    "id,eafc_invoiceid,eafc_source_system", new QFilter[]{
                            new QFilter("eafc_billid", "=", billId),
                            new QFilter("eafc_invoiceid", "!=", 0L)});

            // 校验被关联的发票数据源是否一致
            DynamicObject[] billReInvoices = getReObjs(paramMap, billInvoices);

            if (billReInvoices.length > 0) {
                // Bill-level invoice links follow the same rule as voucher-level ones.
                DeleteServiceHelper.delete(billReInvoices[0].getDataEntityType(),
                        Arrays.stream(billReInvoices).map(billInvoice -> billInvoice.get("id")).toArray());
                // 排除被其他业务单据关联的以及手工来源的发票
                List<DynamicObject> billInvoiceObj = Arrays.stream(billReInvoices)
                        .filter(billInvoice -> !ORM.create().exists("eafc_bill_invoice",
                                new QFilter[]{new QFilter("eafc_billid", "!=", billId)
                                        , new QFilter("eafc_billid", "!=", 0L)
                                        , new QFilter("eafc_invoiceid", "=", billInvoice.get("eafc_invoiceid"))})
                                && !ORM.create().exists("eafc_invoice",
                                        new QFilter[] {
                                                new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))
                                                , new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)
                                        })
                        ).collect(Collectors.toList());
                delInvoiceIds.addAll(billInvoiceObj.stream().map(billInvoice -> billInvoice.get("eafc_invoiceid")).collect(Collectors.toList()));
            }
        }

        if (delInvoiceIds.size() > 0) {
            deleteInvoice(delInvoiceIds, delObjs, relBoxIds);
        }
    }

    /**
     * Rows are unlinked by setting key to 0, not deleted. The loads in this class filter on id !=
     * 0, so zeroed rows drop out of later lookups. Only rows whose source matches dataSource are
     * changed.
     */
    private void softDeleteBillRelation(String entityName, String key, Object[] values, Map<String, Object> paramMap) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName,
                key + ",eafc_source_system", new QFilter[]{
                        new QFilter(key, "in", values)
                });
        DynamicObject[] reDynamicObjects = getReObjs(paramMap, dynamicObjects);
        if (reDynamicObjects.length > 0) {
            Arrays.stream(reDynamicObjects).forEach(
                    dynamicObject -> dynamicObject.set(key, 0L)
            );
            SaveServiceHelper.update(reDynamicObjects);
        }
    }

    /**
     * Callers pass a non-empty id list. Each invoice's box id is recorded before the inside delete
     * so the box can be updated afterwards. delObjs gets the objects as loaded here.
     */
    private void deleteInvoice(List<Object> delInvoiceIds, List<DynamicObject> delObjs, List<Long> relBoxIds) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                EafcUtil.getAllFieldSql("eafc_invoice"), new QFilter[] {
                        new QFilter("id", "in", delInvoiceIds)
                }
        );

        Arrays.stream(invoices).forEach(invoice -> {
            JSONObject invoiceJson = new JSONObject();
            invoiceJson.put("invoiceNo", invoice.getString("invoice_no"));
            invoiceJson.put("invoiceCode", invoice.getString("invoice_code"));
            invoiceJson.put("invoiceType", InputInvoiceTypeEnum.getByCode(invoice.getLong("invoice_type.id")).getType());
            invoiceJson.put("serialNo", invoice.getString("serial_no"));
            // A box id of 0 means the invoice is not boxed and is not recorded.
            long eafcBox = invoice.getLong("eafc_box");
            if (eafcBox != 0L) {
                relBoxIds.add(eafcBox);
            }
            // 删除发票
            invoiceService.deleteInsideInvoice(invoiceJson);
        });

        delObjs.addAll(Arrays.asList(invoices));
        LOGGER.info("删除发票" + invoices.length + "条");
    }

    private void deleteBill(List<DynamicObject> billObjs, List<DynamicObject> delObjs, List<Object> attachmentInterIds, List<Long> relBoxIds) {
        // The copy is taken before the fields are cleared, so delObjs receives each record as it
        // was before deletion, not the blanked version.
        List<DynamicObject> copyBillObjs = DynamicObjectUtil.copy(billObjs, true);
        for (DynamicObject baseBillObj : billObjs) {
            BoxUtil.emptyBox(baseBillObj, relBoxIds);
            // Status "9" marks the record as deleted. The record is saved, not removed, with file
            // code, sign, volume info and attachments cleared.
            baseBillObj.set("eafc_data_stauts", "9");
            baseBillObj.set("eafc_file_code", "");
            baseBillObj.set("eafc_file_sign", "");
            // 清空案卷相关的字段
            VolumeUtil.clearFileVolumeInfo(baseBillObj);
            // 删除附件
            deleteEntry(baseBillObj, attachmentInterIds);
        }
        // Saving is skipped for an empty list, so no empty save call is made.
        if (billObjs.size() > 0) {
            VolumeUtil.syncBaseBillDataSave(billObjs.toArray(new DynamicObject[0]));
            delObjs.addAll(copyBillObjs);
        }
    }

    /**
     * The business config is read before the try, so a failure there propagates to the caller.
     * Failures inside the try are only logged, and the delete itself is not rolled back.
     */
    private void afterDelete(List<DynamicObject> billObjs) {
        BusinessTypeDto pzBusinessDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
        List<String> relationBusNums = pzBusinessDto.getRelationBusNums();
        try {
            Map<String, List<Long>> busDelMap = new HashMap<>();
            List<Long> voucherIds = new ArrayList<>();
            List<Long> billIds = new ArrayList<>();
            List<Long> bankIds = new ArrayList<>();
            List<Long> cusIds = new ArrayList<>();
            billObjs.forEach(dynamicObject -> {
                String number = dynamicObject.getString("eafc_business.number");
                // Business numbers with no entry in the entity map are grouped under a null key.
                // That group is skipped when serials are cleared.
                String entityId = (String) EafcCollectConstant.getEntityMap().get(number);
                List<Long> delSerialList = busDelMap.computeIfAbsent(entityId, k -> new ArrayList<>());
                long id = dynamicObject.getLong("id");
                delSerialList.add(id);
                // "HD" records count as bank receipts, "DY" as bills, and any relation number of
                // "PZ" as custom records. Other numbers only get their serials cleared.
                if ("HD".equals(number)) {
                    bankIds.add(id);
                } else if ("DY".equals(number)) {
                    billIds.add(id);
                } else if (relationBusNums.contains(number)) {
                    cusIds.add(id);
                }
            });

            ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(), cusIds);

            // 清空对应流水
            SerialHelper serialHelper = new SerialHelper(null);
            if (!busDelMap.isEmpty()) {
                busDelMap.forEach((k, v) -> {
                    // A blank entity id or an empty id list has nothing to clear.
                    if (StringUtil.isNotBlank(k) && !v.isEmpty()) {
                        serialHelper.delSerial(k, v);
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.error("删除流水号失败", e);
        }
    }

    /**
     * A null object or a box id of 0 is a no-op. Otherwise the box link is cleared, box status is
     * reset to "1", and the old box id is recorded for the caller.
     */
    private void emptyBox(DynamicObject billObj, List<Long> relBoxIds) {
        if (billObj == null) return;
        long boxId = billObj.getLong("eafc_box");
        if (boxId != 0L) {
            billObj.set("eafc_box", 0L);
            billObj.set("eafc_box_no", "");
            billObj.set("eafc_box_status", "1");
            relBoxIds.add(boxId);
        }
    }

    /**
     * 更新案卷信息
     * @param volumeIds 删除的卷内文件对应的案卷id集合
     */
    public void updateVolumeStatus(Set<Long> volumeIds) {
        if (!volumeIds.isEmpty()) {
            VolumeServiceImpl service = new VolumeServiceImpl();
            service.updateVolumeInfo(volumeIds.stream()
                    .filter(item -> item != 0L).collect(Collectors.toList()));
        }
    }

    @Override
    public String testServiceConnect(String baseInfo) {
        LOGGER.info("testServiceConnect 接收: " + baseInfo);
        String outStr = baseInfo + ": service is Connectting";
        String uuidStr = UUID.randomUuid();
        outStr += ",UUID:" + uuidStr;
        return outStr;
    }

    private void deleteArchiveNumKey(Map<String, Object> paramMap, String businessType) {
        // 删除缓存
        StringBuilder archiveNumKey = new StringBuilder();
        // The key has the form orgId:bookType:period:businessType, for example 100:2:7:PZ. A
        // missing map entry is appended as "null", so it must match how the key was written.
        archiveNumKey.append(paramMap.get("orgId")).append(":")
                .append(paramMap.get("bookType")).append(":")
                .append(paramMap.get("period")).append(":")
                .append(businessType);
        CACHE.remove(archiveNumKey.toString());
    }
}
