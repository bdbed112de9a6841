package com.lenovo.leos.appstore.sdk.query.utils;

public final class ToolKit {
    /** The url with its "scheme://host[:port]/" part replaced by newHost (which ends with "/"). */
    public static String chgUrlByNewHost(String url, String newHost) {
        int end = url.indexOf('/', url.indexOf("://") + 3);
        return end < 0 ? url : newHost + url.substring(end + 1);
    }
}
