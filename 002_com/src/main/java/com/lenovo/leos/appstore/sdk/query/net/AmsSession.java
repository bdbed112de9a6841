/*
 * Holds the process-wide hosts used to complete relative request URLs and dispatches each request
 * by its HTTP mode. initAms runs forced remote lookups for the report and request hosts, each able
 * to block up to 25000 ms, then probes the network type. execute routes mode 0 to GET and mode 1
 * to POST, and retries once on a 2G network when the result is neither -1 nor 200, or after an
 * exception.
 */
package com.lenovo.leos.appstore.sdk.query.net;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.appstore.sdk.query.device.PsServerInfo;
import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;
import com.lenovo.leos.appstore.sdk.query.utils.Tool;

import java.util.HashSet;
import java.util.Set;

public final class AmsSession {
	private static final String TAG = "AmsSession";
	
	private static String sAmsRequestHost = null;
	private static String sAmsReportHost = null;
	
	private static String sStaticCDNHost = null;
	private static String sNonStaticCDNHost = null;
	
	private static Set<String> staticDataUrls = new HashSet<String>();

	public static void initAms(final Context context)  {
		String amsReportHost = PsServerInfo.queryReportServerUrl(context, AmsRequest.RSID, true, 0);
		if(TextUtils.isEmpty(amsReportHost)) {
			sAmsReportHost = null;
			LogHelper.e(TAG, "RSID queryReportServerUrl is empty");
		}
		sAmsReportHost = amsReportHost;
		
		String amsRequestHost = PsServerInfo.queryServerUrl(context, AmsRequest.SID, true, 0);
		if(TextUtils.isEmpty(amsRequestHost)) {
			sAmsRequestHost = null;
		}
		sAmsRequestHost = amsRequestHost;
		
        Tool.check2GNetWork(context);
        ConnectManager.checkNetworkType(context);
    }
	
    /**
     * Any other mode leaves the freshly created HttpReturn unchanged. Exceptions become code -1
     * with the exception's message; on 2G one more attempt follows, and if that attempt also
     * throws, the first exception's message is kept.
     */
    public static final HttpReturn execute(final Context context, final AmsRequest request, final String referer) {
    	HttpReturn ret = new HttpReturn();
		try {
			int sMode = request.getHttpMode();
			if (sMode == 0) {
				ret = AmsNetworkHandler.executeHttpGet(context, request, null,  referer);
			} else if (sMode == 1) {
				ret = AmsNetworkHandler.executeHttpPost(context, request, referer);
			}
        	if (ret.code != -1 && ret.code != 200) {
        		if (Tool.is2GNetWork()) {
        			if (sMode == 0) {
        				ret = AmsNetworkHandler.executeHttpGet(context, request, null,  referer);
        			} else if (sMode == 1) {
        				ret = AmsNetworkHandler.executeHttpPost(context, request, referer);
        			}
        		}
        	}
		} catch (Exception ex) {
			LogHelper.e(TAG, "Network exception", ex);
			ret.code = -1;
			ret.err = ex.getMessage();
			if (Tool.is2GNetWork()) {
    			try {
    				int sMode = request.getHttpMode();
    				if (sMode == 0) {
    					ret = AmsNetworkHandler.executeHttpGet(context, request, null,  referer);
    				} else if (sMode == 1) {
    					ret = AmsNetworkHandler.executeHttpPost(context, request, referer);
    				}
    			} catch (Exception e) {
        			e.printStackTrace();
        			ret.code = -1;
        			ret.err = ex.getMessage();
    			}
        	}
		}
		
		return ret;
    }
    
    public static void setAmsRequestHost(final String amsRequestHost) {
    	sAmsRequestHost = amsRequestHost;
    }
    
    public static String getAmsRequestHost() {
    	return sAmsRequestHost;
    }
    
    /**
     * Picks the static CDN host for parameter names in staticDataUrls when that host is set,
     * otherwise the non-static CDN host when set, otherwise the request host.
     */
    public static String getAmsRequestHost(final String paramName) {
    	String host = sAmsRequestHost;
    	if (staticDataUrls != null && staticDataUrls.contains(paramName) && !TextUtils.isEmpty(sStaticCDNHost)) {
    		host = sStaticCDNHost;
    	} else if (!TextUtils.isEmpty(sNonStaticCDNHost)) {
    		host = sNonStaticCDNHost;
    	}
    	
    	return host;
    }
}
