package com.motorola.migrate.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.fslibrary.hydrate.HydrateUtil;

import java.util.concurrent.TimeUnit;

public class SyncUtils {
	
	private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("SyncUtil");

    /**
     * Return the account being used for syncing hydra data.
     * @param ctx
     * @return The asked for hydra account, if exactly one is added. Otherwise, null is returned.
     *
     */
    public static Account getHydraAccount(Context ctx)
    {
        Account hydraAccount = null;
        AccountManager mgr = AccountManager.get(ctx);
        Account[] accounts = mgr.getAccountsByType("com.motorola.migrate");
        // If there was one, use it
        if (accounts != null && accounts.length == 1) {
            hydraAccount = accounts[0];
        }
        return hydraAccount;
    }
    
    /**
     * Adds a hydrate account type with the passed in accountName.
     * First checks to make sure there is not an existing hydra account,
     * if there is then it is removed. After removing the existing account,
     * if any, it adds a account with the same accountName but type
     * "com.motorola.migrate"
     *
     * @param ctx
     * @param accountName
     */
    public static void addHydraAccount(Context ctx, String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            FLSUtils.w(SyncConstants.TAG, "Missing hydra account name. Can't add hydra account");
            return; // nothing more to do without valid account
        }
        AccountManager mgr = AccountManager.get(ctx);

        // Remove existing hydra account
        Account hydraAcct = getHydraAccount(ctx);
        if (hydraAcct != null) {
        	FLSUtils.w(SyncConstants.TAG, "Removing existing Hydra account");
            AccountManagerFuture<Boolean> future = mgr.removeAccount(hydraAcct, null, null);
            try {
                Boolean isRemove = future.getResult(7000, TimeUnit.MILLISECONDS);
                if (!isRemove) {
                    throw new Exception("Unable to remove account");
                }
            } catch (Exception e) {
            	FLSUtils.w(SyncConstants.TAG, "Unable to remove existing account. Aborting. Will not attempt to add a new account");
                return;
            }
        }

        // accounts are indexed by name and type, in our case since type is same for all accounts
        // it is just the name which defines the account
        hydraAcct = new Account(accountName, "com.motorola.migrate");
        if (!mgr.addAccountExplicitly(hydraAcct, null, null)) {
        	FLSUtils.w(SyncConstants.TAG, "Unable to add hydra account");
        } else {
        	FLSUtils.d(SyncConstants.TAG, "Added hydra account");
        }
    }

    /**
     * Return the google account of the given name.
     * @return The google account, or null when the phone has none of that name
     */
    public static Account getGoogleAccount(Context ctx, String accountName) {
        for (Account a : AccountManager.get(ctx).getAccountsByType(HydrateUtil.ACCOUNT_TYPE_GOOGLE)) {
            if (a.name.equals(accountName)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Has the hydra account, if any, synced automatically (the system polls it daily). The sync
     * adapter's authority is the call log's (res/xml/syncadapter.xml); it backs up messages as well.
     */
    public static void initSyncAdapter(Context ctx) {
        Account hydraAcct = getHydraAccount(ctx);
        if (hydraAcct == null) {
            FLSUtils.d(TAG, "No hydra account. Nothing to sync");
            return;
        }
        ContentResolver.setSyncAutomatically(hydraAcct, CallLog.AUTHORITY, true);
    }
}
