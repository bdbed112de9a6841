/*
 * Resolves the list of server addresses for a service id, optionally per locale. It first restores
 * a ServerAddress saved in a file named after the id and locale. If that is missing or expired, it
 * queries over HTTP with QueryAddressRequest and saves any non-empty answer to the same file. The
 * request's LDS default comes from a SharedPreferences cache or, failing that, from the first line
 * of a config file in another installed package's data directory. When no usable address results,
 * a built-in default URL for the mapped id is returned, or null. The HTTP client registered under
 * KEY_REQUEST_ADDRESS is fetched and shut down around each query attempt.
 */
package com.lenovo.lsf.lds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lenovo.lsf.http.HttpClientManager;
import com.lenovo.lsf.http.RequestFailedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.apache.http.client.HttpClient;

public class ServerAddressManager {

    private static final String TAG = "ServerAddressManager";

    /**
     * Key under which HttpClientManager holds the client for address queries; it is fetched and
     * then shut down within a single lookup.
     */
    private static final String KEY_REQUEST_ADDRESS = "RequestServerAddress";

    /**
     * SharedPreferences file and key holding one LDS server address, shared by every sid.
     */
    private static final String NAME_LDS_CACHE = "lds.cache";
    private static final String KEY_LDS = "lds";

    /**
     * Passes a null locale, so the cache file name gets no locale suffix and an empty locale
     * string is sent.
     */
    public static String[] getServerAddresses(Context ctx, String sid) {
        return getServerAddresses(ctx, sid, null);
    }

    public static String[] getServerAddresses(Context ctx, String sid, Locale locale) {
        String tag = TAG + ".getServerAddresses";
        Log.d(tag, "sid=" + sid + ", locale=" + locale);

        // The cache file name uses the sid as given, while the request and the default URL use the
        // getSid mapping. Example: sid "pay" with locale en_US gives file
        // "pay-address.cache.en_US" and request sid "rpay001".
        String file = sid + "-address.cache";
        String loc = "";
        if (locale != null) {
            loc = locale.toString();
            file = file + "." + loc;
        }

        ServerAddress res = ServerAddress.restore(ctx, file);

        Log.d(tag, "restore serverAddr=" + res);

        // An expired entry stays in res, so it is still returned if the query throws
        // RequestFailedException or execute returns false.
        if (res == null || res.isExpired()) {
            try {
                HttpClient hc = HttpClientManager.getHttpClient(KEY_REQUEST_ADDRESS);
                QueryAddressRequest request = new QueryAddressRequest(hc, ctx, getSid(sid), loc);
                // The preference is checked first, and lds.cfg is read only when no preference
                // exists. A value found in lds.cfg is stored, so later calls take it from the
                // preference.
                String ldsServer = getCachedLds(ctx);   //read from the lds.cache preferences
                Log.d(tag, "getCachedLds=" + ldsServer);
                if (ldsServer == null) {    //nothing cached, try to read LDS address from lds.cfg
                    ldsServer = getChangeServerAddress(ctx);
                    Log.d(tag, "getChangeServerAddress=" + ldsServer);
                    if (ldsServer != null) {
                        // only cache a non-empty LDS address
                        setCachedLds(ctx, ldsServer);
                    }
                }
                if(ldsServer != null) {
                    request.setLdsDefault(ldsServer);
                }

                Log.d(tag, "stRequest.execute : ldsServer=" + ldsServer);
                if (request.execute(false)) {
                    ServerAddress serverAddr = request.getServerAddress();
                    if (serverAddr != null && serverAddr.getAddresses().size() > 0) {
                        // only save valid address
                        serverAddr.save(ctx, file);
                    }
                    // On success res is replaced even by a null or empty result, which then falls
                    // through to the default URL instead of the older cached entry.
                    res = serverAddr;
                }
            } catch (RequestFailedException e) {
                Log.e(tag, e.getMessage());
            } finally {
                // Shuts down the shared client whether the request succeeded, failed or threw.
                HttpClientManager.shutdown(KEY_REQUEST_ADDRESS);
            }
        }

        String[] addresses = null;

        if (res != null && res.getAddresses().size() > 0) {
            Log.d(TAG + ".getServerAddresses", "return server address=" + res);
            addresses = res.getAddress();
        } else {
            //return default url
            String defUrl = getDefalutUrl(getSid(sid));
            Log.d(tag, "getDefalutUrl=" + defUrl);
            if ( defUrl != null ) {
                addresses = new String[1];
                addresses[0] = defUrl;
            }
        }

        return addresses;
    }

    /**
     * Returns the first address, or null when no address and no default exist.
     */
    public static String getServerAddress(Context ctx, String sid) {
        String retStr = null;
        String[] addrList = getServerAddresses(ctx,sid,null);
        if ( addrList != null ) retStr = addrList[0];
        return retStr;
    }

    public static String getServerAddress(Context ctx, String sid, Locale locale) {
        String retStr = null;
        String[] addrList = getServerAddresses(ctx,sid,locale);
        if ( addrList != null ) retStr = addrList[0];
        return retStr;
    }

    /**
     * Maps short aliases to full service ids, for example "wth" to "rwthr01". Any other value,
     * including null, is returned unchanged.
     */
    private static String getSid(String sid) {
        if ("rwebdsk".equals(sid)) {
            sid = "rpbs001";
        } else if ("rfw0001".equals(sid)) {
            sid = "rfus001";
        } else if ("pay".equals(sid)) {
            sid = "rpay001";
        } else if ("psb".equals(sid)) {
            sid = "rpsb001";
        } else if ("prw".equals(sid)) {
            sid = "rpsbrow";
        } else if ("uss".equals(sid)) {
            sid = "russ001";
        } else if ("wth".equals(sid)) {
            sid = "rwthr01";
        }
        return sid;
    }

    /**
     * Returns the fallback URL for a mapped sid, or null. "rapp001" and "russpid" have defaults
     * but no alias in getSid, so they must be passed directly.
     */
    private static String getDefalutUrl(String sid) {

        if ("rpbs001".equals(sid)) {
            return "http://pbs.service.example/";
        } else if ("rfus001".equals(sid)) {
            return "http://fus.service.example/";
        } else if ("rpay001".equals(sid)) {
            return "https://pay.service.example/";
        } else if ("rpsb001".equals(sid)) {
            return "http://psb.service.example/";
        } else if ("rpsbrow".equals(sid)) {
            return "http://prw.service.example/";
        } else if ("russ001".equals(sid)) {
            return "https://uss.service.example/";
        } else if ("rwthr01".equals(sid)) {
            return "http://wth.service.example/";
        } else if ("rapp001".equals(sid)) {
            return "http://ams.service.example/";
        } else if ("russpid".equals(sid)) {
            return "http://uss-pid.service.example/";
        }
        return null;
    }


    /**
     * Reads the first line of files/lds.cfg in the data directory of a separately installed
     * package. Any exception, including the package not being installed, and a missing or empty
     * file all give null.
     */
    private static String getChangeServerAddress(Context ctx) {
        BufferedReader reader = null;
        try{
            PackageManager pkm = ctx.getPackageManager();
            ApplicationInfo app = pkm.getApplicationInfo("com.lenovo.ChangeServerAddress", PackageManager.GET_META_DATA);
            String filepath = app.dataDir + "/files/lds.cfg";
            File file = new File(filepath);
            if (file.exists()) {
                reader = new BufferedReader(new FileReader(file));
                String secondServerAddres = reader.readLine();
                if (secondServerAddres != null) {
                    Log.d(TAG, "Changed to LDS server:" + secondServerAddres);
                    return secondServerAddres;
                }
            }

        } catch(Exception e){
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the stored LDS address, or null when the key is absent or reading throws. Mode 0
     * opens the preferences as private to the app.
     */
    public static String getCachedLds(Context context) {
        String lds = null;
        try {
            SharedPreferences sp = context.getSharedPreferences(NAME_LDS_CACHE, 0);
            if (sp.contains(KEY_LDS)) {
                lds = sp.getString(KEY_LDS, null);
                if (lds != null) {
                    Log.d(TAG, "Cached LDS server:" + lds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lds;
    }

    /**
     * commit writes synchronously and reports success, so this returns true only when the value
     * was persisted; exceptions give false.
     */
    public static boolean setCachedLds(Context context, String lds) {
        boolean ret = false;
        try {
            SharedPreferences sp = context.getSharedPreferences(NAME_LDS_CACHE, 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_LDS, lds);
            ret = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
