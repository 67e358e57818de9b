/*
 * Builds identifiers and titles for archive records: volume numbers, volume and file archive
 * numbers, box numbers, file codes and file titles. Serial numbers come from nextNumber. It takes
 * a distributed lock per reservation key, reads the highest numeric suffix among stored numbers
 * and numbers already reserved in an EAFC cache set, and reserves max + 1 in that set. The save,
 * remove and release methods take numbers out of those sets, or for file archive numbers add them
 * in. Each caller must therefore rebuild the key exactly as the generator did:
 * VOLUME:org:bookType:business, FILE:prefix or BOX:prefix, where prefix ends with the last
 * separator.
 */
package kd.eafc.common.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.dto.category.VolumeGenDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 档案元数据生成的默认规则：
 * 档号 = 全宗号-档案类型·门类·业务类型·年度·保管期限(-案卷号)(-卷内序号 / -件号)，
 * 盒号 = 全宗号-年度-流水，案卷号取管理规范的案卷号规则（没有规范时按流水）。
 * 流水号取已存在编号的最大值与缓存中已预占编号的最大值中较大者加一。
 */
public class CustomArcMetaGenImpl implements ICustomArcMetaGen {

    /**
     * Joins the parts of archive and box numbers. The save and release methods find a number's
     * prefix by cutting right after the last separator, so the prefix is everything up to and
     * including it.
     */
    public static final String SEPARATOR = "-";

    /**
     * Width requested from UUID.getFixedNumber for serials. When that call returns an empty
     * string, the plain decimal value is used instead.
     */
    private static final int SEQ_LEN = 4;

    /**
     * Passed as the seconds argument on every reservation-set add and remove; 86400 seconds is 24
     * hours.
     */
    private static final int RESERVE_SECONDS = 86400;

    /**
     * Namespace shared by the cache sets holding reserved numbers and by the lock names in
     * nextNumber.
     */
    private static final String RESERVE_PREFIX = "EAFC_ARC_NUM_RESERVE:";

    private static final String BOX_ENTITY = "eafc_voucher_soft_box";

    /**
     * A management standard for the volume's org, book type and business wins when one exists and
     * returns a non-blank number. Otherwise every stored volume number under the same three ids is
     * read, and nextNumber runs with an empty prefix, so any all-numeric number counts. Example:
     * stored 0003 and 12 with reserved 0013 give max 13, so the serial is 14. Missing reference
     * fields resolve to 0 through refId and filter on 0.
     */
    @Override
    public String generateVolumeNum(DynamicObject volume, Object param1, Object param2) {
        ManagementStandard standard = getStandard(refId(volume, "eafc_arcorg"), refId(volume, "eafc_eafc_book_type"),
                refId(volume, "eafc_eafc_business"));
        if (standard != null) {
            String volumeNum = standard.getVolumeNum(null, null);
            if (StringUtil.isNotBlank(volumeNum)) {
                return volumeNum;
            }
        }
        List<String> exists = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eafc_volume", "eafc_eafc_volume", new QFilter[]{
                new QFilter("eafc_arcorg", "=", refId(volume, "eafc_arcorg")),
                new QFilter("eafc_eafc_book_type", "=", refId(volume, "eafc_eafc_book_type")),
                new QFilter("eafc_eafc_business", "=", refId(volume, "eafc_eafc_business"))})) {
            exists.add(row.getString("eafc_eafc_volume"));
        }
        // This key must match the one built in saveVolumeNum, removeCacheVolumeNum and
        // releaseNumbers, or the reservation is never removed.
        String key = "VOLUME:" + refId(volume, "eafc_arcorg") + ":" + refId(volume, "eafc_eafc_book_type") + ":" + refId(volume, "eafc_eafc_business");
        return nextNumber("", exists, key);
    }

    /**
     * The title is org name + year + period + business name + an optional voucher type in
     * parentheses, and each part is skipped when absent. Example: org X, year 2024, month 3 and
     * business Y give X2024年3月Y.
     */
    @Override
    public String generateVolumeName(DynamicObject volume, Object firstFileId) {
        DynamicObject org = QueryUtil.getDynamicObjectOrId("eafc_arc_org", volume.get("eafc_arcorg"));
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", volume.get("eafc_eafc_business"));
        StringBuilder name = new StringBuilder();
        if (org != null) {
            name.append(org.getString("name"));
        }
        Date year = volume.getDate("eafc_year");
        if (year != null) {
            name.append(DateUtils.format(year, "yyyy")).append("年");
        }
        String busNum = business == null ? null : business.getString("number");
        // The quarter is used only for business number JB, and the half-year only for BNB. Any
        // other business, or JB/BNB with that field blank, falls through to the month, which is
        // appended only when it parses as an integer above 0.
        if ("JB".equals(busNum) && StringUtil.isNotBlank(volume.getString("eafc_quarter"))) {
            name.append("第").append(volume.getString("eafc_quarter")).append("季度");
        } else if ("BNB".equals(busNum) && StringUtil.isNotBlank(volume.getString("eafc_halfyear"))) {
            // Half-year value 1 reads 上半年; any other non-blank value reads 下半年.
            name.append("1".equals(volume.getString("eafc_halfyear")) ? "上半年" : "下半年");
        } else if (StringUtil.isInteger(volume.getString("eafc_month")) && Integer.parseInt(volume.getString("eafc_month")) > 0) {
            name.append(volume.getString("eafc_month")).append("月");
        }
        if (business != null) {
            name.append(business.getString("name"));
        }
        // The voucher type needs a first file id that is neither null nor "0". The containsKey
        // check keeps the lookup off volume types that lack the eafc_voucher_type field.
        if (firstFileId != null && !"0".equals(String.valueOf(firstFileId)) && volume.getDataEntityType().getProperties().containsKey("eafc_voucher_type")
                && StringUtil.isNotBlank(volume.getString("eafc_voucher_type"))) {
            name.append("(").append(volume.getString("eafc_voucher_type")).append(")");
        }
        return name.toString();
    }

    /**
     * Removes the volume number from both the standard's cache and this class's VOLUME reservation
     * set; a blank number does nothing. Once the volume is stored, nextNumber still counts the
     * number through its query, so it is not handed out again.
     */
    @Override
    public void saveVolumeNum(DynamicObject volume) {
        String volumeNum = volume.getString("eafc_eafc_volume");
        if (StringUtil.isBlank(volumeNum)) {
            return;
        }
        ManagementStandard standard = getStandard(refId(volume, "eafc_arcorg"), refId(volume, "eafc_eafc_book_type"),
                refId(volume, "eafc_eafc_business"));
        if (standard != null) {
            standard.removeCacheVolumeNum(volumeNum);
        }
        String key = "VOLUME:" + refId(volume, "eafc_arcorg") + ":" + refId(volume, "eafc_eafc_book_type") + ":" + refId(volume, "eafc_eafc_business");
        release(key, volumeNum);
    }

    /**
     * Same removal as saveVolumeNum, but the key ids come from the DTO instead of a volume. A null
     * DTO or a blank number is ignored.
     */
    @Override
    public void removeCacheVolumeNum(VolumeGenDto genDto, String volumeNum) {
        if (genDto == null || StringUtil.isBlank(volumeNum)) {
            return;
        }
        ManagementStandard standard = getStandard(genDto.getOrgId(), genDto.getBookTypeId(), genDto.getBusinessId());
        if (standard != null) {
            standard.removeCacheVolumeNum(volumeNum);
        }
        release("VOLUME:" + genDto.getOrgId() + ":" + genDto.getBookTypeId() + ":" + genDto.getBusinessId(), volumeNum);
    }

    /**
     * The volume archive number is archivePrefix + separator + volume number. The year falls back
     * to eafc_eafc_period, and inside archivePrefix to the current year.
     */
    @Override
    public String generateArchiveNumVolume(DynamicObject volume) {
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", volume.get("eafc_eafc_business"));
        Date year = volume.getDate("eafc_year") != null ? volume.getDate("eafc_year") : volume.getDate("eafc_eafc_period");
        String prefix = archivePrefix(refId(volume, "eafc_arcorg"), business, year, volume.getString("eafc_eafc_storage_period"));
        return prefix + SEPARATOR + StringUtil.defaultString(volume.getString("eafc_eafc_volume"));
    }

    /**
     * Collects stored archive numbers of entityId that start with the bill's prefix plus
     * separator, and passes them to nextNumber under key FILE:prefix, so piece serials run per
     * prefix. Example: stored P-0001 and P-0002 give P-0003 unless a higher number is reserved.
     */
    @Override
    public String generateArchiveNumFile(String entityId, DynamicObject bill) {
        String prefix = fileArchivePrefix(bill) + SEPARATOR;
        List<String> exists = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityId, "eafc_archivenum",
                new QFilter[]{new QFilter("eafc_archivenum", "like", prefix + "%")})) {
            exists.add(row.getString("eafc_archivenum"));
        }
        return nextNumber(prefix, exists, "FILE:" + prefix);
    }

    /**
     * Uses the volume's stored archive number, or computes one when it is blank, then appends the
     * bill's in-volume serial. A negative serial is clamped to 0 for the fixed-width form, but the
     * raw value is used if that form comes back empty.
     */
    @Override
    public String generateArchiveNumVolumeFile(DynamicObject volume, DynamicObject bill) {
        String volumeArchiveNum = volume.getString("eafc_archivenum");
        if (StringUtil.isBlank(volumeArchiveNum)) {
            volumeArchiveNum = generateArchiveNumVolume(volume);
        }
        String serial = UUID.getFixedNumber(Math.max(bill.getInt("eafc_volume_serial_no"), 0), SEQ_LEN);
        return volumeArchiveNum + SEPARATOR + (serial.isEmpty() ? String.valueOf(bill.getInt("eafc_volume_serial_no")) : serial);
    }

    /**
     * Adds the bill's archive number to the FILE reservation set of its prefix, where nextNumber
     * will count it. The prefix is everything up to and including the last separator, the same
     * prefix generateArchiveNumFile searched with. Numbers without a separator are ignored.
     */
    @Override
    public void saveArchiveNumFile(String entityId, DynamicObject bill) {
        String archiveNum = bill.getString("eafc_archivenum");
        if (StringUtil.isBlank(archiveNum) || !archiveNum.contains(SEPARATOR)) {
            return;
        }
        String prefix = archiveNum.substring(0, archiveNum.lastIndexOf(SEPARATOR) + 1);
        CacheHelper.addToSet(CacheDbEnum.EAFC, RESERVE_PREFIX + "FILE:" + prefix, new String[]{archiveNum}, RESERVE_SECONDS);
    }

    /**
     * The box number is general number - year - serial. Org and year come from the box and fall
     * back to the volume; the year finally falls back to the current year. The serial continues
     * from stored box numbers with the same prefix and from reservations under BOX:prefix, e.g.
     * stored G-2024-0004 gives G-2024-0005.
     */
    @Override
    public String generateArchiveBoxNum(DynamicObject box, DynamicObject volume) {
        Long arcOrgId = refId(box, "eafc_arcorg");
        if ((arcOrgId == null || arcOrgId == 0L) && volume != null) {
            arcOrgId = refId(volume, "eafc_arcorg");
        }
        Date year = box.getDate("eafc_year");
        if (year == null && volume != null) {
            year = volume.getDate("eafc_year");
        }
        String prefix = generalNum(arcOrgId) + SEPARATOR + (year == null ? DateUtils.getDate("yyyy") : DateUtils.format(year, "yyyy")) + SEPARATOR;
        List<String> exists = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(BOX_ENTITY, "eafc_box_num",
                new QFilter[]{new QFilter("eafc_box_num", "like", prefix + "%")})) {
            exists.add(row.getString("eafc_box_num"));
        }
        String boxNum = nextNumber(prefix, exists, "BOX:" + prefix);
        CacheHelper.addToSet(CacheDbEnum.EAFC, RESERVE_PREFIX + "BOX:" + prefix, new String[]{boxNum}, RESERVE_SECONDS);
        return boxNum;
    }

    /**
     * Only drops the given boxes' numbers from their BOX reservation sets; the boxes themselves
     * are untouched. The numbers are read from storage by id, so this has to run while the boxes
     * still exist.
     */
    @Override
    public void removeArchiveBoxNums(List<Long> boxIds) {
        if (boxIds == null || boxIds.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query(BOX_ENTITY, "eafc_box_num", new QFilter[]{new QFilter("id", "in", boxIds)})) {
            String boxNum = row.getString("eafc_box_num");
            if (StringUtil.isNotBlank(boxNum) && boxNum.contains(SEPARATOR)) {
                release("BOX:" + boxNum.substring(0, boxNum.lastIndexOf(SEPARATOR) + 1), boxNum);
            }
        }
    }

    /**
     * The prefix is the business number (WJ when the bill has no business) followed by today's
     * date as yyyyMMdd. UUID.getNumber receives it together with the entity name and the
     * eafc_file_code field.
     */
    @Override
    public String generateFileNumber(DynamicObject bill) {
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", bill.get("eafc_business"));
        String busNum = business == null ? "WJ" : business.getString("number");
        return UUID.getNumber(busNum + DateUtils.getDate("yyyyMMdd"), "EAFC_FILE_NUMBER", bill.getDataEntityType().getName(), "eafc_file_code");
    }

    /**
     * The title is period as yyyy年MM月 (only when the bill type has eafc_period) + business name +
     * separator + file code, and each part is skipped when missing.
     */
    @Override
    public String generateFileName(DynamicObject bill) {
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", bill.get("eafc_business"));
        StringBuilder name = new StringBuilder();
        Date period = bill.getDataEntityType().getProperties().containsKey("eafc_period") ? bill.getDate("eafc_period") : null;
        if (period != null) {
            name.append(DateUtils.format(period, "yyyy年MM月"));
        }
        if (business != null) {
            name.append(business.getString("name"));
        }
        String fileCode = bill.getString("eafc_file_code");
        if (StringUtil.isNotBlank(fileCode)) {
            name.append(SEPARATOR).append(fileCode);
        }
        return name.toString();
    }

    /**
     * 释放对象上已预占的编号（档号、案卷号），用于删除数据后
     */
    public void releaseNumbers(DynamicObject obj) {
        // Each branch runs only when the object's type has that field, so any entity holding an
        // archive number, a volume number or both can be passed. The keys are rebuilt the same way
        // the generators build them.
        if (obj.getDataEntityType().getProperties().containsKey("eafc_archivenum")) {
            String archiveNum = obj.getString("eafc_archivenum");
            if (StringUtil.isNotBlank(archiveNum) && archiveNum.contains(SEPARATOR)) {
                release("FILE:" + archiveNum.substring(0, archiveNum.lastIndexOf(SEPARATOR) + 1), archiveNum);
            }
        }
        if (obj.getDataEntityType().getProperties().containsKey("eafc_eafc_volume")) {
            String volumeNum = obj.getString("eafc_eafc_volume");
            if (StringUtil.isNotBlank(volumeNum)) {
                release("VOLUME:" + refId(obj, "eafc_arcorg") + ":" + refId(obj, "eafc_eafc_book_type") + ":" + refId(obj, "eafc_eafc_business"), volumeNum);
            }
        }
    }

    /**
     * 全宗号-档案类型·门类·业务类型·年度·保管期限
     */
    private String archivePrefix(Long arcOrgId, DynamicObject business, Date year, String storagePeriod) {
        // Storage period code 1 maps to D10, 2 maps to D30, and anything else, null included, maps
        // to Y.
        String period;
        if ("1".equals(storagePeriod)) {
            period = "D10";
        } else if ("2".equals(storagePeriod)) {
            period = "D30";
        } else {
            period = "Y";
        }
        StringBuilder sb = new StringBuilder(generalNum(arcOrgId)).append(SEPARATOR);
        // Without a business, the three type segments are left out: G-2024·D10 instead of
        // G-A·C·B·2024·D10.
        if (business != null) {
            sb.append(StringUtil.defaultString(business.getString("eafc_category.eafc_archivetype.number"))).append('·')
                    .append(StringUtil.defaultString(business.getString("eafc_category.number"))).append('·')
                    .append(StringUtil.defaultString(business.getString("number"))).append('·');
        }
        sb.append(year == null ? DateUtils.getDate("yyyy") : DateUtils.format(year, "yyyy")).append('·').append(period);
        return sb.toString();
    }

    private String fileArchivePrefix(DynamicObject bill) {
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", bill.get("eafc_business"));
        // The bill's eafc_period supplies the year only when the bill type has that property;
        // otherwise archivePrefix uses the current year.
        Date year = bill.getDataEntityType().getProperties().containsKey("eafc_period") ? bill.getDate("eafc_period") : null;
        return archivePrefix(refId(bill, "eafc_arcorg"), business, year, bill.getString("eafc_storage_period"));
    }

    /**
     * 全宗号；档案组织没有全宗设置时用档案组织编码
     */
    private String generalNum(Long arcOrgId) {
        // The archive org map is looked up with the Long id. A missing entry falls back to the
        // org's own number, and a null or 0 id or a missing org gives an empty string.
        Map<Object, Object> generalMap = ArchiveUtil.getAllArchiveOrg();
        Object general = generalMap.get(arcOrgId);
        if (general != null) {
            return general.toString();
        }
        DynamicObject org = arcOrgId == null || arcOrgId == 0L ? null : BusinessDataServiceHelper.loadSingle(arcOrgId, "eafc_arc_org");
        return org == null ? "" : StringUtil.defaultString(org.getString("number"));
    }

    /**
     * 下一个流水：prefix + 4 位（已存在编号与预占编号的最大值 + 1），并预占
     */
    private String nextNumber(String prefix, List<String> exists, String reserveKey) {
        // The lock on the reservation key makes reading reservations, choosing max + 1 and
        // reserving it a single step, so two callers on the same key cannot receive the same
        // serial.
        DLock lock = DLock.create(RESERVE_PREFIX + reserveKey);
        lock.lock();
        try {
            long max = 0L;
            List<String> all = new ArrayList<>(exists);
            for (String reserved : CacheHelper.getSetValues(CacheDbEnum.EAFC, RESERVE_PREFIX + reserveKey)) {
                all.add(reserved);
            }
            // Numbers outside the prefix, or with a non-numeric tail, are skipped. With nothing
            // usable, max stays 0 and the first serial is 1.
            for (String number : all) {
                if (number == null || !number.startsWith(prefix)) {
                    continue;
                }
                String seq = number.substring(prefix.length());
                if (StringUtil.isLong(seq)) {
                    max = Math.max(max, Long.parseLong(seq));
                }
            }
            String seq = UUID.getFixedNumber(max + 1, SEQ_LEN);
            String number = prefix + (seq.isEmpty() ? String.valueOf(max + 1) : seq);
            // Reserving the new number lets the next call see it even before the record holding it
            // is stored.
            CacheHelper.addToSet(CacheDbEnum.EAFC, RESERVE_PREFIX + reserveKey, new String[]{number}, RESERVE_SECONDS);
            return number;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes one number from a reservation set so nextNumber no longer counts it there; stored
     * copies of the number still count.
     */
    private void release(String reserveKey, String number) {
        CacheHelper.removeSetValues(CacheDbEnum.EAFC, RESERVE_PREFIX + reserveKey, new String[]{number}, RESERVE_SECONDS);
    }

    /**
     * Returns null without a business id. Otherwise the standard comes from the default scheme of
     * the org and book type, which may itself be null.
     */
    private ManagementStandard getStandard(Long arcOrgId, Long bookTypeId, Long businessId) {
        if (businessId == null || businessId == 0L) {
            return null;
        }
        CategoryScheme scheme = new CategoryManagerHelper(arcOrgId, bookTypeId).defaultScheme();
        return scheme == null ? null : scheme.getManagementStandard(businessId);
    }

    /**
     * Returns 0 rather than null for a null object, a missing property, a reference without a
     * numeric key or a non-numeric value. Numeric strings are parsed.
     */
    private static Long refId(DynamicObject obj, String key) {
        if (obj == null || !obj.getDataEntityType().getProperties().containsKey(key)) {
            return 0L;
        }
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value != null && StringUtil.isLong(value.toString()) ? Long.valueOf(value.toString()) : 0L;
    }
}
