/*
 * Checks whether the app's listed Play Store release is newer than, equal to, or older than the
 * installed version name, and reports the outcome through AppInfoCallback. retrieveAppInfo first
 * uses a store version cached in this class's SharedPreferences for up to one day. Without a fresh
 * cache it downloads the store page on a worker thread, cuts out the softwareVersion snippet,
 * extracts a dotted version, compares it numerically part by part with the installed one, caches
 * it and reports. A Handler timer started on the caller's thread interrupts the worker after the
 * HTTP timeout, and an AtomicBoolean shared by the worker and the timer lets only the first of
 * them call the callback.
 */
package com.motorola.fslibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

public class GooglePlayHelper {
    /**
     * TAG also names the SharedPreferences file that holds the cached version and its timestamp.
     */
    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("PlayHlp");
    private static final Pattern PATTERN_VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
    // five-part version format
    private static final Pattern PATTERN_VERSION_FALLBACK = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+).(\\d+)");
    private static final Pattern PATTERN_HTML_VER = Pattern.compile(".*?(\\d+\\.\\d+\\.\\d+\\.\\d+(?:\\.\\d+)?).*");

    /**
     * Serves as both the connect and read timeout and as the delay before the timer interrupts the
     * download thread.
     */
    private static final int HTTP_TIMEOUT = 15 * 1000;

    private static final String URL_GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.motorola.migrate";


    // what is the interval for caching the results (in ms)
    private static final int INTERVAL_CACHESEC = 86400 * 1000;  // 1 day

    /**
     * Both keys must be present for getCachedLatestVersion to report a cache hit.
     */
    private static final String PREF_KEY_VERSIONNAME = "PREF_VERSIONNAME";
    private static final String PREF_KEY_EPOCHMILLIS = "PREF_UPDATEDMILLIS";

    private static final String ID_SOFTWARE_VERSION = "itemprop=\"softwareVersion\"";

    /**
     * On a cache hit the callback runs synchronously on the caller's thread; otherwise onSuccess
     * or onError runs on the download thread, or onError runs on the timer Handler's thread.
     */
    public static interface AppInfoCallback {
        public static enum Result {
            CURRENT_EQUAL_LATEST,
            CURRENT_LESSTHAN_LATEST,
            CURRENT_GREATERTHAN_LATEST;
        }
        public void onSuccess(final String versionName, final Result aResult);
        public void onError();
    }

    private Context mContext = null;

    private Thread mDownloadThread = null;
    private Handler mTimerHandler = null;

    public GooglePlayHelper(Context context) {
        mContext = context;
    }

    /**
     * Must be called on a thread with a Looper, because the no-argument Handler constructor binds
     * to the current thread's Looper.
     */
    public void retrieveAppInfo(final AppInfoCallback callback) {

        String cachedVersion = getCachedLatestVersion();
        if (cachedVersion != null) {
            try {
                String currentVersion = getCurrentVersionName(mContext);
                // If either version string has an unexpected format, compare throws and the catch
                // below turns that into onError.
                AppInfoCallback.Result result = compare(cachedVersion, currentVersion);
                FLSUtils.d(TAG, "Comparing current version " + currentVersion + ", with version from cache, " + cachedVersion +" and determined: " + result);
                callback.onSuccess(cachedVersion, result);
            } catch (Exception e) {
                FLSUtils.w(TAG, "Unable to get current version", e);
                callback.onError();
            }
        } else {
            // Whichever of the worker and the timer sets this first is the only one allowed to
            // call the callback.
            final AtomicBoolean delivered = new AtomicBoolean(false);
            mDownloadThread = new Thread(new Runnable () {

                @Override
                public void run() {
                    try {
                        // Sample string: itemprop="softwareVersion">4.2.6.0</div>
                        String listingData = downloadStoreListing();

                        String latestVersion = null;
                        FLSUtils.d(TAG, "Extracted snippet " + listingData);
                        latestVersion = parseVersionName(listingData);
                        // getCurrentVersionName returns "" when no package is found, which compare
                        // then rejects with an exception.
                        String currentVersion = getCurrentVersionName(mContext);

                        AppInfoCallback.Result result = compare(latestVersion, currentVersion);
                        FLSUtils.d(TAG, "Comparing current version " + currentVersion + ", with version from Play Store, " + latestVersion +" and determined: " + result);
                        // Runs only after compare succeeds, so a version string that cannot be
                        // compared is never cached.
                        cacheLatestVersion(latestVersion);

                        // Fails if the timer has already reported onError; the cache write above
                        // has still happened.
                        if (delivered.compareAndSet(false, true)) {
                            callback.onSuccess(latestVersion, result);
                        }
                    } catch (Exception e) {
                        FLSUtils.w(TAG, "Unable to download store listing", e);
                        if (delivered.compareAndSet(false, true)) {
                            callback.onError();
                        }
                    }
                }

            });

            // The timer is created after the thread starts, so the thread may finish before the
            // timeout is even posted.
            mDownloadThread.start();

            mTimerHandler = new Handler();
            mTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The state is read before interrupting; a thread that had already terminated
                    // has already delivered its own result.
                    Thread.State prevState = mDownloadThread.getState();
                    mDownloadThread.interrupt();
                    if (prevState != Thread.State.TERMINATED && delivered.compareAndSet(false, true)) {
                        FLSUtils.w(TAG, "Timeout download store listing");
                        callback.onError();
                    }
                }
            }, HTTP_TIMEOUT);
        }

    }

    // check if latest version is cached
    //
    private String getCachedLatestVersion() {
        String value = null;

        // Mode 0 is MODE_PRIVATE; this file is the same one written by cacheLatestVersion.
        SharedPreferences pref = mContext.getSharedPreferences(TAG, 0);
        if (pref.contains(PREF_KEY_EPOCHMILLIS) && pref.contains(PREF_KEY_VERSIONNAME)) {

            long previousEpochMillis = pref.getLong(PREF_KEY_EPOCHMILLIS, 0L);
            // Example: stored at T and read at T + 3,600,000 gives a difference below 86,400,000,
            // so it is a hit; a stored value of 0 always counts as a miss.
            if ((previousEpochMillis > 0) && ((System.currentTimeMillis()-previousEpochMillis) < INTERVAL_CACHESEC)) {

                value = pref.getString(PREF_KEY_VERSIONNAME, null);
            } else {
                FLSUtils.d(TAG, "Cache out of date");
            }
        } else {
            FLSUtils.d(TAG, "Skipping getting cached version. Missing required preference keys");
        }

        return value;
    }



    /**
     * Returns the page text from the softwareVersion marker up to, but not including, the next
     * "</div>"; every failure is rethrown as IllegalStateException.
     */
    private String downloadStoreListing() throws IllegalStateException {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String result = null;
        try {
            URL url = new URL(URL_GOOGLE_PLAY);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(HTTP_TIMEOUT);
            urlConnection.setReadTimeout(HTTP_TIMEOUT);

            // Check that valid response was returned
            if (urlConnection.getContentLength() == 0) {
                throw new IllegalStateException("Encountered zero-length response");
            }

            // Create character stream to parse string and determine delimiters
            Charset respCharEncoding = parseCharEncoding(urlConnection.getContentType());
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), respCharEncoding));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so the page becomes one line and the '.' in
            // PATTERN_HTML_VER can span the original line breaks.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String storeListing = sb.toString();


            int startIdx = storeListing.indexOf(ID_SOFTWARE_VERSION);
            // The search for the closing tag starts at the marker so an earlier "</div>" is not
            // picked up.
            int endIdx = storeListing.indexOf("</div>", startIdx);
            if ((startIdx < 0) || (endIdx < 0)) {
                throw new IllegalStateException("Unable to find software version");
            }

            // Sample string: itemprop="softwareVersion">4.2.6.0</div>
            result = storeListing.substring(startIdx, endIdx);
        } catch (Exception e) {
            // This also wraps the IllegalStateExceptions thrown above, so callers always see the
            // outer message with the original cause.
            throw new IllegalStateException("Unable to download store listing", e);
        } finally {
            // Cleanup runs on both success and failure; a close error is only logged so it cannot
            // hide the main result.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                FLSUtils.w(TAG, "Unable to close input stream", e);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Reads the charset parameter from the Content-Type header; for example "text/html;
     * charset=utf-8" yields UTF-8, while a missing or unsupported charset falls back to the
     * platform default.
     */
    private Charset parseCharEncoding(String contentType) {
        // Get what character set HTTP request wants us to use
        Charset charset = null;
        FLSUtils.d(TAG, "Looking at content-type " + contentType);
        BasicHeader hdr = new BasicHeader("Content-Type", contentType);
        for (HeaderElement hdrElement : hdr.getElements()) {
            NameValuePair charsetPair = hdrElement.getParameterByName("charset");
            if ((charsetPair != null) && (!TextUtils.isEmpty(charsetPair.getValue()))) {

                // Make sure we support this character set
                try {
                    charset = Charset.forName(charsetPair.getValue());
                } catch (Exception e) {
                    FLSUtils.w(TAG, "Unablet to resolve charset from server, " + charsetPair.getValue());
                    charset = Charset.defaultCharset();
                }
                // Stops at the first header element that carries a non-empty charset.
                break;
            }
        }
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        return charset;
    }

//	<meta itemprop="softwareVersion" content="4.2.32.0"/>
//	<div class="content" itemprop="softwareVersion">4.2.6.0</div>
    private String parseVersionName(String source) throws IllegalArgumentException {
        try {
            Matcher matcher = PATTERN_HTML_VER.matcher(source);
            if (matcher.matches() && (matcher.groupCount() == 1)) {
                return matcher.group(1);
            } else {
                throw new IllegalArgumentException("Unable to parser versionname from source string");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parser versionname from source string", e);
        }
    }

    // store to shared prefs with key TAG
    //
    private void cacheLatestVersion(String latestVersionName) {
        if (TextUtils.isEmpty(latestVersionName)) {
            throw new IllegalArgumentException("Expected valid version");
        }
        SharedPreferences pref = mContext.getSharedPreferences(TAG, 0);

        SharedPreferences.Editor editor     = pref.edit();
        editor.putString(PREF_KEY_VERSIONNAME, latestVersionName).commit();
        // The timestamp is stored only through the commit below, and its return value decides
        // which message is logged.
        editor.putLong(PREF_KEY_EPOCHMILLIS, System.currentTimeMillis());
        if (!editor.commit()) {
            FLSUtils.w(TAG, "Unable to cache versionname, " + latestVersionName);
        } else {
            FLSUtils.d(TAG, "Cached version " + latestVersionName);
        }
    }


    //	Check if all are major.minor.<other>
    //		compared part by part, in order:
    //		toplevel:		major
    //		middlelevel: 	minor
    //		older: 			other
    //		oldest:			other
    private AppInfoCallback.Result compare(String latest, String current) throws IllegalArgumentException {

        latest = latest.trim();
        current = current.trim();

        final AppInfoCallback.Result result;
        // Identical strings count as equal without any format check.
        if (latest.equals(current)) {
            result = AppInfoCallback.Result.CURRENT_EQUAL_LATEST;
        } else {
            if (isMatch(latest) && isMatch(current)) {
                int cmp = compareVersionParts(latest, current);
                if (cmp == 0) {
                    result = AppInfoCallback.Result.CURRENT_EQUAL_LATEST;
                } else if (cmp > 0) {
                    result = AppInfoCallback.Result.CURRENT_LESSTHAN_LATEST;
                } else {
                    result = AppInfoCallback.Result.CURRENT_GREATERTHAN_LATEST;
                }
            } else {
                throw new IllegalArgumentException("VersionNames don't match expected format, latest: " + latest + ", current: " + current);
            }
        }

        return result;
    }

    private int compareVersionParts(String latest, String current) throws IllegalArgumentException {
        Matcher ml = versionMatcher(latest);
        Matcher mc = versionMatcher(current);
        for (int i = 1; i <= 4; i++) {
            int l = getInt(ml.group(i));
            int c = getInt(mc.group(i));
            if (l != c) {
                return (l > c) ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * The returned matcher has already matched, so its groups can be read at once; the four-part
     * pattern is tried first.
     */
    private Matcher versionMatcher(String version) throws IllegalArgumentException {
        Matcher matcher = PATTERN_VERSION.matcher(version);
        if (!matcher.matches()) {
            matcher = PATTERN_VERSION_FALLBACK.matcher(version);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Unable to match pattern with input " + version);
            }
        }
        return matcher;
    }

    /**
     * A null value gives false instead of throwing.
     */
    private boolean isMatch(String value) {
        String[] VERSION_PATTERNS = new String[] {
            PATTERN_VERSION.pattern(),
            PATTERN_VERSION_FALLBACK.pattern()
        };
        boolean result = false;
        for (String pattern : VERSION_PATTERNS) {
            if ((value != null) && value.matches(pattern)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private int getNumericValue(String version) throws IllegalArgumentException {
        // Two version formats are accepted (ie. 4.2.5.3) or (ie. 4.2.5.3.0);
        // only the first four parts are used for the numeric value.
        //
        // Example versions:
        //		4.2.6.3
        //		4.2.5.3.0

        Matcher matcher = PATTERN_VERSION.matcher(version);
        try {
            if (!matcher.matches()) {
                matcher = PATTERN_VERSION_FALLBACK.matcher(version);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("Unable to match pattern with input " + version);
                }
            }
            int numGroups = matcher.groupCount();
            if (numGroups >= 4) {
                int majorValue = getInt(matcher.group(1));
                int minorValue = getInt(matcher.group(2));
                int other1Value = getInt(matcher.group(3));
                int other2Value = getInt(matcher.group(4));

                int numericValue = (majorValue * 10000) + (minorValue * 1000) + (other1Value * 100) + (other2Value * 1);
                FLSUtils.d(TAG, "For version " + version + ", got maj: " + majorValue + ", min: " + minorValue + ", min2: " + other1Value + ", patch: "+ other2Value + ", got numeric result: " + numericValue);

                return numericValue;
            } else {
                throw new IllegalArgumentException("Invalid number of groups in regex, " + numGroups);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parse version " + version, e);
        }
    }

    /**
     * A digit run too long for an int throws NumberFormatException, which compare passes on to
     * retrieveAppInfo's catch and which then becomes onError.
     */
    private int getInt(String value) throws NumberFormatException, IllegalArgumentException {
        if (!TextUtils.isEmpty(value)) {
            return Integer.parseInt(value);
        } else {
            throw new IllegalArgumentException();
        }
    }


    // tries this app's own package first, then "com.motorola.migrate"
    //
    public static String getCurrentVersionName(Context context) {
        // Stays "" when neither package is installed or both have an empty versionName.
        String versionName = "";

        String[] allPkgNameVariations = new String[]{ context.getPackageName(), "com.motorola.migrate" };
        for (String pkgName : allPkgNameVariations) {
            PackageInfo pInfo = null;
            try {
                // A package that is not installed throws NameNotFoundException, which is ignored
                // so the loop moves on to the next name.
                pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if ((pInfo != null) && (!TextUtils.isEmpty(pInfo.versionName))) {

                versionName = pInfo.versionName;
                break;
            }
        }
        return versionName;
    }

}
