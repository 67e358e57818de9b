/*
 * Builds and maintains the link graph between archived records: vouchers (PZ) point to bills (DY),
 * bank receipts (HD), invoices (FP) and custom business data, and bills point to invoices.
 * buildTree reads the relation tables with children(), optionally batch-loads each node's query
 * row, and emits a flat list of ArcBaseDto nodes tied together by uuid/parentId.
 * getArchiveRelVoucherIds and getRelDirectParent walk the same tables upward with parents().
 * syncVoucherRelStatus uses both directions to recompute the eafc_isrel_voucher flag on base bills
 * and invoices. Every method is static, and no state is kept between calls.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 业务关联关系：凭证(PZ) -> 单据(DY)/银行回单(HD)/发票(FP)/自定义业务，单据(DY) -> 发票(FP)。
 * 关系表：eafc_voucher_bill、eafc_voucher_bank_receipt、eafc_voucher_invoice、eafc_bill_invoice、fpy_business_relation。
 */
public class BusRelationHelper {

    /**
     * Business-type codes used to choose which relation tables are read, which DTO subclass newDto
     * creates and which fallback caption text returns.
     */
    public static final String PZ = "PZ";

    public static final String DY = "DY";

    public static final String HD = "HD";

    public static final String FP = "FP";

    /**
     * 查询对象（树节点展示用）的字段
     */
    private static final String BASE_QUERY_FIELDS = "id,eafc_arcorg.name,eafc_arcorg.number,eafc_book_type.name,eafc_book_type.number,"
            + "eafc_volume_serial_no,eafc_file_code,eafc_file_sign,eafc_period,eafc_period_new,eafc_storage_period,eafc_encrypt_type,"
            + "eafc_entity_status,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_open_log,eafc_source_system,eafc_business.number,"
            + "eafc_business.name,eafc_data_stauts";

    /**
     * Unlike BASE_QUERY_FIELDS, this list has no eafc_business.name, so invoice rows can never
     * supply a business name to text.
     */
    private static final String INVOICE_QUERY_FIELDS = "id,eafc_arcorg.name,eafc_arcorg.number,eafc_book_type.name,eafc_book_type.number,"
            + "eafc_file_code,eafc_file_sign,eafc_entity_status,eafc_source_system,eafc_data_stauts";

    private BusRelationHelper() {
    }

    /**
     * 以 ids（业务类型 busNum）为根构建关联树
     *
     * @param light       true 时不加载节点的查询对象
     * @param withCustom  是否包含自定义业务关联
     */
    public static ArcCollectionDataDto getArcCollectionData(List<Long> ids, String busNum, boolean light, boolean withCustom) {
        // A null list becomes empty, and buildTree then returns an empty ArcCollectionDataDto
        // without querying anything.
        return buildTree(new ArrayList<Object>(ids == null ? new ArrayList<>() : ids), busNum, light, withCustom,
                (type, nodeIds) -> queryObjects(type, nodeIds));
    }

    /**
     * 与 getArcCollectionData 相同，id 为任意类型
     */
    public static ArcCollectionDataDto getArcCollectionDataBatchView(List<Object> ids, String busNum, boolean light, boolean withCustom) {
        return buildTree(ids, busNum, light, withCustom, (type, nodeIds) -> queryObjects(type, nodeIds));
    }

    /**
     * 归档历史的关联树（查询对象由调用方按批次加载）
     */
    public static ArcCollectionDataDto buildHistoryTree(List<Object> ids, String busNum, boolean light,
                                                        BiFunction<String, Collection<Long>, Map<Long, DynamicObject>> queryLoader) {
        // Custom relations are always included here. Only light and the caller's loader decide how
        // node rows are fetched.
        return buildTree(ids, busNum, light, true, queryLoader);
    }

    /**
     * 节点当前数据的查询对象：type 为 BASE（基础单据）或 FP（发票），moreFields 追加在查询字段之后
     */
    public static Map<Long, DynamicObject> loadQueryObjects(String type, Collection<Long> ids, String moreFields) {
        // moreFields is concatenated directly after the fixed field list, so a non-empty value
        // must start with its own comma, for example ",eafc_remark".
        return queryObjects(type, ids, moreFields);
    }

    /**
     * 构建关联树；queryLoader 按业务类型与 id 加载节点的查询对象
     */
    static ArcCollectionDataDto buildTree(List<Object> ids, String busNum, boolean light, boolean withCustom,
                                          BiFunction<String, Collection<Long>, Map<Long, DynamicObject>> queryLoader) {
        ArcCollectionDataDto dataDto = new ArcCollectionDataDto();
        // Roots are converted to Long once. An empty result returns an empty tree before any
        // relation query runs.
        List<Long> rootIds = CollectionUtil.convertToLongList(ids);
        if (rootIds.isEmpty()) {
            return dataDto;
        }
        // One counter serves the whole tree, so uuids stay unique across all roots. For example,
        // two voucher roots, each with one bill carrying one invoice, get uuids 1, 2, 3 for the
        // first root's chain and 4, 5, 6 for the second.
        AtomicLong uuid = new AtomicLong(0);
        Map<Long, List<Long>> bills = new HashMap<>();
        Map<Long, List<Long>> banks = new HashMap<>();
        Map<Long, List<Long>> invoices = new HashMap<>();
        Map<Long, List<Long>> billInvoices = new HashMap<>();
        Map<Long, List<Object[]>> customs = new HashMap<>();
        // Only voucher roots read the three voucher tables. A bill root reads only its own
        // invoices, and HD/FP roots get no standard children.
        if (PZ.equals(busNum)) {
            bills = children("eafc_voucher_bill", "eafc_voucherid", "eafc_billid", rootIds);
            banks = children("eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid", rootIds);
            invoices = children("eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid", rootIds);
            Set<Long> allBills = new LinkedHashSet<>();
            bills.values().forEach(allBills::addAll);
            // Bill-to-invoice links form the second level under a voucher. They are fetched in one
            // query for the bills of all roots together, not once per root.
            billInvoices = children("eafc_bill_invoice", "eafc_billid", "eafc_invoiceid", allBills);
        } else if (DY.equals(busNum)) {
            billInvoices = children("eafc_bill_invoice", "eafc_billid", "eafc_invoiceid", rootIds);
        }
        // Invoice and bank-receipt roots never get custom children. For the other types, each row
        // is stored as [child id, child business code] under its parent id.
        if (withCustom && !FP.equals(busNum) && !HD.equals(busNum)) {
            for (DynamicObject row : QueryServiceHelper.query("fpy_business_relation", "fpy_parent_pk,fpy_child_pk,fpy_child_busnum",
                    new QFilter[]{new QFilter("fpy_parent_pk", "in", rootIds), new QFilter("fpy_parent_busnum", "=", busNum)})) {
                customs.computeIfAbsent(row.getLong("fpy_parent_pk"), k -> new ArrayList<>())
                        .add(new Object[]{row.getLong("fpy_child_pk"), row.getString("fpy_child_busnum")});
            }
        }
        Map<Long, DynamicObject> baseObjs = new HashMap<>();
        Map<Long, DynamicObject> invoiceObjs = new HashMap<>();
        // In light mode both maps stay empty, so every node gets a null query object and text
        // falls back to the caption for its type.
        if (!light) {
            Set<Long> baseIds = new LinkedHashSet<>();
            Set<Long> invoiceIds = new LinkedHashSet<>();
            // Roots are loaded from the invoice entity only when they are invoices. Voucher, bill
            // and custom roots all come from eafc_base_bill.
            if (FP.equals(busNum)) {
                invoiceIds.addAll(rootIds);
            } else {
                baseIds.addAll(rootIds);
            }
            bills.values().forEach(baseIds::addAll);
            banks.values().forEach(baseIds::addAll);
            customs.values().forEach(list -> list.forEach(item -> baseIds.add((Long) item[0])));
            invoices.values().forEach(invoiceIds::addAll);
            billInvoices.values().forEach(invoiceIds::addAll);
            // Two batched loads cover every node in the tree: bills, bank receipts, custom
            // children and non-invoice roots go through BASE, and all invoices go through FP.
            baseObjs = queryLoader.apply("BASE", baseIds);
            invoiceObjs = queryLoader.apply(FP, invoiceIds);
        }
        for (Long rootId : rootIds) {
            DynamicObject rootObj = FP.equals(busNum) ? invoiceObjs.get(rootId) : baseObjs.get(rootId);
            // Roots always carry parentId "0". Children receive the root's uuid as their parent.
            ArcBaseDto root = newDto(busNum, rootId, "0", String.valueOf(uuid.incrementAndGet()), rootObj);
            dataDto.addBaseDto(root);
            // The bills map is filled only for voucher roots. Other root types skip this loop and
            // the invoice nodes nested under bills.
            List<Long> rootBills = PZ.equals(busNum) ? bills.getOrDefault(rootId, new ArrayList<>()) : new ArrayList<>();
            for (Long billId : rootBills) {
                ArcBaseDto bill = newDto(DY, billId, root.getUuid(), String.valueOf(uuid.incrementAndGet()), baseObjs.get(billId));
                dataDto.addBaseDto(bill);
                for (Long invoiceId : billInvoices.getOrDefault(billId, new ArrayList<>())) {
                    dataDto.addBaseDto(newDto(FP, invoiceId, bill.getUuid(), String.valueOf(uuid.incrementAndGet()), invoiceObjs.get(invoiceId)));
                }
            }
            // A bill root hangs its invoices directly under itself. Under a voucher root, the same
            // invoices appear one level lower, beneath each bill.
            if (DY.equals(busNum)) {
                for (Long invoiceId : billInvoices.getOrDefault(rootId, new ArrayList<>())) {
                    dataDto.addBaseDto(newDto(FP, invoiceId, root.getUuid(), String.valueOf(uuid.incrementAndGet()), invoiceObjs.get(invoiceId)));
                }
            }
            // The banks and invoices maps are empty unless the root is a voucher, so for other
            // root types these two loops add nothing.
            for (Long bankId : banks.getOrDefault(rootId, new ArrayList<>())) {
                dataDto.addBaseDto(newDto(HD, bankId, root.getUuid(), String.valueOf(uuid.incrementAndGet()), baseObjs.get(bankId)));
            }
            for (Long invoiceId : invoices.getOrDefault(rootId, new ArrayList<>())) {
                dataDto.addBaseDto(newDto(FP, invoiceId, root.getUuid(), String.valueOf(uuid.incrementAndGet()), invoiceObjs.get(invoiceId)));
            }
            // The node type comes from the relation row's fpy_child_busnum, so newDto builds a
            // plain ArcBaseDto unless that code is one of the four known types.
            for (Object[] custom : customs.getOrDefault(rootId, new ArrayList<>())) {
                dataDto.addBaseDto(newDto((String) custom[1], (Long) custom[0], root.getUuid(), String.valueOf(uuid.incrementAndGet()),
                        baseObjs.get((Long) custom[0])));
            }
        }
        return dataDto;
    }

    /**
     * 与这些单据、回单、发票、自定义业务数据关联的凭证 id
     */
    public static Set<Long> getArchiveRelVoucherIds(Collection<?> billIds, Collection<?> bankIds, Collection<?> invoiceIds, Collection<?> cusIds) {
        // Collects vouchers linked to any of the given records. Insertion order is kept and
        // duplicates are dropped, so a voucher reached through several routes appears once.
        Set<Long> voucherIds = new LinkedHashSet<>();
        parents("eafc_voucher_bill", "eafc_voucherid", "eafc_billid", CollectionUtil.convertToLongList(billIds), voucherIds);
        parents("eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid", CollectionUtil.convertToLongList(bankIds), voucherIds);
        List<Long> invoices = CollectionUtil.convertToLongList(invoiceIds);
        parents("eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid", invoices, voucherIds);
        // An invoice can reach a voucher in two steps, invoice to bill to voucher. The bills found
        // here are then looked up in eafc_voucher_bill like any other bill.
        if (!invoices.isEmpty()) {
            Set<Long> invoiceBills = new LinkedHashSet<>();
            parents("eafc_bill_invoice", "eafc_billid", "eafc_invoiceid", invoices, invoiceBills);
            parents("eafc_voucher_bill", "eafc_voucherid", "eafc_billid", new ArrayList<>(invoiceBills), voucherIds);
        }
        List<Long> cus = CollectionUtil.convertToLongList(cusIds);
        if (!cus.isEmpty()) {
            // Custom data only counts when its parent in fpy_business_relation is a voucher.
            for (DynamicObject row : QueryServiceHelper.query("fpy_business_relation", "fpy_parent_pk",
                    new QFilter[]{new QFilter("fpy_child_pk", "in", cus), new QFilter("fpy_parent_busnum", "=", PZ)})) {
                voucherIds.add(row.getLong("fpy_parent_pk"));
            }
        }
        return voucherIds;
    }

    /**
     * 自定义业务数据的直接上级（上级业务类型为 busNum）
     */
    public static List<ArcBaseDto> getRelDirectParent(List<Long> ids, String busNum) {
        Set<Long> parentIds = new LinkedHashSet<>();
        // A null or empty id list skips the query, and packageBaseDtoById then returns an empty
        // list.
        if (ids != null && !ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("fpy_business_relation", "fpy_parent_pk",
                    new QFilter[]{new QFilter("fpy_child_pk", "in", ids), new QFilter("fpy_parent_busnum", "=", busNum)})) {
                parentIds.add(row.getLong("fpy_parent_pk"));
            }
        }
        return packageBaseDtoById(busNum, new ArrayList<>(parentIds));
    }

    /**
     * 按 id 包装成关联节点（各为根节点，带查询对象）
     */
    public static List<ArcBaseDto> packageBaseDtoById(String busNum, List<?> ids) {
        List<ArcBaseDto> list = new ArrayList<>();
        List<Long> longIds = CollectionUtil.convertToLongList(ids);
        if (longIds.isEmpty()) {
            return list;
        }
        // Invoice ids are loaded from eafc_invoice, and every other business type from
        // eafc_base_bill.
        Map<Long, DynamicObject> objs = queryObjects(FP.equals(busNum) ? FP : "BASE", longIds);
        // Numbering restarts at 1 on each call, and every node is a root ("0"), so uuids are
        // unique only within the returned list.
        long uuid = 0;
        for (Long id : longIds) {
            list.add(newDto(busNum, id, "0", String.valueOf(++uuid), objs.get(id)));
        }
        return list;
    }

    /**
     * 重算关联状态：单据、回单、发票、自定义业务数据是否仍关联凭证（eafc_isrel_voucher）；凭证节点则重算其当前关联的数据
     */
    public static void syncVoucherRelStatus(List<ArcBaseDto> baseDtoList) {
        if (baseDtoList == null || baseDtoList.isEmpty()) {
            return;
        }
        Set<Long> baseIds = new LinkedHashSet<>();
        Set<Long> invoiceIds = new LinkedHashSet<>();
        List<Long> voucherIds = new ArrayList<>();
        // Null entries and entries without an id are skipped. Each DTO is sorted by its business
        // type into vouchers, invoices, or everything else treated as base bills.
        for (ArcBaseDto dto : baseDtoList) {
            if (dto == null || dto.getId() == null) {
                continue;
            }
            if (PZ.equals(dto.getBusinessType())) {
                voucherIds.add(dto.getId());
            } else if (FP.equals(dto.getBusinessType())) {
                invoiceIds.add(dto.getId());
            } else {
                baseIds.add(dto.getId());
            }
        }
        // A voucher's own flag is not recomputed. Instead, every record it currently links to,
        // whether bill, bank receipt, invoice or custom child, is added to the sets rechecked
        // below.
        if (!voucherIds.isEmpty()) {
            children("eafc_voucher_bill", "eafc_voucherid", "eafc_billid", voucherIds).values().forEach(baseIds::addAll);
            children("eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid", voucherIds).values().forEach(baseIds::addAll);
            children("eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid", voucherIds).values().forEach(invoiceIds::addAll);
            for (DynamicObject row : QueryServiceHelper.query("fpy_business_relation", "fpy_child_pk",
                    new QFilter[]{new QFilter("fpy_parent_pk", "in", voucherIds), new QFilter("fpy_parent_busnum", "=", PZ)})) {
                baseIds.add(row.getLong("fpy_child_pk"));
            }
        }
        if (!baseIds.isEmpty()) {
            Set<Long> related = new LinkedHashSet<>();
            List<Long> ids = new ArrayList<>(baseIds);
            // Passing the same field as both parent and child makes parents collect those ids that
            // still appear in the relation table at all. This is the "still linked to some
            // voucher" test for bills and bank receipts.
            parents("eafc_voucher_bill", "eafc_billid", "eafc_billid", ids, related);
            parents("eafc_voucher_bank_receipt", "eafc_bankreceiptid", "eafc_bankreceiptid", ids, related);
            for (DynamicObject row : QueryServiceHelper.query("fpy_business_relation", "fpy_child_pk",
                    new QFilter[]{new QFilter("fpy_child_pk", "in", ids), new QFilter("fpy_parent_busnum", "=", PZ)})) {
                related.add(row.getLong("fpy_child_pk"));
            }
            // Only rows whose flag differs from the recomputed value are collected. For example, a
            // bill that has lost its last voucher link moves from true to false, while unchanged
            // bills are left out.
            DynamicObject[] objs = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_isrel_voucher",
                    new QFilter[]{new QFilter("id", "in", ids)});
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject obj : objs) {
                boolean rel = related.contains(obj.getLong("id"));
                if (obj.getBoolean("eafc_isrel_voucher") != rel) {
                    obj.set("eafc_isrel_voucher", rel);
                    changed.add(obj);
                }
            }
            // Changed base bills are handed to VolumeUtil.syncBaseBillData, unlike invoices below,
            // which are saved directly.
            VolumeUtil.syncBaseBillData(changed);
        }
        if (!invoiceIds.isEmpty()) {
            List<Long> ids = new ArrayList<>(invoiceIds);
            Set<Long> related = new LinkedHashSet<>();
            parents("eafc_voucher_invoice", "eafc_invoiceid", "eafc_invoiceid", ids, related);
            // Maps each bill to the queried invoices it carries, so that a bill found to be linked
            // to a voucher can mark all of those invoices as related.
            Map<Long, List<Long>> invoiceBills = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("eafc_bill_invoice", "eafc_billid,eafc_invoiceid",
                    new QFilter[]{new QFilter("eafc_invoiceid", "in", ids)})) {
                invoiceBills.computeIfAbsent(row.getLong("eafc_billid"), k -> new ArrayList<>()).add(row.getLong("eafc_invoiceid"));
            }
            if (!invoiceBills.isEmpty()) {
                Set<Long> relBills = new LinkedHashSet<>();
                parents("eafc_voucher_bill", "eafc_billid", "eafc_billid", new ArrayList<>(invoiceBills.keySet()), relBills);
                // An invoice counts as related either directly through eafc_voucher_invoice or
                // through a bill that is itself on a voucher.
                relBills.forEach(billId -> related.addAll(invoiceBills.get(billId)));
            }
            DynamicObject[] objs = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_isrel_voucher",
                    new QFilter[]{new QFilter("id", "in", ids)});
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject obj : objs) {
                boolean rel = related.contains(obj.getLong("id"));
                if (obj.getBoolean("eafc_isrel_voucher") != rel) {
                    obj.set("eafc_isrel_voucher", rel);
                    changed.add(obj);
                }
            }
            // Saving happens only when at least one invoice flag actually changed.
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Reads one relation table downward. Each parent that has rows gets a list, and a parent whose
     * only child id is 0 still gets an empty list. Entry order follows the query result.
     */
    private static Map<Long, List<Long>> children(String entity, String parentField, String childField, Collection<Long> parentIds) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        if (parentIds == null || parentIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, parentField + "," + childField,
                new QFilter[]{new QFilter(parentField, "in", parentIds)})) {
            List<Long> list = map.computeIfAbsent(row.getLong(parentField), k -> new ArrayList<>());
            long child = row.getLong(childField);
            // A child id of 0 is treated as no link, and a child that repeats under the same
            // parent is added once.
            if (child != 0L && !list.contains(child)) {
                list.add(child);
            }
        }
        return map;
    }

    /**
     * Reads one relation table upward, adding every non-zero parent of the given children into the
     * caller's set. Results from several calls can therefore accumulate in one set.
     */
    private static void parents(String entity, String parentField, String childField, List<Long> childIds, Set<Long> result) {
        if (childIds == null || childIds.isEmpty()) {
            return;
        }
        // When both field names are the same, the field is selected once.
        String fields = parentField.equals(childField) ? parentField : parentField + "," + childField;
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter(childField, "in", childIds)})) {
            long parent = row.getLong(parentField);
            if (parent != 0L) {
                result.add(parent);
            }
        }
    }

    /**
     * 节点查询对象：BASE 为基础单据，FP 为发票
     */
    static Map<Long, DynamicObject> queryObjects(String type, Collection<Long> ids) {
        return queryObjects(type, ids, "");
    }

    /**
     * Returns query rows keyed by id. Ids with no row are simply absent, so callers get null for
     * them. Any type other than FP reads eafc_base_bill.
     */
    static Map<Long, DynamicObject> queryObjects(String type, Collection<Long> ids, String moreFields) {
        Map<Long, DynamicObject> map = new HashMap<>();
        if (ids == null || ids.isEmpty()) {
            return map;
        }
        String entity = FP.equals(type) ? "eafc_invoice" : "eafc_base_bill";
        String fields = (FP.equals(type) ? INVOICE_QUERY_FIELDS : BASE_QUERY_FIELDS) + moreFields;
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    /**
     * Only PZ, DY, HD and FP map to dedicated DTO subclasses. Any other code, such as a custom
     * business type, gets the base DTO with that code as its type.
     */
    static ArcBaseDto newDto(String busNum, Long id, String parentId, String uuid, DynamicObject queryObj) {
        ArcBaseDto dto;
        if (PZ.equals(busNum)) {
            dto = new ArcVoucherDto();
        } else if (DY.equals(busNum)) {
            dto = new ArcBillDto();
        } else if (HD.equals(busNum)) {
            dto = new ArcBankDto();
        } else if (FP.equals(busNum)) {
            dto = new ArcInvoiceDto();
        } else {
            dto = new ArcBaseDto();
        }
        dto.setId(id);
        dto.setParentId(parentId);
        dto.setUuid(uuid);
        dto.setBusinessType(busNum);
        dto.setQueryObj(queryObj);
        dto.setText(text(busNum, queryObj));
        return dto;
    }

    /**
     * Invoices are always captioned "发票". Other nodes prefer the business name from their query
     * row, then a fixed caption for their type, and finally the raw business code.
     */
    private static String text(String busNum, DynamicObject queryObj) {
        if (FP.equals(busNum)) {
            return "发票";
        }
        // The property check guards against rows loaded without eafc_business.name, such as rows
        // from the invoice field list or from a caller-supplied loader.
        if (queryObj != null && queryObj.getDataEntityType().getProperties().containsKey("eafc_business.name")) {
            String name = queryObj.getString("eafc_business.name");
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        if (PZ.equals(busNum)) {
            return "凭证";
        }
        if (DY.equals(busNum)) {
            return "单据";
        }
        if (HD.equals(busNum)) {
            return "银行回单";
        }
        return busNum;
    }
}
