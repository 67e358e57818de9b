/*
 * Groups entered archive files that are not yet in a volume into volumes, following the dimensions
 * of the applicable auto-volume scheme, and orders the files within a volume. A helper serves one
 * archive org, book type, business number, batch and volume mode. getScheme resolves the scheme
 * once and caches it. autoVolume loads the matching files, builds a key per file from its cycle
 * and dimension values, and then, for each group, reuses or creates a volume, links the sorted
 * files and saves the volume with status "2". Value normalisation, sorting and display conversion
 * are helpers shared by the grouping and by callers.
 */
package kd.eafc.common.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 自动组卷：按组卷方案（eafc_autovolume_scheme）的组卷维度把已录入、未组卷的文件分组，每组放入同一案卷。
 * <p>
 * 方案：eafc_arcorg、eafc_book_type、eafc_business_type、enable、ctrlstrategy（1/2 分配、5 全局共享、7 私有）、
 * eafc_is_auto_pack_vol（接收时自动组卷）；维度分录 eafc_entryentity（eafc_arch_field 维度字段，eafc_arch_type 1 业务字段 / 2 档案字段，
 * eafc_arch_condition 1 不限值，否则只取子分录 eafc_subentryentity 中列出的值）；排序分录 eafc_sort_entryentity（eafc_so_field）。
 */
public class AutoVolumeHelper {

    private static final Log logger = LogFactory.getLog(AutoVolumeHelper.class);

    public static final String SCHEME_ENTITY = "eafc_autovolume_scheme";

    private static final String BASE_BILL = "eafc_base_bill";

    /**
     * 组卷方式：接收时自动组卷
     */
    private static final String MODE_ON_RECEIVE = "1";

    private final Long arcOrgId;

    private final Long bookTypeId;

    private final String busNum;

    /**
     * Used only in log messages to identify the run.
     */
    private final String batchNumber;

    /**
     * Compared with "1" (on receive) to require the scheme's auto-pack flag and to allow reuse of
     * existing volumes; it is also written to each volume as fpy_volume_mode.
     */
    private final String volumeMode;

    /**
     * Cached result of getScheme; it is valid only once schemeLoaded is true.
     */
    private DynamicObject scheme;

    private boolean schemeLoaded;

    /**
     * Values stay fixed for the helper's life. arcOrgId must be non-null when volumes are reused,
     * because buildVolume calls equals on it.
     */
    public AutoVolumeHelper(Long arcOrgId, Long bookTypeId, String busNum, String batchNumber, String volumeMode) {
        this.arcOrgId = arcOrgId;
        this.bookTypeId = bookTypeId;
        this.busNum = busNum;
        this.batchNumber = batchNumber;
        this.volumeMode = volumeMode;
    }

    /**
     * 适用的组卷方案：私有优先，其次分配，最后全局共享；没有时为 null
     */
    public DynamicObject getScheme() {
        if (!schemeLoaded) {
            // Set before the lookup, so a missing business type or scheme is remembered too, and
            // later calls return null without querying again.
            schemeLoaded = true;
            Long businessId = businessId();
            if (businessId != null) {
                DynamicObject[] schemes = getSchemes(arcOrgId, bookTypeId, businessId, true);
                // Strategies are tried in the order private (7), assigned (1, 2), then global
                // shared (5). If both a shared and a private scheme are loaded, the private one is
                // returned.
                for (String strategy : new String[]{"7", "1", "2", "5"}) {
                    for (DynamicObject item : schemes) {
                        if (strategy.equals(item.getString("ctrlstrategy"))) {
                            scheme = item;
                            return scheme;
                        }
                    }
                }
                // Reached only when no loaded scheme has one of those four strategies; the first
                // loaded scheme is then used, or null when none was loaded.
                scheme = schemes.length > 0 ? schemes[0] : null;
            }
        }
        return scheme;
    }

    /**
     * 方案是否可用于该组卷方式：接收时组卷须方案启用了自动组卷
     */
    public static boolean checkAutoVolumeScheme(DynamicObject scheme, String volumeMode) {
        if (scheme == null) {
            return false;
        }
        // Mode "1" needs the scheme's auto-pack flag; every other mode accepts any non-null
        // scheme.
        if (MODE_ON_RECEIVE.equals(volumeMode)) {
            return scheme.getBoolean("eafc_is_auto_pack_vol");
        }
        return true;
    }

    /**
     * 组织 + 账簿类型 + 业务类型 的组卷方案（含全局共享方案）
     */
    public static DynamicObject[] getSchemes(Long orgId, Long bookTypeId, Long businessId, boolean onlyEnabled) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_business_type", "=", businessId));
        filters.add(new QFilter("eafc_book_type", "=", bookTypeId));
        // The filters are ANDed, but this one ORs the org with strategy 5, so globally shared
        // schemes of any org are returned alongside the org's own.
        filters.add(new QFilter("eafc_arcorg", "=", orgId).or("ctrlstrategy", "=", "5"));
        if (onlyEnabled) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        // Loads the dimension and sort entries as well, which groupKey and sortInVolumeFile read.
        return BusinessDataServiceHelper.load(SCHEME_ENTITY, EafcUtil.getAllFieldSql(SCHEME_ENTITY, "eafc_entryentity", "eafc_sort_entryentity"),
                filters.toArray(new QFilter[0]));
    }

    /**
     * 案卷（或指定文件）按时间排序：期间、创建时间
     */
    public DynamicObject[] sortInVolumeTime(Long volumeId, JSONArray fileIds) {
        // Loads all base bill fields for the volume's active files, or for the listed ids, then
        // sorts by period and then by creation time; a null date goes last for each key.
        DynamicObject[] files = loadFiles(volumeId, fileIds, EafcUtil.getAllFieldSql(BASE_BILL));
        Arrays.sort(files, Comparator.comparing((DynamicObject o) -> o.getDate("eafc_period"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(o -> o.getDate("createtime"), Comparator.nullsLast(Comparator.naturalOrder())));
        return files;
    }

    /**
     * 案卷（或指定文件）按方案排序字段排序；没有方案排序时按业务排序字段
     */
    public DynamicObject[] sortInVolumeFile(Long volumeId, JSONArray fileIds, String selectFields) {
        // Files come from loadFiles, so a volume id takes precedence over fileIds.
        DynamicObject[] files = loadFiles(volumeId, fileIds, selectFields);
        List<String> sortFields = new ArrayList<>();
        DynamicObject current = getScheme();
        // A scheme sort field is kept only if it exists on the file entity. The check uses the
        // first file, so an empty file set yields no sort fields.
        if (current != null && current.getDataEntityType().getProperties().containsKey("eafc_sort_entryentity")) {
            for (DynamicObject row : current.getDynamicObjectCollection("eafc_sort_entryentity")) {
                String field = row.getString("eafc_so_field");
                if (StringUtil.isNotBlank(field) && files.length > 0 && files[0].getDataEntityType().getProperties().containsKey(field)) {
                    sortFields.add(field);
                }
            }
        }
        // Falls back to the business type's sort fields, filtered the same way, only when the
        // scheme contributes none.
        if (sortFields.isEmpty()) {
            for (String field : VolumeUtil.getBusinessSortField(busNum)) {
                if (files.length > 0 && files[0].getDataEntityType().getProperties().containsKey(field)) {
                    sortFields.add(field);
                }
            }
        }
        // Starts from a comparator that treats all files as equal and chains one comparison per
        // field. Because Arrays.sort on objects is stable, an empty field list leaves the load
        // order unchanged.
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String field : sortFields) {
            comparator = comparator.thenComparing((a, b) -> compareValue(a.get(field), b.get(field), field));
        }
        Arrays.sort(files, comparator);
        return files;
    }

    private static int compareValue(Object a, Object b, String field) {
        // Reference values compare by their number; a null sorts after any non-null value.
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getString("number");
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getString("number");
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        // For file code and voucher number, values whose numeric suffixes start after equal
        // prefixes compare those suffixes as big integers. A suffix of 9 therefore sorts before
        // 10, where a string comparison would put 10 first.
        if ("eafc_file_code".equals(field) || "eafc_vouchernum".equals(field)) {
            int index1 = StringUtil.getVoucherNoStartIndex(a.toString());
            int index2 = StringUtil.getVoucherNoStartIndex(b.toString());
            if (index1 >= 0 && index2 >= 0 && a.toString().substring(0, index1).equals(b.toString().substring(0, index2))) {
                return new java.math.BigInteger(a.toString().substring(index1)).compareTo(new java.math.BigInteger(b.toString().substring(index2)));
            }
        }
        // Comparable values of the same class use their natural order; mixed or other types fall
        // back to comparing their text.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return a.toString().compareTo(b.toString());
    }

    private DynamicObject[] loadFiles(Long volumeId, JSONArray fileIds, String selectFields) {
        QFilter filter;
        // A non-zero volume id selects that volume's files, except those with data status "9".
        // When there is neither a volume id nor any file ids, an empty array is returned without a
        // query.
        if (volumeId != null && volumeId != 0L) {
            filter = new QFilter("eafc_volume_relationid", "=", volumeId).and("eafc_data_stauts", "!=", "9");
        } else if (fileIds != null && !fileIds.isEmpty()) {
            filter = new QFilter("id", "in", new ArrayList<>(fileIds));
        } else {
            return new DynamicObject[0];
        }
        // Blank selectFields loads all base bill fields.
        return BusinessDataServiceHelper.load(BASE_BILL, StringUtil.isBlank(selectFields) ? EafcUtil.getAllFieldSql(BASE_BILL) : selectFields,
                new QFilter[]{filter});
    }

    /**
     * 自动组卷：对满足 fileFilter 的已录入、未组卷文件按方案维度分组，每组放入一个案卷（可沿用同周期、同维度的未归档案卷）
     */
    public void autoVolume(QFilter fileFilter) {
        DynamicObject current = getScheme();
        // Returns after a log line when no scheme applies, for example in receive mode with a
        // scheme whose auto-pack flag is off.
        if (!checkAutoVolumeScheme(current, volumeMode)) {
            logger.info("没有可用的组卷方案,业务类型:" + busNum + ",批次号:" + batchNumber);
            return;
        }
        Long businessId = businessId();
        List<QFilter> filters = new ArrayList<>();
        if (fileFilter != null) {
            filters.add(fileFilter);
        }
        filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
        filters.add(new QFilter("eafc_book_type", "=", bookTypeId));
        filters.add(new QFilter("eafc_business", "=", businessId));
        // Only files with data status "2" that are not yet linked to a volume (relation id 0) are
        // grouped.
        filters.add(new QFilter("eafc_data_stauts", "=", "2"));
        filters.add(new QFilter("eafc_volume_relationid", "=", 0L));
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL), filters.toArray(new QFilter[0]));
        if (files.length == 0) {
            return;
        }
        // Business rows keyed by file id, for dimension fields that exist on the business entity
        // rather than on the file.
        Map<Long, DynamicObject> businessRows = loadBusinessRows(files);
        // The LinkedHashMap keeps groups in the order their first file was loaded. Files whose key
        // is null fail a restricted dimension and stay out of any volume.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject file : files) {
            String key = groupKey(current, file, businessRows.get(file.getLong("id")));
            if (key != null) {
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(file);
            }
        }
        // The business type record supplies the category number used for the cycle and the
        // category stored on new volumes.
        DynamicObject business = BusinessDataServiceHelper.loadSingle(businessId, "eafc_business_type");
        for (List<DynamicObject> group : groups.values()) {
            // A failure in one group is logged and the remaining groups still run; only
            // EafcVolumeException is caught here.
            try {
                buildVolume(business, group, businessRows);
            } catch (EafcVolumeException e) {
                logger.info("自动组卷失败:" + e.getMessage());
            }
        }
    }

    private Map<Long, DynamicObject> loadBusinessRows(DynamicObject[] files) {
        Map<Long, DynamicObject> map = new HashMap<>();
        // Business rows are loaded only when the business type's form is set and differs from the
        // base bill. Otherwise the map stays empty and fieldValue reads the file alone.
        BusinessTypeDto dto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
        String entity = dto == null ? null : dto.getFormId();
        if (StringUtil.isBlank(entity) || BASE_BILL.equals(entity)) {
            return map;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject file : files) {
            ids.add(file.getPkValue());
        }
        // Business rows share the file ids, so the map is keyed by the same id that groupKey looks
        // up.
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, EafcUtil.getAllFieldSql(entity), new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    /**
     * 分组键：各维度的值；不在限定值内的文件返回 null（不组卷）
     */
    private String groupKey(DynamicObject current, DynamicObject file, DynamicObject businessRow) {
        // The key starts with the file's cycle, so files of different years or cycles never share
        // a group. Each dimension then appends |field=value; for example, a voucher type with pk 5
        // gives year|cycle|eafc_voucher_type=5.
        StringBuilder key = new StringBuilder(cycleOf(file));
        for (DynamicObject entry : current.getDynamicObjectCollection("eafc_entryentity")) {
            String field = entry.getString("eafc_arch_field");
            if (StringUtil.isBlank(field)) {
                continue;
            }
            Object value = fieldValue(file, businessRow, field);
            // Condition "1" accepts any value. Any other condition requires a sub-entry whose
            // value field, named by eafc_auto_use_field, matches the file's value; otherwise the
            // file gets no key.
            if (!"1".equals(entry.getString("eafc_arch_condition"))) {
                DynamicObjectCollection subs = entry.getDynamicObjectCollection("eafc_subentryentity");
                boolean match = false;
                for (DynamicObject sub : subs) {
                    String useField = sub.getString("eafc_auto_use_field");
                    if (StringUtil.isNotBlank(useField) && sameValue(value, sub.get(useField), useField)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    return null;
                }
            }
            // Values pass through simple, so references group by pk, dates by day and decimals by
            // their plain text.
            key.append('|').append(field).append('=').append(simple(value));
        }
        return key.toString();
    }

    private static Object fieldValue(DynamicObject file, DynamicObject businessRow, String field) {
        // For a dotted path such as entry.field, only the last part is looked up on the file. If
        // the file lacks it, the business row's entry named by the first part is read from its
        // first row, and an empty entry gives null.
        String name = field.contains(".") ? field.substring(field.lastIndexOf('.') + 1) : field;
        if (file.getDataEntityType().getProperties().containsKey(name)) {
            return file.get(name);
        }
        if (businessRow != null) {
            if (field.contains(".")) {
                String entryKey = field.substring(0, field.indexOf('.'));
                if (businessRow.getDataEntityType().getProperties().containsKey(entryKey)) {
                    DynamicObjectCollection rows = businessRow.getDynamicObjectCollection(entryKey);
                    return rows.isEmpty() ? null : rows.get(0).get(name);
                }
            } else if (businessRow.getDataEntityType().getProperties().containsKey(name)) {
                return businessRow.get(name);
            }
        }
        return null;
    }

    private static boolean sameValue(Object value, Object expect, String useField) {
        if (value instanceof Date && expect instanceof Date) {
            // Two dates are compared by DateUtils.compare with one mode argument for the year-date
            // value field and another for every other field. Other values match when their simple
            // forms have equal text, so decimals 1.50 and 1.5 match.
            return DateUtils.compare((Date) value, (Date) expect, FieldRelationEnum.yearDate.getKey().equals(useField) ? 1 : 3);
        }
        return String.valueOf(simple(value)).equals(String.valueOf(simple(expect)));
    }

    /**
     * Normalises values for keys and matches: a reference becomes its pk, a date becomes
     * yyyy-MM-dd, and a decimal loses its trailing zeros, so 100.00 becomes 100.
     */
    private static Object simple(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value;
    }

    /**
     * 文件的整理周期：年度|周期值
     */
    private String cycleOf(DynamicObject file) {
        Date period = periodOf(file);
        // The DateUtils month is zero-based, hence the +1. A file without a period gets an empty
        // year, and month 0 is passed to getCycleStr.
        int month = period == null ? 0 : DateUtils.getMonth(period) + 1;
        return (period == null ? "" : DateUtils.getYear(period)) + "|" + VolumeUtil.getCycleStr(null, busNum, month);
    }

    private static Date periodOf(DynamicObject file) {
        Date year = file.getDataEntityType().getProperties().containsKey("eafc_arc_year") ? file.getDate("eafc_arc_year") : null;
        String month = file.getDataEntityType().getProperties().containsKey("eafc_arc_month") ? file.getString("eafc_arc_month") : null;
        // The archive year, with its optional month, takes precedence over eafc_period when the
        // file has a year value.
        if (year != null) {
            return VolumeUtil.getPeriodByYearAndMonth(year, month);
        }
        return file.getDate("eafc_period");
    }

    /**
     * All files of a group share one key, so the first file's period, org, voucher type and source
     * system stand for the whole group.
     */
    private void buildVolume(DynamicObject business, List<DynamicObject> files, Map<Long, DynamicObject> businessRows) throws EafcVolumeException {
        DynamicObject first = files.get(0);
        Date period = periodOf(first);
        // A group without a period falls back to the current date for the volume's cycle and year.
        if (period == null) {
            period = new Date();
        }
        int month = DateUtils.getMonth(period) + 1;
        String cycleVal = VolumeUtil.getCycleStr(business.getString("eafc_category.number"), busNum, month);
        // The year is 1 January of the period's year with the time fields cleared; it feeds the
        // cycle filter and the volume's eafc_year.
        Calendar yearCal = Calendar.getInstance();
        yearCal.clear();
        yearCal.set(DateUtils.getYear(period), 0, 1);
        Date year = yearCal.getTime();
        // The voucher type is read only when the first file has a business row; without one it
        // stays null and is not set on the volume.
        DynamicObject businessRow = businessRows.get(first.getLong("id"));
        Object voucherType = businessRow == null ? null : fieldValue(first, businessRow, "eafc_voucher_type");
        String sourceSystem = first.getString("eafc_source_system");

        DynamicObject volume = null;
        // Only in receive mode are candidate volumes reused: VolumeUtil returns them for the cycle
        // filter, org, book type, business, voucher type and source system. One is taken only if
        // it belongs to this archive org and its files share the group key.
        if (MODE_ON_RECEIVE.equals(volumeMode)) {
            List<DynamicObject> exists = VolumeUtil.getSystemInputVolumesOld(new ArrayList<>(), VolumeUtil.getCycleFilter(busNum, year, cycleVal),
                    first.get("org") instanceof DynamicObject ? ((DynamicObject) first.get("org")).getPkValue() : first.get("org"),
                    bookTypeId, business.getPkValue(), voucherType == null ? null : String.valueOf(simple(voucherType)), sourceSystem);
            for (DynamicObject exist : exists) {
                if (arcOrgId.equals(exist.getLong("eafc_arcorg")) && sameGroup(exist.getLong("id"), first, businessRow)) {
                    volume = exist;
                }
            }
        }
        // A new volume copies org, encryption, entity status, storage period and open-log settings
        // from the first file, starts with volume status "1", and gets a generated volume number.
        if (volume == null) {
            volume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
            volume.set("eafc_org", first.get("org"));
            volume.set("eafc_arcorg", arcOrgId);
            volume.set("eafc_general_org", first.get("eafc_general_org"));
            volume.set("eafc_eafc_book_type", bookTypeId);
            volume.set("eafc_eafc_business", business);
            volume.set("eafc_eafc_basedatafield", business.get("eafc_category"));
            volume.set("eafc_eafc_period", period);
            volume.set("eafc_year", year);
            // The cycle value goes to quarter for JB, to half-year for BNB, and to month for any
            // other business number.
            if ("JB".equals(busNum)) {
                volume.set("eafc_quarter", cycleVal);
            } else if ("BNB".equals(busNum)) {
                volume.set("eafc_halfyear", cycleVal);
            } else {
                volume.set("eafc_month", cycleVal);
            }
            if (voucherType != null) {
                volume.set("eafc_voucher_type", String.valueOf(simple(voucherType)));
            }
            volume.set("eafc_source_system", sourceSystem);
            volume.set("eafc_volume_stauts", "1");
            volume.set("eafc_volume_time", new Date());
            volume.set("eafc_volume_user", RequestContext.get().getUserName());
            volume.set("eafc_eafc_encrypt_type", first.get("eafc_encrypt_type"));
            volume.set("eafc_eafc_eafc_entity_status", first.get("eafc_entity_status"));
            volume.set("eafc_eafc_storage_period", first.get("eafc_storage_period"));
            volume.set("eafc_eafc_open_log", first.get("eafc_open_log"));
            volume.set("billstatus", "A");
            volume.set("fpy_volume_mode", volumeMode);
            volume.set("eafc_eafc_volume", new CustomArcMetaGenImpl().generateVolumeNum(volume, null, null));
            // Book number and total are set only when the default category scheme has a row for
            // this business type that returns a book for the year and cycle.
            CategoryScheme categoryScheme = new CategoryManagerHelper(arcOrgId, bookTypeId).defaultScheme();
            CategorySchemeRow schemeRow = categoryScheme == null ? null : categoryScheme.getCategorySchemeRowByBusId(business.getLong("id"));
            if (schemeRow != null) {
                SchemeBookDto book = schemeRow.getBookNum(year, cycleVal, null);
                if (book != null) {
                    volume.set("eafc_book", book.getBookNum());
                    volume.set("eafc_book_total", book.getBookTotal());
                }
            }
            // A failed save, or one that reports no saved id, throws, and the group is skipped.
            // Otherwise the volume is reloaded by its new id.
            OperationResult result = OperationServiceHelper.executeOperate("save", "eafc_volume", new DynamicObject[]{volume});
            if (result == null || !result.isSuccess() || result.getSuccessPkIds().isEmpty()) {
                throw new EafcVolumeException("案卷保存失败");
            }
            volume = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "eafc_volume");
        }
        List<Long> fileIds = new ArrayList<>();
        // Files are linked in the order given by sortInVolumeFile, which reloads them from the
        // base bill by id.
        for (DynamicObject file : sortFiles(files)) {
            fileIds.add(file.getLong("id"));
        }
        VolumeUtil.relationFileAndVolume(fileIds, volume.getPkValue());
        // Reloaded after linking, then set to volume status "2" and saved again with the volume
        // mode; a failed save throws.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(volume.getPkValue(), "eafc_volume");
        saved.set("eafc_volume_stauts", "2");
        saved.set("fpy_volume_mode", volumeMode);
        OperationResult savedResult = OperationServiceHelper.executeOperate("save", "eafc_volume", new DynamicObject[]{saved});
        if (savedResult == null || !savedResult.isSuccess()) {
            throw new EafcVolumeException("案卷保存失败");
        }
        logger.info("自动组卷:案卷" + saved.getString("eafc_eafc_volume") + "放入文件" + fileIds.size() + "件,批次号:" + batchNumber);
    }

    private boolean sameGroup(Long volumeId, DynamicObject file, DynamicObject businessRow) {
        // A volume with no active files counts as the same group. Otherwise the file's key is
        // compared with the key of the volume's first loaded file, and a null key never matches.
        DynamicObject[] inVolume = loadFiles(volumeId, null, EafcUtil.getAllFieldSql(BASE_BILL));
        if (inVolume.length == 0) {
            return true;
        }
        String key = groupKey(getScheme(), file, businessRow);
        DynamicObject other = inVolume[0];
        return key != null && key.equals(groupKey(getScheme(), other, loadBusinessRows(inVolume).get(other.getLong("id"))));
    }

    private DynamicObject[] sortFiles(List<DynamicObject> files) {
        // Passes only the group's ids, with no volume id, so loadFiles queries by id.
        JSONArray ids = new JSONArray();
        for (DynamicObject file : files) {
            ids.add(file.getPkValue());
        }
        return sortInVolumeFile(null, ids, EafcUtil.getAllFieldSql(BASE_BILL));
    }

    private Long businessId() {
        // Takes the first business id for the number, or null, in which case getScheme finds no
        // scheme.
        List<Long> ids = VolumeUtil.getBusinessIdByNumber(busNum);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * 组卷维度明细值的显示文本
     */
    public static String convertValue(MainEntityType entityType, String useField, String archField, Object value) {
        // A null value shows as empty text; year-date values show as yyyy, other dates as
        // yyyy-MM-dd, references by name, and decimals without trailing zeros.
        if (value == null) {
            return "";
        }
        // For combo fields, the last part of a dotted path names the property; a value with no
        // matching item, or a property that is not a combo, is shown as is.
        if (FieldRelationEnum.combo.getKey().equals(useField) && entityType != null) {
            String key = archField != null && archField.contains(".") ? archField.substring(archField.lastIndexOf('.') + 1) : archField;
            IDataEntityProperty property = entityType.getAllFields().get(key);
            if (property instanceof ComboProp) {
                for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                    if (String.valueOf(value).equals(item.getValue())) {
                        Object name = item.getName();
                        return name instanceof kd.bos.dataentity.entity.LocaleString
                                ? ((kd.bos.dataentity.entity.LocaleString) name).getLocaleValue() : String.valueOf(name);
                    }
                }
            }
            return String.valueOf(value);
        }
        if (value instanceof Date) {
            return FieldRelationEnum.yearDate.getKey().equals(useField) ? DateUtils.format((Date) value, "yyyy")
                    : DateUtils.format((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * 组卷维度字段类型与明细值字段的对应
     */
    public enum FieldRelationEnum {
        /**
         * Each dimension field type maps to the sub-entry field holding its allowed values. That
         * key is what eafc_auto_use_field stores and what sameValue and convertValue compare
         * against.
         */
        text("eafc_auto_field_text"),
        integer("eafc_auto_field_int"),
        decimal("eafc_auto_field_decimal"),
        combo("eafc_auto_field_combo"),
        yearDate("eafc_auto_field_date"),
        dateTime("eafc_auto_field_datetime");

        private final String key;

        FieldRelationEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * 字段类型 -> 明细值字段；年度类日期字段（名称含 year）为 yearDate
         */
        public static FieldRelationEnum findType(IDataEntityProperty property) {
            // Checks run in the order combo, integer, decimal, date-time. A date-time property
            // whose name contains "year" maps to yearDate, and any other property type maps to
            // text.
            if (property == null) {
                return null;
            }
            if (property instanceof ComboProp) {
                return combo;
            }
            if (property instanceof IntegerProp) {
                return integer;
            }
            if (property instanceof DecimalProp) {
                return decimal;
            }
            if (property instanceof DateTimeProp) {
                return property.getName() != null && property.getName().contains("year") ? yearDate : dateTime;
            }
            return text;
        }
    }

    /**
     * 组卷排序字段
     */
    public static class SortDto implements Serializable {

        private static final long serialVersionUID = 1L;

        private String field;

        /**
         * Ascending unless set otherwise.
         */
        private boolean asc = true;

        public SortDto() {
        }

        public SortDto(String field) {
            this.field = field;
        }

        public SortDto(String field, boolean asc) {
            this.field = field;
            this.asc = asc;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public boolean isAsc() {
            return asc;
        }

        public void setAsc(boolean asc) {
            this.asc = asc;
        }
    }
}
