/*
 * Sends AMS requests over HTTP through NetworkHttpRequest, completing relative URLs with a host
 * from AmsSession or PsServerInfo and reacting to two response codes. A 308 response triggers
 * registClientInfo, which posts a registration request and stores the returned client id and Pa in
 * the "Ams" SharedPreferences and in the shared sClientInfo; the original request is then repeated
 * once with the new id. An 803 response makes the retry helpers try further hosts by index from
 * PsServerInfo. POST requests first require a registered client id and Pa, registering when either
 * is missing.
 */
package com.lenovo.leos.appstore.sdk.query.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lenovo.leos.appstore.sdk.query.device.PsServerInfo;
import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;
import com.lenovo.leos.appstore.sdk.query.utils.ToolKit;

import java.io.Serializable;

/**
 *this class is responsible to do HTTP Post and make HTTP request to server and retrieve the responsed raw bytes.
 */
public final class AmsNetworkHandler {
    public static final String TAG = "AmsNetworkHandler";
    
    /**
     * Process-wide client identity, read by getClientId and getPa and updated in storeClientId;
     * volatile applies to the reference, while the fields are set one by one through setters.
     */
    public static volatile ClientInfo sClientInfo = new ClientInfo();

    public static String getClientId() {
        return sClientInfo.getClientId();
    }

    public static String getPa() {
        return sClientInfo.getPa();
    }
    
    /**
     * Persists the identity together with the MD5 from RegistClientInfoRequest.getPostMd5, then
     * mirrors it in sClientInfo; commit finishes writing before the in-memory copy changes.
     */
    public static void storeClientId(final Context context, final String clientId, final String pa, final long registerTime) {
        SharedPreferences AMSSharedPreferences = context.getSharedPreferences("Ams", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = AMSSharedPreferences.edit();
        editor.putString("ClientMD5", RegistClientInfoRequest.getPostMd5(context))
              .putString("ClientId", clientId)
              .putString("Pa", pa)
              .putLong("ClientIdRegisterTime", registerTime)
              .commit();
        
        sClientInfo.setClientId(clientId);
        sClientInfo.setPa(pa);
        sClientInfo.setClientIdRegistTime(registerTime);
    }
    
    /**
     * Builds the full URL and sends a GET, with host rotation on 803 and one re-registration and
     * resend on 308. The code is -1 with err set when no URL or host can be found.
     */
    public static HttpReturn executeHttpGet(final Context context, final AmsRequest amsRequest,
    		final String oClientId, final String referer) {
    	HttpReturn ret = new HttpReturn();
    	
        String url = amsRequest.getUrl();
        // A URL that is exactly the text "null" counts as empty.
        if (TextUtils.isEmpty(url) || url.equals("null")) {
        	ret.code = -1;
        	ret.err = "empty url";
        	return ret;
        }
        
        // A relative path starting with ams/ gets the cached request host prepended; if that host
        // is still null, string concatenation yields a URL starting with "null", which the next
        // step handles.
        if (url.startsWith(AmsRequest.PATH)) {
        	String amsHost = AmsSession.getAmsRequestHost();
        	url = amsHost + url;
        }
        
        if (url.startsWith("null")) {
            String amsHost = PsServerInfo.queryServerUrl(context, AmsRequest.SID, 0);
            if (TextUtils.isEmpty(amsHost) || amsHost.equals("null")) {
            	ret.code = -1;
            	ret.err = "empty host";
            	return ret;
            }
            AmsSession.setAmsRequestHost(amsHost);
            
        	url = amsHost + url.substring(4);
        }
            
        LogHelper.d(TAG, "request URL: " + url);

        String st = "emptyst";
        // A retry of 2 lets the helper try host indexes 0 and 1 after an 803.
        ret = executeHttpGet(context, oClientId, st, url, referer, 2);
        // registClientInfo receives the id this request used, so it can tell whether another call
        // already replaced it. On success the request is resent once with the current id and
        // without host rotation; on failure the code becomes 0 and the registration error is
        // copied.
        if (ret.code == 308) {
        	HttpReturn r = registClientInfo(context, oClientId);
        	if (r.code == 200) {
        		ret = NetworkHttpRequest.executeHttpGet(context, getClientId(), st, url, referer);
        	} else {
        		ret.code = 0;
            	ret.err = r.err;
        	}
        }
        
        if (ret.code == 401) {
        	st = "";
        	if (!TextUtils.isEmpty(st)) {
        		ret = NetworkHttpRequest.executeHttpGet(context, getClientId(), st, url, referer);
        	}
        }

        return ret;
    }
    
    /**
     * Before posting, a client id and Pa must exist: if either is empty, it registers with an
     * empty old id and returns code 0 with the registration error when that fails.
     */
    public static HttpReturn executeHttpPost(final Context context, final AmsRequest amsRequest, final String referer) {
    	HttpReturn ret = new HttpReturn();
    	
        String oClientId = getClientId();
    	if (TextUtils.isEmpty(oClientId) || TextUtils.isEmpty(getPa())) {
    		HttpReturn r = registClientInfo(context, "");
    		if (r.code == 200) {
    			oClientId = getClientId();
    		} else {
    			ret.code = 0;
    	    	ret.err = r.err;
    			return ret;
    		}
    	}
    	
    	ret = executeHttpPost(context, amsRequest, oClientId, referer);
    	
    	return ret;
    }
    
    /**
     * Same URL completion and 308 handling as the GET path, but sends amsRequest.getPost() as the
     * body with a null st.
     */
    private static HttpReturn executeHttpPost(final Context context, final AmsRequest amsRequest,
    		final String oClientId, final String referer) {
    	HttpReturn ret = new HttpReturn();
    	
        String url = amsRequest.getUrl();
        if (TextUtils.isEmpty(url) || url.equals("null")) {
        	ret.code = -1;
        	ret.err = "empty url";
        	return ret;
        }
        
        if (url.startsWith(AmsRequest.PATH)) {
        	String amsHost = AmsSession.getAmsRequestHost();
        	url = amsHost + url;
        }
        
        if (url.startsWith("null")) {
            String amsHost = PsServerInfo.queryServerUrl(context, AmsRequest.SID, 0);
            if (TextUtils.isEmpty(amsHost) || amsHost.equals("null")) {
            	ret.code = -1;
            	ret.err = "empty host";
            	return ret;
            }
            AmsSession.setAmsRequestHost(amsHost);
            
        	url = amsHost + url.substring(4);
        }
        
        LogHelper.d(TAG, "request URL: " + url);
            
        HttpReturn r = null;
        String post = amsRequest.getPost();
        LogHelper.d(TAG, "Post Data: " + post);
        String st = null;
        ret = executeHttpPost(context, oClientId, st, url, post, referer, 2);
        if (ret.code == 308) {
        	r = registClientInfo(context, oClientId);
        	if (r.code == 200) {
        		ret = NetworkHttpRequest.executeHttpPost(context, getClientId(), st, url, post, referer);
        	} else {
        		ret.code = 0;
            	ret.err = r.err;
        	}
        }
        
        if (ret.code == 401) {
        	st = null;
        	if (!TextUtils.isEmpty(st)) {
        		ret = NetworkHttpRequest.executeHttpPost(context, getClientId(), st, url, post, referer);
        	}
        }
        
        return ret;
    }

    /**
     * synchronized, so concurrent 308 handlers register one at a time. If the current id is
     * non-null and differs from oClientId, an earlier caller has already stored a new id, and 200
     * is returned without a request. The registration post goes through the 803-aware helper with
     * no client id and is parsed only on 200. When no client id comes back, err gets the server's
     * error or a generic message.
     */
    public static synchronized HttpReturn registClientInfo(final Context context, final String oClientId) {
    	HttpReturn ret = new HttpReturn();
    	
    	String cClientId = AmsNetworkHandler.getClientId();
    	if (cClientId != null && !cClientId.equals(oClientId)) {
    		ret.code = 200;
    		return ret;
    	}
    	
        RegistClientInfoRequest registClient = new RegistClientInfoRequest(context);
        RegistClientInfoRequest.RegistClientInfoResponse registResponse = new RegistClientInfoRequest.RegistClientInfoResponse();
    	String url = registClient.getUrl();
    	String post = registClient.getPost();
    	if (TextUtils.isEmpty(url) || url.equals("null")) {
        	ret.code = -1;
        	ret.err = "empty url";
        	return ret;
        }
    	
        if (url.startsWith(AmsRequest.PATH)) {
        	String amsHost = AmsSession.getAmsRequestHost();
        	url = amsHost + url;
        }
        
        if (url.startsWith("null")) {
            String amsHost = PsServerInfo.queryServerUrl(context, AmsRequest.SID, 0);
            if (TextUtils.isEmpty(amsHost) || amsHost.equals("null")) {
            	ret.code = -1;
            	ret.err = "empty host";
            	return ret;
            }
            AmsSession.setAmsRequestHost(amsHost);
            
        	url = amsHost + url.substring(4);
        }
        
        LogHelper.d(TAG, "request URL: " + url);
        LogHelper.d(TAG, "request URL post: " + post);
        ret = executeHttpPost(context, null, null, url, post, "", 2);

        if (ret.code == 200) {
        	registResponse.parseFrom(ret.bytes);
        }
        
        String clientId = registResponse.getClientId();
    	if (TextUtils.isEmpty(clientId)) {
    		String error = registResponse.getError();
    		if (error == null) {
    			error = "Network connection error, please retry";
    		}
    		ret.err = error;
    	} else {
    		// ret.getDate() supplies the registration time stored with the id.
    		storeClientId(context, registResponse.getClientId(), registResponse.getPa(), ret.getDate());
    	}
    	
    	return ret;
    }
    
    public interface IHttpCallback {
    	void onResult(int code, String message, long date);
    }
    
    /**
     * Sends once; on 803, each of up to retry passes asks PsServerInfo for host index i, rewrites
     * urlNew with ToolKit.chgUrlByNewHost, resends only when the URL actually changed, and stops
     * at the first non-803 result. Each rewrite starts from the previously rewritten URL. With one
     * cached address, indexes 0 and 1 both map to it, so if that host is already in the URL no
     * resend happens and the 803 result is returned.
     */
    public static HttpReturn executeHttpGet(final Context context, final String clientId,
    		final String st, final String url, final String referer, final int retry) {
    	String urlNew = url;
    	HttpReturn ret = NetworkHttpRequest.executeHttpGet(context, clientId, st, urlNew, referer);
		if(ret.code == 803) {
			String urlOld = urlNew;
			for (int i = 0; i < retry; i++) {
				String amsHost = PsServerInfo.queryServerUrl(context, AmsRequest.SID, i);
				// An unresolvable host ends the retries with code -1, replacing the 803 result.
				if (TextUtils.isEmpty(amsHost) || amsHost.equals("null")) {
	            	ret.code = -1;
	            	ret.err = "empty host";
	            	break;
	            }
				urlNew = ToolKit.chgUrlByNewHost(urlNew, amsHost);
				if(!TextUtils.equals(urlOld, urlNew)) {
        			ret = NetworkHttpRequest.executeHttpGet(context, clientId, st, urlNew, referer);
        			if(ret.code != 803) {
	    				break;
	    			}
        		}
	        }
		}
    	
    	return ret;
    }
    
    /**
     * Same rotation as the GET helper, except each rewrite starts from the original url, so every
     * attempt differs from the first URL only by its host.
     */
    private static HttpReturn executeHttpPost(final Context context, final String clientId,
    		final String st, final String url, final String post, final String referer, final int retry) {
    	String urlNew = url;
    	HttpReturn ret = NetworkHttpRequest.executeHttpPost(context, clientId, st, urlNew, post, referer);
		if(ret.code == 803) {
			String urlOld = urlNew;
			for (int i = 0; i < retry; i++) {
				String amsHost = PsServerInfo.queryServerUrl(context, AmsRequest.SID, i);
				if (TextUtils.isEmpty(amsHost) || amsHost.equals("null")) {
	            	ret.code = -1;
	            	ret.err = "empty host";
	            	break;
	            }
				urlNew = ToolKit.chgUrlByNewHost(urlOld, amsHost);
				if(!TextUtils.equals(urlOld, urlNew)) {
        			ret = NetworkHttpRequest.executeHttpPost(context, clientId, st, urlNew, post, referer);
        			if(ret.code != 803) {
	    				break;
	    			}
        		}
	        }
		}
    	
    	return ret;
    }

    /**
     * Serializable holder for the registered client id, Pa, their registration time and an error
     * text; the fields are plain and unsynchronized.
     */
    public static final class ClientInfo implements Serializable {
        private static final long serialVersionUID = -238155975566085485L;
        private String clientId = null;
        private String pa = null;
        private String error = null;
        private long clientIdRegistTime = 0;

        public ClientInfo() {
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }
        
        public String getPa() {
            return pa;
        }

        public void setPa(String pa) {
            this.pa = pa;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public long getClientIdRegistTime() {
            return clientIdRegistTime;
        }

        public void setClientIdRegistTime(long time) {
            this.clientIdRegistTime = time;
        }
    }
}
