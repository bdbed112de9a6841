/*
 * Account authenticator whose only working operation is addAccount. It creates no account itself
 * and instead returns an intent for AddAccountActivity carrying the caller's response object, so
 * that activity can finish the request and report back through it. Every other operation throws
 * UnsupportedOperationException, so AccountManager requests for credentials, tokens, features or
 * properties fail for this account type.
 */
package com.motorola.migrate.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.frictionless.common.FLSUtils;

/**
 * Authenticator of the "com.motorola.migrate" account: adding one goes through AddAccountActivity,
 * which has the user authorize Hydra; the account has no credentials or tokens.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("Authenticator");
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        // The context is kept only to build the activity intent in addAccount.
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        FLSUtils.d(TAG, "addAccount " + accountType);
        // The account type, token type, features and options are neither checked nor passed on, so
        // every add request leads to the same activity.
        Intent intent = new Intent(mContext, AddAccountActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        // Returning KEY_INTENT instead of an account makes AccountManager hand the intent to the
        // caller to launch.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
