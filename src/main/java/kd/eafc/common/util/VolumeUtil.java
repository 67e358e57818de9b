/*
 * Places base-bill files into archive volumes, takes them out again, and keeps each file, its
 * business bill and every affected volume consistent. Placement and splitting first reject files
 * whose status forbids the move. They then rewrite each file's volume link, serial number and data
 * status, save through syncBaseBillData, and recount each touched volume with
 * refreshVolumeFileInfo. syncBaseBillData compares each object with its stored copy before saving
 * and copies the changed fields onto the counterpart entity that shares the primary key. Other
 * helpers turn business and category numbers into ids, derive cycle values, filters and period
 * dates, and read sequence numbers from voucher codes.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.service.ICustomArcMetaGen;

/**
 * 组卷工具：文件与案卷的关联/拆分、基础单据与业务单据的数据同步、期间计算等
 */
public class VolumeUtil {

    private static final Log logger = LogFactory.getLog(VolumeUtil.class);

    /**
     * Entity holding the files that are placed in volumes; business bills share primary keys with
     * its rows, which syncBaseBillData relies on.
     */
    public static final String BASE_BILL = "eafc_base_bill";

    public static final String VOLUME = "eafc_volume";

    /**
     * 数据状态：已录入、在卷、归档中、已归档、删除
     */
    private static final String STATUS_ENTERED = "2";

    private static final String STATUS_IN_VOLUME = "3";

    private static final String STATUS_ARCHIVING = "4";

    private static final String STATUS_ARCHIVED = "5";

    private static final String STATUS_DELETED = "9";

    private VolumeUtil() {
    }

    /**
     * 业务类型编码 -> 业务类型 id（按传入顺序）
     */
    public static List<Long> getBusinessIdByNumber(String... numbers) {
        return idsByNumber("eafc_business_type", numbers);
    }

    /**
     * 档案分类编码 -> 分类 id（按传入顺序）
     */
    public static List<Long> getCategoryIdByNumber(String... numbers) {
        return idsByNumber("eafc_category", numbers);
    }

    /**
     * Ids come back in the order of the numbers passed in, numbers with no matching row are
     * dropped, and a number repeated in the input yields its id twice. Null or empty input returns
     * an empty list without querying.
     */
    private static List<Long> idsByNumber(String entity, String... numbers) {
        List<Long> ids = new ArrayList<>();
        if (numbers == null || numbers.length == 0) {
            return ids;
        }
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{new QFilter("number", "in", Arrays.asList(numbers))})) {
            map.put(row.getString("number"), row.getLong("id"));
        }
        for (String number : numbers) {
            Long id = map.get(number);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 业务类型在基础单据上的排序字段（组卷排序规则中基础单据有的字段，末尾补档案编码）
     */
    public static List<String> getBusinessSortField(String busNum) {
        // The LinkedHashSet keeps rule order and drops repeats; if the rules already name
        // eafc_file_code it stays at its rule position instead of moving to the end.
        Set<String> fields = new LinkedHashSet<>();
        Map<String, List<AutoVolumeHelper.SortDto>> sortMap = EafcCollectConstant.getAutoVolumeSortMap();
        // Rules are looked up by the upper-cased business number; a null rule map or null business
        // number leaves no rules.
        List<AutoVolumeHelper.SortDto> sortList = sortMap == null || busNum == null ? null : sortMap.get(busNum.toUpperCase());
        Collection<String> baseFields = kd.bos.entity.EntityMetadataCache.getDataEntityType(BASE_BILL).getAllFields().keySet();
        if (sortList != null) {
            for (AutoVolumeHelper.SortDto sortDto : sortList) {
                if (baseFields.contains(sortDto.getField())) {
                    fields.add(sortDto.getField());
                }
            }
        }
        // When no rule field exists on the base bill, files fall back to sorting by archive year,
        // then month.
        if (fields.isEmpty()) {
            fields.add("eafc_arc_year");
            fields.add("eafc_arc_month");
        }
        fields.add("eafc_file_code");
        return new ArrayList<>(fields);
    }

    /**
     * 整理周期值：季报（JB）为季度，半年报（BNB）为半年，其他为月份
     */
    public static String getCycleStr(String cateNum, String busNum, int month) {
        // Zero or negative months give "0", which getCycleFilter reads as year only.
        if (month <= 0) {
            return "0";
        }
        if ("JB".equals(busNum)) {
            // For a quarterly business, month 8 gives (8 - 1) / 3 + 1 = 3.
            return String.valueOf((month - 1) / 3 + 1);
        }
        if ("BNB".equals(busNum)) {
            return month <= 6 ? "1" : "2";
        }
        return String.valueOf(month);
    }

    /**
     * 案卷整理周期过滤：年度 + 月份/季度/半年（周期值为 0 时只按年度）
     */
    public static QFilter getCycleFilter(String busNum, Date year, String cycleVal) {
        Date[] yearRange = getDateYearStartAndEnd(year);
        QFilter filter = new QFilter("eafc_year", ">=", yearRange[0]).and("eafc_year", "<=", yearRange[1]);
        // A blank or "0" cycle skips the cycle condition so every volume of the year matches;
        // cycleKey picks the volume field that holds the value getCycleStr produced for that
        // business.
        if (StringUtil.isNotBlank(cycleVal) && !"0".equals(cycleVal)) {
            filter.and(cycleKey(busNum), "=", cycleVal);
        }
        return filter;
    }

    private static String cycleKey(String busNum) {
        if ("JB".equals(busNum)) {
            return "eafc_quarter";
        }
        if ("BNB".equals(busNum)) {
            return "eafc_halfyear";
        }
        return "eafc_month";
    }

    /**
     * 系统接收生成的、可继续放入文件的案卷（新建或已整理，未归档）
     */
    public static List<DynamicObject> getSystemInputVolumesOld(List<DynamicObject> result, QFilter cycleFilter, Object orgId,
                                                               Object bookTypeId, Object busId, String voucherType, String system) {
        // Found volumes are appended to the caller's list when one is given, so that list is both
        // changed and returned.
        List<DynamicObject> volumes = result == null ? new ArrayList<>() : result;
        List<QFilter> filters = new ArrayList<>();
        if (cycleFilter != null) {
            filters.add(cycleFilter);
        }
        filters.add(new QFilter("eafc_org", "=", orgId));
        filters.add(new QFilter("eafc_eafc_book_type", "=", bookTypeId));
        filters.add(new QFilter("eafc_eafc_business", "=", busId));
        // Only volumes whose status is 1 or 2 are offered for more files.
        filters.add(new QFilter("eafc_volume_stauts", "in", Arrays.asList("1", "2")));
        if (StringUtil.isNotBlank(voucherType)) {
            filters.add(new QFilter("eafc_voucher_type", "=", voucherType));
        }
        if (StringUtil.isNotBlank(system)) {
            filters.add(new QFilter("eafc_source_system", "=", system));
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                filters.toArray(new QFilter[0]));
        // Oldest volumes come first by creation time; those without a creation time sort ahead of
        // all others.
        Arrays.sort(found, Comparator.comparing(o -> o.getDate("createtime"), Comparator.nullsFirst(Comparator.naturalOrder())));
        volumes.addAll(Arrays.asList(found));
        return volumes;
    }

    public static Date[] getDateMonthStartAndEnd(Date date) {
        return DateUtils.getStartAndEndDateMonth(date);
    }

    public static Date[] getDateYearStartAndEnd(Date date) {
        // Months here are zero-based indexes, 0 to 11 spanning the whole year;
        // getVolumeStartAndEnd uses the same indexes.
        return DateUtils.getStartAndEndDate(DateUtils.getYear(date), 0, 11);
    }

    /**
     * 年度 + 月份 -> 该月第一天；月份为空时为该年第一天
     */
    public static Date getPeriodByYearAndMonth(Date year, String month) {
        if (year == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, which set() does not touch, so the
        // result is exactly midnight.
        calendar.clear();
        // A blank or non-numeric month means January; out-of-range values are clamped, so "13"
        // gives December and "0" gives January.
        int monthIndex = StringUtil.isInteger(month) ? Integer.parseInt(month.trim()) - 1 : 0;
        calendar.set(DateUtils.getYear(year), Math.max(0, Math.min(11, monthIndex)), 1, 0, 0, 0);
        return calendar.getTime();
    }

    /**
     * 凭证号中的数字序号（取档案编码/凭证号末尾的连续数字），没有时为 0
     */
    public static Long getPzNum(DynamicObject obj) {
        String no = null;
        // The voucher number wins over the file code when both are present and non-blank; a key
        // the entity type lacks is skipped rather than read.
        for (String key : new String[]{"eafc_vouchernum", "eafc_file_code"}) {
            if (obj.getDataEntityType().getProperties().containsKey(key) && StringUtil.isNotBlank(obj.getString(key))) {
                no = obj.getString(key);
                break;
            }
        }
        if (no == null) {
            return 0L;
        }
        int index = StringUtil.getVoucherNoStartIndex(no.trim());
        if (index < 0) {
            return 0L;
        }
        String digits = no.trim().substring(index);
        // "记-0012" yields "0012", parsed as 12. A run longer than 18 digits returns Long.MAX_VALUE
        // instead of being parsed, so it cannot overflow.
        return digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }

    /**
     * 文件起止号与起止时间；reorder 为 true 时按顺序重写卷内序号
     *
     * @return {billnumrange, startTime, endTime}
     */
    public static JSONObject getBillRange(DynamicObject[] files, boolean reorder) {
        JSONObject ret = new JSONObject();
        if (files == null || files.length == 0) {
            ret.put("billnumrange", "");
            return ret;
        }
        Date start = null;
        Date end = null;
        for (int i = 0; i < files.length; i++) {
            DynamicObject file = files[i];
            // Serials are rewritten 1..n in array order on the given objects only; saving them is
            // left to the caller.
            if (reorder) {
                file.set("eafc_volume_serial_no", i + 1);
            }
            Date period = file.getDate("eafc_period");
            // Files without a period are ignored; if none has one, startTime and endTime stay
            // null.
            if (period != null) {
                start = start == null || period.before(start) ? period : start;
                end = end == null || period.after(end) ? period : end;
            }
        }
        // The number range uses the first and last entries in array order, not the smallest and
        // largest codes, so callers sort beforehand. Codes A01, A02, A05 give "A01-A05"; a single
        // file or equal ends give "A01"; null codes become "".
        String first = files[0].getString("eafc_file_code");
        String last = files[files.length - 1].getString("eafc_file_code");
        ret.put("billnumrange", files.length == 1 || Objects.equals(first, last) ? StringUtil.defaultString(first)
                : StringUtil.defaultString(first) + "-" + StringUtil.defaultString(last));
        ret.put("startTime", start);
        ret.put("endTime", end);
        return ret;
    }

    /**
     * 案卷的期间起止：季报按季度，半年报按半年，有月份按月，否则按年度
     */
    public static Date[] getVolumeStartAndEnd(DynamicObject volume, String formType) {
        Date year = volume.getDate("eafc_year");
        if (year == null) {
            // A volume without a year is measured against the current year.
            year = new Date();
        }
        int y = DateUtils.getYear(year);
        String busNum = volume.getString("eafc_eafc_business.number");
        String quarter = volume.getString("eafc_quarter");
        String halfYear = volume.getString("eafc_halfyear");
        String month = volume.getString("eafc_month");
        if ("JB".equals(busNum) && StringUtil.isInteger(quarter)) {
            int q = Integer.parseInt(quarter);
            // Quarter 2 maps to month indexes 3 to 5, April to June; half-year 2 below maps to 6
            // to 11.
            return DateUtils.getStartAndEndDate(y, (q - 1) * 3, (q - 1) * 3 + 2);
        }
        if ("BNB".equals(busNum) && StringUtil.isInteger(halfYear)) {
            int h = Integer.parseInt(halfYear);
            return DateUtils.getStartAndEndDate(y, (h - 1) * 6, (h - 1) * 6 + 5);
        }
        // Form type TYPE_ZB, a missing month or month 0 all fall through to the whole year.
        if (!"TYPE_ZB".equals(formType) && StringUtil.isInteger(month) && Integer.parseInt(month) > 0) {
            int m = Integer.parseInt(month);
            return DateUtils.getStartAndEndDate(y, m - 1, m - 1);
        }
        return DateUtils.getStartAndEndDate(y, 0, 11);
    }

    /**
     * 案卷号（按档案编码规则生成）
     */
    public static String getVolumeNo(ICustomArcMetaGen metaGen, DynamicObject volume) {
        return metaGen.generateVolumeNum(volume, null, null);
    }

    /**
     * 案卷下没有有效文件
     */
    public static boolean isEmptyVolume(Long volumeId) {
        // Files with the deleted status do not count, so a volume that holds only deleted files is
        // empty.
        return !QueryServiceHelper.exists(BASE_BILL, new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId),
                new QFilter("eafc_data_stauts", "!=", STATUS_DELETED)});
    }

    /**
     * 案卷内的文件及其关联的单据、回单、发票、自定义业务数据
     */
    public static ArchiveRelationFileDto getVolumeArchiveRelationFiles(Long volumeId) {
        ArchiveRelationFileDto dto = new ArchiveRelationFileDto();
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys(BASE_BILL, new QFilter[]{
                new QFilter("eafc_volume_relationid", "=", volumeId), new QFilter("eafc_data_stauts", "!=", STATUS_DELETED)}, null, -1);
        dto.getVoucherOrOtherIds().addAll(fileIds);
        // With no files the lookups are skipped, which also avoids "in" filters over an empty
        // list.
        if (fileIds.isEmpty()) {
            return dto;
        }
        for (DynamicObject row : QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", new QFilter[]{new QFilter("eafc_voucherid", "in", fileIds)})) {
            dto.getBillIds().add(row.getLong("eafc_billid"));
        }
        for (DynamicObject row : QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", new QFilter[]{new QFilter("eafc_voucherid", "in", fileIds)})) {
            dto.getBankIds().add(row.getLong("eafc_bankreceiptid"));
        }
        for (DynamicObject row : QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter[]{new QFilter("eafc_voucherid", "in", fileIds)})) {
            dto.getInvoiceIds().add(row.getLong("eafc_invoiceid"));
        }
        // Invoices are gathered both directly from voucher links and through the linked bills; the
        // bill route runs only when bills were found.
        if (!dto.getBillIds().isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter[]{new QFilter("eafc_billid", "in", dto.getBillIds())})) {
                dto.getInvoiceIds().add(row.getLong("eafc_invoiceid"));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("fpy_business_relation", "fpy_child_pk", new QFilter[]{new QFilter("fpy_parent_pk", "in", fileIds)})) {
            dto.getCusBusIds().add(row.getLong("fpy_child_pk"));
        }
        return dto;
    }

    /**
     * 文件放入案卷（不扫描）
     */
    public static boolean relationFileAndVolume(List<Long> fileIds, Object volumeId) throws EafcVolumeException {
        return relationFileAndVolume(fileIds, volumeId, Boolean.FALSE);
    }

    /**
     * 文件放入案卷：文件不得归档中、已归档或已删除（已在其他案卷的文件移出原卷），按组卷排序规则追加卷内序号，数据状态改为在卷，
     * 并更新本卷与原卷的件数、起止号与起止时间。
     *
     * @param scan 扫描组卷：新放入的文件按时间排序
     */
    public static boolean relationFileAndVolume(List<Long> fileIds, Object volumeId, Boolean scan) throws EafcVolumeException {
        // Nothing to place returns false with no changes; a missing volume, or a volume whose
        // status is 3, 8 or 9, throws instead.
        if (fileIds == null || fileIds.isEmpty() || volumeId == null) {
            return false;
        }
        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, VOLUME);
        if (volume == null) {
            throw new EafcVolumeException("案卷不存在");
        }
        String volumeStatus = volume.getString("eafc_volume_stauts");
        if ("3".equals(volumeStatus) || "8".equals(volumeStatus) || "9".equals(volumeStatus)) {
            throw new EafcVolumeException("案卷" + StringUtil.defaultString(volume.getString("eafc_eafc_volume")) + "已归档或已删除，不能放入文件");
        }
        long volId = volume.getLong("id");
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                new QFilter[]{new QFilter("id", "in", fileIds)});
        Map<Long, DynamicObject> fileMap = new LinkedHashMap<>();
        for (DynamicObject file : files) {
            fileMap.put(file.getLong("id"), file);
        }
        StringBuilder err = new StringBuilder();
        // Ids that load no file are skipped here and during placement. Every blocked file is
        // gathered first, so one exception lists all their codes.
        for (Long id : fileIds) {
            DynamicObject file = fileMap.get(id);
            if (file == null) {
                continue;
            }
            String status = file.getString("eafc_data_stauts");
            if (STATUS_ARCHIVING.equals(status) || STATUS_ARCHIVED.equals(status) || STATUS_DELETED.equals(status)) {
                err.append(StringUtil.defaultString(file.getString("eafc_file_code"))).append(",");
            }
        }
        if (err.length() > 0) {
            throw new EafcVolumeException("以下文件归档中、已归档或已删除，不能放入案卷：" + err.substring(0, err.length() - 1));
        }
        int serial = 0;
        // Excluding the incoming ids means files that are already in this volume and are placed
        // again get renumbered with the new ones: an existing maximum of 5 and three files gives
        // serials 6, 7 and 8.
        for (DynamicObject row : QueryServiceHelper.query(BASE_BILL, "eafc_volume_serial_no",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volId), new QFilter("id", "not in", fileIds)})) {
            serial = Math.max(serial, row.getInt("eafc_volume_serial_no"));
        }
        // 新放入的文件按组卷排序规则（扫描组卷按时间）排在卷内已有文件之后
        AutoVolumeHelper helper = new AutoVolumeHelper(volume.getLong("eafc_arcorg.id"), volume.getLong("eafc_eafc_book_type.id"),
                volume.getString("eafc_eafc_business.number"), null, null);
        com.alibaba.fastjson.JSONArray idArr = new com.alibaba.fastjson.JSONArray(new ArrayList<Object>(fileIds));
        DynamicObject[] ordered = Boolean.TRUE.equals(scan) ? helper.sortInVolumeTime(null, idArr)
                : helper.sortInVolumeFile(null, idArr, EafcUtil.getAllFieldSql(BASE_BILL));
        List<DynamicObject> changed = new ArrayList<>();
        Set<Long> oldVolumeIds = new LinkedHashSet<>();
        for (DynamicObject sortedFile : ordered) {
            // The sorted result supplies only the order; changes go onto the fully loaded
            // instances from fileMap, and sorted entries that are not in fileMap are skipped.
            DynamicObject file = fileMap.get(sortedFile.getLong("id"));
            if (file == null) {
                continue;
            }
            long oldVolumeId = file.getLong("eafc_volume_relationid");
            // The previous link is recorded only when it changes; a previous link of 0 means the
            // file was in no volume, so there is no source volume to recount.
            if (oldVolumeId != volId) {
                file.set("eafc_volume_oldrelid", oldVolumeId);
                if (oldVolumeId != 0L) {
                    oldVolumeIds.add(oldVolumeId);
                }
            }
            file.set("eafc_volume_relationid", volId);
            file.set("eafc_volume", volume.getString("eafc_eafc_volume"));
            file.set("eafc_volume_serial_no", ++serial);
            file.set("eafc_data_stauts", STATUS_IN_VOLUME);
            changed.add(file);
        }
        // Files are saved before the recount because refreshVolumeFileInfo reloads file rows from
        // storage.
        syncBaseBillData(changed);
        refreshVolumeFileInfo(volume);
        // Each source volume has lost the moved files, so it is recounted as well.
        for (Long oldVolumeId : oldVolumeIds) {
            DynamicObject oldVolume = BusinessDataServiceHelper.loadSingle(oldVolumeId, VOLUME);
            if (oldVolume != null) {
                refreshVolumeFileInfo(oldVolume);
            }
        }
        return true;
    }

    /**
     * 把文件移出案卷（不支持已归档/归档中的文件），数据状态改为 dataStatus，并更新原案卷信息
     *
     * @param keepSerial 是否保留卷内序号
     */
    public static void splitFileAndBookNotSupport(List<Long> fileIds, String dataStatus, boolean keepSerial) throws EafcVolumeException {
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                new QFilter[]{new QFilter("id", "in", fileIds)});
        StringBuilder err = new StringBuilder();
        for (DynamicObject file : files) {
            String status = file.getString("eafc_data_stauts");
            // Unlike placement, deleted files may be split out; only archiving and archived files
            // block the call.
            if (STATUS_ARCHIVING.equals(status) || STATUS_ARCHIVED.equals(status)) {
                err.append(StringUtil.defaultString(file.getString("eafc_file_code"))).append(",");
            }
        }
        if (err.length() > 0) {
            throw new EafcVolumeException("以下文件已归档或归档中，不能拆卷：" + err.substring(0, err.length() - 1));
        }
        Set<Long> volumeIds = new LinkedHashSet<>();
        for (DynamicObject file : files) {
            long relId = file.getLong("eafc_volume_relationid");
            if (relId != 0L) {
                volumeIds.add(relId);
            }
            // The serial is read before clearFileVolumeInfo zeroes it, so keepSerial can restore
            // it.
            int serial = file.getInt("eafc_volume_serial_no");
            clearFileVolumeInfo(file);
            if (keepSerial) {
                file.set("eafc_volume_serial_no", serial);
            }
            // A blank dataStatus falls back to the entered status.
            file.set("eafc_data_stauts", StringUtil.isBlank(dataStatus) ? STATUS_ENTERED : dataStatus);
        }
        // Files are saved before their former volumes are reloaded and recounted, as in placement.
        syncBaseBillData(files);
        for (Long volumeId : volumeIds) {
            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, VOLUME);
            if (volume != null) {
                refreshVolumeFileInfo(volume);
            }
        }
    }

    /**
     * 清空文件上的案卷信息
     */
    public static void clearFileVolumeInfo(DynamicObject file) {
        file.set("eafc_volume_relationid", 0L);
        file.set("eafc_volume", "");
        file.set("eafc_volume_serial_no", 0);
        // The book link is reset only when the entity type defines that property, so types without
        // it are left alone.
        if (file.getDataEntityType().getProperties().containsKey("eafc_book_relationid")) {
            file.set("eafc_book_relationid", 0L);
        }
    }

    /**
     * 按卷内文件重算案卷的件数、页数、起止号与起止时间
     */
    public static void refreshVolumeFileInfo(DynamicObject volume) {
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, "id,eafc_file_code,eafc_period,eafc_pagecount,eafc_volume_serial_no",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volume.getLong("id")),
                        new QFilter("eafc_data_stauts", "!=", STATUS_DELETED)});
        // Sorting by serial makes the first and last entries the ends of the number range; reorder
        // is false so stored serials are left unchanged.
        Arrays.sort(files, Comparator.comparingInt(o -> o.getInt("eafc_volume_serial_no")));
        JSONObject range = getBillRange(files, false);
        int pageCount = 0;
        for (DynamicObject file : files) {
            pageCount += file.getInt("eafc_pagecount");
        }
        volume.set("eafc_filecount", files.length);
        volume.set("eafc_pagecount", pageCount);
        volume.set("eafc_billnumrange", range.getString("billnumrange"));
        volume.set("eafc_billdatestart", range.getDate("startTime"));
        volume.set("eafc_billdateend", range.getDate("endTime"));
        volume.set("eafc_eafc_update_time", new Date());
        // The volume is saved directly, not through syncBaseBillData, so none of its fields are
        // copied elsewhere.
        SaveServiceHelper.save(new DynamicObject[]{volume});
    }

    /**
     * 同步基础单据数据：保存传入的对象，并把本次改动的字段同步到对应的另一方（基础单据 eafc_base_bill 与其业务单据，两者主键相同）
     *
     * @return 保存成功的主键
     */
    public static List<Object> syncBaseBillData(DynamicObject... objs) {
        List<Object> successPkIds = new ArrayList<>();
        if (objs == null || objs.length == 0) {
            return successPkIds;
        }
        // Objects are grouped by entity name in first-seen order because each group is loaded,
        // diffed and saved as one batch; null entries are dropped.
        Map<String, List<DynamicObject>> byEntity = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            if (obj != null) {
                byEntity.computeIfAbsent(obj.getDataEntityType().getName(), k -> new ArrayList<>()).add(obj);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> entry : byEntity.entrySet()) {
            successPkIds.addAll(syncEntity(entry.getKey(), entry.getValue()));
        }
        return successPkIds;
    }

    public static List<Object> syncBaseBillData(Collection<DynamicObject> objs) {
        return syncBaseBillData(objs == null ? new DynamicObject[0] : objs.toArray(new DynamicObject[0]));
    }

    /**
     * 与 syncBaseBillData 相同（删除等场景保存后同步）
     */
    public static List<Object> syncBaseBillDataSave(DynamicObject... objs) {
        return syncBaseBillData(objs);
    }

    private static List<Object> syncEntity(String entity, List<DynamicObject> objs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            // Objects with a null key or a long key of 0 are not looked up, so changedFields finds
            // no stored copy and treats all their fields as changed.
            if (obj.getPkValue() != null && !(obj.getPkValue() instanceof Long && (Long) obj.getPkValue() == 0L)) {
                ids.add(obj.getPkValue());
            }
        }
        Map<Object, DynamicObject> stored = new HashMap<>();
        if (!ids.isEmpty()) {
            for (DynamicObject old : BusinessDataServiceHelper.load(entity, EafcUtil.getAllFieldSql(entity),
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                stored.put(old.getPkValue(), old);
            }
        }
        // The diff must run before the save below; afterwards the stored copy would hold the new
        // values and no change would show.
        Map<Object, Map<String, Object>> changes = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            changes.put(obj.getPkValue(), changedFields(obj, stored.get(obj.getPkValue())));
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        List<Object> saved = new ArrayList<>();
        Map<String, Map<Object, Map<String, Object>>> targets = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            saved.add(obj.getPkValue());
            String target = counterpartEntity(entity, obj);
            Map<String, Object> changed = changes.get(obj.getPkValue());
            // Only objects with a counterpart entity and at least one changed field are synced,
            // but every object's key is still reported as saved.
            if (target != null && changed != null && !changed.isEmpty()) {
                targets.computeIfAbsent(target, k -> new LinkedHashMap<>()).put(obj.getPkValue(), changed);
            }
        }
        for (Map.Entry<String, Map<Object, Map<String, Object>>> target : targets.entrySet()) {
            applyChanges(target.getKey(), target.getValue());
        }
        return saved;
    }

    private static Map<String, Object> changedFields(DynamicObject obj, DynamicObject old) {
        Map<String, Object> changed = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // id is skipped because the counterpart shares the key; entry properties and
            // collection values are not copied.
            if ("id".equals(name) || property instanceof EntryProp) {
                continue;
            }
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            Object oldValue = old == null ? null : old.get(name);
            // Without a stored copy every field counts as changed.
            if (old == null || !sameValue(value, oldValue)) {
                changed.put(name, value);
            }
        }
        return changed;
    }

    private static boolean sameValue(Object a, Object b) {
        // Reference fields compare by primary key, numbers by BigDecimal value so 1 and 1.00
        // match, dates by milliseconds, and null matches an empty string.
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if ((a == null || "".equals(a)) && (b == null || "".equals(b))) {
            return true;
        }
        return Objects.equals(a, b);
    }

    /**
     * 基础单据 -> 业务单据（按业务类型）；业务单据 -> 基础单据
     */
    private static String counterpartEntity(String entity, DynamicObject obj) {
        if (!BASE_BILL.equals(entity)) {
            // A non-base entity syncs to the base bill only when its type defines eafc_business.
            return kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("eafc_business") ? BASE_BILL : null;
        }
        String busNum = null;
        Object business = obj.get("eafc_business");
        // eafc_business may hold a loaded reference or only its id; the id case costs one extra
        // query for the number.
        if (business instanceof DynamicObject) {
            busNum = ((DynamicObject) business).getString("number");
        } else if (business != null) {
            DynamicObject row = QueryServiceHelper.queryOne("eafc_business_type", "number", new QFilter[]{new QFilter("id", "=", business)});
            busNum = row == null ? null : row.getString("number");
        }
        if (StringUtil.isBlank(busNum)) {
            return null;
        }
        // The constant mapping is tried first, then the form id from the cached business-type
        // config.
        String target = EafcCollectConstant.getEntityMapByBusNum(busNum);
        if (StringUtil.isBlank(target)) {
            BusinessTypeDto dto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
            target = dto == null ? null : dto.getFormId();
        }
        // A target equal to the base bill itself returns null, so a base bill is never synced onto
        // itself.
        return StringUtil.isBlank(target) || BASE_BILL.equals(target) ? null : target;
    }

    private static void applyChanges(String target, Map<Object, Map<String, Object>> changes) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(target, EafcUtil.getAllFieldSql(target),
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(changes.keySet()))});
        // Keys with no row in the target are ignored, and nothing is saved when none exist.
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            Map<String, Object> changed = changes.get(row.getPkValue());
            if (changed == null) {
                continue;
            }
            for (Map.Entry<String, Object> field : changed.entrySet()) {
                // Only fields the target type also defines are copied; the rest are dropped
                // without error.
                if (row.getDynamicObjectType().getProperties().containsKey(field.getKey())) {
                    row.set(field.getKey(), field.getValue());
                }
            }
        }
        // Rows are saved directly, not through syncBaseBillData, so the copied fields are not
        // synced back to the source.
        SaveServiceHelper.save(rows);
        logger.info("同步" + target + "数据:" + rows.length);
    }
}
