/*
 * Resolves book type records in three ways: by number for a given archive organization, as the
 * default named by a global parameter, and as the ids visible through permitted organizations.
 * Single lookups query the id first, then turn it into an object through
 * QueryUtil.getDynamicObjectOrId.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.helper.ConfigHelper;

/**
 * 账簿类型工具
 */
public class BookTypeUtil {

    private static final String ENTITY = "eafc_book_type";

    /**
     * 默认账簿类型编码（全局参数 eafc_default_book_type 未配置时）
     */
    private static final String DEFAULT_NUMBER = "0";

    private BookTypeUtil() {
    }

    /**
     * 按档案组织编码和账簿类型编码取账簿类型；账簿类型编码为空时取默认账簿类型。
     * 分配了组织的账簿类型须分配给该档案组织。
     */
    public static DynamicObject getBookType(String orgNumber, String bookTypeNumber, String bookTypeName) {
        // One type number may come back in several rows with different allocated organizations.
        // The first row with no allocated organization, or with one whose number equals orgNumber,
        // wins; null is returned when no row matches.
        if (StringUtil.isBlank(bookTypeNumber)) {
            return getDefaultBookType();
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,eafc_allocate_org.eafc_arcorg.number",
                new QFilter[]{new QFilter("number", "=", bookTypeNumber)});
        Object matchId = null;
        for (DynamicObject row : rows) {
            String allocNumber = row.getString("eafc_allocate_org.eafc_arcorg.number");
            if (StringUtil.isBlank(allocNumber) || StringUtil.equals(allocNumber, orgNumber)) {
                matchId = row.get("id");
                break;
            }
        }
        return matchId == null ? null : QueryUtil.getDynamicObjectOrId(ENTITY, matchId);
    }

    public static DynamicObject getDefaultBookType() {
        Object id = getDefaultBookTypeId();
        return id == null ? null : QueryUtil.getDynamicObjectOrId(ENTITY, id);
    }

    /**
     * 默认账簿类型 id（编码为全局参数 eafc_default_book_type，未配置时为 "0"）；没有时返回 null
     */
    public static Object getDefaultBookTypeId() {
        String number = ConfigHelper.getValueIfEmpty("eafc_default_book_type", DEFAULT_NUMBER);
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : row.get("id");
    }

    /**
     * 有权限的账簿类型：分配给（permOrgIds 与 arcOrgIds 交集的）档案组织的账簿类型；arcOrgIds 为空时取全部有权组织
     *
     * @param limit 最多返回条数，-1 不限
     */
    public static List<Long> getPermBookTypeIds(Set<Long> permOrgIds, List<?> arcOrgIds, int limit) {
        // Example: permOrgIds {1,2} with arcOrgIds [2,3] gives {2}, and with empty arcOrgIds gives
        // {1,2}. A null permOrgIds keeps every id in arcOrgIds, but if arcOrgIds is empty too, the
        // result is empty.
        Set<Long> orgIds = new LinkedHashSet<>();
        if (arcOrgIds == null || arcOrgIds.isEmpty()) {
            if (permOrgIds != null) {
                orgIds.addAll(permOrgIds);
            }
        } else {
            for (Long id : CollectionUtil.convertToLongList((Collection<?>) arcOrgIds)) {
                if (permOrgIds == null || permOrgIds.contains(id)) {
                    orgIds.add(id);
                }
            }
        }
        List<Long> result = new ArrayList<>();
        if (orgIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id",
                new QFilter[]{new QFilter("eafc_allocate_org.eafc_arcorg", "in", orgIds)});
        Set<Long> ids = new LinkedHashSet<>();
        // Rows are deduplicated in query order, and a limit of 0 or below never stops the loop.
        // With limit 2, rows 5,5,7,9 return [5,7].
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
            if (limit > 0 && ids.size() >= limit) {
                break;
            }
        }
        result.addAll(ids);
        return result;
    }
}
