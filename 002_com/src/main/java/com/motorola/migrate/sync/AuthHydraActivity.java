package com.motorola.migrate.sync;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.fslibrary.hydrate.HydraClient;
import com.motorola.migrate.R;

/**
 * Activity is used to guide the user through the process of authorizing Hydra to
 * sync data. A Hydra account is only added if the user is authorized.
 */
public class AuthHydraActivity extends Activity {

    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("AuthHydraAct");

    private HydraClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	FLSUtils.d(TAG, "onCreate");
    	
        setContentView(R.layout.activity_motosync_auth);
        
        // Set up things for authorizing Hydra
        if (getIntent().hasExtra("EXTRA_PARCEL_ACCOUNT_FOR_HYDRATE") &&
                getIntent().getParcelableExtra("EXTRA_PARCEL_ACCOUNT_FOR_HYDRATE") != null) {
            // googleAccount is needed by the HydraClient to determine which Google account
            // the user is authorizing Hydra for
            final Account googleAccount = getIntent().getParcelableExtra("EXTRA_PARCEL_ACCOUNT_FOR_HYDRATE");
            
            if (googleAccount != null && !TextUtils.isEmpty(googleAccount.name)) {
                mClient = HydraClient.instance(this, new HydraClient.Callback() {
                    @Override
                    public void onReady() {
                        // Now that we are sure the user authorized Hydra, add the hydra account
                        FLSUtils.d(TAG, "onReady and user has authorized Hydra");
                        SyncUtils.addHydraAccount(AuthHydraActivity.this, googleAccount.name);
                        
                        finish();
                    }

                    @Override
                    public void onError(HydraClient.Error error, Bundle data) {
                        if (error == HydraClient.Error.USER_UNAUTHORIZED){
                            if (!mClient.startUserAuthorizationActivity(googleAccount.name)) {
                                FLSUtils.w(TAG, "Unable to authorize user");
                                finish();
                            }
                            return;
                        }
                        FLSUtils.w(TAG, "Got unexpected error " + error);
                        finish();
                    }

                    @Override
                    public void onDisconnect() {
                        FLSUtils.w(TAG, "Prematurely disconnected from Hydra");
                        finish();
                    }
                    
                }, googleAccount);
                mClient.onCreate();
                // Report to the caller that the authorization was started
                setResult(Activity.RESULT_OK, getIntent());
            } else {
                FLSUtils.w(TAG, "Missing required googleAccount. Can't authorize Hydra for the user");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {
            FLSUtils.w(TAG, "Expected google account to be set in intent");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mClient != null) {
            mClient.onDestroy();
        }
    }

}
