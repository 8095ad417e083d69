// Stand-in for the Kingdee Cosmic platform: the current user's request context.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * Shared by every thread here; the platform keeps one context per request thread.
     */
    private static RequestContext current = new RequestContext();

    private long userId;
    private long orgId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext ctx) {
        current = ctx;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
