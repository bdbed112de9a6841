/*
 * Resolves a base server URL for a service id. It first tries the addresses cached in the private
 * "Ams" SharedPreferences and falls back to a remote lookup through ServerAddressManager, run on a
 * helper thread. Addresses are stored as one semicolon-joined string under the key sid +
 * ".ServerAddresses", and each non-empty remote result is written back to that key on a background
 * thread, so later local reads see it. An index picks one address from the list, wrapping with
 * modulo. The chosen address is normalized to start with http and end with a slash. When nothing
 * resolves, the request and report variants each fall back to a fixed default URL only for their
 * own service id, and otherwise return null.
 */
package com.lenovo.leos.appstore.sdk.query.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;
import com.lenovo.lsf.lds.ServerAddressManager;

/**
 * Utility class to get server url from center server
 */

public final class PsServerInfo {

    /**
     * Uses the default request service id and the first address, trying the local cache before the
     * network.
     */
    public static String queryServerUrl(final Context context) {
    	return queryServerUrl(context, "rapp002", 0);
    }

    public static String queryServerUrl(final Context context, final String sid, int index) {
		return queryServerUrl(context, sid, false, index);
    }
    
    /**
     * With load false the cached list is tried first; with load true the cache is skipped and a
     * remote lookup always runs, blocking the caller up to 25000 ms. index is reduced modulo the
     * list length, and a negative index leaves a negative remainder that falls back to element 0:
     * for example, index -3 over 2 addresses gives -1, so the first address is used.
     */
    public static String queryServerUrl(final Context context, final String sid, boolean load, int index) {
        String serverUrl = null;
        String[] serverAddresses = null;
        
        if (!load) {
        	serverAddresses = getServerAddressesFromLocal(context, sid);
        	if (serverAddresses != null && serverAddresses.length > 0) {
        		index = index % serverAddresses.length;
        		if (index >= 0 && index < serverAddresses.length) {
        			serverUrl = serverAddresses[index];
        		} else {
        			serverUrl = serverAddresses[0];
        		}
        	}
        }
        
        // The remote lookup runs when the cache gave no entry or an empty one, or when load forces
        // it. The remote list replaces serverUrl only if it is non-empty; otherwise serverUrl
        // keeps whatever the cache gave, which may be null or empty.
        if (TextUtils.isEmpty(serverUrl) || load) {
        	// wait counts 50 ms units, so 500 means up to 25000 ms of waiting for the lookup
        	// thread.
        	int wait = 500;
        	serverAddresses = queryServerAddressesFromRemote(context, sid, wait);
        	if (serverAddresses != null && serverAddresses.length > 0) {
        		index = index % serverAddresses.length;
        		if (index >= 0 && index < serverAddresses.length) {
        			serverUrl = serverAddresses[index];
        		} else {
        			serverUrl = serverAddresses[0];
        		}
        	}
        }
        
        return parseServerAddress(serverUrl, sid);        
    }
    
    /**
     * Same cache-then-remote selection as queryServerUrl, but the result is normalized through
     * parseReportServerAddress, so the default URL applies to the report service id instead.
     */
    public static String queryReportServerUrl(final Context context, final String sid, boolean load, int index) {
        String serverUrl = null;
        String[] serverAddresses = null;
        
        if (!load) {
        	serverAddresses = getServerAddressesFromLocal(context, sid);
        	if (serverAddresses != null && serverAddresses.length > 0) {
        		index = index % serverAddresses.length;
        		if (index >= 0 && index < serverAddresses.length) {
        			serverUrl = serverAddresses[index];
        		} else {
        			serverUrl = serverAddresses[0];
        		}
        	}
        }
        
        if (TextUtils.isEmpty(serverUrl) || load) {
        	int wait = 500;
        	serverAddresses = queryServerAddressesFromRemote(context, sid, wait);
        	if (serverAddresses != null && serverAddresses.length > 0) {
        		index = index % serverAddresses.length;
        		if (index >= 0 && index < serverAddresses.length) {
        			serverUrl = serverAddresses[index];
        		} else {
        			serverUrl = serverAddresses[0];
        		}
        	}
        }
        
        return parseReportServerAddress(serverUrl, sid);    
    }
    
    /**
     * Reads only the local cache and never starts a network lookup, so it cannot block on the
     * remote query; with an empty cache it yields the report default or null.
     */
    public static String queryReportServerUrlForInit(final Context context, final String sid, int index) {
    	String serverUrl = null;
    	String[] serverAddresses = getServerAddressesFromLocal(context, sid);
    	if (serverAddresses != null && serverAddresses.length > 0) {
    		index = index % serverAddresses.length;
    		if (index >= 0 && index < serverAddresses.length) {
    			serverUrl = serverAddresses[index];
    		} else {
    			serverUrl = serverAddresses[0];
    		}
    	}
    	
    	return parseReportServerAddress(serverUrl, sid);    
    }
    
    /**
     * Cache-only counterpart of queryServerUrl; with an empty cache it yields the request default
     * or null.
     */
    public static String queryServerUrlForInit(final Context context, final String sid, int index) {
    	String serverUrl = null;
    	String[] serverAddresses = getServerAddressesFromLocal(context, sid);
    	if (serverAddresses != null && serverAddresses.length > 0) {
    		index = index % serverAddresses.length;
    		if (index >= 0 && index < serverAddresses.length) {
    			serverUrl = serverAddresses[index];
    		} else {
    			serverUrl = serverAddresses[0];
    		}
    	}
    	
    	return parseServerAddress(serverUrl, sid);    
    }
    
    private static String parseServerAddress(String serverUrl, final String sid) {
        if (!TextUtils.isEmpty(serverUrl)) {
        	if (!serverUrl.startsWith("http")) {
        		serverUrl = "http://" + serverUrl;
        	}
        	if (!serverUrl.endsWith("/")) {
        		serverUrl = serverUrl + "/";
        	}
        } else if ("rapp002".equalsIgnoreCase(sid)) {
            LogHelper.i("PsServerInfo", "queryServerUrl(sid:" + sid + ", url:default");
            serverUrl = "http://api.store.example/";
        } else {
            serverUrl = null;
        }
        
        return serverUrl;
    }
    
    /**
     * Same normalization as parseServerAddress; the default URL applies only to sid rapp003,
     * compared ignoring case.
     */
    private static String parseReportServerAddress(String serverUrl, final String sid) {
    	if (!TextUtils.isEmpty(serverUrl)) {
        	if (!serverUrl.startsWith("http")) {
            	serverUrl = "http://" + serverUrl;
            }
            if (!serverUrl.endsWith("/")) {
            	serverUrl = serverUrl + "/";
            }
        } else if ("rapp003".equalsIgnoreCase(sid)) {
            LogHelper.i("PsServerInfo", "parseReportServerAddress(sid:" + sid + ", url:default");
            serverUrl = "http://report.store.example/";
        } else {
            serverUrl = null;
        }
        
        return serverUrl;
    }
    
    /**
     * Starts the lookup thread and waits up to wait*50 ms for it. If the wait expires, whatever
     * the thread has set so far is read, which may be null while the thread keeps running. The
     * result is saved to the cache on a separate thread so the commit does not block the caller; a
     * null or empty result is not saved.
     */
    private static String[] queryServerAddressesFromRemote(final Context context, final String sid, final int wait) {
    	LogHelper.i("PsServerInfo", "queryServerUrl(sid:" + sid + ", wait:" + wait * 50);
        long start = SystemClock.elapsedRealtime();
        QueryServerThread qsThread = new QueryServerThread(context, sid);
        qsThread.start();
        if (wait > 0) {
        	try {
        		// The InterruptedException is swallowed, so the caller proceeds with a possibly
        		// null result and the interrupt status, which join clears when it throws, is lost.
        		qsThread.join(wait * 50L);
			} catch (InterruptedException e) {
			}
        	long end = SystemClock.elapsedRealtime();
        	LogHelper.i("PsServerInfo", "queryServerUrl(sid:" + sid + ", cost:" + (end - start));
        }
        
        final String[] addrs = qsThread.getServerAddresses();
        new Thread(new Runnable(){
			@Override
			public void run() {
				saveServerAddressesInLocal(context, sid, addrs);
			}
        }).start();
        
        return addrs;
    }
    
    /**
     * Splits the stored string on ';' back into the list written by saveServerAddressesInLocal;
     * returns null when the key is missing or empty.
     */
    private static String[] getServerAddressesFromLocal(final Context context, final String sid) {
    	SharedPreferences AMSSharedPreferences = context.getSharedPreferences("Ams", Context.MODE_PRIVATE);
    	String serverUrl = AMSSharedPreferences.getString(sid + ".ServerAddresses", null);
    	if (!TextUtils.isEmpty(serverUrl)) {
    		String[] serverAddresses = serverUrl.split(";");
    		return serverAddresses;
    	}
    	
    	return null;
    }
    
    /**
     * Joins the addresses with ';' so getServerAddressesFromLocal can split them back: for
     * example, {a, b} is stored as a;b. commit writes synchronously on the calling background
     * thread.
     */
    private static void saveServerAddressesInLocal(final Context context, final String sid, final String[] serverAddresses) {
    	if (serverAddresses == null || serverAddresses.length == 0) {
    		return;
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append(serverAddresses[0]);
    	for (int i = 1; i < serverAddresses.length; i++) {
    		sb.append(";").append(serverAddresses[i]);
    	}
    	
    	String serverAddress = sb.toString();
    	SharedPreferences AMSSharedPreferences = context.getSharedPreferences("Ams", Context.MODE_PRIVATE);
    	AMSSharedPreferences.edit().putString(sid + ".ServerAddresses", serverAddress).commit();
    }

    /**
     * Runs the blocking remote lookup so the caller can bound its wait with join; the result field
     * is guarded by the object's monitor, so the waiting thread reads the value the lookup thread
     * set.
     */
    private static class QueryServerThread extends Thread {
        private Context context;
        private String sid;
        private String[] serverAddresses = null;

        public QueryServerThread(final Context context, final String sid) {
            this.context = context;
            this.sid = sid;
            setName("QueryServerUrl");
            // Throwables that escape run, such as Errors not caught by its Exception handler, are
            // logged here instead of reaching the default handler.
            setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    LogHelper.e("PsServerInfo", "lds.queryServerUrl", ex);
                }
            });
        }

        public synchronized void setServerAddresses(final String[] address) {
            this.serverAddresses = address;
        }

        public synchronized String[] getServerAddresses() {
            return this.serverAddresses;
        }

        @Override
        public void run() {
            try {
                String[] addrs = ServerAddressManager.getServerAddresses(context, sid);
                // A null or empty result leaves serverAddresses null, so the caller sees the same
                // value as after a timeout.
                if (addrs != null && addrs.length > 0) {
                    LogHelper.i("PsServerInfo", "getServerAddresses(sid:" + sid + ", url:" + addrs[0]);
                    setServerAddresses(addrs);
                } else {
                	LogHelper.e("PsServerInfo", "getServerAddresses(sid:" + sid + ", null");
                }
            } catch (Exception e) {
                LogHelper.w("PsServerInfo", "lds.queryServerUrl", e);
            }
        }
    };
}
