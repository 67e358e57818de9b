/*
 * Queries the eafc_arc_org entity for its eafc_orgfield column and returns either the raw rows or
 * the organization ids taken from them.
 */
package kd.eafc.collect.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public  class EafcOrgUtils {


    /**
     * 获取eafc组织ID
     * @return list
     */
    public static List<Long> getAllEafcOrgIds() {
        DynamicObjectCollection allEafcOrg = getAllEafcOrg();
        List<Long> orgs;
        // A null or empty query result becomes a fresh empty list, so callers never receive null.
        if (allEafcOrg == null || allEafcOrg.isEmpty()) {
            orgs = Lists.newArrayList();
        } else {

            // Keeps query row order and any duplicate ids.
            orgs = allEafcOrg.stream()
                    .map(v ->  v.getLong("eafc_orgfield"))
                    .collect(Collectors.toList());
        }
        return orgs;
    }

    /**
     * 获取eafc组织信息
     * @return dy
     */
    public static DynamicObjectCollection getAllEafcOrg() {
        // Selects only eafc_orgfield, the field getAllEafcOrgIds reads by name, so the two strings
        // must change together.
        DynamicObjectCollection webField = QueryServiceHelper.query("eafc_arc_org",
                "eafc_orgfield",
                null);
        return webField;
    }

}
