/*
 * Looks up the archive organizations a user may access for one app and entity, and the book types
 * assigned to a given set of organizations. Organization lists are remembered in this object for
 * each app and entity pair, so a second call with the same pair does not query again.
 */
package kd.eafc.common.dto.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.PageUtils;

/**
 * 按应用与实体取当前用户有权限的档案组织、账簿类型（同一对象内按应用+实体记住结果）
 */
public class RespPermEntityDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 档案组织的权限项 */
    private static final String PERM_ITEM_ID = "47150e89000000ac";

    private final Map<String, List<Long>> permOrgMap = new HashMap<>();

    /**
     * 应用 appId 下实体 entityId 有权限的档案组织
     */
    public List<Long> getPermOrgIds(String appId, String entityId) {
        // Composite key; for example, app a1 and entity e1 give "a1|e1".
        String key = appId + "|" + entityId;
        List<Long> orgIds = permOrgMap.get(key);
        if (orgIds == null) {
            Map<String, List<Long>> result = PageUtils.getPermOrgIdByFormIds(appId, new String[]{entityId}, PERM_ITEM_ID);
            List<Long> ids = result == null ? null : result.get(entityId);
            // A missing map or entry is stored as an empty list, so that pair is not queried
            // again; the copy keeps later changes to the helper's list out of the stored one.
            orgIds = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
            permOrgMap.put(key, orgIds);
        }
        // Returns a fresh copy, so callers cannot alter the remembered list.
        return new ArrayList<>(orgIds);
    }

    /**
     * 分配给这些档案组织的账簿类型
     */
    public Set<Long> getPermBookTypeIds(List<Long> orgIds) {
        // Null or empty input returns an empty set without calling BookTypeUtil.
        if (orgIds == null || orgIds.isEmpty()) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(BookTypeUtil.getPermBookTypeIds(new HashSet<>(orgIds), orgIds, -1));
    }
}
