/*
 * Contract each request supplies (URL, post body, priority and HTTP mode), plus shared constants
 * such as the service ids and the ams/ path prefix.
 */
package com.lenovo.leos.appstore.sdk.query.net;

public interface AmsRequest {
	String SID = "rapp002";
	String RSID = "rapp003";
	String RID = "appstore.lps.lenovo.com";
    String amsIp = "203.0.113.30";
    String PATH = "ams/";
    String COMMENT_PATH = "comment/";
    String USERPOINTS_PATH = "jf/";
    public static final String ZIPPrefix = "GZIP:";
    
    String getUrl();
    String getPost();
    String getPriority();
    int getHttpMode();
}
