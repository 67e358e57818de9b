/*
 * Helpers for the archive workflow that read and write platform entities through the query, load
 * and save service helpers. They cover receive-task progress and stop checks, resetting and
 * parsing four-property inspection results, snapshot logs for archive records, retention expiry,
 * duplicate checks, book-type allocation, and copying a voucher's file way onto linked documents.
 * The class holds no mutable state. updateFilesLog and updateVolumeLog both go through upsertLogs
 * and copySnapshot. updateVoucherFileWay fills one shared map by calling collectRelation once per
 * relation table, and only then applies it through updateFileWay.
 */
package kd.eafc.common.util.archive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 归档通用工具：任务进度、四性检测结果、归档记录日志、保管期限、文件方式等
 */
public class ArchiveUtil {

    private static final Log logger = LogFactory.getLog(ArchiveUtil.class);

    private static final String ARCHIVE_LOG = "eafc_archive_log";

    private static final String INSPECT_RESULT = "eafc_four_inspect_result";

    /**
     * The two snapshot log entities are keyed by billno plus eafc_pkid, the id of the volume or
     * file they describe; upsertLogs relies on that pair to find an existing row.
     */
    private static final String VOL_LOG = "eafc_arc_record_vol_log";

    private static final String BIL_LOG = "eafc_arc_record_bil_log";

    private static final String BASE_BILL = "eafc_base_bill";

    private ArchiveUtil() {
    }

    /**
     * 更新接收任务（eafc_archive_log）的进度与状态；status 为空时只更新进度
     *
     * @param pageList 未使用（保留的分页数据参数）
     */
    public static void taskUpdate(String progress, String status, String batchNo, Object pageList) {
        // A blank batch number returns before any query, so no task is touched.
        if (StringUtil.isBlank(batchNo)) {
            return;
        }
        // Every log row with this batch number is updated, not just the first one found.
        DynamicObject[] logs = BusinessDataServiceHelper.load(ARCHIVE_LOG, "id,eafc_batch_num,eafc_progress,eafc_status",
                new QFilter[]{new QFilter("eafc_batch_num", "=", batchNo)});
        if (logs.length == 0) {
            return;
        }
        for (DynamicObject log : logs) {
            // A blank progress or status leaves that field as it is; with both blank, the rows are
            // still saved unchanged.
            if (StringUtil.isNotBlank(progress)) {
                log.set("eafc_progress", progress);
            }
            if (StringUtil.isNotBlank(status)) {
                log.set("eafc_status", status);
            }
        }
        SaveServiceHelper.save(logs);
    }

    /**
     * 接收任务是否已被要求停止
     */
    public static boolean isStop(Object logId) {
        // A null id or an id of "0" means there is no task yet, so the method answers "not
        // stopped" without querying.
        if (logId == null || "0".equals(String.valueOf(logId))) {
            return false;
        }
        DynamicObject log = QueryServiceHelper.queryOne(ARCHIVE_LOG, "eafc_status", new QFilter[]{new QFilter("id", "=", logId)});
        // A missing task row also reads as not stopped; only status VAR_11 counts as a stop
        // request.
        return log != null && EafcArchiveLogConstant.Status.VAR_11.getValue().equals(log.getString("eafc_status"));
    }

    /**
     * 把批次内没有未通过明细的文档的检测结果重置为空（正常）；有未通过明细（eafc_inspect_detail）的文档保留其检测结果
     *
     * @param isArcOrg orgId 为档案组织（true）或业务组织（false）
     */
    public static void setDefaultInspectResult(String batchNo, Long orgId, boolean isArcOrg) {
        // eafc_inspect_detail equal to 0 selects documents that have no inspection detail record;
        // documents without a business type are left out.
        QFilter filter = new QFilter("eafc_batchnum", "=", batchNo).and("eafc_business", "is not null", null)
                .and("eafc_inspect_detail", "=", 0L);
        // A null or zero orgId drops the org condition, so the reset covers the whole batch.
        if (orgId != null && orgId != 0L) {
            filter.and(isArcOrg ? "eafc_arcorg" : "org", "=", orgId);
        }
        // A limit of -1 fetches every matching primary key at once; only the later loads are
        // paged.
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys(BASE_BILL, filter.toArray(), null, -1);
        // Loads run in pages of 5000 ids. For example, 12000 ids are handled as 0–4999, 5000–9999
        // and 10000–11999.
        int pageSize = 5000;
        for (int start = 0; start < fileIds.size(); start += pageSize) {
            List<Object> page = fileIds.subList(start, Math.min(start + pageSize, fileIds.size()));
            DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, "id,eafc_check_result,eafc_inspect_detail",
                    new QFilter[]{new QFilter("id", "in", page)});
            for (DynamicObject file : files) {
                file.set("eafc_check_result", "");
            }
            // Each page is handed to VolumeUtil.syncBaseBillData rather than
            // SaveServiceHelper.save.
            VolumeUtil.syncBaseBillData(files);
        }
    }

    /**
     * 四性检测明细 -> 各维度检测项结果（realInspect、completeInspect、usableInspect、safeInspect）
     */
    public static Map<String, List<InspectResult>> getInspectResult(Long inspectDetailId) {
        // The caller always gets a map back; it is empty for a null or zero id or a missing row,
        // and otherwise holds exactly the four dimension keys.
        Map<String, List<InspectResult>> result = new HashMap<>(4);
        if (inspectDetailId == null || inspectDetailId == 0L) {
            return result;
        }
        // The four tag fields are read through the eafc_inspect_detail reference, and the row is
        // chosen by that referenced record's id.
        String prefix = "eafc_inspect_detail.";
        DynamicObject row = QueryServiceHelper.queryOne(INSPECT_RESULT,
                prefix + "eafc_real_check_detail_tag as real_tag," + prefix + "eafc_complete_detail_tag as complete_tag,"
                        + prefix + "eafc_usable_check_detail_tag as usable_tag," + prefix + "eafc_safe_check_detail_tag as safe_tag",
                new QFilter[]{new QFilter(prefix + "id", "=", inspectDetailId)});
        if (row == null) {
            return result;
        }
        // A blank tag gives an empty list, so each key is present even when a dimension has no
        // results.
        result.put("realInspect", parseInspectResults(row.getString("real_tag")));
        result.put("completeInspect", parseInspectResults(row.getString("complete_tag")));
        result.put("usableInspect", parseInspectResults(row.getString("usable_tag")));
        result.put("safeInspect", parseInspectResults(row.getString("safe_tag")));
        return result;
    }

    private static List<InspectResult> parseInspectResults(String json) {
        List<InspectResult> list = new ArrayList<>();
        if (StringUtil.isBlank(json)) {
            return list;
        }
        // The JSON must be an array of objects. Each object's optional "detail" array is copied
        // element by element, and a missing one becomes an empty list.
        JSONArray array = JSON.parseArray(json);
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            List<JSONObject> details = new ArrayList<>();
            JSONArray detailArray = item.getJSONArray("detail");
            if (detailArray != null) {
                for (int j = 0; j < detailArray.size(); j++) {
                    details.add(detailArray.getJSONObject(j));
                }
            }
            // The id and name accept several alternative keys. "level" and "access" come back as 0
            // and false when they are absent.
            list.add(new InspectResult(first(item, "inspectItemId", "inspectId", "itemId", "id"),
                    first(item, "itemName", "inspectItemName", "inspectItem", "name"),
                    item.getIntValue("level"), item.getBooleanValue("access"), item.getString("reason"), details));
        }
        return list;
    }

    /**
     * The first listed key that is present wins, even if its value is null; that null is returned
     * and the later keys are not tried.
     */
    private static String first(JSONObject obj, String... keys) {
        for (String key : keys) {
            if (obj.containsKey(key)) {
                return obj.getString(key);
            }
        }
        return null;
    }

    /**
     * 到期时间：归档日期加保管期限（1：10 年，2：30 年）；其他（永久等）返回 null
     */
    public static Date getExpireTimeByStoragePeriod(Date recordDate, String storagePeriod) {
        int years;
        // Only codes "1" and "2" have a finite term; any other code, including null, gives a null
        // expiry.
        if ("1".equals(storagePeriod)) {
            years = 10;
        } else if ("2".equals(storagePeriod)) {
            years = 30;
        } else {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // A null record date counts from the current time.
        calendar.setTime(recordDate == null ? new Date() : recordDate);
        // Calendar.add keeps the day of month where it can and moves to the last valid day
        // otherwise, for example when the start is a leap day.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    /**
     * 同实体下是否已有业务类型、组织、账簿类型、档案编码都相同的有效（非删除）数据（排除自身）
     */
    public static boolean checkBusinessRepeat(DynamicObject archiveObj, Object pk) {
        if (archiveObj == null) {
            return false;
        }
        // The entity name comes from the object itself, so duplicates are only searched within the
        // same entity.
        String entity = archiveObj.getDataEntityType().getName();
        List<QFilter> filters = new ArrayList<>();
        boolean hasKey = false;
        // A key is used only if this entity defines it, so each entity is compared on the subset
        // of these fields it has.
        for (String key : new String[]{"eafc_business", "eafc_arcorg", "org", "eafc_book_type", "eafc_file_code"}) {
            if (archiveObj.getDataEntityType().getProperties().containsKey(key)) {
                Object value = archiveObj.get(key);
                // Reference fields are compared by their primary key value.
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                // An empty file code means there is nothing to duplicate, so the result is false.
                // Other empty keys are simply left out, which widens the match; with org empty,
                // for example, business plus file code decide.
                if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                    if ("eafc_file_code".equals(key)) {
                        return false;
                    }
                    continue;
                }
                filters.add(new QFilter(key, "=", value));
                // hasKey turns true only when a file-code condition was actually added.
                hasKey = hasKey || "eafc_file_code".equals(key);
            }
        }
        // An entity without eafc_file_code is never reported as a duplicate.
        if (!hasKey) {
            return false;
        }
        // Rows whose eafc_data_stauts is "9" are excluded, so deleted data does not count.
        if (archiveObj.getDataEntityType().getProperties().containsKey("eafc_data_stauts")) {
            filters.add(new QFilter("eafc_data_stauts", "!=", "9"));
        }
        // Passing the record's own pk keeps it from matching itself; a null pk, as for an unsaved
        // record, compares against all rows.
        if (pk != null) {
            filters.add(new QFilter("id", "!=", pk));
        }
        return QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]));
    }

    /**
     * 档案馆藏：保证账簿类型分配给了该组织对应的档案组织
     */
    public static void createBookManager(DynamicObject org, DynamicObject bookType) {
        if (org == null || bookType == null) {
            return;
        }
        // An org that is already an eafc_arc_org is used as is; any other org is mapped to its
        // archive org through PageUtils.getArcorgByOrg.
        DynamicObject arcOrg = "eafc_arc_org".equals(org.getDataEntityType().getName()) ? org : PageUtils.getArcorgByOrg(org.getLong("id"));
        if (arcOrg == null) {
            return;
        }
        // The book type is reloaded in full so that its eafc_allocate_org entries are available to
        // check and extend.
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookType.getPkValue(), "eafc_book_type");
        if (book == null) {
            return;
        }
        DynamicObjectCollection allocations = book.getDynamicObjectCollection("eafc_allocate_org");
        // Allocations are matched by archive-org id; if one already exists, nothing is saved.
        for (DynamicObject allocation : allocations) {
            DynamicObject allocated = allocation.getDynamicObject("eafc_arcorg");
            if (allocated != null && allocated.getLong("id") == arcOrg.getLong("id")) {
                return;
            }
        }
        // Exactly one allocation row is added, followed by a single save of the book type.
        allocations.addNew().set("eafc_arcorg", arcOrg);
        SaveServiceHelper.save(new DynamicObject[]{book});
    }

    /**
     * 档案组织 id -> 全宗号（启用的全宗设置）
     */
    public static Map<Object, Object> getAllArchiveOrg() {
        Map<Object, Object> result = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("eafc_general_archive_base", "number,eafc_org",
                new QFilter[]{new QFilter("enable", "=", "1")});
        for (DynamicObject row : rows) {
            // Keys are Long org ids. If two enabled rows share an org, the later row's number
            // overwrites the earlier one.
            result.put(row.getLong("eafc_org"), row.getString("number"));
        }
        return result;
    }

    /**
     * 业务类型编码 -> 业务类型 id；numbers 为空时取全部
     */
    public static Map<String, Long> getBusinessNumMap(Collection<String> numbers) {
        Map<String, Long> result = new HashMap<>();
        // An empty filter array queries every business type.
        QFilter[] filters = numbers == null || numbers.isEmpty() ? new QFilter[0]
                : new QFilter[]{new QFilter("number", "in", numbers)};
        for (DynamicObject row : QueryServiceHelper.query("eafc_business_type", "id,number", filters)) {
            result.put(row.getString("number"), row.getLong("id"));
        }
        return result;
    }

    /**
     * 归档记录（文件维度）的文件日志：按 billNo + 文件 id 新增或更新状态，新增时保存文件当时的信息
     */
    public static void updateFilesLog(String billNo, List<Long> fileIds, String status) {
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }
        // All fields are loaded so that copySnapshot can fill every matching log column.
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL), new QFilter[]{new QFilter("id", "in", fileIds)});
        // These two log columns take their values from differently named file fields: eafc_code
        // from eafc_file_code, and eafc_rel_volume_id from eafc_volume_relationid.
        Map<String, String> mapping = new HashMap<>();
        mapping.put("eafc_code", "eafc_file_code");
        mapping.put("eafc_rel_volume_id", "eafc_volume_relationid");
        upsertLogs(BIL_LOG, billNo, files, status, mapping);
    }

    /**
     * 归档记录（案卷维度）的案卷日志：按 billNo + 案卷 id 新增或更新状态，新增时保存案卷当时的信息
     */
    public static void updateVolumeLog(String billNo, List<Long> volumeIds, String status) {
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"), new QFilter[]{new QFilter("id", "in", volumeIds)});
        // Volumes pass an empty mapping, so only same-name and eafc_eafc_ matches are copied.
        upsertLogs(VOL_LOG, billNo, volumes, status, new HashMap<>());
    }

    private static void upsertLogs(String logEntity, String billNo, DynamicObject[] sources, String status, Map<String, String> mapping) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject source : sources) {
            ids.add(source.getLong("id"));
        }
        // Existing logs are looked up by this billNo plus the source ids. If several logs share a
        // pkid, the last one loaded is the one updated.
        DynamicObject[] existLogs = BusinessDataServiceHelper.load(logEntity, EafcUtil.getAllFieldSql(logEntity),
                new QFilter[]{new QFilter("billno", "=", billNo), new QFilter("eafc_pkid", "in", ids)});
        Map<Long, DynamicObject> existMap = new HashMap<>();
        for (DynamicObject log : existLogs) {
            existMap.put(log.getLong("eafc_pkid"), log);
        }
        List<DynamicObject> saveList = new ArrayList<>();
        for (DynamicObject source : sources) {
            DynamicObject log = existMap.get(source.getLong("id"));
            // Only a new log gets the snapshot, billno, pkid and creation time. An existing log
            // keeps its original snapshot, and only its status changes.
            if (log == null) {
                log = BusinessDataServiceHelper.newDynamicObject(logEntity);
                copySnapshot(source, log, mapping);
                log.set("billno", billNo);
                log.set("eafc_pkid", source.getLong("id"));
                log.set("createtime", new Date());
            }
            log.set("eafc_status", status);
            saveList.add(log);
        }
        // All new and updated logs are written in one save call.
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 把源对象中与日志同名的字段（或 eafc_eafc_xxx -> eafc_xxx、mapping 中指定的字段）复制到日志
     */
    private static void copySnapshot(DynamicObject source, DynamicObject log, Map<String, String> mapping) {
        // These fields belong to the log itself or are set by upsertLogs, so they are never
        // overwritten from the source.
        Set<String> skip = new LinkedHashSet<>();
        skip.add("id");
        skip.add("billno");
        skip.add("billstatus");
        skip.add("eafc_status");
        for (IDataEntityProperty property : log.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Entry (collection) properties are not copied.
            if (skip.contains(name) || property instanceof kd.bos.entity.property.EntryProp) {
                continue;
            }
            // Name resolution has a set order: the mapping first, then the same name, then the
            // eafc_eafc_ form. For example, log field eafc_period falls back to source
            // eafc_eafc_period when the source has no eafc_period.
            String sourceName = mapping.get(name);
            if (sourceName == null) {
                if (source.getDynamicObjectType().getProperties().containsKey(name)) {
                    sourceName = name;
                } else if (name.startsWith("eafc_") && source.getDynamicObjectType().getProperties().containsKey("eafc_eafc_" + name.substring(5))) {
                    sourceName = "eafc_eafc_" + name.substring(5);
                }
            }
            // A mapped source name that the source entity lacks is skipped rather than read.
            if (sourceName != null && source.getDynamicObjectType().getProperties().containsKey(sourceName)) {
                Object value = source.get(sourceName);
                // Collection values are skipped; scalar and reference values are copied as they
                // are.
                if (!(value instanceof DynamicObjectCollection)) {
                    log.set(name, value);
                }
            }
        }
    }

    /**
     * 关联单据（账/回单/发票/自定义业务）的文件方式与其凭证保持一致；凭证的关联单据从关联关系中补齐
     */
    public static void updateVoucherFileWay(List<Long> voucherIds, List<?> billIds, List<?> bankIds, List<?> invoiceIds, List<?> cusIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        // A voucher whose file way is blank adds nothing here, so its linked documents are left
        // unchanged.
        Map<Long, String> voucherWay = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(BASE_BILL, "id,eafc_file_way", new QFilter[]{new QFilter("id", "in", voucherIds)})) {
            voucherWay.put(row.getLong("id"), row.getString("eafc_file_way"));
        }
        Map<Long, String> relWay = new HashMap<>();
        // All four relation tables write into the same map. If a child is linked to several
        // vouchers, the last row processed decides its way.
        collectRelation("eafc_voucher_bill", "eafc_voucherid", "eafc_billid", voucherIds, voucherWay, relWay);
        collectRelation("eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid", voucherIds, voucherWay, relWay);
        collectRelation("eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid", voucherIds, voucherWay, relWay);
        collectRelation("fpy_business_relation", "fpy_parent_pk", "fpy_child_pk", voucherIds, voucherWay, relWay);
        // When bill, bank and custom ids are all empty, every related child is a candidate for the
        // base-bill update; otherwise only the listed ids are.
        Set<Long> given = new LinkedHashSet<>();
        given.addAll(CollectionUtil.convertToLongList(billIds));
        given.addAll(CollectionUtil.convertToLongList(bankIds));
        given.addAll(CollectionUtil.convertToLongList(cusIds));
        updateFileWay(BASE_BILL, relWay, given);
        // Invoices are updated in eafc_invoice with their own id filter. The load only finds ids
        // that exist in that entity, so the shared map works for both calls.
        updateFileWay("eafc_invoice", relWay, new LinkedHashSet<>(CollectionUtil.convertToLongList(invoiceIds)));
    }

    private static void collectRelation(String entity, String parentField, String childField, List<Long> voucherIds,
                                        Map<Long, String> voucherWay, Map<Long, String> relWay) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, parentField + "," + childField,
                new QFilter[]{new QFilter(parentField, "in", voucherIds)});
        for (DynamicObject row : rows) {
            // Children of vouchers with a blank file way are not recorded.
            String way = voucherWay.get(row.getLong(parentField));
            if (StringUtil.isNotBlank(way)) {
                relWay.put(row.getLong(childField), way);
            }
        }
    }

    private static void updateFileWay(String entity, Map<Long, String> relWay, Set<Long> onlyIds) {
        Set<Long> ids = new LinkedHashSet<>(relWay.keySet());
        // A non-empty id filter narrows the related ids; an empty intersection ends the update.
        if (!onlyIds.isEmpty()) {
            ids.retainAll(onlyIds);
            if (ids.isEmpty()) {
                return;
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id,eafc_file_way", new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject obj : objs) {
            String way = relWay.get(obj.getLong("id"));
            // Only objects whose way actually differs are collected and saved.
            if (way != null && !way.equals(obj.getString("eafc_file_way"))) {
                obj.set("eafc_file_way", way);
                changed.add(obj);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        // Base bills go through VolumeUtil.syncBaseBillData; any other entity is saved directly.
        if (BASE_BILL.equals(entity)) {
            VolumeUtil.syncBaseBillData(changed.toArray(new DynamicObject[0]));
        } else {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        logger.info("更新关联单据文件方式:" + changed.size());
    }
}
