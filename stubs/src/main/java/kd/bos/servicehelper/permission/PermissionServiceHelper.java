// Stand-in for the host platform's permission service. The stand-in has no role model: every user
// holds permissions in every org present in bos_org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[0], null, -1)) {
            orgIds.add(Long.valueOf(String.valueOf(pk)));
        }
        return new HasPermOrgResult(orgIds);
    }

    // Without a role model, the orgs permitted for one app, entity and permission item are all orgs.
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        return getUserHasPermOrgs(userId);
    }
}
