/*
 * Shows the final screen of a feature-phone migration, with title and body text chosen from the
 * result extras on the launching intent. There are three outcomes: full success, partial success
 * and failure. Partial success with nothing imported is shown as failure. The screen is logged as
 * a checkin when created. The OK button resets the saved feature-phone session state to 0 and
 * closes the screen.
 */
package com.motorola.migrate.featurephone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.CheckinManager;
import com.motorola.frictionless.common.analytics.MigrateScreen;
import com.motorola.migrate.R;

public class FeaturePhoneCompleteActivity extends Activity {

    private Toolbar mToolbar;
    /**
     * Defaults to success, and the intent extra read later also defaults to true, so a missing
     * extra is treated as a completed import.
     */
    private boolean mImportDone = true;
    private boolean mPartialSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_migrate_feature);

        CheckinManager.getInstance(getApplication()).checkInScreen(
                MigrateScreen.FEATUREPHONE_MIGRATE_COMPLETE);

        TextView descView = (TextView) findViewById(R.id.you_are_done_body);
        TextView titleView = (TextView) findViewById(R.id.you_are_done);
        // The toolbar is only looked up on L-compatible devices, so mToolbar stays null elsewhere.
        // Every later title change checks the same condition and falls back to titleView.
        if (FLSUtils.isAndroidLCompatible()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mToolbar.setTitle(R.string.you_are_done);
        }
        mImportDone = getIntent().getBooleanExtra("extra_import_complete", true);
        mPartialSuccess = getIntent().getBooleanExtra("extra_partial_success", false);
        boolean isAltMethod = false;
        // Both counts default to 0 when the extras are absent, which steers the partial branch
        // toward the failure texts.
        int importedCount = getIntent().getIntExtra("extra_imported_cnt", 0);
        int receivedCount = getIntent().getIntExtra("extra_received_cnt", 0);

        if (mImportDone) {
            String account = FLSPreferences.getSavedAccountName(getApplicationContext());
            // If the saved account equals the phone string, the phone-specific message is shown
            // without an account name. Otherwise the account name is included.
            if (account.equals(getString(R.string.phone))) {
                descView.setText(getString(R.string.transfer_contacts_success_phone,
                        FLSUtils.getContactAppLabel(getApplicationContext())));
            } else {
                descView.setText(getString(R.string.transfer_contacts_success, account,
                        FLSUtils.getContactAppLabel(getApplicationContext())));
            }
        } else if (mPartialSuccess) {
            isAltMethod = false;
            if (FLSUtils.isAndroidLCompatible()) {
                mToolbar.setTitle(R.string.migration_partial);
            } else {
                titleView.setText(getString(R.string.migration_partial));
            }
            // With imported 5 and received 8, the body shows both numbers. With imported 5 and
            // received 0, only the imported count is shown. With imported 0, the partial result is
            // shown as a failure.
            if (importedCount > 0 && receivedCount > 0) {
                descView.setText(getString(R.string.migration_partial_desc_1, importedCount,
                        receivedCount));
            } else if (importedCount > 0) {
                descView.setText(getString(R.string.migration_partial_desc_2, importedCount));
            } else {
                // The alternative-method flag is only read on the failure paths. It chooses
                // between the final-error text and the error text with a link.
                isAltMethod = getIntent().getBooleanExtra("extra_is_alt_method", false);
                if (isAltMethod) {
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.migration_failed);
                    } else {
                        titleView.setText(getString(R.string.migration_failed));
                    }
                    descView.setText(getString(R.string.error_final_migration));
                } else {
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.migration_failed);
                    } else {
                        titleView.setText(getString(R.string.migration_failed));
                    }
                    descView.setText(getString(R.string.error_during_migration));
                    // Only a failure that did not use the alternative method gets the get-migrate
                    // link added to the body text.
                    FLSUtils.addLink(descView, getString(R.string.get_migrate_url),
                            "http://www.migratehelp.example/getmigrate",
                            getResources().getColor(R.color.link_color));
                }
            }
        } else {
            // A full failure again distinguishes the alternative method, which has its own
            // final-error text and no link.
            isAltMethod = getIntent().getBooleanExtra("extra_is_alt_method", false);
            if (isAltMethod) {
                if (FLSUtils.isAndroidLCompatible()) {
                    mToolbar.setTitle(R.string.migration_failed);
                } else {
                    titleView.setText(getString(R.string.migration_failed));
                }
                descView.setText(getString(R.string.error_alt_final));
            } else {
                if (FLSUtils.isAndroidLCompatible()) {
                    mToolbar.setTitle(R.string.migration_failed);
                } else {
                    titleView.setText(getString(R.string.migration_failed));
                }
                // Devices with a fixed-focus camera get a separate error text, but the same link
                // is added after either text.
                if (FLSUtils.isFixedFocusCamera()) {
                    descView.setText(getString(R.string.error_fixed_focus_migration));
                } else {
                    descView.setText(getString(R.string.error_during_migration));
                }
                FLSUtils.addLink(descView, getString(R.string.get_migrate_url),
                        "http://www.migratehelp.example/getmigrate",
                        getResources().getColor(R.color.link_color));
            }

        }

    }

    public void onClicked(View v) {

        switch (v.getId()) {
            case R.id.bt_ok:
                // Clearing the session state to 0 before finishing means the completed session is
                // not carried into the next run.
                FLSPreferences.setFpSessionState(getApplicationContext(), 0);
                finish();
                break;
        }
    }

}
