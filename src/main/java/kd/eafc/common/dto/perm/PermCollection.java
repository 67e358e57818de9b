/*
 * Fetches the user's permitted archive organizations at most once per page. The first
 * getPermOrgResult call asks the IHasPermControl callback and stores the result in the page cache
 * under a fixed key. Later calls, from this instance or any other on the same page, read it back
 * from there. getInstance with refresh set drops the stored result first.
 */
package kd.eafc.common.dto.perm;

import kd.bos.form.IPageCache;
import kd.eafc.common.interfaces.IHasPermControl;
import kd.eafc.common.util.PageUtils;

/**
 * 页面内缓存的有权档案组织：同一页面只按回调取一次，结果以 Base64 放在页面缓存中
 */
public class PermCollection {

    private static final String CACHE_KEY = "EAFC_PERM_ORG_RESULT_CACHE";

    private final IPageCache pageCache;

    private final IHasPermControl permControl;

    private PermCollection(IPageCache pageCache, IHasPermControl permControl) {
        this.pageCache = pageCache;
        this.permControl = permControl;
    }

    /**
     * @param refresh true 时清除页面中已缓存的结果，下次重新取
     */
    public static PermCollection getInstance(IPageCache pageCache, IHasPermControl permControl, boolean refresh) {
        if (refresh) {
            pageCache.remove(CACHE_KEY);
        }
        return new PermCollection(pageCache, permControl);
    }

    public HasEafcPermOrgResult getPermOrgResult() {
        HasEafcPermOrgResult result = PageUtils.getPageCacheSerOrElse(pageCache, CACHE_KEY, null);
        if (result == null) {
            result = permControl.getHasEafcPermOrgResult();
            // A null from the callback is cached as an empty result, so the callback is not asked
            // again until a refresh.
            if (result == null) {
                result = new HasEafcPermOrgResult();
            }
            PageUtils.putPageCacheSer(pageCache, CACHE_KEY, result);
        }
        return result;
    }
}
