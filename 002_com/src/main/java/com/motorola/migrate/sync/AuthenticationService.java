/*
 * A bound service that returns the binder of an Authenticator to clients that bind to it. The
 * Authenticator is built in onCreate, which runs before onBind, so onBind can return its binder
 * directly.
 */
package com.motorola.migrate.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.frictionless.common.FLSUtils;

public class AuthenticationService extends Service {
    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("AuthSvc");
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        FLSUtils.d(TAG, "onCreate");
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public void onDestroy() {
        FLSUtils.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        FLSUtils.d(TAG, "onBind");
        return mAuthenticator.getIBinder();
    }

}
