package com.motorola.migrate.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.motorola.frictionless.common.FLSUtils;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its
 * IBinder.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SyncService extends Service {
	private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("SyncSvc");

	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdapter sSyncAdapter = null;

	@Override
	public IBinder onBind(Intent intent) {
		FLSUtils.d(TAG, "Successfully bound using intent " + intent);
		return sSyncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			Account hydraAccount = SyncUtils.getHydraAccount(this);
			if (hydraAccount == null) {
				FLSUtils.w(TAG, "Hydra account should exist in order for SyncService to be created");
			}
			else {
				/**
				 * Even though we create a Motorola Sync account stub that isn't necessarily tied to an actual
				 * Google account, for the purposes of doing an actual sync a user should have an associated
				 * Google account
				 */
				Account gAccount = SyncUtils.getGoogleAccount(this, hydraAccount.name);
				if (gAccount == null) {
					FLSUtils.w(TAG, "No google account found associated with the Hydrate account. Will ask user to remove Hydrate account");
				}
			}
			
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext());
			}
		}
	}
}
