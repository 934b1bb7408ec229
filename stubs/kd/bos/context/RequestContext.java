// Stand-in for the host platform: the current request's user and language, set by the host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private String userId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
