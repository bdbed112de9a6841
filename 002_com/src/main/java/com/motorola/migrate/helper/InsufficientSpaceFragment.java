package com.motorola.migrate.helper;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MigrateMode.UserChoice;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.writer.InsufficientSpaceActivity.Callback;
import com.motorola.migrate.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fragment to display storage info and choices if during beam, we do not have enough storage spaces
 * on machine to complete full transfer.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InsufficientSpaceFragment extends PreferenceFragment {
    /** Logger tag */
    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("InsufficientFrag");

    /** Key to preference screen that shows summary of how much spaces available etc. */
    private static final String PREFKEY_CONTENT_BAR = "prefkey_bar";

    /** Key to preference screen that contains check boxes. */
    private static final String PREFKEY_CONTENT_CAT = "prefkey_choosecontent";

    /** Callback to notify InsufficientSpaceActivity whether any data is currently selected */
    private Callback mInsuffSpaceActivityCallback = null;

    /** Summary of content package vs total KB needed. */
    private Map<DataType, Long> mReaderType2Kbytes;

    /** Summary view to show info about storage space. */
    private StorageAvailablePref mStoragePref;

    /**
     * Public constructor that instantiate InsufficientSpace fragment which can be displayed
     * in InsufficientSpaceActivity. Callback provided lets activity know whether it should
     * finish.
     * @param callback
     */
    public InsufficientSpaceFragment(Callback callback) {
        mInsuffSpaceActivityCallback = callback;
    }

    /**
     * To avoid double instantiation by OS since Fragment class api demands a public no argument constructor.
     */
    public InsufficientSpaceFragment() {
    }


    /**
     * Static instance creation that takes in information which will be used by added prefs. PrefFragment strongly
     * recommends passing data via argument if non-default constructor is desired.
     * @param freeKbytes
     * @param afterXferBufferKbytes
     * @param callback
     * @return
     */
    public static final Fragment instance(long freeKbytes, long afterXferBufferKbytes, Callback callback) {
        Fragment rtn = null;

        InsufficientSpaceFragment fragment;
        if (callback != null) {
            fragment = new InsufficientSpaceFragment(callback);
        } else {
            fragment = new InsufficientSpaceFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putLong("freeKbytes", freeKbytes < 0 ? 0 : freeKbytes);
        bundle.putLong("afterXferBufferKbytes", afterXferBufferKbytes >= 0 ? afterXferBufferKbytes : 0);
        fragment.setArguments(bundle);
        rtn = fragment;

        return rtn;
    }

    /**
     * Helper method.
     * @param choice
     * @param originallySelected
     * @return
     */
    public static boolean isOriginallySelected(UserChoice choice, Set<DataType> originallySelected) {
        boolean rtn = true;

        for(DataType type : choice.types) {
            if (!originallySelected.contains(type)) {
                rtn = false;
                break;
            }
        }

        return rtn;
    }

    /**
     * On create, generate the relevant preferences to display to user.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get all the generated info about how much space each content type will add to target device, coming from
        // source device after commit
        mReaderType2Kbytes = SessionAnalytics.getAnalytics(getActivity()).getReaderType2Kbyte();


        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_insufficient_space);

        // All the incoming data will be passed via Bundle to our preference fragment
        FLSUtils.d(TAG, "onCreate");

        mStoragePref = (StorageAvailablePref) findPreference(PREFKEY_CONTENT_BAR);
        if (mStoragePref == null) {
            throw new IllegalStateException("Unable to obtain required pref instance");
        }

        // Calculate original selected data types
        Set<DataType> originallySelected = SessionAnalytics.getAnalytics(getActivity()).getUserSelectedTypes();
        initContentChoices(originallySelected);
    }

    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        Set<DataType> originallySelected = getCheckedDataTypes();
        long originalOccupied = calculateOccupiedKb(mReaderType2Kbytes, originallySelected);
        mStoragePref.set(args.getLong("freeKbytes"),
                originalOccupied,
                args.getLong("afterXferBufferKbytes"));
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        try {
            if (preference != null && !TextUtils.isEmpty(preference.getKey())) {
                UserChoice choice = UserChoice.valueOf(preference.getKey());
                if (choice != null) {
                    Set<DataType> checkedTypes = getCheckedDataTypes();
                    long newOccupied = calculateOccupiedKb(mReaderType2Kbytes, checkedTypes);
                    FLSUtils.d(TAG, "Calculated new occupied KB to be " + newOccupied + ", given checked types " + checkedTypes);
                    mStoragePref.setOccupied(newOccupied);
                }
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to handle on Preference click", e);
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    public Set<DataType> getCheckedDataTypes() {
        Set<DataType> rtn = null;

        try {
            PreferenceCategory categoryPref = (PreferenceCategory) getPreferenceManager().findPreference(PREFKEY_CONTENT_CAT);

            rtn = new HashSet<DataType>();
            // Collect the data types of all checked choices
            if (categoryPref != null) {
                UserChoice[] choices = UserChoice.sUserChoicesAfterStorageError;
                for (UserChoice choice : choices) {
                    CheckBoxPreference pref = (CheckBoxPreference) categoryPref.findPreference(choice.name());
                    if (pref != null) {
                        if (pref.isChecked()) {
                            rtn.addAll(Arrays.asList(choice.types));
                        }
                    }
                }
            }

            // So that parent activity knows whether to let caller proceed
            if (mInsuffSpaceActivityCallback != null) {
                if (rtn.size() == 0) {
                    mInsuffSpaceActivityCallback.onDataSelected(false);
                } else {
                    mInsuffSpaceActivityCallback.onDataSelected(true);
                }
            }

        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to add prefs", e);
            rtn = new HashSet<DataType>();
        }

        return rtn;
    }


    private void initContentChoices(Set<DataType> originallySelected) {
        try {
            PreferenceCategory categoryPref = (PreferenceCategory) getPreferenceManager().findPreference(PREFKEY_CONTENT_CAT);
            if (categoryPref != null) {
                // Clear all the preferences added
                categoryPref.removeAll();

                // Construct the preferences and initial check status
                UserChoice[] choices = UserChoice.sUserChoicesAfterStorageError;
                for (UserChoice choice : choices) {
                    long availKb = getAvailKb(choice);

                    // If the choice is not originally selected, user should not be allowed to select it
                    // If the current choice has a real data impact but is not available at the moment, it
                    // also should not be shown
                    if (!isOriginallySelected(choice, originallySelected) ||
                            choice.isTakesUpLotsSpace && availKb == 0L) {
                        continue;
                    }

                    // Create a prefernce of type CHECKBOX to display
                    CheckBoxPreference pref = createCheckBoxPref(choice);
                    pref.setChecked(true);
                    categoryPref.addPreference(pref);
                }
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to add prefs", e);
        }
    }

    private long getAvailKb(UserChoice choice) {
        long rtn = 0;
        for (DataType type : choice.types) {
            if (mReaderType2Kbytes.get(type) != null) {
                long val = mReaderType2Kbytes.get(type);
                rtn += val;
            }
        }
        return rtn;
    }



    private long calculateOccupiedKb(Map<DataType, Long> readerType2Kbytes, Set<DataType> checkedDataTypes) {
        long rtn = 0;

        for (DataType type : checkedDataTypes) {
            Long val = readerType2Kbytes.get(type);
            if (val != null) {
                rtn += val;
            }
        }

        return rtn;
    }

    private CheckBoxPreference createCheckBoxPref(UserChoice choice) {
        CheckBoxPreference rtn = new CheckBoxPreference(getActivity());
        rtn.setKey(choice.name());
        rtn.setPersistent(false);
        rtn.setTitle(choice.displayResId);

        // Show how much size user is going to xfer (or have already xferred over)
        long availKbytes = getAvailKb(choice);
        if (availKbytes > 0) {
            String dataToXfer;
            if (availKbytes < StorageAvailablePref.KBYTES_TO_MB) {
                dataToXfer = getString(R.string.xfer_kb, availKbytes);
            } else {
                String basestr;
                long base;
                if (availKbytes < StorageAvailablePref.KBYTES_TO_GB) {
                    base = availKbytes / StorageAvailablePref.KBYTES_TO_MB;
                    basestr = getString(R.string.xfer_mb, base);
                } else {
                    float gb = StorageAvailablePref.toGb(availKbytes);
                    basestr = getString(R.string.xfer_gb, gb);
                }

                dataToXfer = basestr;
            }

            if (!TextUtils.isEmpty(dataToXfer)) {
                rtn.setSummary(dataToXfer);
            }
        }

        rtn.setChecked(true);
        rtn.setEnabled(choice.isTakesUpLotsSpace);
        return rtn;
    }
}
