// Stand-in for the host platform's request context (per thread; carried into pools and scheduled tasks).
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    /** Context used by threads that never had one bound (set by the host at start). */
    private static volatile RequestContext root = new RequestContext();

    private String userId = "0";
    private String userName;
    private long orgId;
    private String tenantId = "";
    private String tenantCode = "";
    private String accountId = "";
    private String traceId = "";
    private Lang lang = Lang.zh_CN;
    private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";

    /** The context of the current thread. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : root;
    }

    /** Binds ctx to the current thread (null unbinds). */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** Sets the context seen by threads that have none bound. */
    public static void setRoot(RequestContext ctx) {
        root = ctx == null ? new RequestContext() : ctx;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
