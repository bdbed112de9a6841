/*
 * Shows the reader side of a running transfer and steers it through its result codes. On creation
 * it sends the user back to the start screen unless the migrate state is TRANSFER. Otherwise it
 * starts a HandlerThread whose ResultReceiver turns BackupService result codes into progress,
 * header and category text, or dialogs. Binding goes through the application's backup helper, and
 * onBound hands the receiver and writer IP to the service. It then starts a capability check or a
 * storage check, which leads through codes 1011 and 1010 to checkStorage and backup. Cancel paths
 * show an exiting dialog and unbind, and the activity finishes when the service reports cancel or
 * after a ten-second timeout.
 */
package com.motorola.fslibrary.reader;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.FSDialogFactory;
import com.motorola.migrate.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity is launched when transfer start
 */
public class ReaderTransferActivity extends Activity implements BackupServiceHelper.Callback{

    /**
     * Serves both as the log tag and as the name of the receiver's HandlerThread.
     */
    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("RdrTransfer");

    /**
     * Last reported percentage; a value of 0 never reaches the bar, because updateProgress(int)
     * skips it.
     */
    private int mPercentProgress= 0;
    /**
     * Latest category name from the service, used for the category text and to choose the title of
     * the device-full dialog (id 11).
     */
    private String mCurrentCategory = null;
    private ProgressBar mProgressBar = null;
    private TextView mCategoryText = null;
    private TextView mBackupTitleText = null;
    /**
     * Stays null until the first result arrives; onResume checks it for SUCCESS to finish a
     * completion that arrived while the screen was in the background.
     */
    private State mState = null;
    /**
     * True between onResume and onPause; decides whether code 1000 moves to the completed screen
     * at once or leaves that to onResume.
     */
    private boolean mIsOnForeground = false;
    private BackupService mBackupService = null;
    private ResultReceiver mReceiver= null;
    /**
     * Paired with mDismissTask: doCancel sets both, and dismissExitingDialog clears both.
     */
    private ProgressDialog mExitingProgress = null;
    private TimerTask mDismissTask = null;
    private HandlerThread mHandlerThread;
    /**
     * Kept so onBound can tell a first launch (null) from a recreation such as a rotation, where
     * the service is not initialised again.
     */
    private Bundle mSavedState = null;
    /**
     * Set when code 1010 starts backup() and cleared on completion, so backup() is started only
     * once and code 1011 cannot re-run the storage check during a migration.
     */
    private boolean isMigrating = false;
    /**
     * Set once the user either continues or dismisses the low speed dialog; later 1008 codes then
     * show nothing.
     */
    private boolean mIgnoreLowSpeed = false;

    private enum State{
        PROGRESSING,
        SUCCESS,
        ERROR
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLSUtils.d(TAG, "onCreate");

        // If the transfer is not in the TRANSFER state, the start screen is relaunched with the
        // same intent flags plus reset-task, and the method returns before building the UI or
        // binding.
        if(FLSUtils.getMigrateState() != FLSUtils.MigrateState.TRANSFER){
            Intent intent = new Intent(this, ReaderStartActivity.class);
            intent.setFlags(getIntent().getFlags());
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_reader_transfer);
        // The description stays hidden until the first category code (1007) arrives.
        setTextVisible(false);
        mSavedState = savedInstanceState;

        // onReceiveResult runs on this thread, not on the UI thread, so every view change it
        // causes goes through runOnUiThread inside the helper methods.
        mHandlerThread = new HandlerThread(TAG);
        FLSUtils.d(TAG, "Starting handler thread for result receiver, " + mHandlerThread.getId());
        mHandlerThread.start();
        mReceiver = new ResultReceiver(new Handler(mHandlerThread.getLooper())){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                FLSUtils.d(TAG,"Received resultcode " + resultCode);
                switch(resultCode){

                // progress update
                case 1003:
                    mState = State.PROGRESSING;
                    // A missing key yields 0, which updateProgress ignores, so the bar keeps its
                    // current state.
                    mPercentProgress = resultData.getInt("progress_percentage", 0);
                    updateProgress(mPercentProgress);
                    break;

                // backup complete
                case 1000:
                    // Completion forces 100 whatever percentage was last reported.
                    mPercentProgress = 100;
                    mState = State.SUCCESS;
                    updateProgress(mPercentProgress);
                    isMigrating = false;
                    // After this, a fresh onCreate redirects to the start screen, because the
                    // state is no longer TRANSFER.
                    FLSUtils.setMigrateState(FLSUtils.MigrateState.COMPLETED);
                    // When the activity is paused, navigation is deferred; onResume sees mState ==
                    // SUCCESS and finishes it then.
                    if (mIsOnForeground){
                        finishAndStartCompleteActivity();
                    }
                    break;

                // error occurred
                case 1002:
                    final Bundle args = resultData;
                    // A missing error_type falls back to 1, the generic error dialog; the whole
                    // result bundle goes to showDialog as its args.
                    final int error = resultData.getInt("error_type", 1);
                    runOnUiThread(new Runnable() {
                      @Override
                    public void run() {
                        if(!isFinishing()) {
                            showDialog(error, args);
                        } else {
                            FLSUtils.d(TAG, "Can not display dialog id " + error);
                        }
                    }
                    });
                    // Set on the receiver thread right after posting, so it may change before the
                    // dialog is actually shown.
                    mState = State.ERROR;
                    break;

                // category info
                case 1007:
                    setTextVisible(true);
                    mState = State.PROGRESSING;
                    mCurrentCategory = resultData.getString("category");
                    if(mCurrentCategory != null){
                        updateProgress(mCurrentCategory);
                    }
                    break;
                // canceled
                case 1006:
                    // dismissExitingDialog also calls finish, so the service's cancel report ends
                    // this screen even when no exiting dialog is showing.
                    dismissExitingDialog();
                    break;
                // low speed detected
                case 1008:
                    if(!mIgnoreLowSpeed) {
                        runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                showDialog(9);
                            } else {
                                FLSUtils.d(TAG, "Can not display low speed dialog");
                            }
                        }
                    });
                    }
                    break;
                // storage checked
                case 1010:
                    // Code 1010 also comes from the capacity dialog (id 10) via mReceiver.send;
                    // isMigrating keeps a second 1010 from calling backup() again.
                    if(!isMigrating && mBackupService != null) {
                        mBackupService.backup();
                        isMigrating = true;
                    }
                    break;
                // capability ok
                case 1011:
                    // After the capability check passes, the header switches to "preparing" and
                    // the storage check runs, as in the path without a capability check in
                    // onBound.
                    if(!isMigrating && mBackupService != null) {
                        updateHeader(getString(R.string.preparing));
                        mBackupService.checkStorage();
                    }
                    break;
                }
            }
        };
        mProgressBar = (ProgressBar) findViewById(R.id.restore_progress_bar);
        mCategoryText = (TextView) findViewById(R.id.transfer_category);
        mBackupTitleText = (TextView) findViewById(R.id.transferring_title);
        try {
            // If the font cannot be loaded, the failure is only logged and the title keeps its
            // default typeface.
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
            mBackupTitleText.setTypeface(tf);
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to set typeface", e);
        }
        // The service instance comes back later through the onBound callback, where the transfer
        // is actually started.
        modifyServiceConn(true);
    }

    @Override
    protected void onResume(){
        FLSUtils.d(TAG, "onResume");
        super.onResume();
        mIsOnForeground = true;
        // Completes a navigation that code 1000 deferred while the activity was in the background.
        if(mState == State.SUCCESS){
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
        mReceiver = null;
        // This also cancels any pending timeout task, so the timer does not fire after the
        // activity is gone.
        dismissExitingDialog();
        try{
            if (mHandlerThread != null) {
                // Quitting the looper stops the receiver thread; results posted after this are not
                // handled.
                mHandlerThread.quit();
            }
        }catch(Exception e){
            FLSUtils.w(TAG, "Unable to quite the handler thread", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @SuppressWarnings("unused")
    public void onCancelClicked(View view){
        // Only asks for confirmation; the transfer is cancelled only through that dialog's
        // positive button.
        showDialog(7);
    }

    /**
     * Shows an indeterminate "exiting" dialog that cannot be cancelled, arms a ten-second timeout
     * and unbinds. The activity then finishes on the service's cancel code (1006) or when the
     * timer fires, whichever comes first.
     */
    private void doCancel(){
        mExitingProgress = ProgressDialog.show(this, null,
                getString(R.string.exiting), true, false);
        startDismissExitingDialogTimer();
        modifyServiceConn(false);
    }

    private void startDismissExitingDialogTimer(){
        // The task runs on the Timer's own thread, not the UI thread, and each cancel creates a
        // new Timer.
        mDismissTask = new TimerTask() {
            @Override
            public void run() {
                FLSUtils.d(TAG, "Dismiss Exiting Dialog timeout");
                dismissExitingDialog();
            }
        };
        Timer t = new Timer();
        t.schedule(mDismissTask, 10000L);
    }
    private void dismissExitingDialog(){
        // Called from code 1006, the timeout and onDestroy; cancelling and clearing mDismissTask
        // stops the timeout from running again once the service has confirmed.
        if((mExitingProgress != null) && (mExitingProgress.isShowing())){
            mExitingProgress.dismiss();
        }
        if(mDismissTask != null){
            mDismissTask.cancel();
            mDismissTask = null;
        }
        finish();
    }

    private void modifyServiceConn(boolean isBind) {
        Application app = getApplication();
        // When the application does not implement HasReaderCapabilities, nothing is bound or
        // unbound and nothing is logged.
        if (app instanceof HasReaderCapabilities) {
            if (isBind) {
                ((HasReaderCapabilities) app).getBackupHelper().bind(this);
            } else {
                 ((HasReaderCapabilities) app).getBackupHelper().unbind();
            }
            FLSUtils.d(TAG, "modifying service connection. binding? " + isBind);
        }
    }

    private void finishAndStartCompleteActivity(){
        Intent intent = new Intent(this,ReaderCompletedActivity.class);
        // NEW_TASK with CLEAR_TASK clears the current task before the completed screen opens, so
        // Back cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void onHelpClicked(){
        FLSUtils.d(TAG, "onHelpClicked");
        // Opening help also cancels the transfer in progress.
        FLSUtils.launchHelpActivity(this);
        doCancel();
    }

    private void updateProgress(final int progress){
        // A progress of 0 is skipped; the first non-zero value switches the bar out of
        // indeterminate mode. For example, updates of 0 and then 5 leave the bar spinning until 5
        // arrives.
        if(progress != 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressBar.isIndeterminate()) {
                        mProgressBar.setIndeterminate(false);
                    }
                    mProgressBar.setProgress(progress);
                }
            });
        }
    }

    private void updateHeader(final String headerText){
        runOnUiThread(new Runnable() {
            public void run() {
                mBackupTitleText.setText(headerText);
            }
        });
    }

    private void updateProgress(final String category) {
        runOnUiThread(new Runnable() {
            public void run() {
                Resources res = getResources();
                // The transfer_complete string is shown as the title on its own; any other
                // category sets the title to "sending" and fills the category line through the
                // category format string.
                if(category!=null && category.equals(res.getString(R.string.transfer_complete))){
                    mBackupTitleText.setText(category);
                } else {
                    String text = String.format(res.getString(R.string.category), category);
                    mBackupTitleText.setText(R.string.sending);
                    mCategoryText.setText(text);
                }
            }
        });
    }

    private void setTextVisible(final boolean textVisible) {
        // Posted to the UI thread because code 1007 calls it from the receiver thread.
        runOnUiThread(new Runnable() {
            public void run() {
                View watchView = findViewById(R.id.transfer_description);
                watchView.setVisibility(textVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        // Shared by error dialogs 1 and 3: the negative button opens help, and the positive one
        // reopens the start screen; both then cancel this transfer.
        FSDialogFactory.OnTwoOptionClickListener fsDialogListener = new FSDialogFactory.OnTwoOptionClickListener() {

            @Override
            public void onNegativeClicked() {
                onHelpClicked();
            }

            @Override
            public void onPositiveClicked() {
                Intent intent = new Intent(ReaderTransferActivity.this,
                        ReaderStartActivity.class);
                startActivity(intent);
                doCancel();
            }
        };
        FSDialogFactory.OnOneOptionClickListener oneOptionClickListener = new FSDialogFactory.OnOneOptionClickListener() {

            @Override
            public void onPositiveClicked() {
                doCancel();
            }

        };
        // For most dialogs, dismissing with Back or by touching outside counts as cancelling the
        // transfer.
        DialogInterface.OnCancelListener exitListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                doCancel();
            }
        };

        FSDialogFactory dialogFactory = FSDialogFactory.getFactory();

        switch (id) {
        // cancel transfer
        case 7:
            // The negative button ("no") does nothing, so the dialog closes and the transfer
            // continues.
            FSDialogFactory.OnTwoOptionClickListener dialogListener = new FSDialogFactory.OnTwoOptionClickListener() {

                @Override
                public void onNegativeClicked() {
                }

                @Override
                public void onPositiveClicked() {
                    doCancel();
                }
            };
            dialog = dialogFactory.build(this, R.string.cancel_transfer,
                    R.string.migrate_will_cancel, android.R.string.no,
                    android.R.string.yes, dialogListener, null);
            break;

        // device may become full
        case 10:
            FSDialogFactory.OnTwoOptionClickListener capacityListener = new FSDialogFactory.OnTwoOptionClickListener() {

                @Override
                public void onNegativeClicked() {
                    doCancel();

                }

                @Override
                public void onPositiveClicked() {
                    // Re-sends 1010 through this activity's own receiver, so its handler starts
                    // backup() as if the storage check had passed.
                    mReceiver.send(1010, null);

                }
            };
            dialog = dialogFactory.build(this,
                    R.string.device_may_become_full_title,
                    R.string.device_may_become_full,
                    android.R.string.no,
                    android.R.string.yes,
                    capacityListener, exitListener);
            break;

        // low speed warning
        case 9:
            FSDialogFactory.OnTwoOptionClickListener lowSpeedListener = new FSDialogFactory.OnTwoOptionClickListener() {

                @Override
                public void onNegativeClicked() {
                    doCancel();
           }

                @Override
                public void onPositiveClicked() {
                    // The transfer simply continues; the flag stops later low-speed codes from
                    // raising the dialog again.
                    mIgnoreLowSpeed = true;
                    // Continue..Dont send any'thing
                }
            };
            // Unlike the other dialogs, dismissing this one continues the transfer instead of
            // cancelling it.
            DialogInterface.OnCancelListener ignoreLowSpeed = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    mIgnoreLowSpeed = true;

                }
            };

           dialog = dialogFactory.build(this, R.string.warning_low_speed_title,
                    R.string.warning_low_speed_message,
                    R.string.cancel_transfer,
                    R.string.continue_transfer,
                    lowSpeedListener, ignoreLowSpeed);
            break;

        // generic error
        case 1:
            dialog = dialogFactory
                    .build(this,
                            R.string.error_default_title,
                            R.string.error_default_mesg,
                            R.string.help,
                            R.string.try_again, fsDialogListener,
                            exitListener);
            break;
        // wifi error
        case 3:
            dialog = dialogFactory.build(this,
                    R.string.error_wifi_title, R.string.error_wifi_mesg,
                    R.string.help,
                    R.string.try_again, fsDialogListener, exitListener);
            break;
        // connection lost
        case 15:
            dialog = dialogFactory.build(this, R.string.error_default_title,
                    R.string.error_connection_lost, R.string.ok_button, oneOptionClickListener, exitListener);
            break;
        // device full, transfer stopped
        case 11:
            FSDialogFactory.OnOneOptionClickListener storageIsFullStopListener = new FSDialogFactory.OnOneOptionClickListener() {
                @Override
                public void onPositiveClicked() {
                    doCancel();
                }
            };
            // Picks the title from the current category: image, audio and video each have their
            // own title, sms and mms share the text title, and any other or null category keeps
            // the generic one. The category used is the one current when the dialog is first
            // built.
            int titleId = R.string.transfer_stop_incomplete;
            if (mCurrentCategory != null) {
                if (mCurrentCategory.equals(getString(R.string.image)))
                    titleId = R.string.transfer_stop_incomplete_photos;
                else if (mCurrentCategory.equals(getString(R.string.audio)))
                    titleId = R.string.transfer_stop_incomplete_audios;
                else if (mCurrentCategory.equals(getString(R.string.video)))
                    titleId = R.string.transfer_stop_incomplete_videos;
                else if (mCurrentCategory.equals(getString(R.string.sms)))
                    titleId = R.string.transfer_stop_incomplete_text;
                else if (mCurrentCategory.equals(getString(R.string.mms)))
                    titleId = R.string.transfer_stop_incomplete_text;
            }
            dialog = dialogFactory.build(this,
                    R.string.device_full_stop_title,titleId,R.string.ok_button,
                    storageIsFullStopListener, exitListener);
            break;
        // not enough space on this device
        case 16:
            dialog = dialogFactory.build(this,
                    R.string.reader_not_enough_space_title,
                    R.string.reader_not_enough_space,
                    R.string.ok_button, oneOptionClickListener, exitListener);
            break;
        // user inactive
        case 17:
            dialog = dialogFactory.build(this,
                    R.string.reader_user_inactive_title,
                    R.string.reader_user_inactive,
                    R.string.ok_button, oneOptionClickListener, exitListener);
            break;
        default:
            // Error types without a case here are handed to the base Activity implementation.
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    public void onBound(BackupService backupService) {
        this.mBackupService = backupService;
        Intent intent = getIntent();
        String launchedFrom = intent.getStringExtra(getPackageName() + ".launcher");
        if ((launchedFrom == null) || launchedFrom.equalsIgnoreCase("activity")){
            String writerIP = intent.getStringExtra("ipaddress");
            // When the capability_negotiate extra is absent, the capability check is skipped and
            // the storage check runs directly.
            boolean needs_capability_check = intent.getBooleanExtra("capability_negotiate", false);
            FLSUtils.d(TAG, "Launched from activity, writer ip address is: " + writerIP);

            if (writerIP == null){
                FLSUtils.d(TAG, "ERROR - Failed to get IP");
                showDialog(3);
            } else if (mBackupService == null){
                FLSUtils.d(TAG, "ERROR - Failed to get backupService instance!!!");
                showDialog(1);
            }else {
                //since we need to retain the restore service between rotation
                //call restore only if not a rotation, else update the progress details
                if(mSavedState == null){
                    // The receiver and writer IP reach the service only on a first launch; after a
                    // recreation, the service keeps the state it already has.
                    mBackupService.init(mReceiver, writerIP);
                    if (needs_capability_check) {
                        FLSUtils.d(TAG, "Will check capability");
                        mBackupService.checkCapability(true);
                    } else {
                        FLSUtils.d(TAG, "Will not check capability");
                        updateHeader(getString(R.string.preparing));
                        mBackupService.checkStorage();
                    }
                }else{
                    // After a recreation, a service that is no longer running means the transfer
                    // cannot be resumed, so the generic error dialog is shown.
                    if(!BackupService.isServiceRunning(this)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(1);
                            }
                        });
                    }else{
                        Constants.StartType startType = mBackupService.getStartedType();
                        // For a regular start, the screen resyncs from the service: progress of
                        // 100 goes to the completed screen, and anything else attaches this
                        // instance's receiver so that further updates reach the new activity.
                        if(startType == Constants.StartType.REGULAR_START){
                            mPercentProgress = mBackupService.getCurrentProgress();
                            mCurrentCategory = mBackupService.getCurrentCategory();
                            if(mPercentProgress == 100){
                                finishAndStartCompleteActivity();
                            }else {
                                mBackupService.setReceiver(mReceiver);
                                updateProgress(mPercentProgress);
                                if(mCurrentCategory != null){
                                    updateProgress(mCurrentCategory);
                                }
                            }
                        }else if(startType == Constants.StartType.RESTART_AFTER_SHUT_DOWN){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(1);
                                }
                            });
                        }
                    }
                }
            }
        }else if(launchedFrom.equalsIgnoreCase("notification")){
            FLSUtils.d(TAG, "Launched from notification");
            // When the notification type extra is absent, 0 is used, which takes the show-progress
            // path.
            final int lunchedNof = intent.getIntExtra("notificaiton_type", 0);
            switch (lunchedNof) {
            // show error
            case 1:
                FLSUtils.d(TAG, "Showing error dialog");
                // The error type comes from this intent's extras, so the dialog is shown without
                // an args bundle.
                final int error = getIntent().getIntExtra("error_type", 1);
                runOnUiThread(new Runnable() {
                  @Override
                public void run() {
                        showDialog(error);
                }
                });
                break;
            // show progress
            case 0:
                FLSUtils.d(TAG, "Showing updated progress");
                mPercentProgress = mBackupService.getCurrentProgress();
                updateProgress(mPercentProgress);
                mCurrentCategory = mBackupService.getCurrentCategory();
                FLSUtils.d(TAG, "Showing updated progress percent: " + mPercentProgress + " category: " + mCurrentCategory);
                if(mCurrentCategory != null){
                    updateProgress(mCurrentCategory);
                }
                // At 100 the transfer is already done; otherwise the receiver is attached so that
                // later codes update this instance.
                if(mPercentProgress == 100){
                    finishAndStartCompleteActivity();
                }else {
                    mBackupService.setReceiver(mReceiver);
                }
                break;
            default:
            }
        }else{
            FLSUtils.d(TAG, "Illegal launch, ignore...");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so the transfer keeps
        // running; it stops only through the cancel confirmation or the error dialogs.
        moveTaskToBack(true);
    }
}
