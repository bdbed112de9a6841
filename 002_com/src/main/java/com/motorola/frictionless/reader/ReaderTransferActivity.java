/*
 * Shows the receiving side's progress screen for a backup transfer, driven by integer result codes
 * that a BackupService sends back through a ResultReceiver. onCreate sends the user to
 * ReaderStartActivity unless the global migrate state is TRANSFER. Otherwise it inflates the
 * layout, starts a HandlerThread whose looper runs the receiver, and binds to the service through
 * the application's backup helper. When onBound hands over the service, the activity does one of
 * three things: initializes the service with the writer's IP from the intent, reattaches the
 * receiver to a service that is already running, or shows the state named by a notification
 * launch. Results then update the progress views, open dialogs built by onCreateDialog, or move to
 * the completion screen. Every cancel path runs through doCancel, which shows an exiting spinner,
 * arms a ten-second timeout and unbinds.
 */
package com.motorola.frictionless.reader;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.motorola.frictionless.common.Constants;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.FSDialogFactory;
import com.motorola.migrate.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the helper's Callback so that binding through modifyServiceConn(true) later delivers
 * the service to onBound.
 */
public class ReaderTransferActivity extends Activity implements
        BackupServiceHelper.Callback {

	private static final String TAG = FLSUtils.SummaryTag.FS_Rdr
	        .prefix("RdrTransfer");
	/**
	 * Passed to the dialog factory in place of a title resource, so the retry dialog for code 1012
	 * is built without a title.
	 */
	private static final int NO_TITLE = -1;
	/**
	 * Timeout in milliseconds: 10 * 1000 = 10000 ms, after which the exiting spinner is dismissed
	 * and the activity finishes even if the service never sends result 1006.
	 */
	private static final int DISMISS_EXIT_DIALOG_TIMEOUT = 10 * 1000;
	/**
	 * Written by the receiver thread; onResume reads it to catch a SUCCESS that arrived while the
	 * activity was in the background.
	 */
	private static enum State {
	    PROGRESSING,
	    SUCCESS,
	    ERROR
	}

	private Toolbar mToolbar;
	/**
	 * Last known percentage from the service, 0 to 100; a value of exactly 100 is treated as a
	 * finished transfer when reattaching in onBound.
	 */
	private int mPercentProgress = 0;
    /**
     * Display label of the category being sent; dialog 11 compares it to resource strings to pick
     * its message.
     */
    private String mCurrentCategory = null;
    private ProgressBar mProgressBar = null;
	private TextView mCategoryText = null;
	private TextView mBackupTitleText = null;
	private TextView mProgressText = null;
	private State mState = null;
	/**
	 * True only between onResume and onPause; it decides whether a completion result opens the
	 * completed screen now or only unbinds and waits for onResume.
	 */
	private boolean mIsOnForeground = false;
	/**
	 * Null until onBound runs; the receiver checks it before calling backup or checkStorage.
	 */
	private BackupService mBackupService = null;
    /**
     * The channel the service reports through; dialog 10 also posts code 1010 to it. It is cleared
     * in onDestroy.
     */
    private ResultReceiver mReceiver = null;
    private ProgressDialog mExitingProgress = null;
    /**
     * Pending timeout from startDismissExitingDialogTimer; dismissExitingDialog cancels and clears
     * it.
     */
    private TimerTask mDismissTask = null;
	/**
	 * Non-null only when the activity is recreated; onBound then reattaches to the running service
	 * instead of calling init again.
	 */
	private Bundle mSavedState = null;
    /**
     * Set after backup() is called so that repeated 1010 or 1011 results do not start or check the
     * backup a second time.
     */
    private boolean isMigrating = false;
    /**
     * Once the user continues past or cancels the low speed dialog, later low speed results show
     * nothing.
     */
    private boolean mIgnoreLowSpeed = false;
    /**
     * Holds dialog 3 or 1012 so a later progress result can close it.
     */
    private Dialog mErrorDialog = null;
    /**
     * Indeterminate spinner shown for result 1013; dismissExistingDialogs closes it.
     */
    private ProgressDialog mReconnect;
    /**
     * Runs the receiver's callbacks off the UI thread; it is quit in onDestroy.
     */
    private HandlerThread mHandlerThread;
    private Dialog mErrorRetry = null;

	/**
	 * On a fresh start the service is bound only at the end, after the receiver and all views
	 * exist, because results can arrive only after onBound passes the receiver to the service.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FLSUtils.d(TAG, "onCreate");

        FLSUtils.MigrateState migrateState = FLSUtils.getMigrateState();

        if (migrateState != FLSUtils.MigrateState.TRANSFER) {
            Intent intent = new Intent(this, ReaderStartActivity.class);
            // Copies the launching flags so the redirect keeps the same task behaviour, and adds a
            // task reset when needed.
            intent.setFlags(getIntent().getFlags());
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_reader_transfer);
            // The description stays hidden until the first new-category result (1007) makes it
            // visible.
            setTextVisible(false);

            // Kept for onBound, which runs later and uses it to tell a fresh start from a
            // recreation.
            mSavedState = savedInstanceState;
            mHandlerThread = new HandlerThread(TAG);
            FLSUtils.d(TAG,"Starting handler thread for result receiver, " + mHandlerThread.getId());
            mHandlerThread.start();
            // Because the handler uses the background looper, onReceiveResult runs off the UI
            // thread. Dialogs are therefore posted with runOnUiThread, and the view helpers post
            // their own work.
            mReceiver = new ResultReceiver(new Handler(mHandlerThread.getLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, final Bundle resultData) {
                    FLSUtils.d(TAG, "Received resultcode " + resultCode);

                    switch (resultCode) {
                        // SUCCESS is recorded before the foreground check so that, if the activity
                        // is paused, onResume can still start the completed screen later.
                        case 1000:
                            // Transfer finished
                            mPercentProgress = 100;
                            mState = State.SUCCESS;
                            updateProgress(mPercentProgress);
                            isMigrating = false;
                            FLSUtils.setMigrateState(FLSUtils.MigrateState.COMPLETED);

                            if (mIsOnForeground){
                                finishAndStartCompleteActivity();
                            } else {
                                modifyServiceConn(false);
                            }
                            break;
                        case 1002:
                            // Transfer error
                            final int error = resultData.getInt("error_type", 1);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A dialog is not shown on an activity that is already
                                    // finishing; that case is only logged.
                                    if (!isFinishing()) {
                                        showDialog(error, resultData);
                                    } else {
                                        FLSUtils.d(TAG, "Can not display dialog id " + error);
                                    }
                                }
                            });
                            mState = State.ERROR;
                            break;
                        case 1003:
                            // Progress update
                            mState = State.PROGRESSING;
                            mPercentProgress = resultData.getInt("progress_percentage", 0);

                            // A progress update means the transfer is moving again, so any open
                            // wifi or retry error dialog is closed.
                            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                                mErrorDialog.dismiss();
                                mErrorDialog = null;
                            }

                            updateProgress(mPercentProgress);
                            break;
                        case 1008:
                            // Low transfer speed
                            if (!mIgnoreLowSpeed) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            // Dialog 9 is the low speed warning, which offers to
                                            // cancel or continue.
                                            showDialog(9);
                                        } else {
                                            FLSUtils.d(TAG,"Can not display low speed dialog");
                                        }
                                    }
                                });
                            }
                            break;
                        case 1007:
                            // New category started
                            setTextVisible(true);
                            mState = State.PROGRESSING;
                            String category = resultData.getString("category");
                            mCurrentCategory = category;
                            // A null category is still recorded in mCurrentCategory, but it leaves
                            // the on-screen text unchanged.
                            if (category != null) {
                                updateProgress(category);
                            }
                            break;
                        case 1006:
                            // 1006 closes the exiting spinner; dismissExitingDialog also finishes
                            // the activity.
                            dismissExitingDialog();
                            break;
                        case 1012:
                            // Failure with retry/cancel option
                            final int failedError = resultData.getInt("error_type", 1);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        // The reconnecting spinner is closed before the
                                        // retry/cancel dialog opens, so the two never overlap.
                                        dismissExistingDialogs();
                                        showDialog(failedError, resultData);
                                    } else {
                                        FLSUtils.d(TAG, "Can not display dialog id " + failedError);
                                    }
                                }
                            });
                            mState = State.ERROR;
                            break;
                        case 1013:
                            // Reconnecting
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        FLSUtils.i(TAG,"reader transfer reconnecting dialog shown");
                                        dismissExistingDialogs();
                                        // Stored so that a later 1014 or 1012 result, or
                                        // onDestroy, can close it.
                                        mReconnect = ProgressDialog.show(ReaderTransferActivity.this,
                                                getResources().getString(R.string.reconnect_title),
                                                getResources().getString(R.string.reconnect_desc), true);
                                    } else {
                                        FLSUtils.d(TAG, "Can not display dialog id ");
                                    }
                                }
                            });
                            break;
                        case 1014:
                            dismissExistingDialogs();
                            break;
                        case 1010:
                            // Start the backup
                            if (!isMigrating && mBackupService != null) {
                                mBackupService.backup();
                                isMigrating = true;
                            }
                            break;
                        case 1011:
                            // Check storage before backup
                            if (!isMigrating && mBackupService != null) {
                                updateHeader(getString(R.string.preparing));
                                mBackupService.checkStorage();
                            }
                        default:
                            break;
                    }

                }
            };
            mProgressBar = (ProgressBar) findViewById(R.id.restore_progress_bar);
            mCategoryText = (TextView) findViewById(R.id.transfer_category);
            mProgressText = (TextView) findViewById(R.id.sending_percentage);
            mBackupTitleText = (TextView) findViewById(R.id.transferring_title);
            // The toolbar exists only on layouts for L-compatible devices; elsewhere mToolbar
            // stays null and titles go to mBackupTitleText.
            if (FLSUtils.isAndroidLCompatible()) {
                mToolbar = (Toolbar) findViewById(R.id.toolbar);
            }
            modifyServiceConn(true);
        }
    }

    @Override
    protected void onResume() {
        FLSUtils.d(TAG, "onResume");
        super.onResume();
        mIsOnForeground = true;

        // Finish the activity if transfer completed while in background
        if (mState == State.SUCCESS) {
            FLSUtils.d(TAG, "Transfer successful. Finishing this activity");
            finishAndStartCompleteActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsOnForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so that the dialog 10 listener cannot reuse a receiver from a destroyed
        // activity.
        mReceiver = null;
        dismissExitingDialog();
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
        dismissExistingDialogs();
        try {
            if (mHandlerThread != null) {
                // Stops the looper, so results still queued for the receiver are not processed
                // after destruction.
                mHandlerThread.quit();
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to quite the handler thread", e);
        }
    }

    // Do not allow back(return) key to be pressed
    @Override
    public void onBackPressed() {
        // Sends the whole task to the back instead of finishing, so the screen and its service
        // binding stay alive while the transfer runs.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        FSDialogFactory.OnTwoOptionClickListener fsDialogListener = new FSDialogFactory.OnTwoOptionClickListener() {

            @Override
            public void onNegativeClicked() {
                // Help
                onHelpClicked();
            }

            // Start over opens the start screen, then doCancel unbinds and ends this screen.
            @Override
            public void onPositiveClicked() {
                // Start over
                Intent intent = new Intent(ReaderTransferActivity.this, ReaderStartActivity.class);
                startActivity(intent);
                doCancel();
            }
        };
        FSDialogFactory.OnOneOptionClickListener clickListener = new FSDialogFactory.OnOneOptionClickListener() {
            @Override
            public void onPositiveClicked() {
                doCancel();
            }
        };
        // Used only by the 1012 retry dialog. Both buttons cancel and finish; Try again first
        // opens ReaderStartActivity in a cleared new task.
        FSDialogFactory.OnTwoOptionClickListener Reconnect_failure = new FSDialogFactory.OnTwoOptionClickListener() {
            @Override
            public void onNegativeClicked() {
                FLSUtils.i(TAG,"Reconnect_failure onNegativeClicked");
                doCancel();
                finish();
            }

            @Override
            public void onPositiveClicked() {
                try {
                    FLSUtils.i(TAG,"Reconnect_failure positive clicked");
                    Intent intent = new Intent(ReaderTransferActivity.this, ReaderStartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    doCancel();
                    finish();
                } catch (Exception e) {
                    FLSUtils.w(TAG, "Unable to start writer activity", e);
                }
            }
        };
        // Backing out of most dialogs counts as cancelling the transfer.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dlg) {
                doCancel();
            }
        };

        FSDialogFactory factory = FSDialogFactory.getFactory();

        switch(id) {
            case 3: {
                mErrorDialog = factory.build(this, R.string.error_wifi_title,
                        R.string.error_wifi_mesg, R.string.help, R.string.try_again,
                        fsDialogListener, cancelListener);
                dialog = mErrorDialog;
                break;
            }
            case 9:
                FSDialogFactory.OnTwoOptionClickListener lowSpeedListener = new FSDialogFactory.OnTwoOptionClickListener() {
                    @Override
                    public void onNegativeClicked() {
                        doCancel();
                    }

                    @Override
                    public void onPositiveClicked() {
                        // Continue and back-cancel both set the flag, so any later low speed
                        // result is ignored.
                        mIgnoreLowSpeed = true;
                    }
                };
                DialogInterface.OnCancelListener ignoreLowSpeed = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        mIgnoreLowSpeed = true;
                    }
                };
                dialog = factory.build(this, R.string.warning_low_speed_title, R.string.warning_low_speed_message,
                        R.string.cancel_transfer, R.string.continue_transfer, lowSpeedListener, ignoreLowSpeed);
                break;
            case 10:
                FSDialogFactory.OnTwoOptionClickListener backupListener = new FSDialogFactory.OnTwoOptionClickListener() {
                    @Override
                    public void onNegativeClicked() {
                        doCancel();
                    }

                    @Override
                    public void onPositiveClicked() {
                        // Yes posts 1010 to this activity's own receiver; on the handler thread
                        // that calls backup() unless a backup is already running.
                        mReceiver.send(1010, null);
                    }
                };
                dialog = factory.build(this, R.string.device_may_become_full_title, R.string.device_may_become_full,
                        android.R.string.no, android.R.string.yes, backupListener, cancelListener);
                break;
            case 11:
                FSDialogFactory.OnOneOptionClickListener dismissListener = new FSDialogFactory.OnOneOptionClickListener() {
                    @Override
                    public void onPositiveClicked() {
                        doCancel();
                    }
                };
                // The message depends on the category. For example, when mCurrentCategory equals
                // the image string the photos variant is used, and SMS and MMS share the text
                // variant. A null or unmatched category keeps the generic message.
                int ackQueueFullMsg= R.string.transfer_stop_incomplete;
                if (mCurrentCategory != null) {
                    if(mCurrentCategory.equals(getString(R.string.image))) {
                        ackQueueFullMsg = R.string.transfer_stop_incomplete_photos;
                    } else if(mCurrentCategory.equals(getString(R.string.audio))) {
                        ackQueueFullMsg = R.string.transfer_stop_incomplete_audios;
                    } else if(mCurrentCategory.equals(getString(R.string.video))) {
                        ackQueueFullMsg = R.string.transfer_stop_incomplete_videos;
                    } else if(mCurrentCategory.equals(getString(R.string.sms))) {
                        ackQueueFullMsg = R.string.transfer_stop_incomplete_text;
                    } else if(mCurrentCategory.equals(getString(R.string.mms))) {
                        ackQueueFullMsg = R.string.transfer_stop_incomplete_text;
                    }
                }
                dialog = factory.build(this, R.string.device_full_stop_title, ackQueueFullMsg,
                        R.string.ok_button, dismissListener, cancelListener);
                break;
            case 7:
                FSDialogFactory.OnTwoOptionClickListener buttonListener = new FSDialogFactory.OnTwoOptionClickListener() {
                    // No only closes the confirmation; the transfer goes on. The null cancel
                    // listener means backing out behaves the same way.
                    @Override
                    public void onNegativeClicked() {

                    }

                    @Override
                    public void onPositiveClicked() {
                        doCancel();
                    }
                };
                dialog = factory.build(this, R.string.cancel_transfer, R.string.migrate_will_cancel,
                        android.R.string.no, android.R.string.yes, buttonListener,null);
                break;
            case 15:
                dialog = factory.build(this, R.string.error_default_title, R.string.error_connection_lost,
                        R.string.ok_button, clickListener, cancelListener);
                break;
            // This id equals the 1012 result code, because that result passes its error_type
            // straight to showDialog.
            case 1012:
                mErrorDialog = factory.build(this, NO_TITLE, R.string.retry_desc,
                        R.string.cancel, R.string.try_again, Reconnect_failure, cancelListener);
                dialog = mErrorDialog;
                break;
            case 1:
                dialog = factory.build(this, R.string.error_default_title,
                        R.string.error_default_mesg, R.string.help, R.string.try_again,
                        fsDialogListener, cancelListener);
                break;
            case 16:
                dialog = factory.build(this, R.string.reader_not_enough_space_title,
                        R.string.reader_not_enough_space, R.string.ok_button, clickListener, cancelListener);
                break;
            case 17:
                dialog = factory.build(this, R.string.reader_user_inactive_title,
                        R.string.reader_user_inactive, R.string.ok_button, clickListener, cancelListener);
                break;
            default:
                // Any other id goes to the platform default.
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    /**
     * Asks for confirmation with dialog 7 instead of cancelling at once.
     */
    public void onCancelClicked(View v) {
        // Show confirmation dialog
	    showDialog(7);
    }

	/**
	 * The spinner cannot be cancelled by the user. It ends on result 1006 or after the timeout;
	 * both paths finish the activity. Unbinding comes last.
	 */
	private void doCancel() {
        mExitingProgress = ProgressDialog.show(this, null, getString(R.string.exiting), true, false);
        startDismissExitingDialogTimer();
        modifyServiceConn(false);
    }

    /**
     * A new Timer is created on every call; its task runs on the timer's own thread after
     * DISMISS_EXIT_DIALOG_TIMEOUT.
     */
    private void startDismissExitingDialogTimer() {
        mDismissTask = new TimerTask() {

            @Override
            public void run() {
                // timeout, dismiss exiting dialog
                FLSUtils.d(TAG, "Dismiss Exiting Dialog timeout");
                dismissExitingDialog();
            }
        };
        Timer timer = new Timer();
        timer.schedule(mDismissTask, DISMISS_EXIT_DIALOG_TIMEOUT);
    }

    /**
     * Shared by result 1006, the timeout and onDestroy. It cancels whichever trigger has not fired
     * and always ends with finish(), whether or not the spinner was showing.
     */
    private void dismissExitingDialog() {
        if (mExitingProgress != null && mExitingProgress.isShowing()) {
            mExitingProgress.dismiss();
        }
        if (mDismissTask != null) {
            mDismissTask.cancel();
            mDismissTask = null;
        }
        finish();
    }

    /**
     * Closes only the reconnecting spinner; error dialogs are handled separately through
     * mErrorDialog.
     */
    private void dismissExistingDialogs() {
        FLSUtils.i(TAG, "reader transfer activity dismissExistingDialogs called");

        if (mReconnect != null && mReconnect.isShowing()) {
            mReconnect.dismiss();
            mReconnect = null;
        }

    }

    /**
     * Does nothing if the Application does not implement HasReaderCapabilities. Binding passes
     * this activity as the callback that later receives onBound.
     */
    private void modifyServiceConn(boolean isBind) {
        Application app = this.getApplication();

        if (app instanceof HasReaderCapabilities) {
            if (isBind) {
                ((HasReaderCapabilities)app).getBackupHelper().bind(this);
            } else {
                ((HasReaderCapabilities)app).getBackupHelper().unbind();
            }
            FLSUtils.d(TAG, "modifying service connection. binding? " + isBind);
        }
    }

    /**
     * Unbinds first, then opens the completed screen in a cleared new task so this activity cannot
     * be returned to.
     */
    private void finishAndStartCompleteActivity() {
        modifyServiceConn(false);
        Intent intent = new Intent(ReaderTransferActivity.this, ReaderCompletedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void onHelpClicked() {
        FLSUtils.d(TAG, "onHelpClicked");
        FLSUtils.launchHelpActivity(this);
        doCancel();
    }

    /**
     * A value of 0 is ignored, so the bar stays indeterminate until the first nonzero progress.
     * For example, 42 formats the percentage string with 42, switches the bar to determinate and
     * sets it to 42.
     */
    private void updateProgress(final int progress) {
        if (progress != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = String.format(getResources().getString(R.string.percentage), progress);
                    mProgressText.setText(text);
                    if (mProgressBar.isIndeterminate()) {
                        mProgressBar.setIndeterminate(false);
                    }
                    mProgressBar.setProgress(progress);
                }
            });
        }
    }

    /**
     * Sets the title on the toolbar on L-compatible devices, and on the title text view otherwise.
     */
    private void updateHeader(final String headerText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FLSUtils.isAndroidLCompatible()) {
                    mToolbar.setTitle(headerText);
                } else {
                    mBackupTitleText.setText(headerText);
                }
            }
        });
    }

    /**
     * If the category equals the transfer_complete string, that string becomes the title.
     * Otherwise the title becomes the sending string and the category line shows the formatted
     * category.
     */
    private void updateProgress(final String category) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources res = getResources();
                if(category != null && category.equals(res.getString(R.string.transfer_complete))) {
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(category);
                    } else {
                        mBackupTitleText.setText(category);
                    }
                } else {
                    String text = String.format(res.getString(R.string.category), category);
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.sending);
                    } else {
                        mBackupTitleText.setText(R.string.sending);

                    }
                    mCategoryText.setText(text);
                }
            }
        });
    }

    /**
     * Posted to the UI thread because the receiver thread also calls it when a new category
     * starts.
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

	@Override
	public void onBound(BackupService service) {
	    mBackupService = service;
	    Intent intent = getIntent();
        final String launcher = intent.getStringExtra(
                getPackageName() + ".launcher");
        if (launcher == null || launcher.equalsIgnoreCase("activity")) {
            // From activity
            final String serverIp = intent.getStringExtra("ipaddress");
            boolean capabilityNegotiateNeeded = intent.getBooleanExtra("capability_negotiate", false);
            FLSUtils.d(TAG, "Launched from activity, writer ip address is: " +
                    serverIp);
            // The IP is checked first, then the service, before any init, so a missing address
            // shows the wifi error dialog 3.
            if (serverIp == null) {
                FLSUtils.d(TAG, "ERROR - Failed to get IP");
                showDialog(3);
            } else if (mBackupService == null) {
                FLSUtils.d(TAG, "ERROR - Failed to get backupService instance!!!");
                showDialog(1);
            } else
            // Normal start
            if (mSavedState == null) {
                mBackupService.init(mReceiver, serverIp);
                if(capabilityNegotiateNeeded) {
                    FLSUtils.d(TAG, "Will check capability");
                    mBackupService.checkCapability(true);
                } else {
                    FLSUtils.d(TAG, "Will not check capability");
                    updateHeader(getString(R.string.preparing));
                    mBackupService.checkStorage();

                }
            } else if (!BackupService.isServiceRunning(this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(1);
                    }
                });
            } else {
                // A regular start reattaches to the running transfer; a restart after shutdown
                // shows the generic error. Any other start type leaves the screen unchanged.
                Constants.StartType type = mBackupService.getStartedType();
                if (type == Constants.StartType.REGULAR_START) {
                    mPercentProgress = mBackupService.getCurrentProgress();
                    mCurrentCategory = mBackupService.getCurrentCategory();
                    // The transfer has already finished, so the screen skips straight to
                    // completion instead of reattaching.
                    if (mPercentProgress == 100) {
                        finishAndStartCompleteActivity();
                    } else {
                        mBackupService.setReceiver(mReceiver);
                        updateProgress(mPercentProgress);
                        if (mCurrentCategory != null) {
                            updateProgress(mCurrentCategory);
                        }
                    }
                } else if (type == Constants.StartType.RESTART_AFTER_SHUT_DOWN) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(1);
                        }
                    });
                }
            }
        } else
        // From background notification
        if (launcher.equalsIgnoreCase("notification")) {
                FLSUtils.d(TAG, "Launched from notification");
                // Type 0, which is also the default when the extra is absent, refreshes the
                // progress; type 1 shows the error dialog named in the intent.
                final int type = intent.getIntExtra("notificaiton_type", 0);
                switch (type) {
                    case 0:
                        FLSUtils.d(TAG, "Showing updated progress");
                        mPercentProgress = mBackupService.getCurrentProgress();
                        updateProgress(mPercentProgress);
                        mCurrentCategory = mBackupService.getCurrentCategory();
                        FLSUtils.d(TAG, "Showing updated progress percent: " + mPercentProgress + " category: " + mCurrentCategory);
                        if (mCurrentCategory != null) {
                            updateProgress(mCurrentCategory);
                        }
                        // Unlike the activity path, the views are refreshed before the completion
                        // check, and the receiver is reattached only while the transfer is still
                        // running.
                        if (mPercentProgress == 100) {
                            finishAndStartCompleteActivity();
                        } else {
                            mBackupService.setReceiver(mReceiver);
                        }
                        break;
                    case 1:
                        FLSUtils.d(TAG, "Showing error dialog");
                        // The error type from the intent is used directly as the dialog id; it
                        // defaults to 1, the generic error.
                        final int error = intent.getIntExtra("error_type", 1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(error);
                            }
                        });
                        break;
                }
        } else {
            // Other start, illegal, ignore
            FLSUtils.d(TAG, "Illegal launch, ignore...");
            // Any other launcher value is not handled, so the activity closes.
            finish();
        }
    }

}
