/*
 * Finds the newest published version of a fixed app package and compares it with the version
 * installed on the device, reporting the outcome through AppInfoCallback. retrieveAppInfo first
 * reads a 24-hour SharedPreferences cache. On a miss it starts a worker thread that either scrapes
 * the Google Play listing page or, when Play is unavailable, queries an app store SDK, and then
 * writes the fetched version back to the cache. A Handler timer races the worker, and a shared
 * AtomicBoolean lets only the first finisher invoke the callback. Version strings are compared
 * numerically as dotted numbers, and any parse or format failure ends in onError.
 */
package com.motorola.frictionless.common;

import static com.motorola.frictionless.common.FLSUtils.d;
import static com.motorola.frictionless.common.FLSUtils.v;
import static com.motorola.frictionless.common.FLSUtils.w;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.appstore.sdk.query.Application;
import com.lenovo.leos.appstore.sdk.query.QueryAppUpdateAPI;
import com.lenovo.leos.appstore.sdk.query.QueryAppUpdateAPI.UpdateListener;
import com.motorola.frictionless.common.PlayHelper.AppInfoCallback.Result;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class PlayHelper {

    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("PlayHlp");
    private static final String PREF_UPDATEDMILLIS = "PREF_UPDATEDMILLIS";
    private static final String PREF_VERSIONNAME = "PREF_VERSIONNAME";
    private static final String PREF_VERSIONCODE = "PREF_VERSIONCODE";
    /**
     * One day in milliseconds (86,400,000); a cached version older than this is ignored.
     */
    private static final long CACHE_OUTOFDATE_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Used both for the socket connect/read timeouts and for the overall timer in retrieveAppInfo.
     */
    private static final int DOWNLOAD_TIMEOUT_MILLIS = 15 * 1000;
    private static final String REGEX_VERSION = "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)";
    /**
     * Accepts a five-part version; only its first four groups take part in comparisons.
     */
    private static final String REGEX_VERSION_FALLBACK = "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+).(\\d+)";
    private static final Pattern PATTERN_VERSION = Pattern.compile(REGEX_VERSION);
    private static final Pattern PATTERN_VERSION_FALLBACK = Pattern.compile(REGEX_VERSION_FALLBACK);
    private static final String PACKAGE_NAME = "com.motorola.migrate";
    private static final String GOOGLE_PS_URL_MIGRATE_LISTING =
            "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
    /**
     * The lazy prefix makes this capture the first four-part dotted number in the input, and
     * because matches() is used, the whole input must be a single line.
     */
    private static final Pattern PATTERN_HTML_VER = Pattern.compile(".*?(\\d+\\.\\d+\\.\\d+\\.\\d+).*");

    private Context mContext;
    private Thread mDownloadThread = null;
    private Handler mTimerHandler = null;

    public PlayHelper(Context context) {
        mContext = context;
    }

    /**
     * In the cache-hit path, callbacks run on the caller's thread. Otherwise they run on the
     * worker thread, the SDK listener's thread or the timer's Handler thread.
     */
    public interface AppInfoCallback {
        public enum Result {
            /**
             * CURRENT_LESSTHAN_LATEST means a newer version is published.
             */
            CURRENT_EQUAL_LATEST,
            CURRENT_LESSTHAN_LATEST,
            CURRENT_GREATERTHAN_LATEST
        }

        public void onSuccess(String latestVersion, String versionCode, Result result);

        public void onError();
    }

    /**
     * Looks up this app's own package first, then the fixed package, and returns the first
     * non-empty versionName. Returns "" when neither yields one, which compare then rejects as
     * malformed.
     */
    public static String getCurrentVersionName(Context context) {
        PackageInfo pInfo = null;
        String packageName[] = new String[] { context.getPackageName(), PACKAGE_NAME };
        for (String name : packageName) {
            try {
                pInfo = context.getPackageManager().getPackageInfo(name, 0);
            } catch (NameNotFoundException e) {

            }
            if ((null != pInfo) && (false == TextUtils.isEmpty(pInfo.versionName))) {
                return pInfo.versionName;
            }
        }

        return "";
    }

    /**
     * Exactly one of onSuccess or onError is delivered per call, as long as the timer eventually
     * fires.
     */
    public void retrieveAppInfo(final AppInfoCallback callback) {
        String[] versions = getCachedLatestVersion();
        // On a cache hit no thread or timer is started; compare can still throw on a malformed
        // cached or installed version, which becomes onError.
        if (versions != null) {
            try {
                String currentVersionName = PlayHelper.getCurrentVersionName(mContext);
                Result result = compare(versions[0], currentVersionName);
                v(TAG, "Comparing current version " + currentVersionName + ", with version from cache, "
                        + versions[0] + " and determined: " + result);
                // versions[1] is "" when the cached value came from the Play Store path, because
                // that path stores no version code.
                callback.onSuccess(versions[0], versions[1], result);
            } catch (Exception e) {
                w(TAG, "Unable to get current version", e);
                callback.onError();
            }
        } else {
            // Shared by the worker, the SDK listener and the timer. Whichever wins
            // compareAndSet(false, true) is the only one to call the callback, so a late result
            // after a timeout, or a timeout after success, is silently dropped.
            final AtomicBoolean done = new AtomicBoolean(false);
            mDownloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Chooses the data source: scrape the Play listing when Play services are
                        // present, otherwise ask the app store SDK.
                        if (FLSUtils.isGooglePSAvailable(mContext)) {
                            final String snippet = downloadStoreListing();
                            v(TAG, "Extracted snippet " + snippet);
                            final String latestVersion = parseVersionName(snippet);
                            final String currentVersion = getCurrentVersionName(mContext);
                            final Result result = compare(latestVersion, currentVersion);
                            v(TAG, "Comparing current version " + currentVersion + ", with version from Play Store, "
                                    + latestVersion + " and determined: " + result);
                            // Caching happens before the callback, so an empty parsed version
                            // throws here and is reported through the outer catch as onError.
                            cacheLatestVersion(latestVersion, "");
                            if (done.compareAndSet(false, true)) {
                                callback.onSuccess(latestVersion, "", result);
                            }
                        } else {
                            final QueryAppUpdateAPI api = QueryAppUpdateAPI.createInstance(mContext);
                            if (null != api) {
                                String currentVersionCode = getCurrentVersionCode(mContext);
                                // manualQueryAppUpdate reports asynchronously; the worker thread
                                // may finish before onComplete arrives, so only the timer bounds
                                // how long this path waits.
                                api.manualQueryAppUpdate(mContext, PACKAGE_NAME, currentVersionCode,
                                        new UpdateListener() {
                                            public void onComplete(boolean ret, Application app) {
                                                d(TAG, "onComplete returned " + ret);
                                                if (null != app) {
                                                    v(TAG, "onComplete response" + app.toString());
                                                }
                                                try {
                                                if (ret && null != app) {
                                                    String latestVersion = app.getVersion();
                                                    // The version code stored here is returned as
                                                    // versions[1] on later cache hits.
                                                    cacheLatestVersion(latestVersion, app.getVersionCode());
                                                    Result result = compare(latestVersion,
                                                            getCurrentVersionName(mContext));
                                                    String versionCode = app.getVersionCode();
                                                    if (done.compareAndSet(false, true)) {
                                                        callback.onSuccess(latestVersion, versionCode, result);
                                                    }
                                                } else if (done.compareAndSet(false, true)) {
                                                    callback.onError();
                                                }
                                                } catch (Exception e) {
                                                    w(TAG, "Unable to handle app store response", e);
                                                    if (done.compareAndSet(false, true)) {
                                                        callback.onError();
                                                    }
                                                }
                                            }
                                        });
                            } else if (done.compareAndSet(false, true)) {
                                callback.onError();
                            }
                        }
                    } catch (Exception e) {
                        v(TAG, "Unable to download store listing", e);
                        if (done.compareAndSet(false, true)) {
                            callback.onError();
                        }
                    }
                }
            });
            mDownloadThread.start();
            // new Handler() binds to the calling thread's Looper, so retrieveAppInfo must be
            // called on a thread that has one.
            mTimerHandler = new Handler();
            // Terminate download thread if took too long and not already complete
            mTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads the field when the timer fires and interrupts the worker thread even
                    // if it already finished; interrupting a finished thread has no effect.
                    mDownloadThread.interrupt();

                    if (done.compareAndSet(false, true)) {
                        w(TAG, "Timeout download store listing");
                        callback.onError();
                    }
                }
            }, DOWNLOAD_TIMEOUT_MILLIS);
        }
    }

    /**
     * Returns the versionCode of the first package found, checking this app's own package first,
     * as a decimal string such as "42". Returns "" if neither package is installed.
     */
    private String getCurrentVersionCode(Context context) {
        String value = "";
        PackageInfo pInfo = null;
        String packageName[] = new String[] { context.getPackageName(), PACKAGE_NAME };
        for (String name : packageName) {
            try {
                pInfo = context.getPackageManager().getPackageInfo(name, 0);
            } catch (NameNotFoundException e) {
            }
            if (null != pInfo) {
                int versionCode = pInfo.versionCode;
                value = String.valueOf(versionCode);
                return value;
            }
        }
        return value;
    }

    /**
     * Returns {versionName, versionCode} only when both the timestamp and the name keys exist and
     * the timestamp is positive and less than a day old. For example, data written 23 hours ago is
     * used, while data written 25 hours ago returns null and forces a fresh lookup.
     */
    private String[] getCachedLatestVersion() {
        SharedPreferences pref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String[] version = null;
        if (!pref.contains(PREF_UPDATEDMILLIS) || !pref.contains(PREF_VERSIONNAME)) {
            v(TAG, "Skipping getting cached version. Missing required preference keys");
        } else {
            long lastUpdated = pref.getLong(PREF_UPDATEDMILLIS, 0);
            if (lastUpdated > 0 && System.currentTimeMillis() - lastUpdated < CACHE_OUTOFDATE_MILLIS) {
                version = new String[] { pref.getString(PREF_VERSIONNAME, null),
                        pref.getString(PREF_VERSIONCODE, "") };
            } else {
                d(TAG, "Cache out of date");
            }
        }
        return version;
    }

    /**
     * Every failure, including timeouts, I/O errors and a missing marker, is rethrown as
     * IllegalStateException, with the cause attached for errors from the outer try block.
     */
    private String downloadStoreListing() throws IllegalStateException {
        BufferedReader bufferedReader = null;
        HttpURLConnection urlConnection = null;
        String resultString = null;
        String endUrl = GOOGLE_PS_URL_MIGRATE_LISTING;
        try {
            URL url = new URL(endUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(DOWNLOAD_TIMEOUT_MILLIS);
            urlConnection.setReadTimeout(DOWNLOAD_TIMEOUT_MILLIS);
            // Only an explicit zero length is rejected; an unknown length (-1) proceeds.
            if (urlConnection.getContentLength() == 0) {
                throw new IllegalStateException("Encountered zero-length response");
            }
            Charset respCharEncoding = parseCharEncoding(urlConnection.getContentType());
            InputStream inputStream = urlConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, respCharEncoding));
            StringBuilder stringBuilder = new StringBuilder();
            String inputStr;
            // Lines are joined without separators, so the snippet has no line breaks and
            // PATTERN_HTML_VER's dot-star can match across the original lines.
            while ((inputStr = bufferedReader.readLine()) != null) {
                stringBuilder.append(inputStr);
            }
            resultString = stringBuilder.toString();
            if (endUrl != null && endUrl.equals(GOOGLE_PS_URL_MIGRATE_LISTING)) {
                // Cuts from the softwareVersion attribute to the next closing div, giving a short
                // fragment that contains the version text.
                int indexStart = resultString.indexOf("itemprop=\"softwareVersion\"");
                int indexEnd = resultString.indexOf("</div>", indexStart);
                if (indexStart >= 0 && indexEnd >= 0) {
                    resultString = resultString.substring(indexStart, indexEnd);
                } else {
                    throw new IllegalStateException("Unable to find software version");
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to download store listing", ex);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    w(TAG, "Unable to close input stream", e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return resultString;
    }

    /**
     * Uses the charset parameter from the Content-Type header. For example, "text/html;
     * charset=utf-8" gives UTF-8. An unknown charset name, or no charset parameter, falls back to
     * the platform default.
     */
    private Charset parseCharEncoding(final String contentType) {
        Charset charset = null;
        d(TAG, "Looking at content-type " + contentType);
        Header header = new BasicHeader(HTTP.CONTENT_TYPE, contentType);
        HeaderElement[] elems = header.getElements();
        for (HeaderElement elem : elems) {
            NameValuePair nv = elem.getParameterByName("charset");
            if (nv != null && false == TextUtils.isEmpty(nv.getValue())) {
                try {
                    charset = Charset.forName(nv.getValue());
                } catch (Exception e) {
                    w(TAG, "Unablet to resolve charset from server, " + nv.getValue());
                    charset = Charset.defaultCharset();
                }
                // Stops at the first element with a non-empty charset, whether or not it resolved.
                break;
            }
        }
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        return charset;
    }

    private String parseVersionName(String source) throws IllegalArgumentException {
        String result = null;
        try {
            Matcher matcher = PATTERN_HTML_VER.matcher(source);
            if (matcher.matches() && matcher.groupCount() == 1) {
                result = matcher.group(1);
            } else {
                throw new IllegalArgumentException("Unable to parser versionname from source string");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parser versionname from source string", e);
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException on a null or empty name. The timestamp is written last, and
     * the final commit's result decides which message is logged.
     */
    private void cacheLatestVersion(String versionName, String versionCode) {
        if (TextUtils.isEmpty(versionName)) {
            throw new IllegalArgumentException("Expected valid version");
        }
        SharedPreferences pref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Editor e = pref.edit();
        e.putString(PREF_VERSIONNAME, versionName).commit();
        e.putString(PREF_VERSIONCODE, versionCode).commit();
        e.putLong(PREF_UPDATEDMILLIS, System.currentTimeMillis());
        if (!e.commit()) {
            w(TAG, "Unable to cache versionname, " + versionName);
        } else {
            d(TAG, "Cached version " + versionName + "code is " + versionCode);
        }
    }

    private Result compare(String latestVer, String currentVer) throws IllegalArgumentException {
        Result result = null;
        latestVer = latestVer.trim();
        currentVer = currentVer.trim();
        if (latestVer.equals(currentVer)) {
            result = Result.CURRENT_EQUAL_LATEST;
        } else {
            if (!isMatch(latestVer) || !isMatch(currentVer)) {
                throw new IllegalArgumentException("VersionNames don't match expected format, latest: " + latestVer
                        + ", current: " + currentVer);
            } else {
                int cmp = compareVersionParts(latestVer, currentVer);
                if (cmp == 0) {
                    result = Result.CURRENT_EQUAL_LATEST;
                } else if (cmp > 0) {
                    result = Result.CURRENT_LESSTHAN_LATEST;
                } else {
                    result = Result.CURRENT_GREATERTHAN_LATEST;
                }
            }
        }

        return result;
    }

    /**
     * Returns false for null; otherwise true if the whole string fits either version regex.
     */
    private boolean isMatch(String source) {
        String[] regexs = new String[] { REGEX_VERSION, REGEX_VERSION_FALLBACK };
        boolean match = false;
        for (String regex : regexs) {
            if (null != source && source.matches(regex)) {
                match = true;
                break;
            }
        }
        return match;
    }

    private int compareVersionParts(String latestVer, String currentVer) throws IllegalArgumentException {
        Matcher latest = versionMatcher(latestVer);
        Matcher current = versionMatcher(currentVer);
        for (int i = 1; i <= 4; i++) {
            int l = getInt(latest.group(i));
            int c = getInt(current.group(i));
            if (l != c) {
                return (l > c) ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Tries the four-part pattern first, then the five-part one; the returned matcher has already
     * matched, so its groups can be read.
     */
    private Matcher versionMatcher(String version) throws IllegalArgumentException {
        Matcher m = PATTERN_VERSION.matcher(version);
        if (!m.matches()) {
            m = PATTERN_VERSION_FALLBACK.matcher(version);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unable to match pattern with input " + version);
            }
        }
        return m;
    }

    /**
     * A part too large for int, such as "99999999999", throws NumberFormatException, which is
     * itself an IllegalArgumentException.
     */
    private int getInt(String intStr) throws NumberFormatException, IllegalArgumentException {
        int result = 0;
        if (TextUtils.isEmpty(intStr)) {
            throw new IllegalArgumentException();
        } else {
            result = Integer.parseInt(intStr);
        }
        return result;
    }
}
