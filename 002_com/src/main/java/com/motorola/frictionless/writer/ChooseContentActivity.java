/*
 * Hosts a ChooseContentFragment where the user picks data types, then returns the picks to the
 * caller as an activity result. onCreate reads a MigrateMode from the launching intent and
 * attaches the fragment under a fixed tag. The click handlers find the fragment again by that tag
 * and forward to it. On Next, the checked types and any SIM contacts account go into a response
 * intent with RESULT_OK; a missing fragment or any exception gives RESULT_CANCELED, and the
 * activity finishes either way.
 */
package com.motorola.frictionless.writer;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MigrateMode;
import com.motorola.migrate.R;
import com.motorola.migrate.helper.ChooseContentFragment;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChooseContentActivity extends Activity {

    /**
     * Key under which onButtonNext puts the SIM contacts Account as a parcelable extra of the
     * result intent.
     */
    public static final String EXTRA_PARCEL_ACCOUNT_FOR_CONTACTS = "EXTRA_PARCEL_ACCOUNT_FOR_CONTACTS";

    /**
     * Tag shared by onCreate's transaction and every findFragmentByTag lookup here; if they
     * differ, the lookups return null.
     */
    private static final String FRAG_CHOOSECONTENT = "FRAG_CHOOSECONTENT";

    static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("Content");

    private static final String ACTION_CHOOSECONTENT_RESPONSE = "ACTION_CHOOSECONTENT_RESPONSE";

    private MigrateMode mMode;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_content);
        mButton = (Button) findViewById(R.id.choose_button_start);

        Intent startIntent = getIntent();
        mMode = MigrateMode.fromIntent(startIntent);
        // Without a mode the fragment cannot be built, so the activity closes before setting any
        // result.
        if (mMode == null) {
            FLSUtils.w(TAG, "Unable to extract mode info form intent. Aborting activity");
            finish();
        } else {
            Fragment frag = ChooseContentFragment.instance(mMode, false);
            getFragmentManager().beginTransaction()
                    .replace(R.id.frag_choosecontent, frag, FRAG_CHOOSECONTENT).commit();
        }
    }

    public void enableNextButton(boolean flag) {
        if (null != mButton) {
            mButton.setEnabled(flag);
        }
        // The enabled state and the alpha dimming are set together so the button's look matches
        // whether it can be pressed.
        enableByAlpha(flag);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void enableByAlpha(boolean flag) {
        Configuration config = getResources().getConfiguration();
        // Alpha dimming is applied only on API 17 or later with a right-to-left layout, giving 1.0
        // when enabled and 0.2 when disabled; elsewhere only the enabled state changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (flag) {
                mButton.setAlpha(1.0f);
            }
            else {
                mButton.setAlpha(0.2f);
            }
        }
    }

    public void onButtonNext(View view) {
        try {

            ChooseContentFragment frag = (ChooseContentFragment) getFragmentManager()
                    .findFragmentByTag(FRAG_CHOOSECONTENT);
            if (frag != null) {
                final List<DataType> dts = frag.getCheckedDataTypes();
                final Intent responseIntent = new Intent(ACTION_CHOOSECONTENT_RESPONSE);
                // A null or empty selection leaves the intent without data type extras, yet the
                // result is still RESULT_OK.
                if (dts != null && dts.size() > 0) {
                    DataType.fillIntent(responseIntent, dts);
                }

                // if the account for sim contacts exists, send it along in a parcelable
                Account accountForSimContacts = frag.getAccountForSimPhoneContacts();
                if (accountForSimContacts != null)
                    responseIntent.putExtra(EXTRA_PARCEL_ACCOUNT_FOR_CONTACTS, accountForSimContacts);
                //set the same account into FLSUtils so it can be used while restoring the contact
                FLSUtils.setSimContactAccount(frag.getAccountForSimPhoneContacts());

                setResult(Activity.RESULT_OK, responseIntent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }

        } catch (Exception e) {
            // Any failure while reading the selection becomes RESULT_CANCELED instead of
            // propagating, and finish still runs below.
            FLSUtils.w(TAG, "Unable to get preference state", e);
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    public void onButtonExit(View view) {
        finish();
        return;
    }

    public void onSummaryClick(View view) {

        ChooseContentFragment frag = (ChooseContentFragment) getFragmentManager()
                .findFragmentByTag(FRAG_CHOOSECONTENT);
        if (frag != null) {
            frag.onSummaryClick(view);
        }
    }

    public void onCheckboxClicked(View view) {
        // The clicked view is a row whose CheckBox child supplies the new checked state passed to
        // the fragment.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        ChooseContentFragment frag = (ChooseContentFragment) getFragmentManager()
                .findFragmentByTag(FRAG_CHOOSECONTENT);
        if (frag != null) {
            frag.onCheckboxClicked(checkBox.isChecked());
        }
        return;
    }
}
