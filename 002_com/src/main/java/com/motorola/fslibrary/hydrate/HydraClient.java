package com.motorola.fslibrary.hydrate;

import static com.motorola.frictionless.common.FLSUtils.d;
import static com.motorola.frictionless.common.FLSUtils.e;
import static com.motorola.frictionless.common.FLSUtils.v;
import static com.motorola.frictionless.common.FLSUtils.w;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.csp.aidl.BooleanResult;
import com.motorola.csp.aidl.CSP;
import com.motorola.csp.aidl.CSPBinder;
import com.motorola.csp.aidl.CSPSettings;
import com.motorola.csp.aidl.CSPSettingsResult;
import com.motorola.csp.aidl.VoidResult;
import com.motorola.frictionless.common.FLSUtils;

import java.util.UUID;

/**
 * Simple abstraction to perform Hydra operations
 */
public class HydraClient {
    /**
     * Interface tp be implemented by users
     *
     */
    public interface Callback {
        /**
         * Callback method. On this callback
         * the user client is ready to be used
         */
        public void onReady();

        /**
         * Callback filed after the hydra client is disconnected e.g. from the CSP service
         */
        public void onDisconnect();

        /**
         * Callback filed after an error has occurred
         * @param why {@link Error} describing what happened
         * @param extras additional details regarding reason. Can be null.
         */
        public void onError(Error why, Bundle extras);
    }
    /**
     * Various error codes
     */
    public enum Error {
        /**
         * Binding to the service failed
         */
        FAIL_CSP_BIND,
        /**
         * User is not authorized for Hydra. Caller must explicitly show
         * an authorize activity for the user.
         */
        USER_UNAUTHORIZED,
        /**
         * The user was not providede to the hyrda client
         * e.g. due to it not having a google account to resolve to
         */
        NO_USER_SELECTED
    };
    protected static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("HydraClt");
    private Context mContext;
    private CSP mCsp;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private boolean mIsReady;
    private Callback mCallback;
    private ServiceConnection mHydraSvcConn;
    private BroadcastReceiver mOnAuthComplete;
    private Account mAccount;
    private volatile String mAuthToken;

    private HydraClient(Context context, Callback callback, Account googleAccount) {
        mContext = context;

        mCallback = callback;
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mIsReady = false;
        mAccount = googleAccount;
        if (mAccount == null) {
            w(TAG, "No account specified");
        }
        IntentFilter f = new IntentFilter("com.motorola.fslibrary.hydrate.ACTION_USER_AUTH_COMPLETE");
        mOnAuthComplete = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String token = mAuthToken;
                if (intent != null &&
                    token != null &&
                    token.equals(intent.getStringExtra("EXTRA_STR_TOKEN")) &&
                    intent.hasExtra("EXTRA_STR_USER") &&
                    !TextUtils.isEmpty(intent.getStringExtra("EXTRA_STR_USER"))) {
                    handleOnUserAuthComplete(intent.getStringExtra("EXTRA_STR_USER"));
                }

                d(TAG, "Got broadcast " + intent.getAction());
            }

        };
        mContext.registerReceiver(mOnAuthComplete, f);
    }

    /**
     * Return an instance of Hydra client
     * @param context context to use
     * @param callback callback object  to receive events
     * @param googleAccount specifies the account that it to be used
     * @return instance of Hydra client
     */
    public static final HydraClient instance(Context context, Callback callback, Account googleAccount) {
        return new HydraClient(context, callback, googleAccount);
    }

    /**
     * @return the CSP service; null until the client is ready
     */
    public CSP getCSP() {
        return mCsp;
    }

    /**
     * Sets the account to be used, before {@link #onCreate()}
     */
    public void setAccount(Account googleAccount) {
        mAccount = googleAccount;
    }

    /**
     * Starts an activity that authorizes to the hydra drive
     * @param account user account to authorize access to
     * @return true on success. Caller should perform UI action to
     *         display an activity on which the user will authorize
     *         access to Hydra
     */
    public boolean startUserAuthorizationActivity(String account) {
        boolean b = false;
        if (mCsp == null) {
            w(TAG, "CSP not available");
        } else {
            try {
                d(TAG, "Authorizing drive access for user " + account);
                Intent intent = new Intent("com.motorola.fslibrary.hydrate.ACTION_USER_AUTH_COMPLETE");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("EXTRA_STR_USER", account);
                String token = UUID.randomUUID().toString();
                mAuthToken = token;
                intent.putExtra("EXTRA_STR_TOKEN", token);
                PendingIntent callback = PendingIntent.getBroadcast(mContext,
                        100,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                VoidResult result = mCsp.authorizeUser(account, callback);
                if (result == null || result.hasException()) {
                    Throwable t = result == null ? null : result.getException();
                    e(TAG, "Failed to authorize user " + account, t);
                } else b = true;
            } catch (RemoteException e) {
                e(TAG, "Error authorizing user " + account, e);
            }
        }
        return b;
    }

    /**
     * Creates the hydra client
     */
    public void onCreate()  {
        boolean bound = CSPBinder.bindService(mContext, new CSPBinder.Callback() {

            @Override
            public void onServiceConnected(ServiceConnection conn, CSP csp) {
                handleOnServiceConnected(conn, csp);
            }

            @Override
            public void onServiceDisconnected() {
                d(TAG, "Service disconnected!");
                if (mCallback != null) mCallback.onDisconnect();
            }

        });
        if (!bound) {
            w(TAG, "Unable to bind to CSP");
            if (mCallback != null) mCallback.onError(Error.FAIL_CSP_BIND, null);
        }
    }


    /**
     * Releases any resources held by the client
     */
    public void onDestroy() {
        try {
            if (mHydraSvcConn != null)
                mContext.unbindService(mHydraSvcConn);
            if (mOnAuthComplete != null)
                mContext.unregisterReceiver(mOnAuthComplete);
            if (mHandlerThread != null)
                mHandlerThread.quit();
        } catch (Exception e) {
            w(TAG, "Unable to clean up Hydra Client");
        }
    }

    private boolean setUserToSettings(String user) {
        boolean b = false;
        if (mCsp != null) {
            try {
                // Configure the user in settings
                CSPSettingsResult csps = mCsp.lookupSettings();
                if (csps == null || csps.hasException()) {
                    Throwable t = csps == null ? null : csps.getException();
                    e(TAG, "Failed to lookup CSP settings", t);
                } else {
                    CSPSettings settings = csps.getSettings();
                    settings.setUser(user);
                    VoidResult vr = mCsp.updateSettings(settings);
                    if (vr == null || vr.hasException()) {
                        Throwable t = vr != null ? vr.getException() : null;
                        w(TAG, "Unable to update user settings", t);
                    } else {
                        b = true;
                    }
                }
            } catch (RemoteException e) {
                e(TAG, "Failed to update configured user to " + user);
            }
        }
        return b;
    }

    private void handleOnUserAuthComplete(final String user) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Configurethe user in settings.
                // Even though its probably unlikely, lets do it every time
                if (!setUserToSettings(user)) {
                    w(TAG, "Unable to save user to settings");
                }
                d(TAG, "Got user auth complete for user " + user);
                synchronized (this) {
                    mIsReady = true;
                }
                if (mCallback != null) {
                    mCallback.onReady();
                }
            }
        });

    }

    private void handleOnServiceConnected(final ServiceConnection conn, final CSP csp) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                d(TAG, "Service connected!");
                mHydraSvcConn = conn;
                mCsp = csp;
                if (mAccount == null || TextUtils.isEmpty(mAccount.name)) {
                    // no account name available
                    if (mCallback != null)
                        mCallback.onError(Error.NO_USER_SELECTED, null);
                    d(TAG, "No user selected for Hydra");
                } else {
                    String user = mAccount.name;
                    if (!setUserToSettings(user)) {
                        w(TAG, "User could not be saved back to settings" +
                                "selected for Hydra. Continuing");
                    }
                    if (!isUserAuthorized(user)) {
                        if (mCallback != null) {
                            v (TAG, "User is unauthorized. Informing callback");
                            Bundle b = new Bundle();
                            b.putString("EXTRA_STR_USER", user);
                            mCallback.onError(Error.USER_UNAUTHORIZED, b);
                        }
                        d(TAG, "User is unauthorized");
                    } else {
                        d(TAG, "HydraClient ready for use");
                        synchronized (this) {
                            mIsReady = true;
                        }
                        if (mCallback != null)
                            mCallback.onReady();
                    }
                }
            }

        });
    }


    private boolean isUserAuthorized(String user) {
        boolean ret = false;
        if (mCsp == null) {
            w(TAG, "CSP is not available, that user is unauthorized");
        } else {
            try {
                BooleanResult result = mCsp.isUserAuthorizationRequired(user);
                if (result == null || result.hasException()) {
                    Throwable t = result != null ? result.getException() : null;
                    e(TAG, "Error occured while checking if authorization is required", t);
                } else {
                    d(TAG, "Reporting user " + user + " is authorization required? " +
                            result.getResult());
                    ret = !result.getResult();
                }
            } catch (RemoteException e) {
                w(TAG, "Unable to query whether user authorized", e);
            }
        }
        return ret;
    }
}
