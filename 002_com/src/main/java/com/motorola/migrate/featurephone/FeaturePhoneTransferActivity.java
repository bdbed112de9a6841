/*
 * Drives the feature-phone transfer screen by binding to BluetoothFileTransferService and turning
 * the state codes it reports into screen changes or activity launches. On connection, a
 * BtServiceHandler is registered with the service and the current state is posted to it.
 * handleMessage then either launches the receive, completion or alternative-steps activity and
 * finishes, or falls back to updateUI, which retitles the screen or shows the MIDlet video and
 * next-step list. Button handlers read the service state, write new states through updateFpState
 * to both preferences and the service, and may flip the ViewFlipper to the second options list.
 * Binding happens in onStart only when the stored session state is nonzero, and onStop clears
 * queued messages, detaches the handler and unbinds.
 */
package com.motorola.migrate.featurephone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.CheckinManager;
import com.motorola.frictionless.common.analytics.Error;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.MigrateScreen;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.migrate.R;

import java.lang.ref.WeakReference;

/**
 * Shows MIDlet installation and next step dialogs
 */
public class FeaturePhoneTransferActivity extends Activity {
    private static final String TAG = FeaturePhoneTransferActivity.class.getSimpleName();

    /**
     * Index of the second child of mViewFlipper, the other-options list reached through showNext;
     * onBackPressed compares the displayed child against it to step back instead of leaving.
     */
    private static final int NEXT_STEP_FLIPPER_ID = 1;

    /**
     * Video identifier handed to VideoUtility.startVideoPlay when the play button is tapped.
     */
    private static final String videoId = "video_2";

    private Button mNextButton;

    private Button mCancelButton;

    private ImageView mImageProgressBar;

    private TextView mDescTextView;

    private TextView mTitleView;

    private ListView mListView;

    private ListView mOtherListView;

    private ViewFlipper mViewFlipper;

    /**
     * Holds the last chosen next-step position; written by message 100 and by onNextClicked in
     * state 10.
     */
    private int mMidletState = 0;

    /**
     * Shared with the service and with both adapters: the service posts state codes to it and the
     * adapters post selection message 100.
     */
    private BtServiceHandler mHandler;

    private TextView mSubTextView;

    private Drawable[] mDrawableList;

    private Drawable[] mDrawableListOther;

    private AdapterNextSteps mNextStepAdapter;

    private TextView mBtDiscoveryTip;

    /**
     * Starts true and is set false only by onServiceDisconnected; onStop uses it to decide whether
     * to detach and unbind.
     */
    private boolean mServiceBound = true;

    private Intent mBtServiceIntent = null;

    /**
     * Non-null only between onServiceConnected and onStop or disconnection, so most handlers check
     * it before touching the service.
     */
    private BluetoothFileTransferService mService = null;

    private AdapterNextSteps mNextStepOtherAdapter;

    private FrameLayout mMidletVideoContainer;

    private VideoView mMidletVideo;

    private ImageView mMidletStart;

    private ProgressBar mMidletProgress;

    /**
     * Tracks whether a tap paused the MIDlet video; passed to startVideoPlay and reset to false
     * after play or by resetVideoView.
     */
    private boolean mIsPaused = false;

    private View mBtnLinearLayout;

    private Toolbar mToolbar;

    /**
     * Stays null until the first play tap, so resetVideoView skips it before then.
     */
    private ImageView mThmbView;

    AnimationDrawable mSpinnerAnimation;

    // Handles the service connection/disconnection
    private ServiceConnection mBtTransferServiceConnection = new ServiceConnection() {
        // The handler is registered before the current state is posted, so the replayed state and
        // later service messages both reach handleMessage. Posting instead of calling updateUI
        // directly matters because codes such as 14 or 19 launch other activities only in
        // handleMessage.
        public void onServiceConnected(ComponentName className, IBinder service) {
            FLSUtils.d(TAG, "onServiceConnected for BluetoothFileTransferService");
            mService = ((BluetoothFileTransferService.LocalBinder)service).getService();
            mService.addHandler(mHandler);
            mServiceBound = true;
            // Send msg to handler to update the state
            mHandler.sendMessage(mHandler.obtainMessage(mService.getCurrentState()));
        }

        // Only clears the references; the handler is not unregistered because the service is
        // already gone.
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mServiceBound = false;
        }
    };

    /**
     * Maps a service state code onto the screen and is reached from handleMessage's default branch
     * for codes it does not consume itself. Nothing changes while mService is null, so messages
     * arriving after onStop cleared the service are ignored. Codes 3, 5 and 8 share the pairing
     * title, 9 and 10 select the two MIDlet views, 22 and 24 close the activity, and any other
     * code does nothing.
     */
    private void updateUI(int state) {
        if (mService != null) {
            FLSUtils.d(TAG, "updateUI " + state);
            switch (state) {
                case 3:
                case 5:
                case 8:
                    // On L-compatible builds the title goes to the toolbar; older builds use the
                    // title and subtitle text views instead.
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.l_pairing_header);
                    } else {
                        mTitleView.setText(getString(R.string.step_title_1));
                        mSubTextView.setText(getString(R.string.step_desc_1));
                    }

                    SessionAnalytics.getAnalytics(this).addNewPhoneError(Error.SCREEN_MIGRATING);
                    break;
                case 9:
                    updateMidletState(false);
                    break;
                case 10:
                    updateMidletState(true);
                    break;
                case 22:
                    finish();
                    break;
                case 24:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Switches the screen to one of two MIDlet steps. False shows the install description with a
     * learn-more link and the tutorial video; true shows the options description, the next-step
     * list and the discovery tip, and hides the video. Both paths hide next, cancel and the
     * spinner and show the button layout.
     */
    private void updateMidletState(boolean isMidletLaunched) {
        if (mService != null) {
            // The notification is cancelled because the screen now carries the instructions.
            mService.cancelNotification();
        }
        // These defaults belong to the not-launched step; the else branch replaces both strings.
        String title = getString(R.string.step_title_3);
        String subTitleText = getString(R.string.step_desc_midlet_3);
        SessionAnalytics.getAnalytics(this).addNewPhoneError(Error.SCREEN_OPEN_MIGRATE);
        if (!isMidletLaunched) {
            FLSUtils.addLink(mDescTextView, getString(R.string.learn_more),
                    "http://www.learnmore.example", getResources().getColor(R.color.link_color));
            mMidletVideoContainer.setVisibility(View.VISIBLE);
            VideoUtility.makeVideoVisible(mMidletVideo, mMidletStart, mMidletProgress,
                    (ImageView)findViewById(R.id.thumb_mid_play), getApplicationContext(),
                    4);
        } else {
            title = getString(R.string.step_title_4);
            subTitleText = getString(R.string.step_desc_midlet_4);
            mDescTextView.setText(getString(R.string.midlet_options_desc));
            RelativeLayout.LayoutParams lp =
                    (android.widget.RelativeLayout.LayoutParams)mDescTextView.getLayoutParams();
            // The cast requires the description to sit inside a RelativeLayout, or a
            // ClassCastException is thrown; the margin is changed in place on the existing params
            // object.
            lp.bottomMargin = 10;
            SessionAnalytics.getAnalytics(this).addNewPhoneError(Error.SCREEN_NEXT_STEPS);
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mNextStepAdapter);
            mBtDiscoveryTip.setVisibility(View.VISIBLE);
            // Single-choice mode lets one option stay highlighted; onNextClicked reads the choice
            // back through the adapter's getSelectedPosition.
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mMidletVideoContainer.setVisibility(View.GONE);
        }
        mBtnLinearLayout.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);

        if (FLSUtils.isAndroidLCompatible()) {
            mToolbar.setTitle(title);
        } else {
            mTitleView.setText(title);
            mSubTextView.setText(subTitleText);
        }
        mDescTextView.setVisibility(View.VISIBLE);
        mImageProgressBar.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view is looked up and both adapters are built before onStart runs, because onStart
        // reads the spinner's background and the service connection posts to mHandler. Both
        // adapters share mHandler, so a selection change in either list arrives as message 100.
        super.onCreate(savedInstanceState);
        FLSUtils.d(TAG, "onCreate()");
        setContentView(R.layout.activity_feature_transfer);
        mTitleView = (TextView)findViewById(R.id.transfer_status_title);
        // The toolbar is looked up only on L-compatible builds; elsewhere mToolbar stays null, and
        // every later setTitle call sits behind the same check.
        if (FLSUtils.isAndroidLCompatible()) {
            mToolbar = (Toolbar)findViewById(R.id.toolbar);
            mToolbar.setTitle(R.string.l_pairing_header);
        }

        mViewFlipper = (ViewFlipper)findViewById(R.id.view_flipper);

        mSubTextView = (TextView)findViewById(R.id.transfer_description);

        mImageProgressBar = ((ImageView)findViewById(R.id.transfer_progress_img));
        // The spinner is an AnimationDrawable background; onStart casts it back and starts it.
        mImageProgressBar.setBackgroundResource(R.drawable.custom_fp_spinner);
        mDescTextView = (TextView)findViewById(R.id.midlet_description);
        mNextButton = (Button)findViewById(R.id.bt_next);
        mCancelButton = (Button)findViewById(R.id.bt_cancel);
        mListView = (ListView)findViewById(R.id.midlet_option_id);
        mOtherListView = (ListView)findViewById(R.id.midlet_option_id2);
        mBtnLinearLayout = findViewById(R.id.btn_linear_layout);
        mHandler = new BtServiceHandler(this);
        // Icons pair by index with R.array.midlet_options_list, so the array and this
        // three-element list must keep the same length and order.
        mDrawableList = new Drawable[] {
                getResources().getDrawable(R.drawable.list_icon),
                getResources().getDrawable(R.drawable.icon_qr),
                getResources().getDrawable(R.drawable.dontknow_icon)
        };
        // Five icons matched by index to midlet_options_other_list; onOtherClicked maps positions
        // 0 to 4 onto analytics errors in the same order.
        mDrawableListOther = new Drawable[] {
                getResources().getDrawable(R.drawable.ic_migrate_alert),
                getResources().getDrawable(R.drawable.ic_migrate_unknown),
                getResources().getDrawable(R.drawable.list_icon),
                getResources().getDrawable(R.drawable.ic_migrate_certificatenotfound),
                getResources().getDrawable(R.drawable.dontknow_icon)
        };
        mNextStepAdapter =
                new AdapterNextSteps(this, getResources().getStringArray(R.array.midlet_options_list),
                        mDrawableList, mHandler);

        mNextStepOtherAdapter = new AdapterNextSteps(this, getResources().getStringArray(
                R.array.midlet_options_other_list), mDrawableListOther, mHandler);

        mBtDiscoveryTip = (TextView)findViewById(R.id.midlet_bt_discovery_tip);
        mBtServiceIntent = new Intent(this, BluetoothFileTransferService.class);
        mMidletVideo = (VideoView)findViewById(R.id.midlet_player);
        mMidletStart = (ImageView)findViewById(R.id.start_midlet_play);
        mMidletProgress = (ProgressBar)findViewById(R.id.midletProgress);
        mMidletVideoContainer = (FrameLayout)findViewById(R.id.midletplayer2);
        // Only the video view gets this listener, and onTouch handles just that id.
        mMidletVideo.setOnTouchListener(onTouchListener);
        CheckinManager.getInstance(getApplication()).checkInScreen(
                MigrateScreen.FEATURE_PHONE_TRANSFER);

    }

    /**
     * Consumes every ACTION_DOWN and returns false for any other action, so the rest of a gesture
     * falls through to the view.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            switch (view.getId()) {
                case R.id.midlet_player:
                    // Toggle pause only while the video is not loading
                    if (mMidletProgress.getVisibility() == View.INVISIBLE) {
                        VideoUtility.pauseVideo((VideoView)view, mMidletStart);
                        mIsPaused = mIsPaused ? false : true;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // If session is not valid, finish this activity
        if (FLSPreferences.getFpSessionState(getApplicationContext()) == 0) {
            finish();
        } else {
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // registers the handler and replays the current state.
            bindService(mBtServiceIntent, mBtTransferServiceConnection, BIND_AUTO_CREATE);
            // The spinner starts on every start and is stopped in onStop, keeping the two calls
            // paired.
            mSpinnerAnimation = (AnimationDrawable)mImageProgressBar.getBackground();
            mSpinnerAnimation.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The video position must be saved before resetVideoView suspends and hides the player;
        // the reset then returns the view to thumbnail plus play icon.
        VideoUtility.saveMidletVideoState(mMidletVideo);
        resetVideoView();
    }

    private void resetVideoView() {
        if (null != mMidletVideo) {
            mMidletVideo.suspend();
            mMidletVideo.setVisibility(View.GONE);
        }
        if (mThmbView != null) {
            mThmbView.setVisibility(View.VISIBLE);
        }
        if (mMidletStart != null) {
            mMidletStart.setImageResource(R.drawable.playicon);
            mMidletStart.setVisibility(View.VISIBLE);
        }
        if (mMidletProgress != null) {
            mMidletProgress.setVisibility(View.GONE);
        }
        // Cleared so the next play tap starts fresh instead of resuming as paused.
        mIsPaused = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        FLSUtils.d(TAG, "onStop");
        // Queued state messages are dropped first, so none is handled after the service reference
        // is cleared below.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (mServiceBound) {
                // If service is bound,
                if (mService != null) {
                    // remove the handler
                    mService.removeHandler(mHandler);
                }
                unbindService(mBtTransferServiceConnection);
            }
        } catch (IllegalArgumentException e) {
            // Ignore if failed; the service may never have been bound
            FLSUtils.d(TAG, "Error while cleaning up");
        }
        // Cleared even when unbinding failed, so updateUI and the button handlers treat the
        // service as absent until the next connection.
        mService = null;
        if (mSpinnerAnimation != null) {
            mSpinnerAnimation.stop();
        }
        super.onStop();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        FLSUtils.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a finished
     * activity alive; every method re-reads weakParent and does nothing once it has been cleared.
     */
    protected static final class BtServiceHandler extends Handler {

        WeakReference<FeaturePhoneTransferActivity> weakParent;

        BtServiceHandler(FeaturePhoneTransferActivity c) {
            // Create a weak reference so that parent activity instance
            // can be garbage collected
            weakParent = new WeakReference<FeaturePhoneTransferActivity>(c);
        }

        /**
         * Detaches this handler from the service and drops queued messages before the activity
         * navigates away, optionally cancelling the notification; does nothing if the activity was
         * collected.
         */
        private void cleanUp(boolean clearNotification) {
            FeaturePhoneTransferActivity parent = weakParent.get();
            if (parent != null) {
                if (parent.mService != null) {
                    parent.mService.removeHandler(parent.mHandler);
                    if (clearNotification) {
                        parent.mService.cancelNotification();
                    }
                }
                removeCallbacksAndMessages(null);
            }
        }

        /**
         * Picks the completion screen after cleanup. When importDone is true, the complete
         * activity gets the flag, and if fewer items were imported than received it is told to
         * show partial success with both counts; for example, 8 imported of 10 received sends
         * complete false, partial true, 8 and 10. Otherwise the alternative-steps screen opens at
         * screen id 0 with next steps shown. The activity finishes in either case.
         */
        private void launchTransferCompleteActivity(boolean clearNotification, boolean importDone,
                int importedCount, int receivedCount) {
            cleanUp(clearNotification);
            FeaturePhoneTransferActivity parent = weakParent.get();
            if (parent != null) {
                if (importDone) {
                    Intent transferCompleteIntent =
                            new Intent(parent, FeaturePhoneCompleteActivity.class);
                    transferCompleteIntent.putExtra("extra_import_complete", importDone);
                    // Partial import overrides the complete flag set just above, so the completion
                    // screen can tell full success from partial success.
                    if (importedCount < receivedCount) {
                        transferCompleteIntent.putExtra("extra_import_complete", false);
                        transferCompleteIntent.putExtra("extra_partial_success", true);
                        transferCompleteIntent.putExtra("extra_imported_cnt", importedCount);
                        transferCompleteIntent.putExtra("extra_received_cnt", receivedCount);
                    }
                    parent.startActivity(transferCompleteIntent);
                } else {
                    Intent altIntent = new Intent(parent, AlternativeStepsActivity.class);
                    altIntent.putExtra("extra_import_complete", importDone);
                    altIntent.putExtra("extra_show_screen_id", 0);
                    altIntent.putExtra("extra_show_next_steps", true);
                    // When the stored brand name equals this literal, the session state is moved
                    // to 21 before the alternative steps are shown; other brands keep their
                    // current state.
                    if (FLSPreferences.getFpBrandName(parent.getApplicationContext()).equals(
                            "Motorola")) {
                        FLSPreferences.setFpSessionState(parent.getApplicationContext(),
                                21);
                    }
                    parent.startActivity(altIntent);
                }
                parent.finish();
            }
        }

        /**
         * Opens the vCard receive screen, passing whether a transfer is already in progress, and
         * finishes this activity after cleanup.
         */
        public void launchReceiveVcardActivity(boolean clearNotification, boolean isReceiving) {
            cleanUp(clearNotification);
            FeaturePhoneTransferActivity parent = weakParent.get();
            if (parent != null) {
                Intent receiveIntent = new Intent(parent, FeaturePhoneReceiveVcardActivity.class);
                receiveIntent.putExtra("extra_receiving",
                        isReceiving);
                parent.startActivity(receiveIntent);
                parent.finish();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            FeaturePhoneTransferActivity parent = weakParent.get();
            if (parent != null) {
                FLSUtils.d(TAG, "Receive msg " + msg.what);
                switch (msg.what) {
                    case 14:
                    case 25:
                        launchReceiveVcardActivity(false, false);
                        break;
                    case 16:
                        if (parent.mService != null) {
                            launchReceiveVcardActivity(false, true);
                        } else {
                            parent.finish();
                        }
                        break;
                    case 19:
                    case 23:
                        if (parent.mService != null) {
                            launchTransferCompleteActivity(true, true, msg.arg1, msg.arg2);
                            parent.mService.cancelNotification();
                        } else {
                            parent.finish();
                        }
                        break;
                    case 12:
                        // Cleanup runs first, so the service no longer posts to this handler when
                        // it is stopped below.
                        cleanUp(true);
                        if (parent.mService != null) {
                            Intent altIntent = new Intent(parent, AlternativeStepsActivity.class);
                            altIntent.putExtra("extra_show_next_steps", false);
                            altIntent.putExtra("extra_show_screen_id",
                                    4);
                            parent.startActivity(altIntent);
                            parent.mService.stopSelf();
                        }
                        parent.finish();
                        break;
                    case 11:
                    case 17:
                    case 18:
                    case 22:
                        if (parent.mService != null) {
                            launchTransferCompleteActivity(true, false, 0, 0);
                            parent.mService.cancelNotification();
                        } else {
                            cleanUp(true);
                            parent.finish();
                        }
                        break;
                    case 100:
                        // Next step option selection changed
                        parent.mMidletState = msg.arg1;
                        // The discovery tip is visible only for option 0, the choice that makes
                        // the service listen in onNextClicked; options 1 and 2 hide it.
                        // mMidletState takes arg1, while the tip follows the adapter's own
                        // selection.
                        switch (parent.mNextStepAdapter.getSelectedPosition()) {
                            case 0:
                                parent.mBtDiscoveryTip.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                            case 2:
                                parent.mBtDiscoveryTip.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        parent.updateUI(msg.what);
                        break;
                }
            }
        }
    }

    /**
     * Handles the buttons of the other options screen.
     *
     * @param v
     */
    public void onOtherClicked(View v) {
        // Next records the analytics error that matches the selected other-option position. Both
        // buttons then mark the session failed with state 22 and finish, but only Next also
        // detaches the handler and cancels the notification through cleanUp.
        switch (v.getId()) {
            case R.id.next_other:
                switch (mNextStepOtherAdapter.getSelectedPosition()) {
                    case 0:
                        SessionAnalytics.getAnalytics(this).addOldPhoneError(
                                Error.MIDLET_INSTALL_FAIL);
                        break;
                    case 1:
                        SessionAnalytics.getAnalytics(this).addOldPhoneError(Error.MIDLET_CANT_FIND);
                        break;
                    case 2:
                        SessionAnalytics.getAnalytics(this).addOldPhoneError(
                                Error.MIDLET_CERTIFICATE_EXPIRED);
                        break;
                    case 3:
                        SessionAnalytics.getAnalytics(this).addOldPhoneError(
                                Error.MIDLET_CERTIFICATE_NOT_FOUND);
                        break;
                    case 4:
                        SessionAnalytics.getAnalytics(this).addOldPhoneError(
                                Error.MIDLET_OTHER_ERROR);
                        break;
                    default:
                        break;
                }
                // Writes 22 to preferences, and to the service when it is connected.
                updateFpState(22);
                SessionAnalytics.getAnalytics(this).setResult(MigrateAttempt.Result.RESULT_FAILED);
                mHandler.cleanUp(true);
                finish();
                break;
            case R.id.exit_other:
                updateFpState(22);
                SessionAnalytics.getAnalytics(this).setResult(MigrateAttempt.Result.RESULT_FAILED);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the service's current state, not on what the screen shows. 14 and 15 open the
     * receive screen idle, 16 opens it receiving, and 11 opens the alternative steps at screen id
     * 0. 9 advances to 10 and shows the options list, and 10 branches on the selected option. In
     * any other state, only the spinner is hidden.
     */
    @SuppressLint("NewApi") public void onNextClicked(View v) {
        // Return if service is not bound
        if (mService == null) {
            finish();
            return;
        }
        int state = mService.getCurrentState();
        FLSUtils.d(TAG, "received state is " + state);
        // Hide the progress bar
        mImageProgressBar.setVisibility(View.GONE);
        if (state == 14 || state == 15) {
            mHandler.launchReceiveVcardActivity(false, false);
        } else if (state == 16) {
            mHandler.launchReceiveVcardActivity(false, true);
        } else if (state == 11) {
            Intent altIntent = new Intent(this, AlternativeStepsActivity.class);
            altIntent.putExtra("extra_show_screen_id", 0);
            altIntent.putExtra("extra_show_next_steps", true);
            startActivity(altIntent);
            finish();
        } else if (state == 9) {
            updateFpState(10);
            updateMidletState(true);
        } else if (state == 10) {
            // Launch activity based on option selected
            mMidletState = mNextStepAdapter.getSelectedPosition();
            switch (mMidletState) {
                case 0:
                    updateFpState(14);
                    if (mService != null) {
                        mService.startListening();
                    }
                    mHandler.launchReceiveVcardActivity(false, false);
                    break;
                case 1: {
                    updateFpState(12);
                    mHandler.sendMessage(mHandler.obtainMessage(12));
                    break;
                }
                case 2:
                    FLSUtils.turnOffBt(getApplicationContext());
                    // The adapter is attached just before the flip, so the other list is filled
                    // only on this path.
                    mOtherListView.setAdapter(mNextStepOtherAdapter);
                    mViewFlipper.showNext();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps the stored session state and the running service in step; while disconnected, only
     * preferences change, and onStart later finishes the activity if the stored state is 0.
     */
    private void updateFpState(int updateState) {
        FLSPreferences.setFpSessionState(this, updateState);
        if (mService != null) {
            mService.setState(updateState);
        }

    }

    /**
     * Passes the current pause flag so VideoUtility can resume or restart, then clears it; the
     * thumbnail is kept so resetVideoView can show it again on pause.
     */
    public void onPlayClicked(View v) {
        SessionAnalytics.getAnalytics(this).addNewPhoneError(Error.VIDEO_OPEN_MIGRATE);
        VideoUtility.startVideoPlay(mMidletVideo, this, videoId, mMidletStart,
                (ImageView)findViewById(R.id.thumb_mid_play), mMidletProgress, mIsPaused);
        mIsPaused = false;
        mThmbView = (ImageView)findViewById(R.id.thumb_mid_play);
    }

    /**
     * Writes state 24 and clears the session device in preferences whether or not the service is
     * connected. When it is connected, the service also gets 24, drops its notification and this
     * handler, and is stopped before the activity finishes.
     */
    public void onCancelClicked(View v) {
        // Reset state
        FLSPreferences.setFpSessionState(getApplicationContext(), 24);
        FLSPreferences.setFpSessionDevice(getApplicationContext(), null);

        SessionAnalytics.getAnalytics(this).addNewPhoneError(Error.USER_CANCEL);
        SessionAnalytics.getAnalytics(this).setResult(MigrateAttempt.Result.RESULT_CANCELLED);
        // Cancel notification, remove handlers and stop the service
        if (mService != null) {
            mService.setState(24);
            mService.cancelNotification();
            mService.removeHandler(mHandler);
            // Messages already queued are dropped after detaching, so none can launch another
            // screen after the cancel.
            mHandler.removeCallbacksAndMessages(null);
            mService.stop();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // From the other-options list, Back returns to the main view instead of leaving the
        // activity.
        if (mViewFlipper.getDisplayedChild() == NEXT_STEP_FLIPPER_ID) {
            mViewFlipper.showPrevious();
        } else {
            super.onBackPressed();
        }
    }

}
