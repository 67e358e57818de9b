/*
 * Looks up archive organisations and their enabled general archive setting, and keeps a per-page
 * RespPermEntityDto in the page cache. Each lookup first queries only the id with a filter. It
 * then passes that id to QueryUtil.getDynamicObjectOrId for the returned object. Blank or missing
 * input, or no matching row, gives null instead of an exception.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.perm.RespPermEntityDto;

/**
 * 档案组织工具
 */
public class EafcOrgUtil {

    private static final String ARC_ORG_ENTITY = "eafc_arc_org";

    private static final String GENERAL_ENTITY = "eafc_general_archive_base";

    private static final String RESP_PERM_CACHE = "EAFC_RESP_PERM_ENTITY_DTO";

    private EafcOrgUtil() {
    }

    /**
     * 按编码取档案组织
     */
    public static DynamicObject getOrgByNumber(String number) {
        if (StringUtil.isBlank(number)) {
            return null;
        }
        // The result row carries only the id, and the object returned to the caller comes from
        // QueryUtil.getDynamicObjectOrId on that id.
        DynamicObject row = QueryServiceHelper.queryOne(ARC_ORG_ENTITY, "id", new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : QueryUtil.getDynamicObjectOrId(ARC_ORG_ENTITY, row.get("id"));
    }

    /**
     * 档案组织所属的全宗（启用的全宗设置）
     */
    public static DynamicObject queryGeneralOrg(DynamicObject arcOrg) {
        if (arcOrg == null) {
            return null;
        }
        return queryGeneralOrgById(arcOrg.getLong("id"));
    }

    public static DynamicObject queryGeneralOrgById(Long arcOrgId) {
        // An id of 0 is handled like null, and no query runs.
        if (arcOrgId == null || arcOrgId == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(GENERAL_ENTITY, "id", new QFilter[]{
                new QFilter("eafc_org", "=", arcOrgId), new QFilter("enable", "=", "1")});
        return row == null ? null : QueryUtil.getDynamicObjectOrId(GENERAL_ENTITY, row.get("id"));
    }

    /**
     * 页面内缓存的权限对象（同一页面共用）
     */
    public static RespPermEntityDto getRespPermEntityDto(IPageCache pageCache) {
        // On a miss, a new empty RespPermEntityDto is stored under a fixed key, so later calls
        // with the same page cache read the stored value.
        RespPermEntityDto dto = PageUtils.getPageCacheSerOrElse(pageCache, RESP_PERM_CACHE, null);
        if (dto == null) {
            dto = new RespPermEntityDto();
            PageUtils.putPageCacheSer(pageCache, RESP_PERM_CACHE, dto);
        }
        return dto;
    }
}
