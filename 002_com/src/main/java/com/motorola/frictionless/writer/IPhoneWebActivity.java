/*
 * Runs a web-based migration flow in a WebView and decides, URL by URL, whether to load a page in
 * place, hand it to another app, or end the flow by offering to open the calendar or contacts app.
 * The page spinner, OAuth spinner and web frame are shown and hidden only through setViewVisible,
 * driven by the page callbacks and three Timer tasks: a connect watchdog, a code-4 spinner timer
 * and an OAuth spinner timer. While the OAuth task is pending, onPageStarted, onPageFinished and
 * the code-4 timer record their wish in mPendingSpinner instead of changing views. Connection loss
 * and load failures each show a tagged DialogFragment.
 */
package com.motorola.frictionless.writer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.migrate.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity shows the iCloud android WebView Application
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class IPhoneWebActivity extends Activity {

    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("IPhoneWeb");

    /**
     * Component names for the explicit intents built in showDelayDialog; CALENDAR_ACTIVITY is
     * paired first with the package written inline there and then with CALENDAR_APP as the
     * fallback.
     */
    private static final String CALENDAR_ACTIVITY = "com.android.calendar.LaunchActivity";
    private static final String CALENDAR_APP = "com.android.calendar";
    private static final String CONTACT_ACTIVITY = "com.android.contacts.DialtactsContactsEntryActivity";
    private static final String CONTACT_APP = "com.android.contacts";
    private static final String L_CALENDAR_APP = "com.google.android.calendar";

    // Exit Migrate
    private static final String MIGRATE_EXIT_TAG = "exit_migrate_dialog";

    // No Network
    private static final String NO_NETWORK_TAG = "no_network_dialog";

    // Server Error: Unable to Connect
    private static final String SERVER_ERROR_TAG = "server_error_dialog";

    /**
     * Start page: loaded once in onCreate, reloaded through loadUrl when a navigation matches it
     * exactly, prefix-matched in onPageStarted and substring-matched in whiteListedURI.
     */
    private static final String MARKSPACE_ICLOUD_MIGRATE_URL = "https://migrate.motorola.com/Mobile.html";

    private static final String MARKSPACE_MOBILE_ID = "Mobile";

    /**
     * Page that onPageFinished handles in two passes through mCode4Done, keeping the spinner up
     * after its first finish.
     */
    private static final String MARKSPACE_ICLOUD_MIGRATE_CODE4 = "https://migrate.motorola.com/migration/Mobile.html?code=4";

    private static final String ICLOUD_MIGRATE_REFERER_URL = "http://www.motorola.com/us/consolidated-apps-page/motorola-migrate/motorola-migrate.html";

    /**
     * Same action string as ConnectivityManager.CONNECTIVITY_ACTION; used by both connectivity
     * receivers.
     */
    private static final String ACTION_NETWORK_STATE_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";

    private static final String MOTO_MIGRATE_URL = "migrate.motorola.com";

    /**
     * A navigation whose URL contains this ends the session as a possible success and finishes the
     * activity.
     */
    private static final String MOTO_MIGRATE_DONE = "http://www.motorola.com/motorola-migrate/done";

    private static final String GOOGLE_ACCOUNT_URL = "https://accounts.google.com";

    private static final String MARKSPACE_URL = "markspace.com";

    /**
     * Checked first in whiteListedURI, so a URL containing it opens outside the WebView even
     * though it also contains MARKSPACE_URL.
     */
    private static final String MARKSPACE_PRIVACY = "http://mprivacy.markspace.com";

    private static final String GOOGLE_CALENDAR_URL = "https://www.google.com/calendar";

    private static final String GOOGLE_CONTACT_URL = "https://mail.google.com/mail";

    /**
     * Prefixes that mark sign-in pages; matching URLs get the OAuth spinner and start the OAuth
     * timer in onPageStarted.
     */
    private static final String GOOGLE_OAUTH_AUTH_API = "https://accounts.google.com/o/oauth2/auth?response_type";

    private static final String GOOGLE_SERVICE_LOGIN = "https://accounts.google.com/ServiceLogin?service";

    /**
     * Ids passed to showDelayDialog to pick the message and the app launched from its button.
     */
    private static final int LAUNCH_CALENDAR = 1;

    private static final int LAUNCH_CONTACT = 2;

    private static final String BAD_CONNECTION_TAG = "bad_connection_dialog";

    private WebView mWebView;

    private Timer mCode4PageTimer = null;

    /**
     * Milliseconds, passed to Timer.schedule; how long the spinner stays over the code-4 page
     * after its first finish before the WebView is shown anyway.
     */
    private static final int CODE4_SPINNER_TIMEOUT = 12000;

    private static final int OAUTH_SPINNER_TIMEOUT = 5000;

    /**
     * Set false when the code-4 page starts and true at its first finish, so the second finish is
     * the one that reveals the WebView; static, so the value outlives a single activity instance.
     */
    private static boolean mCode4Done = false;

    private static final String OAUTH_STR = "oauth";

    /**
     * Set when a spinner was asked for while the OAuth timer was pending; the OAuth task reads it
     * on expiry to show the page spinner instead of the WebView.
     */
    private static boolean mPendingSpinner = false;

    /**
     * Pending code-4 spinner task, or null; startTimer cancels any earlier one before scheduling.
     */
    private TimerTask mTimerTask = null;

    /**
     * Pending connect watchdog task, or null once cancelled; every page finish and every load
     * error cancels it.
     */
    private TimerTask mConnectTimerTask = null;

    private Timer mOAuthSpinnerTimer = null;

    /**
     * Non-null exactly while an OAuth spinner task is scheduled and has not run; callbacks test it
     * as the "OAuth timer running" flag, and the task clears it when it runs.
     */
    private TimerTask mOAuthTimerTask = null;

    /**
     * Created only on the connected path of onCreate; onResume and onPause test these for null
     * before registering or unregistering.
     */
    private static IntentFilter mIntentFilter = null;

    private static BroadcastReceiver mReceiver = null;

    /**
     * Milliseconds the first page load may take before the watchdog hides the spinner and reports
     * a failure.
     */
    private static final int CONNECT_MS_TIMEOUT = 30000;

    private static final String CONNECTION_LOST_TAG = "connection_lost_dialog";

    /**
     * Latest connection-lost dialog shown, kept so onPause can cancel it; cancelling it finishes
     * the activity through ConnectionLostFragment.onCancel.
     */
    private ConnectionLostFragment clf = null;

    /**
     * Returns false when there is no active network at all, and true while the active network is
     * connected or still connecting.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Without a network only the no-network dialog is shown: no layout is set, no receiver is
     * created and mWebView stays null, which onDestroy relies on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!isNetworkConnected(getApplicationContext())) {
            FLSUtils.i(TAG, "No network connection");
            showNoNetwork();
        } else {
            mIntentFilter = new IntentFilter(ACTION_NETWORK_STATE_CHANGED);

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // isFinishing guards against adding a dialog fragment to an activity that is
                    // already closing.
                    if (!isNetworkConnected(context) && !isFinishing()) {
                        showConnectionLost();
                    }
                }
            };

            // Static, so it is reset here to drop a value left by an earlier instance.
            mPendingSpinner = false;

            String mLang = getResources().getConfiguration().locale.getLanguage();
            FLSUtils.i(TAG, "Language is " + mLang);

            // Registered on the application context, so it is not bound to this activity; onPause
            // unregisters it from the same context.
            getApplicationContext().registerReceiver(mReceiver, mIntentFilter);

            setContentView(R.layout.activity_icloud_browser);
            // Start with only the page spinner; the web frame stays hidden until a page finishes
            // or a timer fires.
            setViewVisible(true, false, false);
            // Paired with the markIPhoneAttemptEnd calls on done, calendar, contacts and load
            // error, and published in onDestroy.
            SessionAnalytics.getAnalytics(this).markIPhoneAttemptStart();
            mWebView = (WebView) findViewById(R.id.web);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // With the cache off and app cache disabled, each page is fetched from the network.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setAppCacheEnabled(false);

            // Enable JavaScript
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.getSettings().setEnableSmoothTransition(true);
            mWebView.getSettings().setUseWideViewPort(false);
            mWebView.getSettings().setLoadWithOverviewMode(false);
            mWebView.getSettings().setAllowFileAccess(true);

            mWebView.setWebViewClient(new WebViewClient() {
                // Returning true stops the WebView from loading the URL, false lets it load.
                // Checks run in order: done, calendar, contacts, whitelist, then in-place load.
                // Calendar matches by contains but contacts only by prefix, so a contacts URL
                // nested as a parameter inside another URL falls through to the whitelist check.
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    FLSUtils.d(TAG, "shouldOverrideUrlLoading: " + url);
                    Uri uri = Uri.parse(url);
                    boolean ret = false;

                    // Done ends the session as a possible success and closes the activity without
                    // loading the page.
                    if (url.contains(MOTO_MIGRATE_DONE)) {
                        FLSUtils.i(TAG, "User Pressed Done");
                        SessionAnalytics.getAnalytics(IPhoneWebActivity.this)
                                .markIPhoneAttemptEnd(MigrateAttempt.Result.POSSIBLE_SUCCESS);
                        finish();
                        ret = true;
                    } else if (url.contains(GOOGLE_CALENDAR_URL)) {
                        // Both calendar and contacts URLs end the session as a possible success
                        // and show the delay dialog instead of loading the page; the activity
                        // stays open.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SessionAnalytics.getAnalytics(IPhoneWebActivity.this)
                                        .markIPhoneAttemptEnd(MigrateAttempt.Result.POSSIBLE_SUCCESS);
                                // show delay dialog box
                                showDelayDialog(LAUNCH_CALENDAR);
                            }
                        });
                        ret = true;
                    } else if (url.startsWith(GOOGLE_CONTACT_URL)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SessionAnalytics.getAnalytics(IPhoneWebActivity.this)
                                        .markIPhoneAttemptEnd(MigrateAttempt.Result.POSSIBLE_SUCCESS);
                                // show delay dialog box
                                showDelayDialog(LAUNCH_CONTACT);
                            }
                        });
                        ret = true;
                    } else if (whiteListedURI(url) == false) {
                        // Any URL outside the whitelist is handed to another app with ACTION_VIEW;
                        // if none can open it the failure is only logged, and true is still
                        // returned so the WebView stays on the current page.
                        FLSUtils.i(TAG, "Not whitelisted URL");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            FLSUtils.w(TAG, "Unable to start the activity " + e.toString());
                        }
                        ret = true;
                    } else {
                        // An exact match with the start URL is cancelled and issued again through
                        // loadUrl; a longer URL with the same prefix falls to the branch below and
                        // loads as a normal navigation.
                        if (url.equals(MARKSPACE_ICLOUD_MIGRATE_URL)) {
                            FLSUtils.i(TAG, "Set Referer");
                            view.loadUrl(MARKSPACE_ICLOUD_MIGRATE_URL);
                            ret = true;
                        } else {
                            FLSUtils.i(TAG, "Load URL in WebView");

                            // OAuth pages get the OAuth spinner, other pages the
                            // regular progress spinner.
                            if (url.startsWith(GOOGLE_OAUTH_AUTH_API)
                                    || url.startsWith(GOOGLE_SERVICE_LOGIN)) {
                                setViewVisible(false, false, true);
                                ret = false;
                            } else {
                                // Sets views directly, without checking the OAuth timer as the
                                // other callbacks do.
                                setViewVisible(true, false, false);
                            }
                        }
                    }
                    return ret;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    FLSUtils.i(TAG, "onPageStarted url " + url);

                    // Sign-in pages get a white background and the OAuth spinner, and restart the
                    // 5000 ms OAuth timer, so the spinner stays at least that long.
                    if (url.startsWith(GOOGLE_OAUTH_AUTH_API)
                            || url.startsWith(GOOGLE_SERVICE_LOGIN)) {
                        // white background so that the OAuth spinner is visible
                        mWebView.setBackgroundColor(Color.WHITE);
                        setViewVisible(false, false, true);
                        startOAuthTimer(OAUTH_SPINNER_TIMEOUT);
                    } else if (url.contains(MARKSPACE_ICLOUD_MIGRATE_CODE4)) {
                        // Reset so the next onPageFinished for this URL counts as the first one.
                        mCode4Done = false;

                        // if the OAuth spinner timer is running, set a flag so the
                        // spinner is started when the OAuth spinner timer expires.
                        if (mOAuthTimerTask != null) {
                            // Deferred: the OAuth task shows the page spinner when it expires
                            // instead of the WebView.
                            mPendingSpinner = true;
                        } else {
                            setViewVisible(true, false, false);
                        }
                    } else if (url.startsWith(MARKSPACE_ICLOUD_MIGRATE_URL)) {
                        // Leaving the sign-in pages, the background goes back to transparent,
                        // undoing the white set for OAuth.
                        mWebView.setBackgroundColor(Color.TRANSPARENT);

                        if (mOAuthTimerTask != null) {
                            mPendingSpinner = true;
                        } else {
                            setViewVisible(true, false, false);
                        }
                    } else if (url.contains(MARKSPACE_ICLOUD_MIGRATE_URL)) {
                        // Catches URLs that contain the start URL without starting with it, such
                        // as one carrying it as a parameter; these keep the current background.
                        if (mOAuthTimerTask != null) {
                            mPendingSpinner = true;
                        } else {
                            setViewVisible(true, false, false);
                        }
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // This will remove the other scenario of HTTP showing success and still
                    // showing spinner
                    stopConnectTimer();
                    FLSUtils.i(TAG, "onPageFinished url = " + url);
                    if (url.contains(MARKSPACE_ICLOUD_MIGRATE_CODE4) && !mCode4Done) {
                        mCode4Done = true;
                        startTimer(CODE4_SPINNER_TIMEOUT);
                    } else if ((url.contains(MARKSPACE_ICLOUD_MIGRATE_CODE4) && mCode4Done)) {
                        // While the OAuth timer is pending, clearing the flag makes its expiry
                        // show the WebView rather than the spinner.
                        if (mOAuthTimerTask != null) {
                            mPendingSpinner = false;
                        } else {
                            setViewVisible(false, true, false);
                        }
                        stopTimer();
                    } else {
                        // Every other page is revealed on finish, unless the OAuth timer is
                        // pending, in which case the WebView is shown when it expires.
                        if (mOAuthTimerTask != null) {
                            mPendingSpinner = false;
                        } else {
                            setViewVisible(false, true, false);
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    FLSUtils.i(TAG, "onReceivedError");

                    SessionAnalytics.getAnalytics(IPhoneWebActivity.this)
                            .markIPhoneAttemptEnd(MigrateAttempt.Result.POSSIBLE_FAILURE);
                    stopConnectTimer();
                    showServerError();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    FLSUtils.i(TAG, "onReceivedSslError");
                    // default handling cancels the load
                    super.onReceivedSslError(view, handler, error);
                }

            });

            FLSUtils.d(TAG, "IPhoneWebActivity loadUrl: " + MARKSPACE_ICLOUD_MIGRATE_URL);
            // The watchdog is armed only here, so it guards the first load; any later
            // onPageFinished or error cancels it.
            mWebView.loadUrl(MARKSPACE_ICLOUD_MIGRATE_URL);

            // if stuck on HTTP transport for a long time and no clear idea of state and server
            // unable to respond back.
            startConnectTimer(CONNECT_MS_TIMEOUT);

        }
    }

    @Override
    protected void onResume() {
        if (mReceiver != null && mIntentFilter != null) {
            getApplicationContext().registerReceiver(mReceiver, mIntentFilter);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mReceiver != null) {
            getApplicationContext().unregisterReceiver(mReceiver);
        }

        if (clf != null && clf.getDialog() != null) {
            clf.getDialog().cancel();
            clf = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        FLSUtils.i(TAG, "onDestroy");
        SessionAnalytics.getAnalytics(this).publishIPhoneEvent();
        if (mWebView != null) {
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.clearCache(true);

            mWebView.clearView();

            mWebView.destroy();

            // removes the WebView database files
            getApplicationContext().deleteDatabase("webview.db");
            getApplicationContext().deleteDatabase("webviewCache.db");
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Each call schedules on a new Timer, so the task runs on that timer's thread; setViewVisible
     * posts its view work to the UI thread for that reason. On expiry the web frame is shown and a
     * failure dialog follows.
     */
    private synchronized void startConnectTimer(int time) {

        FLSUtils.d(TAG, "Start Connect timer");
        mConnectTimerTask = new TimerTask() {
            @Override
            public void run() {
                FLSUtils.d(TAG, "TimerExpired");
                setViewVisible(false, true, false);
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // on EDGE the bad connection dialog is shown instead of the server error
                if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
                    // On an EDGE network the timeout is reported as a bad connection, and on any
                    // other network type as a server error.
                    FLSUtils.d(TAG, "EDGE 2g");
                    showBadConnection();
                } else {
                    FLSUtils.d(TAG, "Not able to connect to server");
                    showServerError();
                }
            }
        };
        Timer t = new Timer();
        t.schedule(mConnectTimerTask, time);
    }

    /**
     * Cancelling stops a task that has not yet run; the field is then null, so repeated calls from
     * later page finishes do nothing.
     */
    private synchronized void stopConnectTimer() {
        FLSUtils.d(TAG, "Stop Connect timer");
        if (mConnectTimerTask != null) {
            mConnectTimerTask.cancel();
            mConnectTimerTask = null;
        }
    }

    /**
     * Stops any earlier spinner task first, so at most one code-4 timer is pending through this
     * field.
     */
    private synchronized void startTimer(int time) {
        stopTimer();
        FLSUtils.d(TAG, "Start Spinner timer");
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                FLSUtils.d(TAG, "TimerExpired");
                // While the OAuth timer is pending the views are left to it; clearing the flag
                // means its expiry shows the WebView.
                if (mOAuthTimerTask != null) {
                    mPendingSpinner = false;
                } else {
                    setViewVisible(false, true, false);
                    mPendingSpinner = false;
                }
            }
        };
        Timer t = new Timer();
        t.schedule(mTimerTask, time);
    }

    private synchronized void stopTimer() {
        FLSUtils.d(TAG, "Stop Spinner timer");
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Restarts the OAuth spinner timer. Example: a sign-in page starts at 0 s with a 5000 ms task;
     * if the start page begins at 2 s, mPendingSpinner is set and the views stay as they are; at 5
     * s the page spinner appears. Had that page finished at 4 s, the flag would be cleared and the
     * WebView shown at 5 s instead.
     */
    private synchronized void startOAuthTimer(int time) {
        stopOAuthTimer();
        FLSUtils.d(TAG, "Start OAuth Spinner timer");
        mOAuthTimerTask = new TimerTask() {
            @Override
            public void run() {
                FLSUtils.d(TAG, "OAuth TimerExpired");
                if (mPendingSpinner == true) {
                    FLSUtils.i(TAG, "Pending spinner");
                    setViewVisible(true, false, false);
                    mPendingSpinner = false;
                } else {
                    setViewVisible(false, true, false);
                }
                // Clearing the field ends the deferral, so later callbacks change views directly
                // again.
                mOAuthTimerTask = null;
            }
        };
        Timer t = new Timer();
        t.schedule(mOAuthTimerTask, time);
    }

    private synchronized void stopOAuthTimer() {
        FLSUtils.d(TAG, "Stop OAuth Spinner timer");
        if (mOAuthTimerTask != null) {
            mOAuthTimerTask.cancel();
            mOAuthTimerTask = null;
        }
    }

    /**
     * Visibility of the three views changes only here; each caller in this class passes exactly
     * one true. Posting to the UI thread lets the Timer tasks call it; synchronized covers only
     * the posting, not when the Runnable runs.
     */
    private synchronized void setViewVisible(final boolean spinnerVisible,
            final boolean webViewVisible, final boolean oauthSpinnerVisible) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                FLSUtils.i(TAG, "show WebView " + webViewVisible);
                FLSUtils.i(TAG, "show Spinner " + spinnerVisible);
                FLSUtils.i(TAG, "show oauth Spinner " + oauthSpinnerVisible);

                View oauthSpinnerView = (View) findViewById(R.id.oauth_progress_view);
                View progressView = (View) findViewById(R.id.progress_view);
                View browserView = (View) findViewById(R.id.frame);

                // spinner icon above blank webview is only needed while getting
                // user authentication from webview
                oauthSpinnerView.setVisibility(oauthSpinnerVisible ? View.VISIBLE : View.GONE);

                // a webpage is getting loaded in webview.
                browserView.setVisibility(webViewVisible ? View.VISIBLE : View.GONE);

                // spinner icon being shown on top of webpage loading.
                progressView.setVisibility(spinnerVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Order matters because the tests overlap: the privacy URL is rejected first even though it
     * contains MARKSPACE_URL. Anything matching none of the tests is not whitelisted.
     */
    private boolean whiteListedURI(String url) {
        boolean ret = false;

        if (url.contains(MARKSPACE_PRIVACY)) {
            ret = false;
        } else if (url.contains(MARKSPACE_ICLOUD_MIGRATE_URL)) {
            ret = true;
        } else if (url.startsWith(GOOGLE_ACCOUNT_URL)
                && url.contains(OAUTH_STR)) {
            // Account pages are allowed only when the URL also contains "oauth"; other account
            // pages open outside the WebView.
            ret = true;
        } else if (url.contains(MOTO_MIGRATE_URL)) {
            ret = true;
        } else if (url.contains(MARKSPACE_URL)) {
            ret = true;
        }
        return ret;

    }

    /**
     * Shows the sync delay dialog and then launches the calendar or contacts app.
     *
     * @param launchId LAUNCH_CALENDAR or LAUNCH_CONTACT
     */
    private void showDelayDialog(final int launchId) {

        final int mLaunchId = launchId;

        // Runs from the dialog's only button. Neither branch finishes the activity, and a missing
        // target is only logged.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mLaunchId == LAUNCH_CALENDAR) {
                    Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
                    calendarIntent
                            .setComponent(new ComponentName("com.google.android.calendar",
                                    CALENDAR_ACTIVITY));
                    calendarIntent.setType("text/calendar");
                    try {
                        // Flags 0 ask for any matching activity; a null result, missing activity
                        // info or a disabled activity switches to the CALENDAR_APP component with
                        // the same activity class.
                        ResolveInfo rInfo = getPackageManager().resolveActivity(
                                calendarIntent, 0);

                        // if user uninstalled Google Calendar app or disabled from
                        // ApplicationManager, fallback to default Calendar
                        if (rInfo == null || rInfo.activityInfo == null
                                || rInfo.activityInfo.enabled == false) {
                            Intent calendarIntent1 = new Intent(
                                    Intent.ACTION_VIEW);
                            calendarIntent1.setComponent(new ComponentName(
                                    CALENDAR_APP, CALENDAR_ACTIVITY));
                            calendarIntent1.setType("text/calendar");
                            startActivity(calendarIntent1);
                        } else {
                            startActivity(calendarIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        FLSUtils.w(TAG,
                                "Unable to start the activity " + e.toString());
                    }

                } else if (mLaunchId == LAUNCH_CONTACT) {
                    try {
                        Intent contactIntent = new Intent(Intent.ACTION_VIEW);
                        contactIntent.setComponent(new ComponentName(
                                CONTACT_APP, CONTACT_ACTIVITY));
                        // Replaces the ACTION_VIEW set in the constructor, so the contacts
                        // activity is started with the MAIN action.
                        contactIntent.setAction("android.intent.action.MAIN");
                        startActivity(contactIntent);
                    } catch (ActivityNotFoundException e) {
                        FLSUtils.w(TAG,
                                "Unable to start the activity " + e.toString());
                    }

                }
            }
        };

        // Not cancelable, so the dialog closes only through its button, which always tries the
        // launch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.sync_delay_title);

        // Any other id leaves the dialog with a title and no message.
        if (launchId == LAUNCH_CALENDAR) {
            builder.setMessage(R.string.sync_delay_calendar);
        } else if (launchId == LAUNCH_CONTACT) {
            builder.setMessage(R.string.sync_delay_contact);
        }

        builder.setPositiveButton(android.R.string.yes,
                clickListener);
        builder.show();
    }

    /**
     * Builds a receiver with the same check as the one in onCreate and registers it on the given
     * context; a broadcast that finds no connected network shows the connection-lost dialog unless
     * the activity is finishing.
     */
    private void setConnectivityChangeReceiver(Context context) {

        // Register the broadcast receiver.
        final IntentFilter intentFilter = new IntentFilter(ACTION_NETWORK_STATE_CHANGED);

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Check to ensure we are still connected.
                FLSUtils.i(TAG, "Network mode change");
                if (!isNetworkConnected(context) && !isFinishing()) {
                    showConnectionLost();
                }
            }
        };
        context.registerReceiver(receiver, intentFilter);
    }

    private void showExitDialog() {
        // Pattern shared by the show methods: any fragment with the same tag is removed in the
        // same transaction, so at most one copy is shown. The RuntimeException catch covers show
        // failing, such as a commit after the state has been saved.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager()
                .findFragmentByTag(MIGRATE_EXIT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        try {
            if (!isFinishing()) {
                DialogFragment newFragment = new MigrateExitFragment();
                newFragment.show(ft, MIGRATE_EXIT_TAG);
            }
        } catch (java.lang.RuntimeException e) {
            FLSUtils.i(TAG, "Exception " + e);
        }
    }

    private void showNoNetwork() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(
                NO_NETWORK_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        try {
            if (!isFinishing()) {
                DialogFragment newFragment = new NoConnectionFragment();
                newFragment.show(ft, NO_NETWORK_TAG);
            }
        } catch (java.lang.RuntimeException e) {
            FLSUtils.i(TAG, "Exception " + e);
        }
    }

    /**
     * Unlike the other show methods, keeps the new fragment in clf so onPause can cancel its
     * dialog.
     */
    private void showConnectionLost() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(
                CONNECTION_LOST_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        try {
            if (!isFinishing()) {
                clf = new ConnectionLostFragment();
                clf.show(ft, CONNECTION_LOST_TAG);
            }
        } catch (java.lang.RuntimeException e) {
            FLSUtils.i(TAG, "Exception " + e);
        }
    }

    private void showServerError() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(
                SERVER_ERROR_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        try {
            if (!isFinishing()) {
                DialogFragment newFragment = new ServerErrorFragment();
                newFragment.show(ft, SERVER_ERROR_TAG);
            }
        } catch (java.lang.RuntimeException e) {
            FLSUtils.i(TAG, "Exception " + e);
        }
    }

    /**
     * Shown by the connect watchdog when the phone is on EDGE.
     */
    private void showBadConnection() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(
                BAD_CONNECTION_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        try {
            if (!isFinishing()) {
                DialogFragment newFragment = new BadConnectionFragment();
                newFragment.show(ft, BAD_CONNECTION_TAG);
            }
        } catch (java.lang.RuntimeException e) {
            FLSUtils.i(TAG, "Exception " + e);
        }
    }

    /**
     * Not cancelable and not closed by an outside touch; the OK button, back key and pausing all
     * close the dialog and finish the activity.
     */
    @SuppressLint("ValidFragment")
    public static class BadConnectionFragment extends DialogFragment {
        AlertDialog dialog = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(R.string.unable_to_connect_title)
                    .setMessage(R.string.bad_network_connection)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().finish();
                                }
                            })

                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Needed because setCancelable(false) would otherwise make back do
                            // nothing; returning true consumes the key.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.cancel();
                                getActivity().finish();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })

                    .setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onPause() {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                getActivity().finish();
            }
            super.onPause();
        }
    }

    /**
     * Shown on a WebView load error and on a watchdog timeout off EDGE; closing it by any path
     * finishes the activity.
     */
    @SuppressLint("ValidFragment")
    public static class ServerErrorFragment extends DialogFragment {
        AlertDialog dialog = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(R.string.unable_to_connect_title)
                    .setMessage(R.string.unable_to_connect)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().finish();
                                }
                            })

                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.cancel();
                                getActivity().finish();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })

                    .setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onPause() {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                getActivity().finish();
            }
            super.onPause();
        }
    }

    /**
     * Holds no dialog field and has no onPause; every exit runs through cancel, and onCancel
     * finishes the activity, so the OK button, back and a cancel from IPhoneWebActivity.onPause
     * all end the activity.
     */
    @SuppressLint("ValidFragment")
    public static class ConnectionLostFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(R.string.error_wifi_title)
                    .setMessage(R.string.exit_icloud_migrate)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().finish();
                                }
                            })

                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.cancel();
                                getActivity().finish();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })

                    .setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;

        }

        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            getActivity().finish();
        }
    }

    /**
     * Shown when onCreate finds no network; since no layout was set, this dialog is all the user
     * sees, and every way out finishes the activity.
     */
    @SuppressLint("ValidFragment")
    public static class NoConnectionFragment extends DialogFragment {
        AlertDialog dialog = null;

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.no_connection)
                    .setMessage(R.string.connect_to_network)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().finish();
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.cancel();
                                getActivity().finish();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })

                    .setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onPause() {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                getActivity().finish();
            }
            super.onPause();
        }
    }

    /**
     * Exit confirmation: the positive button only closes the dialog and the negative one finishes
     * the activity. With no key listener and setCancelable(false), back does nothing while it is
     * shown.
     */
    @SuppressLint("ValidFragment")
    public static class MigrateExitFragment extends DialogFragment {

        private AlertDialog dialog = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(R.string.exit_migrate)
                    .setMessage(R.string.exit_icloud_migrate)
                    .setPositiveButton(R.string.continue_migrate,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(R.string.continue_exit,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onPause() {
            // Pausing closes this dialog without finishing the activity, unlike the error dialogs.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            super.onPause();
        }
    }
}
