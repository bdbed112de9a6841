/*
 * Shows one Google account as a settings preference. On construction it picks the first account of
 * type "com.google" from the AccountManager. It titles itself with that account's name or a
 * fallback string, and attaches a chooser intent that preselects it. A caller can later apply a
 * chosen account through setAccount, which resolves the name and rebinds the title and intent;
 * getAccount returns the current selection, which may be null.
 */
package com.motorola.migrate.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GoogleAccountPref extends Preference {
    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("GoogPref");
    private Account mAccount;

    public GoogleAccountPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public GoogleAccountPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GoogleAccountPref(Context context) {
        super(context);
        init();
    }

    public Account getAccount() {
        String s = (mAccount != null) ? mAccount.name : "[not set]";
        FLSUtils.v(TAG, "Currently selected account is " + s);
        return mAccount;
    }

    private void init() {
        AccountManager am = AccountManager.get(getContext());
        Account[] phoneAccounts = am.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
        // Reset to null so that a device with no Google accounts ends up with the no-account
        // title.
        mAccount = null;
        if (phoneAccounts != null && phoneAccounts.length > 0) {
            mAccount = phoneAccounts[0];
        }
        bindView(mAccount);
    }

    private void bindView(Account account) {
        if (account == null) {
            FLSUtils.d(TAG, "Binding view to account");
            setTitle(R.string.no_google_account);
        } else {
            FLSUtils.v(TAG, "Binding view to account " + account.name);
            if (!TextUtils.isEmpty(account.name)) {
                setTitle(account.name);
            } else {
                setTitle(R.string.default_google_account);
            }
        }

        // The chooser intent is rebuilt on every bind so it preselects the current account; true
        // makes the chooser prompt even when only one account exists.
        Intent i = AccountManager.newChooseAccountIntent(account, null,
                new String[]{GoogleAccountPref.ACCOUNT_TYPE_GOOGLE}, true, null, null, null, null);
        setIntent(i);
    }

    @Override
    protected void onBindView(View view) {
        // Rebinding before the superclass binds the view means the view shows the title set here.
        bindView(mAccount);
        super.onBindView(view);
    }

    public void setAccount(String accountName, String accountType) {
        // If either argument is empty, or no account matches, the previous selection stays
        // unchanged.
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
            AccountManager mgr = AccountManager.get(getContext());
            Account[] accts = mgr.getAccountsByType(accountType);
            if (accts != null) {
                for (Account a : accts) {
                    // The loop does not break, so if several accounts share the name, the last
                    // match wins, and each match triggers a rebind.
                    if (accountName.equals(a.name)) {
                        mAccount = a;
                        FLSUtils.v(TAG, "Resolved chosen account to " + a.name);
                        bindView(mAccount);
                    }
                }
            }
        }
    }
}
