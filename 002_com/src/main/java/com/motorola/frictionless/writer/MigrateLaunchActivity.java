/*
 * Runs the launch screen of the migration app. onCreate either sends the user elsewhere
 * (unsupported platform, reader mode, a feature phone transfer already under way) or builds a
 * chooser where the user picks a transfer direction and a source phone type. When updates aren't
 * restricted, a progress view stays up until a store version check calls back and swaps in the
 * chooser, and a consent dialog, when required, runs before that check. Radio layout clicks set
 * mTransferMode and spinner selections set mMode; onButtonNext reads both to pick the next screen.
 * Android sources detour through ChooseContentActivity and resume in onActivityResult.
 */
package com.motorola.frictionless.writer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toolbar;

import com.motorola.frictionless.common.Constants;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MigrateMode;
import com.motorola.frictionless.common.MultiUserUtility;
import com.motorola.frictionless.common.PlayHelper;
import com.motorola.frictionless.common.analytics.CheckinManager;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.MigrateScreen;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.migrate.R;
import com.motorola.migrate.featurephone.FeaturePhoneActivity;
import com.motorola.migrate.featurephone.FeaturePhoneTransferActivity;

import java.util.Set;

@SuppressLint("NewApi")
public class MigrateLaunchActivity extends Activity {
    /**
     * Read by isFromSetup, where a missing extra counts as true, so the launch action alone
     * decides unless the extra is explicitly false.
     */
    public static final String EXTRA_ISFROM_SETUP = "EXTRA_ISFROM_SETUP";

    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("Chooser");

    /**
     * Request code for ChooseContentActivity; onActivityResult copies the chosen data types into
     * analytics only for this code.
     */
    private static final int REQ_CHOOSECONTENT = 100;

    private Button mNextButton;

    private RadioButton mButtonTransferFrom;
    private RadioButton mButtonTransferTo;
    private Spinner mPhoneTypeSpinner;
    /**
     * Spinner's current phone type, set in onCreate and on every selection, read by onButtonNext
     * and onActivityResult; onButtonNext treats null as NONE.
     */
    private MigrateMode mMode;
    /**
     * Read from app metadata in onCreate; the feature phone branch of onButtonNext launches only
     * when this is true.
     */
    private boolean mIsEnabledFeaturePhone;

    /**
     * Set only by checkEnableLogs and passed on to FLSUtils.writeLogsToFile for release builds.
     */
    private boolean NEED_LOG = false;
    /**
     * Guards the checkEnableLogs call in onCreate; while true that call is skipped.
     */
    private boolean LOGS_OFF = true;
    private Toolbar mToolbar;
    /**
     * Starts at TRANSFER_TO so spinner selections enable Next and record the session type from the
     * first pick.
     */
    private TransferMode mTransferMode = TransferMode.TRANSFER_TO;
    /**
     * Whichever dialog was last built, kept so onDestroy can dismiss it while it is still showing
     * and no window outlives the activity.
     */
    private AlertDialog mDialog = null;
    /**
     * Set only for a non-owner user on a multi-user device; when true the progress screen and the
     * store check are both skipped.
     */
    private boolean isAppUpdateRestricted = false;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_mode);

        CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.MIGRATE_LAUNCH);

        if (!LOGS_OFF) {
            checkEnableLogs();
        }

        // On Android M the activity hands off to NotSupportedInfoActivity in a cleared task and
        // finishes without building any UI.
        if (FLSUtils.isAndroidM()) {
            FLSUtils.d(TAG, "Android M not supported, Starting NotSupportedInfoActivity");
            Intent i = new Intent();
            i.setComponent(new ComponentName("com.motorola.migrate",
                    "com.motorola.frictionless.writer.NotSupportedInfoActivity"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
        else {
            // On L-compatible platforms the help and about items live on the Toolbar; older
            // platforms get them from onCreateOptionsMenu instead.
            if (FLSUtils.isAndroidLCompatible()) {
                mToolbar = (Toolbar) findViewById(R.id.toolbar);
                mToolbar.inflateMenu(R.menu.menu_log);

                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_item_help:
                                FLSUtils.launchHelpActivity(MigrateLaunchActivity.this);
                                break;
                            case R.id.menu_about:
                                FLSUtils.showLicenseDialog(MigrateLaunchActivity.this);
                                break;
                            default:
                                return false;
                        }
                        return true;
                    }

                });
            }

            // With the writer disabled the chooser is never set up: either a dialog explains and
            // then opens reader mode, or reader mode opens at once as the main entry.
            if (!FLSUtils.isWriterEnabled(this)) {
                if (FLSUtils.isShowWriterNotSupportedDialog(this)) {
                    FLSUtils.d(TAG, "Migrate app is not preloaded in Motorola device .Show dialog");
                    writerNotSupportedDialog();
                }
                else {
                    FLSUtils.d(TAG, "Since Writer is disabled, starting Migrate in reader mode");
                    startReaderActivity(true);
                    finish();
                }
            }
            else {
                // Any saved state outside the listed values sends the user to
                // FeaturePhoneTransferActivity in the else branch below.
                int currentState = FLSPreferences.getFpSessionState(getApplicationContext());
                FLSUtils.d(TAG, "current fp state= "+currentState);
                // States in which no feature phone transfer is in progress
                if ((currentState == 0) || (currentState == 22)
                        || (currentState == 23)
                        || (currentState == 20)
                        || (currentState == 24)) {
                    // Drops the previous session's analytics and every posted notification before
                    // a new session starts.
                    clearState();

                    Intent intent = getIntent();

                    // From setup, the exit button reads Skip and the navigation bar is hidden.
                    if ( isFromSetup(intent)) {
                        Button btn = (Button) findViewById(R.id.btn_exit);
                        btn.setText(getString(R.string.skip));
                        findViewById(android.R.id.content).setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }

                    recordEntryPoint(intent);
                    // The install restriction is only looked up for secondary users; owners and
                    // single-user devices keep the default false.
                    if (MultiUserUtility.isMultiUserSupported(this) && !MultiUserUtility.isCurrentUserOwner(this)) {
                        isAppUpdateRestricted = MultiUserUtility.isAppInstallationRestricted(this);
                    }
                    // Progress stays visible until a checkStoreUpdate callback calls
                    // setVisibility(false, true).
                    if (!isAppUpdateRestricted) {
                        setVisibility(true, false);
                    }

                    mButtonTransferFrom = (RadioButton) findViewById(R.id.radio_button_from);
                    mButtonTransferTo = (RadioButton) findViewById(R.id.radio_button_to);
                    mPhoneTypeSpinner = (Spinner) findViewById(R.id.choose_phone_type);
                    mNextButton = (Button) findViewById(R.id.btn_next);
                    String[] mPhoneTypeArray = new String[] {
                            getResources().getString(R.string.select_transfer_mode),
                            getResources().getString(R.string.transfer_method_reader),
                            getResources().getString(R.string.transfer_method_writer)};

                    if (FLSUtils.isAndroidLCompatible()) {
                        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                                android.R.id.text1, mPhoneTypeArray)
                                .setDropDownViewResource(android.R.layout.simple_list_item_1);
                    }
                    else {
                        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2,
                                android.R.id.text1, mPhoneTypeArray)
                                .setDropDownViewResource(android.R.layout.simple_list_item_2);
                    }

                    mIsEnabledFeaturePhone = FLSUtils.isMetaBooleanSet(
                            this.getApplication(), FLSUtils.MigrateFeature.BOOL_ENABLE_FEATUREPHONE);
                    // Spinner items are MigrateMode values from appropriateModes, which is why
                    // onItemSelected can cast getItemAtPosition back to MigrateMode.
                    MigrateMode.Adapter adapter = new MigrateMode.Adapter(this,
                            MigrateMode.appropriateModes(getApplicationContext()));
                    adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
                    mPhoneTypeSpinner.setAdapter(adapter);

                    mPhoneTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            mMode = (MigrateMode)arg0.getItemAtPosition(position);
                            if (mTransferMode == TransferMode.TRANSFER_TO) {
                                if (mMode == MigrateMode.NONE) {
                                    enableNextButton(false);
                                }
                                else if (mMode == MigrateMode.IPHONE) {
                                    enableNextButton(true);
                                    SessionAnalytics.getAnalytics(MigrateLaunchActivity.this).setSessionType(MigrateAttempt.Type.IPHONE);
                                }
                                else if (mMode == MigrateMode.ANDROID) {
                                    enableNextButton(true);
                                    SessionAnalytics.getAnalytics(MigrateLaunchActivity.this).setSessionType(MigrateAttempt.Type.ANDROID);
                                }
                                else if (mMode == MigrateMode.FEATURE) {
                                    enableNextButton(true);
                                    SessionAnalytics.getAnalytics(MigrateLaunchActivity.this).setSessionType(MigrateAttempt.Type.FEATURE_PHONE);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(android.widget.AdapterView<?> arg0) {
                        }
                    });

                    // Reads the initial selection directly so mMode is set before the listener's
                    // first callback arrives.
                    mMode = (MigrateMode) mPhoneTypeSpinner.getSelectedItem();

                    // When consent is needed its OK button runs checkStoreUpdate, so the chooser
                    // only appears after the user agrees.
                    if (FLSUtils.shouldPromptConsentDialog(getApplicationContext())) {
                        showConsentDialog();
                    }
                    else {
                        checkStoreUpdate();
                    }
                }
                else {
                    Intent featureTransfer = new Intent(this, FeaturePhoneTransferActivity.class);
                    startActivity(featureTransfer);
                    finish();
                }
            }
        }
    }

    /**
     * OK clears the consent preference and continues to the store check; Cancel or back finishes
     * the activity, and touches outside the dialog don't dismiss it.
     */
    private void showConsentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.migrate);
        builder.setMessage(R.string.consent_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FLSPreferences.setConsentDialogPref(getApplicationContext(), false);
                mDialog = null;
                checkStoreUpdate();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
   }

    /**
     * Acknowledging the message opens reader mode as the main entry and finishes; cancelling with
     * back only finishes, without opening reader mode.
     */
    private void writerNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.writer_not_supported);
        builder.setPositiveButton(R.string.ok_got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FLSUtils.d(TAG, "Since Writer is disabled, starting Migrate in reader mode");
                startReaderActivity(true);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * Keeps the enabled state and the visual dimming of Next in step.
     */
    private void enableNextButton(boolean enable) {
        mNextButton.setEnabled(enable);
        enableByAlpha(enable);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void enableByAlpha(boolean enable) {
        Configuration config = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (enable) {
                mNextButton.setAlpha(1f);
            }
            else {
                mNextButton.setAlpha(0.2f);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pre-L platforms get help and about from the options menu, since the Toolbar menu in
        // onCreate is inflated only on L-compatible ones.
        if (!FLSUtils.isAndroidLCompatible()) {
            getMenuInflater().inflate(R.menu.menu_log, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handles the same two items as the Toolbar listener in onCreate; anything else goes to
        // the superclass.
        if (item.getItemId() == R.id.menu_about) {
            FLSUtils.showLicenseDialog(this);
        }
        else if (item.getItemId() == R.id.menu_item_help) {
            FLSUtils.launchHelpActivity(this);
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result leaves this activity open so the user can choose again.
        if (resultCode == RESULT_CANCELED) {
            FLSUtils.d(TAG, "onActivityResult: result cancelled");
        }
        else {
            if (requestCode == REQ_CHOOSECONTENT) {
                Set<DataType> types = SessionAnalytics.getAnalytics(this).getUserSelectedTypes();
                // Clearing first replaces the shared analytics set's contents with the latest
                // choice instead of merging with earlier picks.
                types.clear();
                types.addAll(DataType.fromIntent(data));
            }

            Intent i = null;
            // ANDROID builds an explicit WriterStartActivity intent in a cleared task, IPHONE
            // starts IPhoneWebActivity at once, and FEATURE only logs the saved state.
            switch (mMode) {
                case ANDROID:
                    FLSUtils.d(TAG, "Starting normal p2p pairing");
                    i = new Intent();
                    i.setComponent(new ComponentName("com.motorola.migrate",
                            "com.motorola.frictionless.writer.WriterStartActivity"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    break;

                case IPHONE:
                    Intent icloudIntent = new Intent(MigrateLaunchActivity.this, IPhoneWebActivity.class);
                    startActivity(icloudIntent);
                    break;

                case FEATURE:
                    int currentState = FLSPreferences.getFpSessionState(getApplicationContext());
                    FLSUtils.d(TAG, "current fp state " + currentState);
                    break;

                default:
                    break;
            }

            if (i != null) {
                startActivity(i);
            }

            // Every non-cancelled result ends this activity, whatever the mode.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if ((null != mDialog) && (mDialog.isShowing())) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Schedules this activity to start 100 ms from now and then ends the process;
     * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code.
     */
    private void restartApplication() {
        Context context = getApplicationContext();
        Intent mStartActivity = new Intent(context, MigrateLaunchActivity.class);
        int mId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mId,
                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19 plain set() may be deferred by the system, so setExact keeps the 100 ms
        // delay.
        if (Build.VERSION.SDK_INT < 19) {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        }
        else {
            mgr.setExact(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        }
        // The alarm must be registered before this call, because nothing in the ended process can
        // relaunch the activity afterwards.
        System.exit(0);
    }

    /**
     * Release builds force file logging off and rewrite log_pref so it holds only write_log=false;
     * other builds read write_log, defaulting to false.
     */
    protected void checkEnableLogs() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("log_pref", MODE_PRIVATE);

        boolean isReleaseTag = isReleaseBuild();
        if (isReleaseTag) {
            NEED_LOG = false;
            FLSUtils.writeLogsToFile(NEED_LOG);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.putBoolean("write_log", NEED_LOG);
            editor.commit();
        }
        else {
            NEED_LOG = sp.getBoolean("write_log", false);
        }
    }

    private boolean isReleaseBuild() {
        // Build.TAGS can be null, so it is checked before the release-keys substring test.
        return (Build.TAGS != null && Build.TAGS.contains("release-keys"));
    }

    public void onButtonNext(View view) {
        // With NONE in TRANSFER_TO no branch below matches, so nothing launches and the activity
        // stays open.
        if (mMode == null) {
            FLSUtils.e(TAG, "Mode not initialized. Defaulting to Android");
            mMode = MigrateMode.NONE;
        }

        if (mTransferMode == TransferMode.TRANSFER_FROM) {
            // If starting reader mode throws, the error is logged and finish is skipped, so the
            // chooser remains.
            try {
                FLSUtils.setMigrateState(FLSUtils.MigrateState.START);
                startReaderActivity(false);
                finish();
            }
            catch (Exception e) {
                FLSUtils.w(TAG, "Unable to launch Migrate reader mode", e);
            }
        }
        else if (mTransferMode == TransferMode.TRANSFER_TO) {
            // The START state is set before the mode is checked, so it is set even when no screen
            // launches.
            FLSUtils.setMigrateState(FLSUtils.MigrateState.START);

            if (mMode == MigrateMode.IPHONE) {
                startActivity(new Intent(MigrateLaunchActivity.this, IPhoneWebActivity.class));
                SessionAnalytics.getAnalytics(this).setSessionType(MigrateAttempt.Type.IPHONE);
                finish();
            }
            else if (mMode == MigrateMode.FEATURE) {
                SessionAnalytics.getAnalytics(this).setSessionType(MigrateAttempt.Type.FEATURE_PHONE);
                int currentState = FLSPreferences.getFpSessionState(getApplicationContext());
                FLSUtils.d(TAG, "current fp state " + currentState);
                // Resets the saved session state to 0, one of the values onCreate accepts for a
                // fresh chooser, before launching; with the feature flag off nothing launches and
                // the activity stays.
                if (mIsEnabledFeaturePhone) {

                    FLSPreferences.setFpSessionState(this, 0);
                    Intent fpIntent = new Intent(this, FeaturePhoneActivity.class);
                    startActivity(fpIntent);
                    finish();
                }
            }
            else if (mMode == MigrateMode.ANDROID) {
                SessionAnalytics.getAnalytics(this).setSessionType(MigrateAttempt.Type.ANDROID);
                // The Android path waits for the content choice; the launch continues in
                // onActivityResult under REQ_CHOOSECONTENT.
                Intent i = new Intent(this, ChooseContentActivity.class);
                MigrateMode.fillIntent(i, mMode);
                startActivityForResult(i, REQ_CHOOSECONTENT);
            }
        }
    }

    public void onButtonExit(View view) {
       finish();
    }

    /**
     * Same outcome as TRANSFER_FROM in onButtonNext, except the START state is set after the
     * reader starts, so a thrown exception leaves it unset and the activity open.
     */
    public void onGotoReaderLink(View view) {
        try {
            startReaderActivity(false);
            FLSUtils.setMigrateState(FLSUtils.MigrateState.START);
            finish();
        }
        catch (Exception e) {
            FLSUtils.w(TAG, "Unable to launch Migrate reader mode", e);
        }
    }

    /**
     * Opens reader mode by explicit component in a cleared task; is_main is true when the writer
     * is disabled and false when the user chose reader.
     */
    private void startReaderActivity(boolean isMain) {
        Intent i = new Intent();
        i.putExtra("is_main", isMain);
        i.setComponent(new ComponentName("com.motorola.migrate",
                "com.motorola.frictionless.reader.ReaderStartActivity"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private boolean isFromSetup(Intent intent) {
        // For example, the launch action with no extra gives true, the launch action with the
        // extra false gives false, and a null action gives false.
        boolean fromSetup = (intent.getAction() != null && intent.getAction().equals(
                "com.motorola.frictionless.action.LAUNCH_MIGRATION")
                && intent.getBooleanExtra(EXTRA_ISFROM_SETUP, true));
        FLSUtils.d(TAG, "fromSetup? " + fromSetup + ", action " + intent.getAction()
               + ", extra " + intent.getBooleanExtra(EXTRA_ISFROM_SETUP, true));
        return fromSetup;
    }

    /**
     * Runs before each new chooser session so stale analytics and notifications from earlier runs
     * don't carry over.
     */
    private void clearState() {
        SessionAnalytics.getAnalytics(this).clear();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * NONE is set only when onTransferModeButtonClick gets a view other than the two direction
     * layouts.
     */
    private enum TransferMode {
        NONE,
        TRANSFER_FROM,
        TRANSFER_TO
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class ActionModeCallback implements ActionMode.Callback {
        private String mVersionCode = "";

        public ActionModeCallback(String version) {
            mVersionCode = version;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            boolean result = true;
            // Returning false below API 11 keeps the action mode from starting.
            if (Build.VERSION.SDK_INT < 11) {
                FLSUtils.w(TAG, "Unable to create action mode. On unsupported platform version");
                return false;
            }

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_updateapp, menu);
            if (!FLSUtils.isAndroidLCompatible()) {
                inflater.inflate(R.menu.menu_log, menu);
            }

            mode.setTitle(R.string.updateapp);
            return result;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode arg0, android.view.Menu arg1) {
           // Do nothing
           return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            // Update opens the first available store's listing; if no app handles that intent, the
            // same store's browser listing opens instead. With neither store available nothing
            // opens, but the item still counts as handled.
            if (item.getItemId() == R.id.menu_update) {
                try {
                    if (FLSUtils.isGooglePSAvailable(MigrateLaunchActivity.this.getApplicationContext())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Constants.URI_ANDROID_STORELISTING));
                    }
                    else if (FLSUtils.isLenovoStoreAvailable(MigrateLaunchActivity.this.getApplicationContext())) {
                        String data = "leapp://ptn/appinfo.do?packagename=com.motorola.migrate&versioncode="
                                + mVersionCode;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
                    }
                }
                catch (ActivityNotFoundException e) {
                    FLSUtils.w(TAG, "Unable to open appstore. Falling back to opening browser");
                    if (FLSUtils.isGooglePSAvailable(MigrateLaunchActivity.this.getApplicationContext())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Constants.URI_BROWSER_STORELISTING));
                    }
                    else if (FLSUtils.isLenovoStoreAvailable(MigrateLaunchActivity.this.getApplicationContext())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Constants.URI_BROWSER_LENOVO_STORELISTING));
                    }
                }
            }
            else if (item.getItemId() == R.id.menu_about) {
                FLSUtils.showLicenseDialog(MigrateLaunchActivity.this);
            }
            else {
                handled = false;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode arg0) {
            // Do nothing
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void checkStoreUpdate() {
        if (!isAppUpdateRestricted) {
            PlayHelper playHelper = new PlayHelper(this);
            playHelper.retrieveAppInfo(new PlayHelper.AppInfoCallback() {
                @Override
                public void onSuccess(final String appVersionName, final String appVersionCode,
                        final PlayHelper.AppInfoCallback.Result result) {
                    FLSUtils.i(TAG, "Starting writer mode. Got latest version " + appVersionName
                            + ", result " + result);
                    if (Build.VERSION.SDK_INT >= 11) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A newer store version shows the update bar before the chooser is
                                // revealed.
                                if (result.equals(PlayHelper.AppInfoCallback.Result.CURRENT_LESSTHAN_LATEST)) {
                                    startActionMode(new ActionModeCallback(appVersionCode));
                                }
                                setVisibility(false, true);
                            }
                        });
                    }
                    else {
                        FLSUtils.w(TAG, "Attempting to show action bar on a platform " +
                                "that doesn't support it");
                    }
                }
                @Override
                public void onError() {
                    FLSUtils.w(TAG, "Error getting version");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(false, true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Starts the elapsed-time timer for the attempt and tags the entry as SETUP or TRAY by the
     * same test that styles the exit button.
     */
    private void recordEntryPoint(Intent intent) {
        SessionAnalytics.getAnalytics(this).markStart(MigrateAttempt.Attr.elapsed_secs);

        if (isFromSetup(intent)) {
            FLSUtils.d(TAG, "Explicitly being asked to launch in Writer mode");
            SessionAnalytics.getAnalytics(this).setEntryPoint(MigrateAttempt.EntryPoint.SETUP);
        }
        else {
            FLSUtils.d(TAG, "Starting up from app tray");
            SessionAnalytics.getAnalytics(this).setEntryPoint(MigrateAttempt.EntryPoint.TRAY);
        }
    }

    /**
     * The two flags are independent; GONE rather than INVISIBLE means the hidden screen takes no
     * layout space.
     */
    private void setVisibility(boolean progress, boolean chooser) {
        View progressScreen = findViewById(R.id.choose_progress);
        View chooserScreen = findViewById(R.id.choose_chooser);

        progressScreen.setVisibility(progress ? View.VISIBLE : View.GONE);
        chooserScreen.setVisibility(chooser ? View.VISIBLE : View.GONE);
    }

    /**
     * The radio buttons are set by hand so exactly one shows as checked.
     */
    public void onTransferModeButtonClick(View v) {
        switch(v.getId()) {
            case R.id.layout_transfer_to:
                mTransferMode = TransferMode.TRANSFER_TO;
                mButtonTransferTo.setChecked(true);
                mButtonTransferFrom.setChecked(false);
                // Next is disabled only when the current mode is NONE; any other mode keeps Next
                // enabled from the FROM branch.
                if (mMode == MigrateMode.NONE) {
                    enableNextButton(false);
                }

                mPhoneTypeSpinner.setEnabled(true);
                mPhoneTypeSpinner.setAlpha(1.0f);
                break;
            case R.id.layout_transfer_from:
                mTransferMode = TransferMode.TRANSFER_FROM;
                mButtonTransferFrom.setChecked(true);
                mButtonTransferTo.setChecked(false);
                // Reader mode needs no phone type, so Next is forced on and the spinner is greyed
                // to 0.4 and disabled.
                enableNextButton(true);
                mPhoneTypeSpinner.setEnabled(false);
                mPhoneTypeSpinner.setAlpha(0.4f);
                break;
            default:
                mTransferMode = TransferMode.NONE;
        }
    }
}
