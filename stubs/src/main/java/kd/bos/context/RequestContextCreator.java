// Stand-in for the host platform's context creator (builds a batch context and binds it to the current thread).
package kd.bos.context;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RequestContextCreator {

    public static RequestContext createBatch(String tenantId, String accountId, String userId, long orgId, Lang lang,
                                             boolean checkUser) {
        RequestContext ctx = RequestContext.get().copy();
        ctx.setTenantId(tenantId);
        ctx.setAccountId(accountId);
        ctx.setUserId(userId);
        ctx.setOrgId(orgId);
        if (lang != null) {
            ctx.setLang(lang);
        }
        ctx.setTraceId(UUID.randomUUID().toString().replace("-", ""));
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(userId))});
        ctx.setUserName(user == null ? null : user.getString("name"));
        RequestContext.set(ctx);
        return ctx;
    }
}
