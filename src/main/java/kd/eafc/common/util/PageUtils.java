/*
 * Helpers for form and list pages that keep state in the view's page cache and resolve which
 * archive organizations a user may use. VIEW_FILTER_ORG_CACHE holds the filter's archive org id,
 * child page ids go under prefixed keys, and other objects are stored Base64-serialized under
 * caller keys. Permission methods take the user's permitted business orgs from
 * PermissionServiceHelper, map them to eafc_arc_org records through permArcOrgIds and pick a
 * default; getViewFilterOrgId falls back to that default when the cache holds no organization.
 */
package kd.eafc.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

/**
 * 页面工具：列表刷新、页面缓存、子页面 pageId 缓存、档案组织权限
 */
public class PageUtils {

    /**
     * 列表过滤中选择的档案组织（列表插件在过滤时写入页面缓存）
     */
    public static final String VIEW_FILTER_ORG_CACHE = "VIEW_FILTER_ORG_ID";

    /**
     * Child page keys are this prefix plus the caller's key, keeping them apart from other page
     * cache entries.
     */
    private static final String CHILD_PAGE_PREFIX = "CHILD_PAGE_ID_";

    /**
     * Archive organization entity; its eafc_orgfield links each record to a business organization.
     */
    private static final String ARC_ORG_ENTITY = "eafc_arc_org";

    private PageUtils() {
    }

    public static void refreshList(IListView listView) {
        if (listView != null) {
            listView.refresh();
        }
    }

    /**
     * 列表过滤中的档案组织；没有时取当前用户的默认档案组织
     */
    public static Long getViewFilterOrgId(IFormView view) {
        String cached = view.getPageCache().get(VIEW_FILTER_ORG_CACHE);
        // A non-numeric or zero cached value counts as no filter, e.g. "0" falls through to the
        // permission default.
        if (StringUtil.isLong(cached) && Long.parseLong(cached) != 0L) {
            return Long.parseLong(cached);
        }
        // The fallback runs the permission and archive-org queries on every call, since its result
        // is not cached.
        DynamicObject defaultOrg = getPermOrg(view);
        return defaultOrg == null ? null : defaultOrg.getLong("id");
    }

    /**
     * 表单参数转 Long；没有或不是数字返回 0（调用方以 0 表示没有）
     */
    public static Long getParamLongVal(FormShowParameter showParameter, String key) {
        Object value = showParameter.getCustomParam(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value != null && StringUtil.isLong(value.toString())) {
            return Long.valueOf(value.toString().trim());
        }
        // Any other value, such as a non-numeric string, gives 0.
        return 0L;
    }

    /**
     * 页面缓存中 Base64 序列化的对象；没有时返回默认值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPageCacheSerOrElse(IPageCache pageCache, String key, Object defaultValue) {
        String value = pageCache.get(key);
        if (StringUtil.isBlank(value)) {
            // The cast is unchecked, so T must match what was stored; a mismatch surfaces as a
            // ClassCastException at the caller.
            return (T) defaultValue;
        }
        Object obj = SerializationUtils.deSerializeFromBase64(value);
        return (T) (obj == null ? defaultValue : obj);
    }

    /**
     * 对象 Base64 序列化后放入页面缓存（对象须可序列化）
     */
    public static void putPageCacheSer(IPageCache pageCache, String key, Object value) {
        if (value == null) {
            // Storing null clears the key, so getPageCacheSerOrElse then returns its default.
            pageCache.remove(key);
            return;
        }
        // A value that is not Serializable must be a collection; its elements are copied into an
        // ArrayList, which is serialized instead.
        Object ser = value instanceof Serializable ? value : new ArrayList<>((java.util.Collection<?>) value);
        pageCache.put(key, SerializationUtils.serializeToBase64(ser));
    }

    /**
     * 已打开且仍存在的子页面 pageId；没有时返回 null
     */
    public static String getChildPageIdCacheIfExist(IFormView view, String key) {
        String pageId = view.getPageCache().get(CHILD_PAGE_PREFIX + key);
        if (StringUtil.isBlank(pageId)) {
            return null;
        }
        // A page id whose view is no longer found is dropped from the cache so later calls skip
        // the lookup.
        if (view.getView(pageId) == null) {
            view.getPageCache().remove(CHILD_PAGE_PREFIX + key);
            return null;
        }
        return pageId;
    }

    public static void putChildPageIdCache(IFormView view, String pageId, String key) {
        // Overwrites any earlier page id stored under the same key.
        view.getPageCache().put(CHILD_PAGE_PREFIX + key, pageId);
    }

    /**
     * 组织对应的档案组织
     */
    public static DynamicObject getArcorgByOrg(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ARC_ORG_ENTITY, "id",
                new QFilter[]{new QFilter("eafc_orgfield", "=", orgId)});
        // The query fetches only the id; the full archive org object is then loaded through
        // QueryUtil.
        return row == null ? null : QueryUtil.getDynamicObjectOrId(ARC_ORG_ENTITY, row.get("id"));
    }

    /**
     * 当前用户有权限的档案组织（其业务组织在用户有权组织内），默认组织为当前组织对应的档案组织，否则取第一个
     */
    public static HasEafcPermOrgResult hasPermOrgIds(String appId, String entityId, String permItemId) {
        // The user id from the request context must parse as a long.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> permOrgIds = permArcOrgIds(PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId));
        HasEafcPermOrgResult result = new HasEafcPermOrgResult();
        result.setHasPermOrgs(permOrgIds);
        if (!permOrgIds.isEmpty()) {
            DynamicObject current = getArcorgByOrg(RequestContext.get().getOrgId());
            // Prefers the archive org of the current organization when it is permitted, otherwise
            // the first permitted one; with no permitted orgs no default is set.
            Long defaultId = current != null && permOrgIds.contains(current.getLong("id")) ? current.getLong("id") : permOrgIds.get(0);
            result.setDefaultOrg(QueryUtil.getDynamicObjectOrId(ARC_ORG_ENTITY, defaultId));
        }
        return result;
    }

    /**
     * 各实体有权限的档案组织
     */
    public static Map<String, List<Long>> getPermOrgIdByFormIds(String appId, String[] entityIds, String permItemId) {
        Map<String, List<Long>> result = new HashMap<>();
        if (entityIds == null) {
            return result;
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        for (String entityId : entityIds) {
            // One permission lookup and archive-org query per entity id; a repeated id overwrites
            // its earlier entry.
            result.put(entityId, permArcOrgIds(PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId)));
        }
        return result;
    }

    /**
     * 当前表单的默认档案组织
     */
    public static DynamicObject getPermOrg(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // Uses one fixed permission item id for every form.
        return hasPermOrgIds(appId, view.getEntityId(), "47150e89000000ac").getDefaultOrg();
    }

    private static List<Long> permArcOrgIds(HasPermOrgResult permOrgResult) {
        List<Long> orgIds = permOrgResult == null ? null : permOrgResult.getHasPermOrgs();
        Set<Long> arcOrgIds = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            // A null result or no permitted orgs gives an empty list without querying.
            return new ArrayList<>();
        }
        // Translates permitted business org ids into archive org ids with a single in-query; the
        // set drops duplicates and keeps query order.
        DynamicObjectCollection rows = QueryServiceHelper.query(ARC_ORG_ENTITY, "id,eafc_orgfield",
                new QFilter[]{new QFilter("eafc_orgfield", "in", orgIds)});
        for (DynamicObject row : rows) {
            arcOrgIds.add(row.getLong("id"));
        }
        return new ArrayList<>(arcOrgIds);
    }
}
