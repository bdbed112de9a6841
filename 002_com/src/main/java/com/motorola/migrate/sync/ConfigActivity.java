/*
 * A preference screen where the user picks which data types to sync and can ask for cloud data to
 * be deleted. onCreate loads the DeviceSyncState for the stored account and builds one
 * non-persistent checkbox per supported type, checked when the state already has that type chosen.
 * onPause reads the checkboxes back and writes the chosen set into the local state. The
 * delete-cloud entry opens a confirmation dialog; a positive answer starts HydrateService with the
 * stored account as an extra.
 */
package com.motorola.migrate.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;
import com.motorola.migrate.helper.MigDialog;
import com.motorola.migrate.sync.cloud.CloudStoreException;
import com.motorola.migrate.sync.cloud.DeviceSyncState;
import com.motorola.migrate.sync.cloud.HydrateService;

import java.util.HashSet;
import java.util.Set;

@TargetApi(11)
public class ConfigActivity extends PreferenceActivity implements MigDialog.OnInteractionHandler {
    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("ConfigAct");
    private static final String PREFKEY_CONTENT_CAT = "prefkey_choosecontent";
    private static final String PREFKEY_DELETECLOUD = "prefkey_deletecloud";
    private DeviceSyncState mState;
    private Account mGoogleAccountForHydra;

    /**
     * Each checkbox key is a DataType name set by createCheckBoxPref, so valueOf maps it back. Any
     * exception, such as a child that is not a checkbox or an unknown key, stops the loop; it is
     * logged and the set built so far is returned.
     */
    private Set<DataType> getChosenDataTypes() {
        Set<DataType> res = new HashSet<DataType>();
        try {
            PreferenceCategory prefCat = (PreferenceCategory)getPreferenceManager().findPreference(
                    PREFKEY_CONTENT_CAT);
            if (prefCat != null) {
                int num = prefCat.getPreferenceCount();
                for (int i = 0; i < num; i++) {
                    CheckBoxPreference p = (CheckBoxPreference)prefCat.getPreference(i);
                    if (p.isChecked() && !TextUtils.isEmpty(p.getKey())) {
                        DataType type = DataType.valueOf(p.getKey());
                        res.add(type);
                    }
                }
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to read prefs", e);
        }
        return res;
    }

    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account googleAccount = SyncUtils.getHydraAccount(this);
        try {
            mState = DeviceSyncState.fromLocal(this, googleAccount);
        } catch (CloudStoreException e) {
            FLSUtils.w(TAG, "Unable to get device sync state");
            finish();
            return;
        }

        addPreferencesFromResource(R.xml.motosync_configact_pref);
        initContentChoices();

        // The same account is kept for the delete request. If it is null, confirming the delete
        // dialog does nothing.
        mGoogleAccountForHydra = SyncUtils.getHydraAccount(this);
        if (mGoogleAccountForHydra == null) {
            FLSUtils.w(TAG, "Unable to get google account");
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // update device sync state w/ choices made
        mState.getChosenTypes().clear();
        // Because the set was cleared first, unchecked types are dropped. For example, chosen {A,
        // B} with only A checked ends as {A}.
        for (DataType type : getChosenDataTypes()) {
            mState.addChosenType(type);
        }
        // Saves on every pause, so leaving the screen in any way keeps the choices.
        mState.updateLocal(this);

        FLSUtils.d(TAG, "After updating device sync state w/ chosen types, got " + mState);

    }

    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceActivity#onPreferenceTreeClick(android.preference.
     * PreferenceScreen, android.preference.Preference)
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Consumes the click on the delete entry so default handling does not run. Deletion itself
        // waits for the dialog's answer in onDialogInteraction.
        if (preference.getKey().equals(PREFKEY_DELETECLOUD)) {
            MigDialog d = MigDialog.newInstance(MigDialog.MigDialogType.CONFIRM_DELETE_CLOUD_DATA, this);
            d.showDialog(this);
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Rebuilds the category from SyncConstants.DATATYPES_SUPPORTED_BY_SYNC, so any children
     * declared in the XML resource are removed. The checkboxes follow that collection's iteration
     * order.
     */
    private void initContentChoices() {
        Set<DataType> chosenTypes = mState.getChosenTypes();
        try {
            Set<DataType> chosen = chosenTypes;
            PreferenceCategory prefCat = (PreferenceCategory)getPreferenceManager().findPreference(
                    PREFKEY_CONTENT_CAT);
            if (prefCat != null) {
                prefCat.removeAll();
                for (DataType type : SyncConstants.DATATYPES_SUPPORTED_BY_SYNC) {
                    CheckBoxPreference p = createCheckBoxPref(type);
                    // Overrides the default checked state from createCheckBoxPref, so a type is
                    // checked only if the saved state contains it.
                    p.setChecked(chosen.contains(type));
                    prefCat.addPreference(p);
                }
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to add prefs", e);
        }
    }

    private CheckBoxPreference createCheckBoxPref(DataType type) {
        CheckBoxPreference p = new CheckBoxPreference(this);
        p.setKey(type.name());
        // Not saved to shared preferences. The checked state lives only in DeviceSyncState, which
        // initContentChoices reads and onPause writes.
        p.setPersistent(false);
        p.setChecked(true);
        p.setTitle(type.displayStrId);

        return p;
    }

    @Override
    public void onDialogInteraction(MigDialog.MigDialogType type, MigDialog.MigDialogInteraction interaction) {
        // Only the positive button acts; every other interaction leaves things unchanged.
        switch (interaction) {
            case ON_POSITIVE_BUTTON:
                // call hydrate service
                if (mGoogleAccountForHydra != null) {
                    Intent start = HydrateService.Cmd.REQUEST_DELETE_ALL_CLOUDDATA
                            .toStartIntent(this);
                    // The account is sent as a Parcelable extra under this key, and the receiving
                    // service must read it under the same name.
                    start.putExtra("EXTRA_PARCEL_GOOGLEACCOUNT",
                            mGoogleAccountForHydra);
                    startService(start);
                }
                break;
            default:
                break;
        }
    }
}
