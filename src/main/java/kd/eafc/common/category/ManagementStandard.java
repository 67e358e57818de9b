package kd.eafc.common.category;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 管理标准：the rules a category scheme row gives one business (aggregation level, storage period,
 * encryption, catalogue number, digits of volume and item numbers) and the numbering that follows
 * from them.
 *
 * Volume numbers (案卷号) are numeric, volumeDigit digits long and counted per archive org, book
 * type and business: the next number is one above the highest number used by a volume that is not
 * deleted or held by an open page. A number handed to a page stays reserved for that page until
 * it is released (removeCacheVolumeNum / removePageCacheVolume) or a day has passed.
 */
public class ManagementStandard implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 聚合层级：按卷
     */
    public static final Integer AGGREG_LEVEL_BY_VOLUME = 1;

    /**
     * 聚合层级：按件
     */
    public static final Integer AGGREG_LEVEL_BY_FILE = 2;

    static final String CACHE_REGION = "eafc_category";

    static final int RESERVE_SECONDS = 24 * 60 * 60;

    private static final int DEFAULT_DIGIT = 4;

    private static final String VOLUME_DELETED = "9";

    private final Long arcOrgId;

    private final Long bookTypeId;

    private final Long businessId;

    private final Integer aggregLevel;

    private final boolean isseparate;

    private final String storagePeriod;

    private final String encryptType;

    private final String catalogueNum;

    private final Integer fileDigit;

    private final Integer volumeDigit;

    ManagementStandard(Long arcOrgId, Long bookTypeId, Long businessId, DynamicObject row) {
        this.arcOrgId = arcOrgId;
        this.bookTypeId = bookTypeId;
        this.businessId = businessId;
        String level = row.getString("eafc_aggregation_level");
        this.aggregLevel = StringUtils.isNumeric(level) && !level.isEmpty() ? Integer.valueOf(level) : 0;
        this.isseparate = row.getBoolean("eafc_isseparate");
        this.storagePeriod = row.getString("eafc_storage_period");
        this.encryptType = row.getString("eafc_encrypt_type");
        this.catalogueNum = row.getString("eafc_catalogue_num");
        this.fileDigit = row.getInt("eafc_file_digit") > 0 ? row.getInt("eafc_file_digit") : DEFAULT_DIGIT;
        this.volumeDigit = row.getInt("eafc_volume_digit") > 0 ? row.getInt("eafc_volume_digit") : DEFAULT_DIGIT;
    }

    /**
     * 聚合层级：1 按卷，2 按件，0 未设置
     */
    public Integer getAggregLevel() {
        return aggregLevel;
    }

    /**
     * 是否构成分离
     */
    public boolean getIsseparate() {
        return isseparate;
    }

    /**
     * 保管期限
     */
    public String getStoragePeriod() {
        return storagePeriod;
    }

    /**
     * 密级
     */
    public String getEncryptType() {
        return encryptType;
    }

    /**
     * 目录号
     */
    public String getCatalogueNum() {
        return catalogueNum;
    }

    /**
     * 件号位数（默认4）
     */
    public Integer getFileDigit() {
        return fileDigit;
    }

    /**
     * 案卷号位数（默认4）
     */
    public Integer getVolumeDigit() {
        return volumeDigit;
    }

    /**
     * 案卷号是否符合标准：volumeDigit digits, not all zero ("0012" with 4 digits).
     */
    public boolean isInRange(String volumeNo) {
        if (volumeNo == null || !volumeNo.matches("\\d+") || volumeNo.length() != volumeDigit) {
            return false;
        }
        return Long.parseLong(volumeNo) > 0;
    }

    /**
     * 已使用的案卷号：the numbers of this business's volumes that are not deleted
     */
    public Set<String> getExistVolumeSet() {
        QFilter filter = new QFilter("eafc_eafc_business", "=", businessId)
                .and("eafc_volume_stauts", "!=", VOLUME_DELETED);
        if (isScoped(arcOrgId)) {
            filter.and("eafc_arcorg", "=", arcOrgId);
        }
        if (isScoped(bookTypeId)) {
            filter.and("eafc_eafc_book_type", "=", bookTypeId);
        }
        DynamicObjectCollection volumes = QueryServiceHelper.query("eafc_volume", "eafc_eafc_volume", filter.toArray());
        Set<String> numbers = new HashSet<>();
        for (DynamicObject volume : volumes) {
            String number = volume.getString("eafc_eafc_volume");
            if (StringUtils.isNotBlank(number)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * 下一个案卷号。With a pageId the number is reserved for that page, so other pages do not get
     * it until it is released; without one it is only computed (the caller saves the volume at
     * once).
     *
     * @param volume 预留参数，未使用
     * @param pageId 预留案卷号的页面
     */
    public String getVolumeNum(Object volume, String pageId) {
        String key = volumeCacheKey();
        DLock lock = DLock.create(key);
        lock.lock();
        try {
            Map<String, String> reserved = readReserved(key);
            long max = 0;
            for (String number : getExistVolumeSet()) {
                max = Math.max(max, toNumber(number));
            }
            for (String number : reserved.keySet()) {
                max = Math.max(max, toNumber(number));
            }
            String volumeNum = StringUtils.leftPad(String.valueOf(max + 1), volumeDigit, '0');
            if (StringUtils.isNotBlank(pageId)) {
                reserved.put(volumeNum, pageId);
                writeReserved(key, reserved);
            }
            return volumeNum;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 释放一个预留的案卷号
     */
    public void removeCacheVolumeNum(String caseNo) {
        if (StringUtils.isBlank(caseNo)) {
            return;
        }
        String key = volumeCacheKey();
        DLock lock = DLock.create(key);
        lock.lock();
        try {
            Map<String, String> reserved = readReserved(key);
            if (reserved.remove(caseNo) != null) {
                writeReserved(key, reserved);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 释放页面预留的全部案卷号
     */
    public void removePageCacheVolume(String pageId) {
        if (StringUtils.isBlank(pageId)) {
            return;
        }
        String key = volumeCacheKey();
        DLock lock = DLock.create(key);
        lock.lock();
        try {
            Map<String, String> reserved = readReserved(key);
            if (reserved.values().removeIf(pageId::equals)) {
                writeReserved(key, reserved);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 下一个件号（不在卷内的文件档号后缀）：one above the highest item number found on this
     * business's archive numbers (the digits after the last "-") or handed out since, left-padded
     * to fileDigit digits.
     */
    public String getBillNum() {
        String key = "eafc_billnum_" + scopeKey();
        DLock lock = DLock.create(key);
        lock.lock();
        try {
            DistributeSessionlessCache cache = cache();
            String current = cache.get(key);
            long last = current == null ? maxArchivedBillNum() : toNumber(current);
            long next = last + 1;
            cache.put(key, String.valueOf(next), RESERVE_SECONDS);
            return StringUtils.leftPad(String.valueOf(next), fileDigit, '0');
        } finally {
            lock.unlock();
        }
    }

    private long maxArchivedBillNum() {
        QFilter filter = new QFilter("eafc_business", "=", businessId).and("eafc_archivenum", "!=", "");
        if (isScoped(arcOrgId)) {
            filter.and("eafc_arcorg", "=", arcOrgId);
        }
        if (isScoped(bookTypeId)) {
            filter.and("eafc_book_type", "=", bookTypeId);
        }
        long max = 0;
        for (DynamicObject bill : QueryServiceHelper.query("eafc_base_bill", "eafc_archivenum", filter.toArray())) {
            String archiveNum = bill.getString("eafc_archivenum");
            if (StringUtils.isNotBlank(archiveNum)) {
                max = Math.max(max, toNumber(archiveNum.substring(archiveNum.lastIndexOf('-') + 1)));
            }
        }
        return max;
    }

    private String volumeCacheKey() {
        return "eafc_volumenum_" + scopeKey();
    }

    private String scopeKey() {
        return (isScoped(arcOrgId) ? arcOrgId : 0L) + "_" + (isScoped(bookTypeId) ? bookTypeId : 0L) + "_" + businessId;
    }

    static boolean isScoped(Long id) {
        return id != null && id != 0L;
    }

    static long toNumber(String number) {
        if (number == null) {
            return 0;
        }
        String text = number.trim();
        return text.matches("\\d{1,18}") ? Long.parseLong(text) : 0;
    }

    static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    /**
     * Reserved numbers of a key: number -> page id.
     */
    static Map<String, String> readReserved(String key) {
        Map<String, String> reserved = new LinkedHashMap<>();
        String json = cache().get(key);
        if (StringUtils.isNotBlank(json)) {
            JSONObject object = JSON.parseObject(json);
            for (String number : object.keySet()) {
                reserved.put(number, object.getString(number));
            }
        }
        return reserved;
    }

    static void writeReserved(String key, Map<String, String> reserved) {
        if (reserved.isEmpty()) {
            cache().remove(key);
        } else {
            cache().put(key, JSON.toJSONString(reserved), RESERVE_SECONDS);
        }
    }
}
