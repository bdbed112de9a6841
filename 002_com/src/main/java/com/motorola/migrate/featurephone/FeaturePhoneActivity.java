/*
 * Hosts a FeaturePhoneFragment in the feature_phone_fragment container and marks the analytics
 * session as a feature-phone migration. onCreate and onNewIntent both remove any existing fragment
 * and add a fresh one, which mFpFragment keeps. Back presses and view clicks go to that fragment
 * while it is attached. Otherwise back returns to MigrateLaunchActivity and records a user cancel.
 */
package com.motorola.migrate.featurephone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.writer.MigrateLaunchActivity;
import com.motorola.migrate.R;

@SuppressLint("NewApi")
public class FeaturePhoneActivity extends Activity {
    protected static final String TAG = "FeaturePhoneActivity";

    private FeaturePhoneFragment mFpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLSUtils.d(TAG, "onCreate");
        setContentView(R.layout.activity_feature_phone);
        // The session type is set before the fragment is created, so later analytics calls fall
        // under the feature-phone type.
        SessionAnalytics.getAnalytics(this).setSessionType(MigrateAttempt.Type.FEATURE_PHONE);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // A fragment restored by the framework is removed in its own committed transaction,
        // leaving only the new instance in the container.
        Fragment prevFeaturePhnFragment = getFragmentManager().findFragmentById(
                R.id.feature_phone_fragment);
        if (prevFeaturePhnFragment != null) {
            fragmentTransaction.remove(prevFeaturePhnFragment).commit();
        }
        // This field is the fragment that onBackPressed and onClicked forward to, so it must track
        // the one just added.
        mFpFragment = new FeaturePhoneFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.feature_phone_fragment, mFpFragment);
        ft.commit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FLSUtils.d(TAG, "onNewIntent");
        // After setIntent, getIntent returns this new intent rather than the one the activity was
        // started with.
        setIntent(intent);

        // Since we need the updated intent, we need to create a new
        // fragment instead of modifying the prior one.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment prevFragment = getFragmentManager().findFragmentById(R.id.feature_phone_fragment);
        if (prevFragment != null) {
            fragmentTransaction.remove(prevFragment).commit();
        }
        mFpFragment = new FeaturePhoneFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.feature_phone_fragment, mFpFragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // While a fragment exists and is attached, it handles the back key and the activity stays
        // open.
        if (mFpFragment != null && !mFpFragment.isDetached()) {
            mFpFragment.handleBackKey();
        } else {
            super.onBackPressed();
            FLSUtils.d(TAG, "onBackPressed");
            // Leaving this way relaunches the launch screen before finishing, rather than just
            // popping back.
            Intent mainActivity = new Intent(this, MigrateLaunchActivity.class);
            startActivity(mainActivity);

            // The cancel is recorded as both an error and the session result before the activity
            // finishes.
            SessionAnalytics.getAnalytics(this).addNewPhoneError(
                    com.motorola.frictionless.common.analytics.Error.USER_CANCEL);
            SessionAnalytics.getAnalytics(this).setResult(MigrateAttempt.Result.RESULT_CANCELLED);
            finish();
        }

    }

    /**
     * Forwards the clicked view to the current fragment and does nothing if no fragment has been
     * created.
     */
    public void onClicked(View v) {
        FLSUtils.d(TAG, "onClicked" + v);
        if (mFpFragment != null) {
            mFpFragment.onClick(v);
        }
    }

}
