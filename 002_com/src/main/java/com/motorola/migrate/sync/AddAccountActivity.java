/*
 * An authenticator screen that adds this app's own account type, linked to a Google account the
 * user picks from a spinner. onCreate first handles existing accounts of that type, either
 * refusing or removing them depending on an intent extra. It then requires at least one Google
 * account before building a HydraClient. The add button hands the selected account to the client
 * and starts it. The client's callback then either records the result and the new account, tries
 * an authorization activity, or cancels and finishes. setNextEnabled toggles the controls and
 * progress bar from both UI handlers and client callbacks.
 */
package com.motorola.migrate.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.fslibrary.hydrate.HydraClient;
import com.motorola.migrate.R;

@TargetApi(11)
public class AddAccountActivity extends AccountAuthenticatorActivity {
    protected static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("AddAccountAct");
    /**
     * When this is true in the launching intent, existing accounts of this app's type are removed;
     * otherwise the screen aborts with a toast.
     */
    public static final String EXTRA_BOOL_REMOVE_EXISTING_ACCOUNT = "EXTRA_BOOL_REMOVE_EXISTING_ACCOUNT";
    private Spinner mSpinner;
    private HydraClient mHydraClient;
    private Button mButton;
    private ProgressBar mProgress;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_motosync_addaccount);
        mSpinner = (Spinner)findViewById(R.id.motosync_auth_account);
        mButton = (Button)findViewById(R.id.motosync_auth_addbutton);
        mProgress = (ProgressBar)findViewById(R.id.motosync_auth_progress);

        boolean isRemoveExistingAccount = getIntent().getBooleanExtra(
                EXTRA_BOOL_REMOVE_EXISTING_ACCOUNT, false);
        AccountManager mgr = AccountManager.get(this);
        Account[] accounts = mgr.getAccountsByType("com.motorola.migrate");
        if (accounts != null && accounts.length > 0) {
            if (!isRemoveExistingAccount) {
                Toast.makeText(this, R.string.motosync_error_toomanyaccount, Toast.LENGTH_LONG)
                        .show();
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            for (Account a : accounts) {
                // No callback or handler is passed, so removal is not awaited and its outcome is
                // not checked before the code continues.
                mgr.removeAccount(a, null, null);
            }
            FLSUtils.d(TAG, "Removing existing accounts that number, " + accounts.length);
        }

        accounts = mgr.getAccountsByType("com.google");
        if (accounts == null || accounts.length == 0) {
            FLSUtils.d(TAG, "No google accounts available. Tell user to add one. Abort");
            Toast.makeText(this, R.string.motosync_error_needgoogle, Toast.LENGTH_SHORT).show();
            // Unlike the too-many-accounts case, no explicit result is set before finishing.
            finish();
        } else {
            // This seeds the client with the spinner's initial selection; the user may change it
            // before pressing add, and onClickAdd passes the newer choice.
            Account selAcct = initSpinner();
            mHydraClient = HydraClient.instance(this, new HydraClient.Callback() {
                @Override
                public void onReady() {
                    setNextEnabled(true);
                    FLSUtils.d(TAG, "Hydra client ready and user authorized");
                    Bundle result = new Bundle();
                    // Reads the spinner when the callback fires, not selAcct from onCreate, so the
                    // account chosen at click time becomes the authenticator result.
                    Account sel = (Account)mSpinner.getSelectedItem();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, sel.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE,
                            "com.motorola.migrate");
                    setAccountAuthenticatorResult(result);
                    // SyncUtils records the chosen Google account name as the new account before
                    // the screen closes.
                    SyncUtils.addHydraAccount(AddAccountActivity.this, sel.name);
                    finish();
                }

                @Override
                public void onError(HydraClient.Error error, Bundle args) {
                    switch (error) {
                        case FAIL_CSP_BIND:
                            Toast.makeText(AddAccountActivity.this, R.string.motosync_error_hydra,
                                    Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            break;
                        case NO_USER_SELECTED:
                            Toast.makeText(AddAccountActivity.this,
                                    R.string.motosync_error_needgoogle, Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            break;
                        // An unauthorized user gets another chance through the client's
                        // authorization activity; the screen cancels only if that activity cannot
                        // start.
                        case USER_UNAUTHORIZED:
                            Account selAcct = (Account)mSpinner.getSelectedItem();
                            FLSUtils.d(TAG,
                                    "While adding Hydra account, discovered user not authorized");
                            if (!mHydraClient.startUserAuthorizationActivity(selAcct.name)) {
                                Toast.makeText(AddAccountActivity.this,
                                        R.string.motosync_error_hydra, Toast.LENGTH_SHORT).show();
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                            break;
                        // Other errors are ignored, so the screen stays open with the controls
                        // still disabled by onClickAdd.
                        default:
                            break;
                    }
                }

                @Override
                public void onDisconnect() {
                    FLSUtils.w(TAG, "Hydra service disconnected");
                    Toast.makeText(AddAccountActivity.this, R.string.motosync_error_hydra,
                            Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }, selAcct);
            // Controls are enabled at once; the client only starts work when onClickAdd calls its
            // onCreate.
            setNextEnabled(true);
        }
    }

    /**
     * true makes the spinner and button usable and hides the progress bar; false disables both and
     * shows the progress bar while the client works.
     */
    private void setNextEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            public void run() {
                mSpinner.setEnabled(enabled);
                mProgress.setVisibility(enabled ? View.GONE : View.VISIBLE);
                mButton.setEnabled(enabled);

            }
        });
    }

    /**
     * mHydraClient exists only when onCreate found at least one Google account. After this call
     * the controls stay disabled until onReady re-enables them.
     */
    public void onClickAdd(View view) {
        Account selAcct = (Account)mSpinner.getSelectedItem();
        mHydraClient.setAccount(selAcct);
        mHydraClient.onCreate();
        setNextEnabled(false);
    }

    /*
     * (non-Javadoc)
     * @see android.accounts.AccountAuthenticatorActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Null when onCreate returned early, so the guard avoids a null dereference.
        if (mHydraClient != null) {
            mHydraClient.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Queries Google accounts again instead of reusing onCreate's array. With a non-empty list,
     * the spinner's default selection is the first account.
     */
    private Account initSpinner() {
        Account[] googleAccounts = AccountManager.get(this).getAccountsByType("com.google");
        AccountArray adapter = new AccountArray(this);
        adapter.addAll(googleAccounts);
        mSpinner.setAdapter(adapter);
        return (Account)mSpinner.getSelectedItem();
    }

    /**
     * An adapter that shows each Account by its name. The dropdown reuses getView, so the closed
     * spinner and the open list look the same.
     */
    private class AccountArray extends ArrayAdapter<Account> {

        public AccountArray(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            TextView v = (TextView)getLayoutInflater().inflate(android.R.layout.simple_list_item_1,
                    null);
            Account sel = getItem(position);
            v.setText(sel.name);
            return v;
        }

    }
}
