package com.motorola.frictionless.writer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MigrateMode.UserChoice;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.migrate.R;
import com.motorola.migrate.helper.InsufficientSpaceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InsufficientSpaceActivity extends Activity {

    static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("Insufficient");

    /**
     * Fragment managers are per activity, so sharing this string with ChooseContentActivity does
     * not mix up the two fragments.
     */
    private static final String FRAG_INSUFFICIENT_SPACE = "FRAG_CHOOSECONTENT";

    /**
     * The fragment reports through this whether any data is selected, and Next is enabled to
     * match.
     */
    public interface Callback {
        void onDataSelected(boolean flag);
    }

    class CallbackImpl implements Callback {

        @Override
        public void onDataSelected(boolean flag) {
            // mButtonNext is only assigned in the layout that hosts the fragment, so it stays null
            // otherwise.
            if (null != mButtonNext) {
                mButtonNext.setEnabled(flag);
                enableByAlpha(flag);
            }
        }
    }

    private Button mButtonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every onCreate, including recreation after a configuration change.
        SessionAnalytics.getAnalytics(this).addNewPhoneError(
                com.motorola.frictionless.common.analytics.Error.DST_NOT_ENOUGH_STORAGE);
        // Set this false by default. If fragment is not shown, user didn't
        // change the selection either.
        SessionAnalytics.getAnalytics(this).setIsUserSelectedTypesAfterError(false);
        // When space is dangerously low no fragment is shown and Next transfers a fixed subset;
        // otherwise the fragment lets the user pick what fits.
        if (FLSUtils.isDangerouslyLowOnSpace(this)) {
            setContentView(R.layout.activity_hopelessly_insufficient_space);

            /*
             * Update the TextView whose text tells for what
             * apps/types/accounts the Target phone will read the
             * data, though the Insufficient Space has been identified.
             */
            final TextView butWillMigrate = (TextView) findViewById(R.id.frag_but_will_migrate);
            final List<UserChoice> willTransfer = initContentList(butWillMigrate,
                    SessionAnalytics.getAnalytics(this).getUserSelectedTypes());

            /*
             * If there are data items that'll be transferred despite
             * the error, display the TextView; otherwise hide it.
             */
            if (willTransfer != null && willTransfer.size() > 0) {
                butWillMigrate.setVisibility(View.VISIBLE);
            } else {
                butWillMigrate.setVisibility(View.GONE);
            }

            /*
             * If an SD card slot is present, display the appropriate
             * message; otherwise hide it.
             */
            TextView error_sdcard = (TextView) findViewById(R.id.frag_insert_sdcard);
            if (FLSUtils.isSdcardSlotAvailable(this)) {
                if (!FLSUtils.isSdcardMounted(this)) {
                    error_sdcard.setText(R.string.error_sdcard_notmounted);
                } else {
                    error_sdcard.setText(R.string.error_sdcard_notenough);
                }
                error_sdcard.setVisibility(View.VISIBLE);
            } else {
                error_sdcard.setVisibility(View.GONE);
            }

        } else { // Fragment is shown
            setContentView(R.layout.activity_insufficient_space);

            long freeKbytes = FLSUtils.getTotalExtAvailKB(false, this);
            Long mmsKbytes = null;
            final SessionAnalytics analytics = SessionAnalytics.getAnalytics(this);
            //analytics can be null, check it
            if (analytics != null && analytics.getReaderType2Kbyte() != null) {
                mmsKbytes = (Long) analytics.getReaderType2Kbyte().get(DataType.MMS);
            }
            if (mmsKbytes != null && mmsKbytes > 0) {
                long totalIntAvail = FLSUtils.getTotalIntAvailKb();
                // Internal space counts only up to the MMS size. Example: 500000 KB free
                // externally, 30000 KB of MMS and 20000 KB free internally gives 520000 KB.
                long availInternal = (totalIntAvail < mmsKbytes) ? totalIntAvail : mmsKbytes;
                freeKbytes += availInternal;
            }

            // Example: 1000000 becomes 1200000 only when an SD card slot exists and a card is
            // mounted; a slot without a card adds nothing.
            long reserveSpace = 1000000l;
            if (FLSUtils.isSdcardSlotAvailable(this) && FLSUtils.isSdcardMounted(this)) {
                // If the phone has SD card slot, ask user to leave some
                // reserved space. We are caring about how much can be migrated over to the SD Card.
                reserveSpace += 200000l;
            }

            mButtonNext = (Button) findViewById(R.id.insufficient_next);
            getFragmentManager().beginTransaction()
                    .replace(R.id.frag_choosecontent, InsufficientSpaceFragment.instance(freeKbytes,
                            reserveSpace, new CallbackImpl()), FRAG_INSUFFICIENT_SPACE).commit();
        }
    }

    /**
     * Returns the choices that go ahead despite the error and writes their names into
     * butWillMigrate.
     */
    private List<UserChoice> initContentList(final TextView butWillMigrate,
            Set<DataType> originallySelected) {

        final List<UserChoice> willTransfer = new ArrayList<UserChoice>();
        // Keeps a choice only if it was originally selected and is not marked as taking up lots of
        // space.
        for (int i = 0; i < UserChoice.sUserChoicesAfterStorageError.length; i++) {
            // if the choice was originally made and the selection does
            // NOT take up a lot of space, add it to the list to
            // transfer despite the error
            if (InsufficientSpaceFragment.isOriginallySelected(
                    UserChoice.sUserChoicesAfterStorageError[i], originallySelected)
                    && UserChoice.sUserChoicesAfterStorageError[i].isTakesUpLotsSpace == false) {
                willTransfer.add(UserChoice.sUserChoicesAfterStorageError[i]);
            }
        }

        /*
         * Construct the list that's shown to the user by iterating
         * through the willTransfer list.
         */
        final StringBuffer buf = new StringBuffer();
        // Names are joined with ", " and no trailing separator: three choices give "A, B, C". An
        // empty list gives an empty string, and the caller hides the view in that case.
        for (int i = 0; i < willTransfer.size(); i++) {
            buf.append(this.getString(willTransfer.get(i).displayResId));
            if (i < willTransfer.size() - 1) {
                buf.append(", ");
            }
        }

        butWillMigrate.setText(this.getString(R.string.but_will_migrate, buf.toString()));

        return willTransfer;
    }

    public void onButtonCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        return;
    }

    public void onButtonNext(View view) {
        Set<DataType> types = null;
        try {
            InsufficientSpaceFragment frag = (InsufficientSpaceFragment) getFragmentManager()
                    .findFragmentByTag(FRAG_INSUFFICIENT_SPACE);

            // initialize the user selected types to empty set
            types = new HashSet<DataType>();
            if (frag != null) {
                // The fragment exists only in the layout for the not-dangerously-low case.
                types.addAll(frag.getCheckedDataTypes());
            } else {
                // Uses the same rule as initContentList, so Next transfers exactly what the
                // dangerously-low screen listed.
                for (int i = 0; i < UserChoice.sUserChoicesAfterStorageError.length; i++) {
                    // if the choice was originally made and the
                    // selection does NOT take up a lot of space, add it
                    // to the list to transfer despite the error
                    Set<DataType> originallySelected = SessionAnalytics.getAnalytics(this)
                            .getUserSelectedTypes();
                    if (InsufficientSpaceFragment.isOriginallySelected(
                            UserChoice.sUserChoicesAfterStorageError[i], originallySelected)
                            && UserChoice.sUserChoicesAfterStorageError[i].isTakesUpLotsSpace == false) {
                        types.addAll(Arrays
                                .asList(UserChoice.sUserChoicesAfterStorageError[i].types));
                    }

                }
            }
            if (types != null && types.size() > 0) {
                // Update the user selected types to include new user
                // selection after storage error
                Set<DataType> typesAfterError = SessionAnalytics.getAnalytics(this)
                        .getUserSelectedTypesAfterError();
                // The new types are added to the set the getter returns; no setter is called, and
                // entries already in it are kept.
                typesAfterError.addAll(types);
            }
            // This is set to true even when no type was selected.
            SessionAnalytics.getAnalytics(this).setIsUserSelectedTypesAfterError(true);
            FLSUtils.d(TAG, "User selected these types after not-enough-space error "
                    + SessionAnalytics.getAnalytics(this).getUserSelectedTypesAfterError());

            setResult(Activity.RESULT_OK);

        } catch (Exception e) {
            // A failure still reports RESULT_OK so the migration proceeds; the after-error types
            // may then be partial or unchanged.
            Log.w(TAG, "Still let migration continue; Did not set user selected types. "
                    + e.getMessage());
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void enableByAlpha(boolean flag) {
        Configuration config = getResources().getConfiguration();
        // getLayoutDirection exists only from API 17. Alpha changes only for right-to-left
        // layouts; elsewhere only setEnabled affects the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (flag) {
                mButtonNext.setAlpha(1.0f);
            }
            else {
                mButtonNext.setAlpha(0.2f);
            }
        }
    }

}
