// Stand-in for the host platform's RequestContext: the current user, tenant and account of a
// request, set per thread by the host (AbiHost or a test).
package kd.bos.context;

/**
 * Each thread lazily gets its own context; traceId, orgId and lang have no setters, so stay null,
 * 0 and zh_CN.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private String userName;
    private String tenantId;
    private String accountId;
    private String traceId;
    private long orgId;
    private kd.bos.lang.Lang lang = kd.bos.lang.Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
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

    public long getOrgId() {
        return orgId;
    }

    public kd.bos.lang.Lang getLang() {
        return lang;
    }
}
