/*
 * Shows a running restore to the user and turns result codes from a bound RestoreService into
 * screen updates, dialogs and screen changes. onCreate either binds through the application's
 * RestoreServiceHelper or takes over the service, progress and report from the instance it
 * retained across a configuration change. onBound then starts the restore, reattaches to a running
 * one, or shows an error, depending on the launcher extra and whether the activity was recreated.
 * The ResultReceiver built in onCreate is the single entry point for service reports. Its handlers
 * update the shared category and percentage fields, record completion, or cancel the transfer.
 * Completion hands off to WriterCompletedActivity only while the activity is in front; otherwise
 * onResume finishes the hand-off.
 */
package com.motorola.frictionless.writer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.motorola.frictionless.common.Constants;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.FSDialogFactory;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.migrate.R;

/**
 * Shows the progress of a running restore and reacts to the results reported by
 * RestoreService (progress, completion, cancellation, errors and reconnects).
 */
public class WriterTransferActivity extends Activity
    implements RestoreServiceHelper.Callback {
    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("WtrTransfer");
    boolean mBound = false;
    /**
     * Passed to RestoreService as the destination for its reports. It is set to null in onDestroy,
     * but the service may still hold its own reference to it.
     */
    ResultReceiver mReceiver = null;
    /**
     * Created when the activity is constructed, so it is tied to the main looper and the runnables
     * posted by updateProgress touch views on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Reconnecting spinner shown on code 1013; it is dismissed on code 1014 or in onDestroy.
     */
    private ProgressDialog mReconnect;
    private Context mContext = null;
    /**
     * True only between onResume and onPause. It decides whether completion launches the next
     * screen at once or waits for the next onResume.
     */
    private boolean mIsInFront = false;
    /**
     * Latest category and percentage reported by the service, copied from the retained instance
     * after a configuration change. Progress is not drawn until the category is non-null.
     */
    private String mCurrentCategory = null;
    private int mCurrentPercentage = 0;
    /**
     * Completion flag and report, kept so a completion that arrives while paused is finished by
     * onResume with the same report.
     */
    private boolean mIsCompleted = false;
    private Bundle mReport = null;
    private RestoreService mRestoreService = null;
    /**
     * Non-null only when the activity is recreated. onBound uses it to choose between starting a
     * new restore and reattaching to the running one.
     */
    private Bundle mSavedState = null;
    /**
     * Set only for the reconnect-failed dialog (id 1012), so onDestroy can dismiss it.
     */
    private Dialog mErrorDialog = null;
    private static final String DONE = "Done";
    /**
     * Request code matched in onActivityResult for the insufficient-space screen.
     */
    private static final int REQ_INSUFFICIENT_SPACE = 100;
    private Toolbar mToolbar;
    /**
     * Passed to the dialog factory in place of a title string resource.
     */
    private static final int NO_TITLE = -1;

    private void onUpdateProgress() {
        FLSUtils.d(TAG, "onUpdateProgress: ");
        updateProgress();
    }

    /**
     * Every cancel path ends here: unbind from the service, record a cancelled result in session
     * analytics, then close this screen.
     */
    private void onTransferCancel() {
        FLSUtils.d(TAG, "onTransferCancel");
        MigrateApp wApplication = (MigrateApp) getApplication();
        wApplication.getRestoreHelper().unbind();
        SessionAnalytics.getAnalytics(this).setResult(MigrateAttempt.Result.RESULT_CANCELLED);
        finish();
    }

    /**
     * Unbinds, then opens the completed screen in a fresh task. CLEAR_TASK works only together
     * with NEW_TASK, and it removes this screen from the back stack.
     */
    private void onTransferComplete() {
        FLSUtils.d(TAG, "onTransferComplete: launch WriterCompletedActivity");
        MigrateApp wApplication = (MigrateApp) getApplication();
        wApplication.getRestoreHelper().unbind();
        // Launch completed activity
        Intent intent = new Intent(mContext, WriterCompletedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The report travels under a package-qualified key, for example "<package>.report", which
        // the receiving activity must read with the same key.
        String extra = mContext.getPackageName() + ".report";
        intent.putExtra(extra, mReport);
        startActivity(intent);

        finish();
    }

    /**
     * Posts to the UI thread because it is called from the receiver. The toolbar branch matches
     * onCreate, which sets mToolbar only when FLSUtils reports L compatibility.
     */
    private void updateHeader(final String headerText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FLSUtils.d(TAG, "update header: " + headerText);
                if (FLSUtils.isAndroidLCompatible()) {
                    mToolbar.setTitle(headerText);
                } else {
                    TextView textView = (TextView) findViewById(R.id.restore_title);
                    textView.setText(headerText);
                }
            }
        });
    }

    private void updateProgress() {
        // Without a category nothing is drawn. This keeps a percentage-only update from showing an
        // empty category line.
        if (mCurrentCategory != null) {
            FLSUtils.d(TAG, "updateProgress for category: " + mCurrentCategory);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Resources res = getResources();

                    if (FLSUtils.isAndroidLCompatible()) {
                        // The title is reset to the receiving text on every update, so a header
                        // set through code 8005 lasts only until the next progress report.
                        mToolbar.setTitle(R.string.receiving);
                    } else {
                        TextView title = (TextView)findViewById(R.id.restore_title);
                        title.setText(R.string.receiving);
                    }
                    // category
                    String category = String.format(res.getString(R.string.category),
                            mCurrentCategory);
                    TextView textView = (TextView) findViewById(R.id.receiving_status);
                    textView.setText(category);

                    // percentage
                    String percentage = String.format(res.getString(R.string.percentage),
                            mCurrentPercentage);
                    textView = (TextView) findViewById(R.id.receiving_percentage);
                    textView.setText(percentage);

                    ProgressBar bar = (ProgressBar) findViewById(R.id.restore_progress_bar);
                    // For example, 0 leaves the bar spinning, while 35 switches it to determinate
                    // and fills it to 35.
                    if (mCurrentPercentage > 0) {
                        // Stay indeterminate until some progress has been reported
                        bar.setIndeterminate(false);
                    }
                    bar.setProgress(mCurrentPercentage);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FLSUtils.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Unless a transfer is in progress, the user is sent back to the start screen with the
        // original launch flags. The early return skips layout, binding and receiver setup.
        if (FLSUtils.getMigrateState() != FLSUtils.MigrateState.TRANSFER) {
            try {
                Intent writerIntent = new Intent(this, WriterStartActivity.class);
                writerIntent.setFlags(getIntent().getFlags());
                writerIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(writerIntent);
            } catch (Exception e) {
                FLSUtils.w(TAG, "Unable to start Writer activity", e);
            }

            finish();

            return;
        }

        setContentView(R.layout.activity_writer_transfer);

        if (FLSUtils.isAndroidLCompatible()) {
            mToolbar = (Toolbar)findViewById(R.id.toolbar);
        }

        // The description stays hidden until the first category report (code 8000) makes it
        // visible.
        setTextVisible(false);

        mSavedState = savedInstanceState;
        mContext = getApplicationContext();

        // The handler is created on the main thread here, so onReceiveResult and every branch
        // below run on the UI thread.
        mReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 8000: { // MSG_UPDATE_PROGRESS
                        setTextVisible(true);
                        mCurrentCategory = resultData.getString("category");
                        FLSUtils.d(TAG, "receive MSG_UPDATE_PROGRESS: " + mCurrentCategory);
                        onUpdateProgress();
                        break;
                    }
                    case 8001: { // MSG_TRANSFER_CANCELLED
                        FLSUtils.d(TAG, "receive MSG_TRANSFER_CANCELLED");
                        onTransferCancel();
                        break;
                    }
                    case 8002: { // MSG_TRANSFER_COMPLETED
                        FLSUtils.d(TAG, "receive MSG_TRANSFER_COMPLETED");
                        mCurrentCategory = DONE;
                        mCurrentPercentage = 100;
                        mIsCompleted = true;
                        mReport = resultData;
                        // The migrate state is set to COMPLETED before the hand-off, so a later
                        // onCreate redirects to the start screen instead of showing this one.
                        FLSUtils.setMigrateState(FLSUtils.MigrateState.COMPLETED);

                        // In the background only the binding is dropped. mIsCompleted stays true,
                        // and onResume calls onTransferComplete when the user returns.
                        if (mIsInFront) {
                            onTransferComplete();
                        } else {
                            try {
                                MigrateApp wApplication = (MigrateApp) getApplication();
                                wApplication.getRestoreHelper().unbind();
                            } catch (IllegalArgumentException ie) {
                                // fail to unbind, maybe the service is not bound yet
                            }
                        }

                        break;
                    }
                    case 8003: { // MSG_TRANSFER_ERROR
                        FLSUtils.d(TAG, "receive MSG_TRANSFER_ERROR");
                        // A missing error type falls back to 1, which onCreateDialog shows as the
                        // generic error dialog.
                        int type = resultData.getInt("error_type", 1);
                        // Skips showing a dialog on a window that is being torn down, where
                        // attaching it would fail.
                        if (!isFinishing() && !isDestroyed()) {
                            showDialog(type);
                        }
                        break;
                    }
                    case 8004: { // MSG_UPDATE_PERCENTAGE
                        mCurrentPercentage = resultData.getInt("percentage");
                        FLSUtils.d(TAG, "receive MSG_UPDATE_PERCENTAGE: " + mCurrentPercentage);
                        onUpdateProgress();
                        break;
                    }
                    case 8005: { // MSG_UPDATE_HEADER
                        String headerText = resultData.getString("header");
                        FLSUtils.d(TAG, "receive MSG_UPDATE_HEADER: " + headerText);
                        updateHeader(headerText);
                        break;
                    }
                    case 1013: { // reconnecting to the other device
                        FLSUtils.d(TAG, "reconnecting progress dialog shown");
                        if (!isFinishing() && !isDestroyed()) {
                            // Uses the four-argument show, which creates an indeterminate spinner.
                            // The reference is kept so code 1014 or onDestroy can dismiss it.
                            mReconnect = ProgressDialog.show(
                                    WriterTransferActivity.this,
                                    getResources().getString(R.string.reconnect_title),
                                    getResources().getString(R.string.reconnect_desc), true);
                        }
                        break;
                    }
                    case 1014: { // reconnected to the other device
                        FLSUtils.d(TAG, "reconnected dismiss the progress");
                        // Clearing the reference after dismissing keeps later checks here and in
                        // dismissExistingDialogs from acting on a stale dialog.
                        if (mReconnect != null && mReconnect.isShowing()) {
                            mReconnect.dismiss();
                            mReconnect = null;
                        }
                        break;
                    }
                    case 8006: { // MSG_INSUFFICIENT_SPACE
                        FLSUtils.d(TAG, "receive MSG_INSUFFICIENT_SPACE");
                        Intent insufficientSpace =
                                new Intent(WriterTransferActivity.this,
                                        InsufficientSpaceActivity.class);
                        // The user's choice on that screen comes back through onActivityResult
                        // with REQ_INSUFFICIENT_SPACE.
                        startActivityForResult(insufficientSpace, REQ_INSUFFICIENT_SPACE);

                        break;
                    }
                    default:

                        break;
                }
            }
        };

        MigrateApp wApplication = (MigrateApp) getApplication();
        // Non-null only after a configuration change, because onRetainNonConfigurationInstance
        // returns the old activity itself.
        WriterTransferActivity lastActivity =
                (WriterTransferActivity) getLastNonConfigurationInstance();
        if (lastActivity == null) {
            wApplication.getRestoreHelper().bind(this);
        } else {
            mRestoreService = lastActivity.mRestoreService;
            // The old instance may have been recreated before its bind completed; in that case
            // this instance binds again and waits for onBound.
            if (mRestoreService == null) {
                wApplication.getRestoreHelper().bind(this);
            } else {
                mCurrentCategory = lastActivity.mCurrentCategory;
                mCurrentPercentage = lastActivity.mCurrentPercentage;
                // Redirects further reports from the service to this instance's receiver instead
                // of the one owned by the previous activity.
                mRestoreService.setReceiver(mReceiver);
                mIsCompleted = lastActivity.mIsCompleted;
                mReport = lastActivity.mReport;
                updateProgress();
            }
        }
    }

    /**
     * Only the reconnect spinner and the reconnect-failed dialog are tracked here; other dialogs
     * come from showDialog and are handled by the Activity.
     */
    private void dismissExistingDialogs() {
        if (mReconnect != null && mReconnect.isShowing()) {
            mReconnect.dismiss();
            mReconnect = null;
        }
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    @Override
    protected void onResume() {
        FLSUtils.d(TAG, "onResume");
        super.onResume();

        mIsInFront = true;
        // mIsInFront was just set, so this reduces to mIsCompleted. It completes a hand-off
        // deferred while the activity was paused.
        if (mIsCompleted && mIsInFront) {
            onTransferComplete();
        }
    }

    @Override
    protected void onPause() {
        FLSUtils.d(TAG, "onPause");
        super.onPause();

        mIsInFront = false;
    }

    @Override
    protected void onDestroy() {
        FLSUtils.d(TAG, "onDestroy");
        super.onDestroy();
        mReceiver = null;

        // Dismiss any dialogs to avoid leaking windows
        dismissExistingDialogs();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the whole instance to the next one, whose onCreate copies the service, progress
        // and report fields from it.
        return this;
    }

    @Override
    public void onBackPressed() {
        // Back moves the task to the background instead of finishing, so the transfer keeps
        // running. Leaving for good requires the cancel button.
        moveTaskToBack(true);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Built lazily by the deprecated showDialog mechanism, which caches each dialog by id. Ids
        // other than 1, 3, 7 and 1012 go to the superclass.
        Dialog dialog;
        // Used by the generic and network error dialogs. Help opens the help screen and Try again
        // reopens the launch screen; both buttons then cancel this transfer.
        FSDialogFactory.OnTwoOptionClickListener fsDialogListener =
                new FSDialogFactory.OnTwoOptionClickListener() {
                    @Override
                    public void onNegativeClicked() {
                        FLSUtils.launchHelpActivity(WriterTransferActivity.this);
                        onTransferCancel();
                    }

                    @Override
                    public void onPositiveClicked() {
                        try {
                            Intent intent = new Intent(WriterTransferActivity.this,
                                    MigrateLaunchActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            FLSUtils.w(TAG, "Unable to start writer activity", e);
                        }
                        onTransferCancel();
                    }
                };

        // Used by the reconnect-failed dialog. Try again restarts from the launch screen in a
        // cleared task, and both choices cancel this transfer.
        FSDialogFactory.OnTwoOptionClickListener Reconnect_failure =
                new FSDialogFactory.OnTwoOptionClickListener() {
                    @Override
                    public void onNegativeClicked() {
                        FLSUtils.i(TAG, "Cancel pressed in reconnecting failure");
                        onTransferCancel();

                        finish();
                    }

                    @Override
                    public void onPositiveClicked() {
                        try {
                            FLSUtils.i(TAG, "Retry pressed in reconnecting failure");
                            Intent intent = new Intent(WriterTransferActivity.this,
                                    MigrateLaunchActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            FLSUtils.w(TAG, "Unable to start writer activity", e);
                        }
                        onTransferCancel();
                    }
                };

        // Dismissing an error dialog with back or an outside tap counts as giving up and cancels
        // the transfer.
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onTransferCancel();
                    }
                };
        FSDialogFactory factory = FSDialogFactory.getFactory();
        switch (id) {
            case 1: { // generic error
                dialog = factory.build(this,
                        R.string.error_default_title,
                        R.string.error_default_mesg,
                        R.string.help,
                        R.string.try_again,
                        fsDialogListener, cancelListener);
                break;
            }
            case 3: { // network error
                dialog = factory.build(this,
                        R.string.error_wifi_title,
                        R.string.error_wifi_mesg,
                        R.string.help,
                        R.string.try_again,
                        fsDialogListener, cancelListener);
                break;
            }
            case 7: { // cancel confirmation
                FSDialogFactory.OnTwoOptionClickListener buttonListener =
                        new FSDialogFactory.OnTwoOptionClickListener() {
                            @Override
                            public void onNegativeClicked() {
                                // NO - keep the transfer running
                            }

                            @Override
                            public void onPositiveClicked() {
                                // YES - cancel migrate
                                onTransferCancel();
                            }
                        };
                // No cancel listener is passed, so dismissing the confirmation without choosing
                // leaves the transfer running.
                dialog = factory.build(this,
                        R.string.cancel_transfer,
                        R.string.migrate_will_cancel,
                        android.R.string.no,
                        android.R.string.yes,
                        buttonListener, null);
                break;
            }
            case 1012: { // reconnect failed
                // Stored so onDestroy can dismiss it. Because showDialog caches dialogs, this
                // assignment happens only the first time id 1012 is shown.
                mErrorDialog = factory.build(this,
                        NO_TITLE,
                        R.string.retry_desc,
                        R.string.cancel,
                        R.string.try_again,
                        Reconnect_failure, cancelListener);
                dialog = mErrorDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id, args);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case REQ_INSUFFICIENT_SPACE:
                // Any result other than RESULT_OK cancels the migrate, including backing out,
                // which returns RESULT_CANCELED. On RESULT_OK nothing is restarted here; only the
                // newly selected types are logged.
                if (resultCode != RESULT_OK) {
                    FLSUtils.d(TAG, "User cancelled selecting new types. Cancelling migrate");
                    onTransferCancel();
                } else {
                    FLSUtils.d(TAG, "Resuming transfer based on newly selected types: "
                            + SessionAnalytics.getAnalytics(this).getUserSelectedTypesAfterError());
                }
                break;
        }
    }

    /**
     * Cancel restore as the user requested.
     *
     * @param view View that has this method registered to its onClick() event
     */
    public void onCancelClicked(View view) {
        // Opens the confirmation dialog; only its YES button cancels the transfer.
        showDialog(7);
    }

    /**
     * Implementation from RestoreServiceHelper.Callback to know when service has been bound
     */
    @Override
    public void onBound(RestoreService service) {
        // How the bound service is used depends on the launcher extra: "launched_from_activity"
        // starts or reattaches, "launched_from_notification" refreshes progress or shows an error.
        // Any other value only keeps the service reference.
        mRestoreService = service;
        Intent launchIntent = getIntent();
        // The key is package-qualified, for example "<package>.launcher", and the value is
        // compared without regard to case.
        String from = launchIntent.getStringExtra(mContext.getPackageName() + ".launcher");

        if (from == null) {
            FLSUtils.d(TAG, "Failed to get source activity!");
        } else if (from.equalsIgnoreCase("launched_from_activity")) {
            FLSUtils.d(TAG, "Launched from activity");
            if (mRestoreService == null) {
                FLSUtils.d(TAG, "ERROR - Failed to get RestoreService instance!!!");
                finish();
            } else if (mSavedState == null) {
                mRestoreService.restore(mReceiver);
            } else {
                // After recreation, a service that is no longer running means the restore was
                // lost, so the generic error dialog (id 1) is shown.
                if (!RestoreService.isServiceRunning(this)) {
                    // showDialog must run on the UI thread; runOnUiThread runs it at once when
                    // already there and posts it otherwise.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(1);
                        }
                    });
                } else {
                    Constants.StartType type = mRestoreService.getStartedType();
                    // A regular start resumes display from the service's current state and
                    // redirects its reports here. A restart after shutdown is treated as a
                    // failure, and any other start type leaves the screen as it is.
                    if (type == Constants.StartType.REGULAR_START) {
                        mCurrentCategory = mRestoreService.getCurrentCategory();
                        mCurrentPercentage = mRestoreService.getCurrentProgress();
                        updateProgress();
                        mRestoreService.setReceiver(mReceiver);
                    } else if (type == Constants.StartType.RESTART_AFTER_SHUT_DOWN) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(1);
                            }
                        });
                    }
                }
            }
        } else if (from.equalsIgnoreCase("launched_from_notification")) {
            FLSUtils.d(TAG, "Launched from notification");
            // The key is read exactly as the notification writes it. A missing value defaults to
            // 0, the progress case.
            int type = launchIntent.getIntExtra("notificaiton_type", 0);
            switch (type) {
                case 0: // progress notification
                    FLSUtils.d(TAG, "Showing updated progress");
                    mCurrentCategory = mRestoreService.getCurrentCategory();
                    mCurrentPercentage = mRestoreService.getCurrentProgress();
                    updateProgress();
                    break;
                case 1: // error notification
                    FLSUtils.d(TAG, "Showing error dialog");
                    // The error type defaults to 1, which maps to the generic error dialog in
                    // onCreateDialog.
                    final int error = launchIntent.getIntExtra("error_type", 1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(error);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Visibility is changed on the UI thread because the method is called both from onCreate and
     * from the receiver's category updates.
     */
    private void setTextVisible(final boolean textVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View watchView = findViewById(R.id.transfer_description);
                watchView.setVisibility(textVisible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
