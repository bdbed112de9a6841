/*
 * Walks the user through a series of instruction screens held in one ViewFlipper, then moves
 * contacts onto this device either by Bluetooth or by scanning QR codes. Button presses go through
 * onClicked and Back goes through onBackPressed, and both switch the flipper child by the screen
 * id constants. Two tutorial videos are driven by onClick and the touch listener. The Bluetooth
 * option either enables the adapter and waits for mReceiver, or calls startListening directly. The
 * QR option launches a scanner, decodes each result on a worker thread in handleQRCodeEncoded and
 * reports back to the main-looper mHandler, which keeps running totals and opens
 * FeaturePhoneCompleteActivity when scanning ends.
 */
package com.motorola.migrate.featurephone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.CheckinManager;
import com.motorola.frictionless.common.analytics.Error;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Result;
import com.motorola.frictionless.common.analytics.MigrateAttempt.ResultReason;
import com.motorola.frictionless.common.analytics.MigrateScreen;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.migrate.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi" })
public class AlternativeStepsActivity extends Activity implements View.OnClickListener {
    // True on any build type other than "user". It gates only the verbose logging of raw scan
    // data, decoded JSON and meta fields in handleQRCodeEncoded.
    private static final boolean DEBUG = !"user".equals(Build.TYPE);
    protected static final String TAG = AlternativeStepsActivity.class.getSimpleName();

    /* Result */
    private static final int RESULT_CONTACTS_INSERTED = 1;
    // RESULT_CONTACTS_INSERTED through RESULT_QR_SCAN_ERROR are the msg.what codes that
    // handleQRCodeEncoded posts from its worker thread to mHandler. The handler also accepts a
    // fifth code, 100, for list selection changes.
    private static final int RESULT_ERROR = 2;
    private static final int RESULT_DUPLICATE_SCAN = 3;
    private static final int RESULT_QR_SCAN_ERROR = 4;

    // Request code passed to startActivityForResult in testQRCode; onActivityResult ignores
    // results that carry any other request code.
    private static final int REQ_CODE_SCAN_QRCODE = 1;
    // These ids are the ViewFlipper child indexes used by setDisplayedChild and getDisplayedChild.
    // Because QR_STEPS_ID is 4, showNext from NEXT_STEPS_ID (3) lands on the QR screen.
    // NEXT_STEPS_OTHER_ID (5) is only reached through setDisplayedChild.
    protected static final int ALT_STEPS_ID = 0;
    protected static final int ALT_INTRO_STEPS_ID = 1;
    protected static final int OPEN_MIGRATE_STEPS_ID = 2;
    protected static final int NEXT_STEPS_ID = 3;
    protected static final int NEXT_STEPS_OTHER_ID = 5;
    protected static final int QR_STEPS_ID = 4;
    // Retry limit for failed scans. The first five consecutive scan errors get a "continue or
    // cancel" dialog. The sixth raises mErrCount to 6, which exceeds this limit, so the final
    // error dialog is shown and the count is reset to 0.
    private static final int MAX_SCAN_RETRY = 5;

    // Holds the most recently created spinner. showProgressDialog replaces it each time, so
    // dismissProgressDialog only affects the latest one.
    private ProgressDialog mProgress = null;
    private Handler mHandler = null;
    // Expected number of items, summed from the "count" object of a scan's "meta" block. It stays
    // 0 when no meta has been seen, and the handler treats 0 as an unknown total.
    private int mTotal = 0;
    // Ensures mReceiver is registered at most once. onDestroy still calls unregister regardless of
    // this flag and catches the failure.
    private boolean mIsRegistered = false;
    private ListView mListView;
    private Drawable[] mDrawableList;
    private AdapterNextSteps mNextStepAdapter;
    private boolean mHasBt = true;
    // Last selected row of the next-steps list, written both by the next button and by message
    // 100.
    private int mMidletState = 0;
    // Running total of vCards parsed across all scans in this session, taken from msg.arg2.
    // Progress text, partial-success extras and analytics counts are built from it.
    private int mReceived = 0;
    private TextView mScrollTextView;
    // Flipper child the activity was opened on, from the "extra_show_screen_id" extra. Back on the
    // QR screen uses it to decide between returning to the next-steps screen and exiting.
    private int mShowScreenId = ALT_STEPS_ID;
    private JSONObject mMetaData = null;
    private ViewFlipper mViewFlipper = null;
    private ListView mListViewOther;
    private AdapterNextSteps mNextStepOtherAdapter;
    private TextView mBtDiscoveryTip;
    private Drawable[] mDrawableListOther;
    // When false, the open-migrate next button skips the next-steps list, sets session state 21
    // and finishes instead of advancing.
    private boolean mShowNextSteps = true;
    // Raw Base64 text of the last scan that was fully processed. An identical later scan is
    // reported as a duplicate instead of importing the same contacts again.
    private String mPrevScanResult = null;
    // Count of scan errors, raised in the handler before showErrorDialog reads it to pick the
    // retry or final dialog.
    private int mErrCount = 0;

    private VideoView mQrVideo;
    private VideoView mMidletVideo;
    private TextView mQrTextView;
    private ImageView mQrStart;
    private ImageView mMidletStart;
    // Pause flag for whichever video is current. The touch listener toggles it, it is passed into
    // startVideoPlay, and it is cleared after each start, each reset and several back navigations.
    private boolean mIsPaused = false;
    private ProgressBar mProgressMidlet ;
    private ProgressBar mProgressQr ;

    // The current video, start icon and progress bar are set by onClick to whichever of the two
    // videos was last started, so resetVideoView knows which views to restore.
    private VideoView mCurrentVideo;
    private ImageView mCurrentStart;
    private ProgressBar mCurrentProgress;
    private ImageView mThmbView;
    private BluetoothAdapter mBTAdapter;
    private Toolbar mToolbar;

    @Override
    public void onPause() {
        super.onPause();
        // Both video positions are saved before resetVideoView suspends the current player, so a
        // later start can resume where playback stopped.
        VideoUtility.saveMidletVideoState(mMidletVideo);
        VideoUtility.saveQrVideoState(mQrVideo);
        resetVideoView();
    }

    // Returns the current video's screen to its idle look: the player is suspended and hidden, the
    // thumbnail and play icon are shown, and the spinner is hidden. Each view is null-checked
    // because none of them are set until a video has been started once.
    private void resetVideoView() {
            if(mCurrentVideo!=null){
                mCurrentVideo.suspend();
                mCurrentVideo.setVisibility(View.GONE);
            }
            if(mThmbView!=null){
                mThmbView.setVisibility(View.VISIBLE);
            }
            if(mCurrentStart!=null){
                mCurrentStart.setImageResource(R.drawable.playicon);
                mCurrentStart.setVisibility(View.VISIBLE);
            }
            if(mCurrentProgress!=null){
                mCurrentProgress.setVisibility(View.GONE);
            }
            mIsPaused = false;
    }

    @Override
    public void onClick(View v) {
        // Each start icon logs an analytics event, then starts its own video with its thumbnail
        // and spinner, and records those views as current for resetVideoView.
        switch (v.getId()) {
            case R.id.start_midlet_play:
                SessionAnalytics.getAnalytics(this).addNewPhoneError(Error.VIDEO_ALT_OPEN_MIGRATE);
                // The pause flag is handed to startVideoPlay before being cleared, so the call
                // sees whether the user had paused the video.
                VideoUtility.startVideoPlay(mMidletVideo,this,"video_2", mMidletStart,(ImageView)findViewById(R.id.thumb_mid_play),mProgressMidlet,mIsPaused);
                mIsPaused = false;
                mCurrentVideo = mMidletVideo;
                mCurrentStart = mMidletStart;
                mCurrentProgress = mProgressMidlet;
                // The thumbnail is looked up on every click rather than cached, and is stored so
                // resetVideoView can make it visible again.
                mThmbView =(ImageView)findViewById(R.id.thumb_mid_play);
                break;

            case R.id.start_qr_play:
                SessionAnalytics.getAnalytics(this).addNewPhoneError(Error.VIDEO_ALT_QR);
                VideoUtility.startVideoPlay(mQrVideo, this, "video_4",mQrStart,(ImageView)findViewById(R.id.thumb_qr_play),mProgressQr,mIsPaused);
                mIsPaused = false;
                mCurrentVideo = mQrVideo;
                mCurrentStart = mQrStart;
                mThmbView =(ImageView)findViewById(R.id.thumb_qr_play);
                mCurrentProgress = mProgressQr;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLSUtils.d(TAG, "onCreate");

        setContentView(R.layout.activity_feature_alt_steps);

        // mToolbar is only assigned on L-compatible devices, so every later setTitle call sits
        // behind the same isAndroidLCompatible check.
        if (FLSUtils.isAndroidLCompatible()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mToolbar.setTitle(R.string.alternative_step_title);
        }

        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        mScrollTextView = (TextView) findViewById(R.id.alt_header);
        mBtDiscoveryTip = (TextView)findViewById(R.id.midlet_bt_discovery_tip);

        mQrTextView = (TextView) findViewById(R.id.text3);
        mQrTextView.setMovementMethod(new ScrollingMovementMethod());

        mQrVideo = (VideoView)findViewById(R.id.qr_video_player);
        mMidletVideo = (VideoView)findViewById(R.id.midlet_video_player);
        mQrStart = (ImageView)findViewById(R.id.start_qr_play);
        mMidletStart = (ImageView)findViewById(R.id.start_midlet_play);
        mProgressMidlet = (ProgressBar)findViewById(R.id.progressBarmidlet);
        mProgressQr = (ProgressBar)findViewById(R.id.qr_progressBar);


        mQrStart.setOnClickListener(this);
        mMidletStart.setOnClickListener(this);

        mQrVideo.setOnTouchListener(onTouchListener);
        mMidletVideo.setOnTouchListener(onTouchListener);

        // Bound to the main looper so that results posted from the scan-decoding thread can update
        // dialogs and start activities on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                FLSUtils.d(TAG, "handleMessage(" + msg.what + ")");
                switch (msg.what) {
                    case RESULT_CONTACTS_INSERTED: {
                        FLSUtils.d(TAG, "----> finished inserting contacts! show dialog...");
                        dismissProgressDialog();
                        // arg1 carries the scan's "more" value and arg2 carries the number of
                        // vCards parsed from that scan. Only a "more" value of exactly 1 keeps the
                        // scan loop going.
                        int more = msg.arg1;
                        mReceived += msg.arg2;
                        if (more == 1) {
                            // With no meta total known, the progress text shows only the received
                            // count. Otherwise it shows received against total, for example 40 of
                            // 120.
                            if (mTotal == 0) {
                                showConfirmDialog(getString(R.string.qr_total_read_other,
                                        mReceived));
                            } else {
                                showConfirmDialog(getString(R.string.qr_total_read,
                                        mReceived, mTotal));
                            }
                        } else {
                            // done... get out of the app
                            try {
                            FLSUtils.d(TAG, "MSG_VCARD_IMPORT_DONE");
                            SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).markNONBTAttemptEnd();
                            SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).addDataCount(mReceived, DataType.CONTACTS);
                            // The result reason depends on the stored session state: 12 and 21
                            // each map to their own QR reason, and any other value sets no reason
                            // before success is recorded.
                            if (FLSPreferences.getFpSessionState(AlternativeStepsActivity.this) == 12) {
                                SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResultReason(ResultReason.REASON_MIDLET_QR);
                            } else if (FLSPreferences.getFpSessionState(AlternativeStepsActivity.this) == 21) {
                                SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResultReason(ResultReason.REASON_ALTERNATE_QR);
                            }
                            SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_SUCCESS);
                            FLSPreferences.setFpSessionState(getApplicationContext(), 23);
                            // Worked example: meta count {"a":70,"b":50} gives mTotal 120. Scans
                            // parsing 60 and then 60 cards give mReceived 120, which equals the
                            // total, so the plain completion screen opens. Parsing 110 cards, or
                            // any count when mTotal is 0, takes the partial-success path with both
                            // counts.
                            if (mReceived != mTotal) {
                                Intent intent = new Intent(AlternativeStepsActivity.this, FeaturePhoneCompleteActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("extra_import_complete", false);
                                intent.putExtra("extra_partial_success", true);
                                intent.putExtra("extra_imported_cnt", mReceived);
                                intent.putExtra("extra_received_cnt", mTotal);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(AlternativeStepsActivity.this, FeaturePhoneCompleteActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                            }catch(Exception e) {
                                FLSUtils.e(TAG, "Exception starting complete activity! e=["+e.getMessage()+"]");
                            }
                        }
                        break;
                    }

                    case RESULT_ERROR: {
                        FLSUtils.d(TAG, "----> Error!!!");
                        dismissProgressDialog();
                        // A fatal scan error ends the session: Bluetooth is turned off, session
                        // state 22 is stored and the saved device is cleared before the completion
                        // screen opens.
                        FLSUtils.turnOffBt(getApplicationContext());
                        FLSPreferences.setFpSessionState(getApplicationContext(), 22);
                        SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).markNONBTAttemptEnd();
                        FLSPreferences.setFpSessionDevice(getApplicationContext(), null);
                        try {
                            Intent intent = new Intent(AlternativeStepsActivity.this, FeaturePhoneCompleteActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("extra_import_complete", false);
                            // If nothing was received, the session is recorded as failed and
                            // flagged as the alternative method. If some contacts arrived, it is
                            // reported as a partial success with the counts, and analytics records
                            // success.
                            if (mReceived == 0) {
                                intent.putExtra("extra_is_alt_method", true);
                                SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_FAILED);
                            } else {
                                intent.putExtra("extra_partial_success", true);
                                intent.putExtra("extra_imported_cnt", mReceived);
                                intent.putExtra("extra_received_cnt", mTotal);
                                SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).addDataCount(mReceived, DataType.CONTACTS);
                                SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_SUCCESS);
                            }
                            startActivity(intent);
                            finish();
                        }catch(Exception e) {
                            FLSUtils.e(TAG, "Exception starting complete activity! e=["+e.getMessage()+"]");
                        }
                        break;
                    }

                    case RESULT_DUPLICATE_SCAN: {
                        // obj holds the localized duplicate message. showDuplicateScanDialog
                        // compares it with the duplicate_scan string to choose its positive
                        // button.
                        String machineMsg = (String)msg.obj;
                        FLSUtils.d(TAG, "----> Duplicate Scan!!!");
                        dismissProgressDialog();
                        showDuplicateScanDialog(machineMsg);
                        break;
                    }

                    case RESULT_QR_SCAN_ERROR: {
                        // The increment happens before showErrorDialog, so the dialog sees the
                        // updated count.
                        mErrCount++;
                        dismissProgressDialog();
                        SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).addNewPhoneError(Error.QR_SCAN_ERROR);
                        showErrorDialog();
                        break;
                    }

                    // selection changed in the next steps list
                    case 100: {
                        FLSUtils.d(TAG, "set migrate mode " + msg.arg1);
                        // The next-steps adapter is given this handler and code 100 is treated as
                        // a selection change. The Bluetooth discovery tip shows only when the
                        // adapter's selected position is 0, hides for 1 and 2, and is left
                        // unchanged for any other position.
                        mMidletState = msg.arg1;
                        switch (mNextStepAdapter.getSelectedPosition()) {
                        case 0:
                             mBtDiscoveryTip.setVisibility(View.VISIBLE);
                             break;
                        case 1:
                        case 2:
                            mBtDiscoveryTip.setVisibility(View.GONE);
                            break;
                        }
                        break;
                    }

                }
            }
        };

        // A missing "extra_bt" extra counts as Bluetooth being available. The brand-name check
        // then picks a dedicated header and body text for one brand, or the general Bluetooth body
        // text otherwise.
        mHasBt = getIntent().getBooleanExtra("extra_bt", true);
        if (mHasBt) {
            if(FLSPreferences.getFpBrandName(getApplicationContext()).equals("Motorola")) {
                if (FLSUtils.isAndroidLCompatible()) {
                    mToolbar.setTitle(R.string.alternative_motorola_header);
                }
                TextView text = (TextView) findViewById(R.id.alt_title);
                text.setText(getString(R.string.alternative_motorola_header));
                mScrollTextView.setText(getString(R.string.alternative_motorola_body));
            } else {
                mScrollTextView.setText(getString(R.string.alternative_step_bt_body,
                        getString(R.string.alternative_step_body_bt)));
            }
        } else {
            mScrollTextView.setText(getString(R.string.alternative_step_nobt_body,
                    getString(R.string.alternative_step_body_no_bt)));
        }
        // Turns the get-migrate text inside the header into a link drawn in link_color. The intro
        // and open-migrate screens add similar links when they are shown.
        FLSUtils.addLink(mScrollTextView, getString(R.string.get_migrate_url),
                "http://www.vendor.example/getmigrate", getResources().getColor(R.color.link_color));

        mDrawableList = new Drawable[] {
                getResources().getDrawable(R.drawable.list_icon),
                getResources().getDrawable(R.drawable.icon_qr),
                getResources().getDrawable(R.drawable.dontknow_icon)
        };

        mDrawableListOther = new Drawable[] {
               getResources().getDrawable(R.drawable.ic_migrate_alert),
               getResources().getDrawable(R.drawable.ic_migrate_unknown),
               getResources().getDrawable(R.drawable.list_icon),
               getResources().getDrawable(R.drawable.ic_migrate_certificatenotfound),
               getResources().getDrawable(R.drawable.dontknow_icon)
       };
        // The second adapter is built here but only attached to mListViewOther when the user picks
        // the third option on the next-steps screen. Both adapters share mHandler.
        mNextStepOtherAdapter = new AdapterNextSteps(
        this, getResources().getStringArray(R.array.midlet_options_other_list), mDrawableListOther, mHandler);
       mNextStepAdapter = new AdapterNextSteps(
                this, getResources().getStringArray(R.array.midlet_options_list), mDrawableList, mHandler);
        mListView = (ListView)findViewById(R.id.midlet_option_id);
        mListView.setAdapter(mNextStepAdapter);
        mListViewOther = (ListView)findViewById(R.id.midlet_option_id2);

        mViewFlipper = (ViewFlipper) findViewById(R.id.alt_viewflipper);

        // This extra picks both the entry analytics and the checked-in screen (QR or alternative
        // steps). Later it decides whether the open-migrate next button continues in this
        // activity.
        mShowNextSteps = getIntent().getBooleanExtra("extra_show_next_steps", true);
        if(!mShowNextSteps) {
            SessionAnalytics.getAnalytics(this).addNewPhoneError(
                    Error.SCREEN_QR);
            CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.QR);
        } else {
            SessionAnalytics.getAnalytics(this).addNewPhoneError(
                    Error.SCREEN_ALT);
            CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.ALT_STEPS);
        }

        // Opens directly on the requested flipper child. When that child is the QR screen, the
        // toolbar gets the QR title on L-compatible devices.
        mShowScreenId = getIntent().getIntExtra("extra_show_screen_id", ALT_STEPS_ID);
        if(mShowScreenId == QR_STEPS_ID && FLSUtils.isAndroidLCompatible())
            mToolbar.setTitle(R.string.getting_started_title_qr_scanning);
        mViewFlipper.setDisplayedChild(mShowScreenId);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FLSUtils.d(TAG, "onNewIntent");
        // Only replaces the stored intent. The extras read in onCreate are not read again, so a
        // new intent does not change the screen shown.
        setIntent(intent);
    }

    // Dispatches button presses by view id for every flipper screen. Each case updates the toolbar
    // title, focus, analytics screen check-in and session state for the screen it moves to.
    public void onClicked(View view) {
        switch (view.getId()) {

            case R.id.alt_exit:
            	exitApp(getApplicationContext(), Error.USER_CANCEL_ALT_SCREEN);
            	break;

            case R.id.alt_next:
            	// Moves from the first screen (0) to the intro screen (1). The intro body gets its
            	// link only at this point.
            	mViewFlipper.showNext();
                if (FLSUtils.isAndroidLCompatible()) mToolbar.setTitle(R.string.alt_intro_sub_title);
                CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.ALT_INTRO);
                TextView text = (TextView) findViewById(R.id.alt_intro_body);
                FLSUtils.addLink(text, getString(R.string.get_migrate_url),
                        "http://www.vendor.example/getmigrate", getResources().getColor(R.color.link_color));
            	break;

            case R.id.alt_intro_exit:
            	exitApp(getApplicationContext(), Error.USER_CANCEL_ALT_INTRO_SCREEN);
            	break;

            case R.id.alt_intro_next:
                // Going from intro to open-migrate, focus is requested on a description or a title
                // depending on the platform, then the flipper advances and the midlet video is
                // prepared for playback.
                if (FLSUtils.isAndroidLCompatible()) mToolbar.setTitle(R.string.step_title_3);
                CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.OPEN_MIGRATE);
                if (FLSUtils.isAndroidLCompatible()) {
                    requestFocus(findViewById(R.id.open_migrate_desc));
                } else {
                    requestFocus(findViewById(R.id.open_migrate_title));
                }
            	mViewFlipper.showNext();

                SessionAnalytics.getAnalytics(this).addNewPhoneError(
                        Error.SCREEN_OPEN_MIGRATE);
                VideoUtility.makeVideoVisible(mMidletVideo, mMidletStart, mProgressMidlet,(ImageView)findViewById(R.id.thumb_mid_play), getApplicationContext(),4);
                text = (TextView) findViewById(R.id.open_migrate_desc);
                FLSUtils.addLink(text, getString(R.string.learn_more),
                        "http://www.vendor.example/getmigrate", getResources().getColor(R.color.link_color));
            	break;

            case R.id.open_migrate_next:
                // With next steps enabled, the midlet video position is saved and the player
                // hidden before advancing to the next-steps list. Otherwise the activity finishes
                // right after storing session state 21.
                if(mShowNextSteps) {
                    SessionAnalytics.getAnalytics(this).addNewPhoneError(
                            Error.SCREEN_NEXT_STEPS);

                    FLSPreferences.setFpSessionState(getApplicationContext(), 10);
                    VideoUtility.saveMidletVideoState(mMidletVideo);
                    mMidletVideo.setVisibility(View.INVISIBLE);
                    mViewFlipper.showNext();
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.step_title_4);
                        requestFocus(findViewById(R.id.midlet_description));
                    } else {
                        requestFocus(findViewById(R.id.transfer_status_title));
                    }
                    CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.NEXT_STEP1);
                } else {
                    SessionAnalytics.getAnalytics(this).addNewPhoneError(
                            Error.SCREEN_QR);
                    FLSPreferences.setFpSessionState(getApplicationContext(), 21);
                    mViewFlipper.setDisplayedChild(QR_STEPS_ID);
                    finish();
                }
            	break;

            case R.id.open_migrate_exit:
            	exitApp(getApplicationContext(), Error.USER_CANCEL_ALT_OPEN_MIGRATE_SCREEN);
            	break;

            case R.id.next_id:
            case R.id.exit:
            	// The next and exit buttons share one case and are told apart by view id.
            	if (view.getId() == R.id.exit) { // exit
            	    exitApp(getApplicationContext(), Error.USER_CANCEL_ALT_NEXT_STEP);
                } else { // next
                    // check selected item
                    mMidletState = mNextStepAdapter.getSelectedPosition();
                    FLSUtils.d(TAG, "selected position " + mMidletState);
                    switch (mMidletState) {
                        case 0:
                            updateFpState(25);
                            // Bluetooth option: if an adapter exists but is off, the state
                            // receiver is registered once, the adapter is enabled and the fact is
                            // stored, and mReceiver calls startListening when the adapter reports
                            // STATE_ON. If the adapter is already on, or there is no adapter at
                            // all, listening starts immediately.
                            if (mBTAdapter != null && !mBTAdapter.isEnabled()) {
                                if (!mIsRegistered) {
                                    mIsRegistered = true;
                                    registerReceiver(mReceiver,
                                            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                                }
                                mBTAdapter.enable();
                                FLSPreferences.setFpBtTurnedOn(getApplicationContext(), true);
                            } else {
                                startListening();
                            }
                            break;

                        case 1:
                            // QR option: session state 21 is stored, the QR video is prepared, and
                            // showNext moves from child 3 to child 4, the QR screen.
                            SessionAnalytics.getAnalytics(this).addNewPhoneError(
                                    Error.SCREEN_QR);
                            CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.QR);
                            updateFpState(21);
                            VideoUtility.makeVideoVisible(mQrVideo, mQrStart, mProgressQr,(ImageView)findViewById(R.id.thumb_qr_play), getApplicationContext(),5);
                            mViewFlipper.showNext();

                            if (FLSUtils.isAndroidLCompatible()) {
                                mToolbar.setTitle(R.string.getting_started_title_qr_scanning);
                                requestFocus(findViewById(R.id.text3));
                            } else requestFocus(findViewById(R.id.text1));
                            break;

                            case 2:
                                // "Other" option: Bluetooth is turned off, a failure is logged,
                                // and the second list is attached before jumping to child 5.
                                FLSUtils.turnOffBt(getApplicationContext());
                                SessionAnalytics.getAnalytics(this).addNewPhoneError(
                                        Error.ALT_MIDLET_FAIL);
                                mListViewOther.setAdapter(mNextStepOtherAdapter);
                                mViewFlipper.setDisplayedChild(NEXT_STEPS_OTHER_ID);
                                if (FLSUtils.isAndroidLCompatible()) mToolbar.setTitle(R.string.step_title_5);
                                CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.NEXT_STEP2);
                                break;
                    }
                }
            	break;

            case R.id.exit_btn:
                // Cancels from the QR screen with the same steps as exitApp, but records
                // USER_CANCEL_QR.
                FLSUtils.turnOffBt(getApplicationContext());
                FLSPreferences.setFpSessionState(this, 24);
                FLSPreferences.setFpSessionDevice(getApplicationContext(), null);
                SessionAnalytics.getAnalytics(this).addNewPhoneError(
                        Error.USER_CANCEL_QR);
                SessionAnalytics.getAnalytics(this).setResult(Result.RESULT_CANCELLED);
                finish();
            	break;

            case R.id.next:
            	// Starts the first scan. Later scans are started from the continue buttons in the
            	// result dialogs.
            	testQRCode();
            	break;

            case R.id.exit2:
                // Leaving from the "other" screen through exit2 records failure with session state
                // 22 and logs no specific cause.
                updateFpState(22);
                SessionAnalytics.getAnalytics(this).setResult(Result.RESULT_FAILED);
                finish();
                break;

            case R.id.next_id2:
               //check selected item
                FLSUtils.d(TAG, "selected position " + mNextStepOtherAdapter.getSelectedPosition());

                // Positions 0 to 4 map to five old-phone error codes. Any other position records
                // no error code, but the session is still marked failed below.
                switch (mNextStepOtherAdapter.getSelectedPosition()) {

                    case 0:
                        SessionAnalytics.getAnalytics(this).addOldPhoneError(
                                Error.MIDLET_INSTALL_FAIL);
                        break;

                    case 1:
                        SessionAnalytics.getAnalytics(this).addOldPhoneError(
                                Error.MIDLET_CANT_FIND);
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
                }
               updateFpState(22);
               SessionAnalytics.getAnalytics(this).setResult(Result.RESULT_FAILED);
               finish();
                break;
        }
    }

    // Null-tolerant focus helper, because the view ids it is given differ between platform
    // layouts.
    private void requestFocus(View view) {
        if (view != null) {
            view.requestFocus();
        }
    }
    // Shared cancel path: turns Bluetooth off, stores session state 24, clears the saved device,
    // records the given error and a cancelled result, then finishes.
    private void exitApp(Context context, Error error) {
        FLSUtils.turnOffBt(context);
        FLSPreferences.setFpSessionState(context, 24);
        FLSPreferences.setFpSessionDevice(context, null);
        SessionAnalytics.getAnalytics(this).addNewPhoneError(
                error);
        SessionAnalytics.getAnalytics(this).setResult(Result.RESULT_CANCELLED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Without a flipper, Back falls through to the default behaviour. Otherwise each screen
        // steps back one level, and the first screen cancels the session.
        if (mViewFlipper==null)
            super.onBackPressed();
        else {
            FLSUtils.d(TAG, "onBackPress");
            switch (mViewFlipper.getDisplayedChild()) {
                case ALT_STEPS_ID:
                    exitApp(getApplicationContext(), Error.USER_CANCEL);
                    break;
                case ALT_INTRO_STEPS_ID:
                   mViewFlipper.showPrevious();
                   if (FLSUtils.isAndroidLCompatible()) mToolbar.setTitle(R.string.alternative_step_title);
                   break;

                case OPEN_MIGRATE_STEPS_ID:
                    // Leaving the open-migrate screen saves the midlet video position and hides
                    // the player before going back to the intro.
                    mIsPaused = false;
                    VideoUtility.saveMidletVideoState(mMidletVideo);
                    mMidletVideo.setVisibility(View.INVISIBLE);
                    mViewFlipper.showPrevious();
                    if (FLSUtils.isAndroidLCompatible()) mToolbar.setTitle(R.string.alt_intro_sub_title);
                    break;

                case NEXT_STEPS_ID:
                    mIsPaused = false;
                    mViewFlipper.showPrevious();
                    // Coming back to open-migrate from next steps makes the midlet video visible
                    // again, mirroring what the intro next button does.
                    VideoUtility.makeVideoVisible(mMidletVideo, mMidletStart, mProgressMidlet,(ImageView)findViewById(R.id.thumb_mid_play),getApplicationContext(),4);
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.step_title_3);
                        requestFocus(findViewById(R.id.open_migrate_desc));
                    } else requestFocus(findViewById(R.id.open_migrate_title));
                    break;

                case QR_STEPS_ID:
                    // If the activity was opened on the first screen, the user reached QR through
                    // the list, so Back returns to the next-steps screen (3) after saving and
                    // hiding the QR video. If it was opened directly on QR, Back cancels the
                    // session.
                    if (mShowScreenId==ALT_STEPS_ID ) {
                        mIsPaused = false;
                        mViewFlipper.setDisplayedChild(NEXT_STEPS_ID);
                        VideoUtility.saveQrVideoState(mQrVideo);
                        mQrVideo.setVisibility(View.INVISIBLE);
                        if (FLSUtils.isAndroidLCompatible()) {
                            mToolbar.setTitle(R.string.step_title_4);
                            requestFocus(findViewById(R.id.midlet_description));
                        } else requestFocus(findViewById(R.id.transfer_status_title));
                    } else {
                        exitApp(getApplicationContext(), Error.USER_CANCEL_QR);
                    }
                    break;

                case NEXT_STEPS_OTHER_ID:
                    mViewFlipper.setDisplayedChild(NEXT_STEPS_ID);
                    if (FLSUtils.isAndroidLCompatible()) mToolbar.setTitle(R.string.step_title_4);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        FLSUtils.d(TAG, "ON DESTROY");
        // The receiver is unregistered whether or not it was ever registered. The
        // IllegalArgumentException thrown for an unregistered receiver is caught and logged.
        mIsRegistered = false;
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            FLSUtils.e(TAG, "receiver not registered");
        }
        super.onDestroy();
        // Any progress dialog still showing is dismissed so it does not outlive the activity
        // window.
        dismissProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        FLSUtils.d(TAG, "onActivityResult("+requestCode+", "+resultCode+")");
        // A successful scan shows the spinner, then decodes on a new thread because decompressing,
        // parsing and inserting contacts can take a while. The handler dismisses the spinner when
        // the result message arrives.
        if (requestCode == REQ_CODE_SCAN_QRCODE) {
            if (resultCode == RESULT_OK) {
                showProgressDialog(getString(R.string.process_contacts));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleQRCodeEncoded(data);
                    }
                }).start();
            } else if (resultCode == RESULT_CANCELED) {
                FLSUtils.d(TAG, "----> got result cancel QRCode:");
                dismissProgressDialog();
            }
        } // if (requestCode == REQ_CODE_SCAN_QRCODE)
    }

    private void showProgressDialog(String msg) {
        FLSUtils.d(TAG, "showProgressDialog("+msg+")");
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(msg);
        mProgress.show();
    }

    private void dismissProgressDialog() {
        FLSUtils.d(TAG, "dismissProgressDialog()");
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    // Runs on a worker thread. It Base64-decodes and decompresses the scan text, parses it as
    // JSON, drops duplicate scans, reads the optional "more", "err" and "meta" keys, and treats
    // every remaining key as a string of vCards to parse and insert. All outcomes go back to the
    // UI thread as mHandler messages.
    private void handleQRCodeEncoded(Intent data) {
        FLSUtils.d(TAG, "handleQRCodeEncoded()");
        try {
            String s = data.getStringExtra("SCAN_RESULT");
            if (DEBUG) {
                FLSUtils.v(TAG, "--------> result format=[" + data.getStringExtra("SCAN_RESULT_FORMAT") + "]");
                FLSUtils.v(TAG, "--------> qrcode data=[" + s + "]");
                FLSUtils.v(TAG, "--------> qrcode data len=[" + s.length() + "]");
            }

            byte[] bytes = null;
            // decode string back to bytes
            bytes = Base64.decode(s, Base64.DEFAULT);

            // decompress
            String result = FLSUtils.decompress(bytes);
            if (DEBUG) {
                FLSUtils.v(TAG, "--------> qrcode result=[" + result + "]");
                FLSUtils.v(TAG, "--------> qrcode result len=[" + result.length() + "]");
            }
            JSONObject jresult = null;
            String resultStr = result;
            /**
             * If the string ends with "\"\"}", the trailing run of quotes up to the
             * last 'D' is cut off and the string is closed again with "\"}".
             */
            if (resultStr.endsWith("\"\"}")) {
                char c, c2, c3;
                c2 = "\"".charAt(0);
                c3 = "D".charAt(0);
                int idx = 0;
                char[] carray = resultStr.toCharArray();
                // Scans backward from the end, counting every quote character until it meets a
                // 'D', then deletes that count plus one characters and appends a quote and brace.
                // Example: {"k":"xD""} (11 chars) counts 2 quotes, deletes from index 8, and
                // becomes {"k":"xD"}.
                for (int i = result.length() - 1; i >= 0; i--) {
                    c = carray[i];
                    if (c == c2) {
                        idx++;
                    } else if (c == c3) {
                        break; // get out of here
                    }
                }
                StringBuffer sb = new StringBuffer();
                sb.append(result);
                resultStr = sb.delete(result.length() - idx - 1, result.length()).append("\"}").toString();
            }
            // A string that is not valid JSON throws JSONException here, which is caught below and
            // posted as RESULT_QR_SCAN_ERROR.
            jresult = new JSONObject(resultStr);

            if (DEBUG) {
                FLSUtils.v(TAG, "--------> qrcode result key len=[" + result.length() + "]");
            }

            // "more" is removed from the object so the vCard loop below does not treat it as a
            // data key. A missing or non-numeric value leaves more at 0.
            int more = 0;
            if (jresult.has("more")) {
                FLSUtils.d(TAG, "--------> got more!");
                more = jresult.optInt("more", 0);
                jresult.remove("more");
                // A duplicate is detected by comparing the raw scan text with the last fully
                // processed scan. The message differs depending on whether the code belonged to a
                // multi-part series, and that message controls the dialog's buttons.
                if (mPrevScanResult != null && mPrevScanResult.equals(s)) {
                    Message msg = mHandler.obtainMessage(RESULT_DUPLICATE_SCAN, getString(R.string.duplicate_scan));
                    msg.sendToTarget();
                    return;
                }
            } else {
                 if (mPrevScanResult != null && mPrevScanResult.equals(s)) {

                    Message msg = mHandler.obtainMessage(RESULT_DUPLICATE_SCAN, getString(R.string.duplicate_scan_one_qr));
                    msg.sendToTarget();
                    return;
                }
            }

            if (jresult.has("err")) {
                // The RESULT_ERROR path needs both no further parts and more than MAX_SCAN_RETRY
                // prior errors. Every other "err" payload becomes a retryable scan error. In both
                // cases the Integer more is passed as obj, which the handler does not read.
                if (more == 0 && mErrCount > MAX_SCAN_RETRY) {
                    Message msg = mHandler.obtainMessage(RESULT_ERROR, more);
                    msg.sendToTarget();
                } else {
                    Message msg = mHandler.obtainMessage(RESULT_QR_SCAN_ERROR, more);
                    msg.sendToTarget();
                }
            } else {
                if (jresult.has("meta")) {
                    // The total is reset and rebuilt from scratch each time a scan carries meta,
                    // so a later meta block replaces earlier totals instead of adding to them.
                    mTotal = 0;
                    mMetaData = jresult.optJSONObject("meta");
                    jresult.remove("meta");
                    if (mMetaData != null) {
                        if (DEBUG) {
                            FLSUtils.v(TAG, "--------> got meta data [" + mMetaData + "]!");
                            FLSUtils.v(TAG, "------------> screen width=[" + mMetaData.optInt("w", 0) + "]");
                            FLSUtils.v(TAG, "------------> screen height=[" + mMetaData.optInt("h", 0) + "]");
                        }
                        // getString throws JSONException when "dev" is missing, which ends
                        // processing of this scan as a scan error before any contacts are
                        // inserted.
                        String modelName = mMetaData.getString("dev");
                        if (modelName != null) {
                            if (DEBUG) FLSUtils.v(TAG, "------------> model name "+modelName+"]");
                            SessionAnalytics.getAnalytics(this).setFpModelName(modelName);
                        }

                        JSONObject cnt = mMetaData.optJSONObject("count");
                        if (cnt != null) {
                            Iterator<String> pimlist;
                            if (DEBUG) FLSUtils.v(TAG, "------------> PIMList=["+cnt.length()+"]");
                            pimlist = cnt.keys();
                            String k;
                            if (pimlist != null) {
                                while (pimlist.hasNext()) {
                                    k = pimlist.next();
                                    if (DEBUG) FLSUtils.v(TAG, "----------------> "+k+" total=["+cnt.optInt(k,0)+"]");
                                    // Every value in "count" is summed. For example {"c":80,"x":5}
                                    // gives mTotal 85, and non-numeric entries add 0.
                                    mTotal += cnt.optInt(k, 0);
                                }
                            }
                        }
                        FLSUtils.d(TAG, "------------> total count=[" + mTotal + "]");
                    }
                }

                Iterator<String> keys;
                String k;
                StringBuffer sb = new StringBuffer();
                sb.append("Inserted:\n");
                int received = 0;
                // After "more" and "meta" have been removed, every remaining key is expected to
                // hold vCard text. A key whose value is not a string would throw JSONException
                // partway through the loop.
                for (keys = jresult.keys(); keys.hasNext();) {
                    k = keys.next();
                    if (DEBUG) FLSUtils.v(TAG, "--------> got result key=["+k+"]");
                    sb.append("  ").append(k);
                    String rstring = jresult.getString(k);
                    if (DEBUG) FLSUtils.v(TAG, "------------> vcard result=["+rstring+"]");
                    VCardParser vCardParser = new VCardParser();
                    List<VCard> vcList = vCardParser.parserVCard(rstring);
                    // received counts parsed vCards, not the value returned by insertContacts. The
                    // insert count only appears in the summary text sent as obj, which the handler
                    // does not display.
                    received = received + vcList.size();
                    int count = vCardParser.insertContacts(vcList,
                            getApplicationContext());
                    sb.append(" : ").append(count).append("\n");
                }

                Message msg = mHandler.obtainMessage(RESULT_CONTACTS_INSERTED, more, received, sb.toString());
                msg.sendToTarget();
                // The scan is remembered only after its contacts were inserted and the result was
                // posted, so a scan that failed to decode can be retried with the same code.
                mPrevScanResult = s;
            }
        } catch (JSONException e) {
            FLSUtils.e(TAG, "JSONException reading qrcode data! e=["+e+"]");
            Message msg = mHandler.obtainMessage(RESULT_QR_SCAN_ERROR, e.getMessage());
            msg.sendToTarget();
        } catch (IOException e) {
            FLSUtils.e(TAG, "IOException reading qrcode data! e=["+e+"]");
            Message msg = mHandler.obtainMessage(RESULT_QR_SCAN_ERROR, e.getMessage());
            msg.sendToTarget();
        } catch (IllegalArgumentException e) {
            FLSUtils.e(TAG, "IllegalArgumentException reading qrcode data! e=["+e+"]");
            Message msg = mHandler.obtainMessage(RESULT_QR_SCAN_ERROR, e.getMessage());
            msg.sendToTarget();
        }
    }

    // Launches the scanner's capture activity by explicit component inside this package and waits
    // for a REQ_CODE_SCAN_QRCODE result. A failed launch is only logged and leaves the user on the
    // current screen.
    private void testQRCode() {
        FLSUtils.d(TAG, "testQRCode()");
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
              intent.setComponent(new ComponentName("com.motorola.migrate",
                      "com.google.zxing.client.android.CaptureActivity"));
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE, PRODUCT_MODE");
            intent.putExtra("PROMPT_MESSAGE", getString(R.string.qr_scan_title_placeholder));
            startActivityForResult(intent, REQ_CODE_SCAN_QRCODE);
        } catch(Exception e) {
        	FLSUtils.e(TAG, "Exception starting zxing activity! e=["+e.getMessage()+"]");
        }
    }

    // Taps on a playing video toggle pause. The tap is handled only while that video's spinner is
    // INVISIBLE, and every ACTION_DOWN is consumed by returning true even when nothing was
    // toggled.
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                switch(v.getId()) {
                case R.id.midlet_video_player:
                    if(mProgressMidlet.getVisibility() == View.INVISIBLE) {
                        VideoUtility.pauseVideo((VideoView)v, mMidletStart);
                        mIsPaused = mIsPaused ? false : true;
                    }
                    break;
                case R.id.qr_video_player:
                    if(mProgressQr.getVisibility() == View.INVISIBLE) {
                        VideoUtility.pauseVideo((VideoView)v, mQrStart);
                        mIsPaused = mIsPaused ? false : true;
                    }
                    break;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Stores the feature phone session state.
     */
    private void updateFpState(int fpState) {
        FLSPreferences.setFpSessionState(this, fpState);
    }

    // Shown between parts of a multi-code scan. Continue launches the next scan. Cancel ends the
    // session as a user cancellation, even though earlier parts have already been inserted.
    private Dialog showConfirmDialog(String machineMsg) {
        FLSUtils.d(TAG, "showConfirmDialog("+machineMsg+")");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.progress)
              .setMessage(machineMsg)
              .setCancelable(false)
              .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      testQRCode();
                  }
              })
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      FLSUtils.turnOffBt(getApplicationContext());
                      FLSPreferences.setFpSessionState(getApplicationContext(), 24);
                      FLSPreferences.setFpSessionDevice(getApplicationContext(), null);
                      SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).addNewPhoneError(
                              Error.USER_CANCEL_QR);
                      SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_CANCELLED);
                      AlternativeStepsActivity.this.finish();
                  }
              });
        Dialog alert = builder.create();
        alert.show();
        return alert;
    }

    private Dialog showDuplicateScanDialog(String machineMsg) {
        FLSUtils.d(TAG, "showDuplicateScanDialog("+machineMsg+")");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setMessage(machineMsg).setCancelable(false);
        // The button depends on the message text: a multi-part duplicate offers continue to
        // rescan, and a single-code duplicate offers OK, which just finishes the activity.
        if (machineMsg.equals(getString(R.string.duplicate_scan))) {
            builder.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      testQRCode();
                  }
              });
        } else {
              builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      finish();
                  }
              });
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel reports partial success with the counts when any contacts were received.
                // Otherwise it records a user cancellation, stores session state 24 and clears the
                // saved device.
                if (mReceived > 0) {
                    Intent intent = new Intent(AlternativeStepsActivity.this, FeaturePhoneCompleteActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("extra_import_complete", false);
                    intent.putExtra("extra_partial_success", true);
                    intent.putExtra("extra_imported_cnt", mReceived);
                    intent.putExtra("extra_received_cnt", mTotal);
                    SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).addDataCount(mReceived, DataType.CONTACTS);
                    SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_SUCCESS);
                    startActivity(intent);
                } else {
                    FLSPreferences.setFpSessionState(getApplicationContext(), 24);
                    FLSPreferences.setFpSessionDevice(getApplicationContext(), null);
                    SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).addNewPhoneError(
                            Error.USER_CANCEL_QR);
                    SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_CANCELLED);
                }
                AlternativeStepsActivity.this.finish();
            }
        });
        Dialog alert = builder.create();
        alert.show();
        return alert;
    }

    private Dialog showErrorDialog() {
        FLSUtils.d(TAG, "showErrorDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.qr_scan_error)
              .setCancelable(false);
        // Up to MAX_SCAN_RETRY errors offer a rescan, or a cancel that keeps partial results.
        // After that the final dialog's OK records failure with session state 22.
        if(mErrCount <= MAX_SCAN_RETRY) {
            builder.setMessage(R.string.qr_scan_error_msg_initial)
                .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        testQRCode();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mReceived > 0) {
                            Intent intent = new Intent(AlternativeStepsActivity.this, FeaturePhoneCompleteActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("extra_import_complete", false);
                            intent.putExtra("extra_partial_success", true);
                            intent.putExtra("extra_imported_cnt", mReceived);
                            intent.putExtra("extra_received_cnt", mTotal);
                            SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).addDataCount(mReceived, DataType.CONTACTS);
                            SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_SUCCESS);
                            startActivity(intent);
                        } else {
                            FLSPreferences.setFpSessionState(getApplicationContext(), 24);
                            FLSPreferences.setFpSessionDevice(getApplicationContext(), null);
                            SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).addNewPhoneError(
                                    Error.USER_CANCEL_QR);
                            SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_CANCELLED);
                        }
                        AlternativeStepsActivity.this.finish();
                    }
                });
        } else {
            builder.setMessage(R.string.qr_scan_error_msg_final)
            .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FLSUtils.turnOffBt(getApplicationContext());
                    FLSPreferences.setFpSessionState(getApplicationContext(), 22);
                    FLSPreferences.setFpSessionDevice(getApplicationContext(), null);
                    SessionAnalytics.getAnalytics(AlternativeStepsActivity.this).setResult(Result.RESULT_FAILED);
                    AlternativeStepsActivity.this.finish();
                }
            });
        }
        Dialog alert = builder.create();
        alert.show();
        // Resetting the count after the final dialog is built means that, if the user scans again,
        // they get a fresh set of retries.
        if(mErrCount > MAX_SCAN_RETRY) mErrCount = 0;
        return alert;
    }

    // Starts the Bluetooth transfer service for the device stored in preferences, opens the
    // receiving screen with "extra_receiving" set to false, and finishes this activity, so it can
    // run only once per instance.
    private void startListening() {
      Intent receiveIntent = new Intent(this, BluetoothFileTransferService.class);
      receiveIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, FLSPreferences.getFpSessionDevice(getApplicationContext()));
      startService(receiveIntent);
      Intent intent = new Intent(this, FeaturePhoneReceiveVcardActivity.class);
      intent.putExtra("extra_receiving", false);
      startActivity(intent);
      finish();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only the transition to STATE_ON starts listening. Intermediate states and a
                // failed enable leave the user on the next-steps screen.
                if(state == BluetoothAdapter.STATE_ON) {
                    startListening();
                }
            }
        }
    };
}
