package kd.eafc.common.category;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 分类方案中某个业务的行：its period filter for volumes and the book numbers (册号) of a period.
 * Book numbers are counted per archive org, book type, business and period (year plus month,
 * quarter or half year, see CategoryManagerHelper.getCycleKey).
 */
public class CategorySchemeRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int BOOK_DIGIT = 4;

    private final Long arcOrgId;

    private final Long bookTypeId;

    private final Long businessId;

    private final String businessNum;

    private final String encryptType;

    private final String storagePeriod;

    private transient DynamicObject busDyObj;

    CategorySchemeRow(Long arcOrgId, Long bookTypeId, Long businessId, DynamicObject row) {
        this.arcOrgId = arcOrgId;
        this.bookTypeId = bookTypeId;
        this.businessId = businessId;
        this.businessNum = row.getString("eafc_category.number");
        this.encryptType = row.getString("eafc_encrypt_type");
        this.storagePeriod = row.getString("eafc_storage_period");
    }

    /**
     * 密级
     */
    public String getEncryptType() {
        return encryptType;
    }

    /**
     * 保管期限
     */
    public String getStoragePeriod() {
        return storagePeriod;
    }

    /**
     * 业务类型（eafc_business_type）
     */
    public DynamicObject getBusDyObj() {
        if (busDyObj == null) {
            busDyObj = BusinessDataServiceHelper.loadSingleFromCache(businessId, CategoryManagerHelper.BUSINESS_TYPE);
        }
        return busDyObj;
    }

    /**
     * 案卷的整理周期过滤：eafc_year within the year of {@code year}, and the cycle field of the
     * business (eafc_month / eafc_quarter / eafc_halfyear) equal to cycleVal unless it is blank or
     * "0". Its text identifies the period.
     */
    public QFilter getCycleStrFilter(Date year, String cycleVal) {
        return VolumeUtil.getCycleFilter(businessNum, year, cycleVal);
    }

    /**
     * 册号：the smallest free book number of the period among the volumes that are not deleted
     * (and the numbers other pages hold), four digits; the book total is the count of those
     * volumes plus this one. With a pageId the number is held for that page (a page holds one
     * number per period; asking again replaces it).
     */
    public SchemeBookDto getBookNum(Date year, String cycleVal, String pageId) {
        QFilter filter = new QFilter("eafc_eafc_business", "=", businessId)
                .and("eafc_volume_stauts", "!=", "9")
                .and(getCycleStrFilter(year, cycleVal));
        if (ManagementStandard.isScoped(arcOrgId)) {
            filter.and("eafc_arcorg", "=", arcOrgId);
        }
        if (ManagementStandard.isScoped(bookTypeId)) {
            filter.and("eafc_eafc_book_type", "=", bookTypeId);
        }
        String key = "eafc_booknum_" + (ManagementStandard.isScoped(arcOrgId) ? arcOrgId : 0L) + "_"
                + (ManagementStandard.isScoped(bookTypeId) ? bookTypeId : 0L) + "_" + businessId + "_"
                + getCycleStrFilter(year, cycleVal);
        DLock lock = DLock.create(key);
        lock.lock();
        try {
            DynamicObjectCollection volumes = QueryServiceHelper.query("eafc_volume", "id,eafc_book", filter.toArray());
            Map<String, String> reserved = ManagementStandard.readReserved(key);
            if (StringUtils.isNotBlank(pageId)) {
                reserved.values().removeIf(pageId::equals);
            }
            Set<String> used = new HashSet<>(reserved.keySet());
            for (DynamicObject volume : volumes) {
                used.add(volume.getString("eafc_book"));
            }
            String bookNum = CategoryManagerHelper.complementNumNoCover(used, BOOK_DIGIT);
            if (StringUtils.isNotBlank(pageId)) {
                reserved.put(bookNum, pageId);
                ManagementStandard.writeReserved(key, reserved);
            }
            SchemeBookDto bookDto = new SchemeBookDto();
            bookDto.setBookNum(bookNum);
            bookDto.setBookTotal(volumes.size() + 1);
            return bookDto;
        } finally {
            lock.unlock();
        }
    }
}
