/*
 * Loads every row of the business type entity once, in the constructor, into an in-memory list of
 * BusinessTypeDto, and answers each lookup by scanning that list. Each instance is a snapshot, so
 * later changes to the table show up only in a newly built instance. The static cached lookup sits
 * in front of this: it checks a distributed cache by code, and on a miss it builds a fresh
 * instance, which reloads the whole table, then stores the type it found as JSON for a short time.
 */
package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * 业务类型配置：创建时从业务类型（eafc_business_type）加载全部业务类型
 */
public class BusinessTypeConfig {

    private static final Log LOGGER = LogFactory.getLog(BusinessTypeConfig.class);

    private static final String ENTITY = "eafc_business_type";

    /**
     * These columns are read one by one in toDto, so a column added here also needs a matching
     * read there.
     */
    private static final String FIELDS = "id,number,name,eafc_businesstype,eafc_billid,eafc_business_code,eafc_layout_file,"
            + "eafc_layout_volume,eafc_layout_cateview,eafc_im_template,eafc_relation_busnum,eafc_is_system";

    /** 按编码缓存的业务类型的有效期（秒） */
    private static final int CACHE_SECONDS = 60;

    /**
     * Region shared by every call of getBusinessObjCacheByBusNum, with the business type code as
     * the key.
     */
    private static final String CACHE_REGION = "eafc_business_type";

    /**
     * Filled only by the constructor; getBusinessDtoList returns this same list, so a caller that
     * edits it changes what later lookups on this instance find.
     */
    private final List<BusinessTypeDto> businessDtoList = new ArrayList<>();

    public BusinessTypeConfig() {
        // With no filter, every business type is loaded, in ascending id order; that order decides
        // which row wins when two rows share a code or a type value.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[0], "id");
        for (DynamicObject row : rows) {
            businessDtoList.add(toDto(row));
        }
        LOGGER.info("BusinessTypeConfig 加载业务类型{}个", businessDtoList.size());
    }

    private static BusinessTypeDto toDto(DynamicObject row) {
        BusinessTypeDto dto = new BusinessTypeDto();
        // The long key is kept as text, e.g. 123 becomes "123".
        dto.setId(String.valueOf(row.getLong("id")));
        dto.setNumber(row.getString("number"));
        dto.setName(row.getString("name"));
        dto.setBusinessType(row.getInt("eafc_businesstype"));
        dto.setFormId(row.getString("eafc_billid"));
        dto.setBusinessCode(row.getString("eafc_business_code"));
        dto.setLayoutFile(row.getString("eafc_layout_file"));
        dto.setLayoutVolume(row.getString("eafc_layout_volume"));
        dto.setLayoutCateView(row.getString("eafc_layout_cateview"));
        dto.setImTemplate(row.getString("eafc_im_template"));
        // Splits the comma list, trims each piece and drops blank pieces, so " PZ, ,FP " gives
        // [PZ, FP]; a null column gives an empty list, not null.
        List<String> relationBusNums = new ArrayList<>();
        String relation = row.getString("eafc_relation_busnum");
        if (relation != null) {
            for (String busNum : relation.split(",")) {
                if (!busNum.trim().isEmpty()) {
                    relationBusNums.add(busNum.trim());
                }
            }
        }
        dto.setRelationBusNums(relationBusNums);
        dto.setSystem(row.getBoolean("eafc_is_system"));
        return dto;
    }

    public List<BusinessTypeDto> getBusinessDtoList() {
        return businessDtoList;
    }

    /**
     * 按编码查找；找不到返回 null
     */
    public BusinessTypeDto getBusinessObjByBusNum(String busNum) {
        // The first match in load order wins; a null busNum never matches, because equals with a
        // null argument is false.
        for (BusinessTypeDto dto : businessDtoList) {
            if (dto.getNumber() != null && dto.getNumber().equals(busNum)) {
                return dto;
            }
        }
        return null;
    }

    /**
     * 按业务类型码（eafc_businesstype）查找；找不到返回 null
     */
    public BusinessTypeDto getBusinessObjByBusType(Integer businessType) {
        // Without this guard, the businessType.equals call below would throw for a null argument.
        if (businessType == null) {
            return null;
        }
        for (BusinessTypeDto dto : businessDtoList) {
            if (businessType.equals(dto.getBusinessType())) {
                return dto;
            }
        }
        return null;
    }

    /**
     * 按编码查找，结果在本进程内缓存一段时间；找不到返回 null（不缓存）
     */
    public static BusinessTypeDto getBusinessObjCacheByBusNum(String busNum) {
        if (busNum == null) {
            return null;
        }
        // Keys are codes and values are fastjson text, so each hit is parsed back into a new
        // BusinessTypeDto.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
        String cached = cache.get(busNum);
        if (cached != null) {
            return JSON.parseObject(cached, BusinessTypeDto.class);
        }
        // A miss builds a new BusinessTypeConfig, which queries the whole table; codes that are
        // not found are never cached, so each lookup of an unknown code repeats that query.
        BusinessTypeDto dto = new BusinessTypeConfig().getBusinessObjByBusNum(busNum);
        if (dto != null) {
            // Entries expire after CACHE_SECONDS, which is 60 seconds, so an edit to a business
            // type can take up to that long to show through this method.
            cache.put(busNum, JSON.toJSONString(dto), CACHE_SECONDS);
        }
        return dto;
    }

    /**
     * 自定义（非系统预置）业务类型的编码
     */
    public List<String> getCustomBusNumList() {
        List<String> list = new ArrayList<>();
        for (BusinessTypeDto dto : businessDtoList) {
            // Keeps the types whose system flag is false; a type with a null code adds null to the
            // list.
            if (!dto.isSystem()) {
                list.add(dto.getNumber());
            }
        }
        return list;
    }

    /**
     * 编码 -> 档案实体
     */
    public Map<String, String> getEntityMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (BusinessTypeDto dto : businessDtoList) {
            // A duplicate code keeps the map position of its first row but takes the form id of
            // its last row.
            map.put(dto.getNumber(), dto.getFormId());
        }
        return map;
    }

    /**
     * 业务类型码是否就是该编码的业务类型
     */
    public boolean isMatch(int businessType, String busNum) {
        BusinessTypeDto dto = getBusinessObjByBusNum(busNum);
        // The null check must come first, because comparing the Integer with an int unboxes it,
        // which throws on null.
        return dto != null && dto.getBusinessType() != null && dto.getBusinessType() == businessType;
    }
}
