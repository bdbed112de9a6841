/*
 * Shows progress while a bound Bluetooth file-transfer service receives data, and sends the user
 * to a completion or alternative-steps screen when it ends. Each onStart checks the saved session
 * state and either finishes early or binds the service. On connect, the activity registers its
 * handler with the service and replays the service's current state. From then on, the service's
 * integer state messages drive the handler, which either rewrites the on-screen texts or starts
 * the next activity and finishes. onStop detaches the handler and unbinds. The cancel button stops
 * the service and records the session as cancelled.
 */
package com.motorola.migrate.featurephone;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toolbar;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.CheckinManager;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.MigrateScreen;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.writer.MigrateLaunchActivity;
import com.motorola.migrate.R;

import java.lang.ref.WeakReference;

public class FeaturePhoneReceiveVcardActivity extends Activity {
    private static final String TAG = FeaturePhoneReceiveVcardActivity.class.getSimpleName();
    private BluetoothAdapter mBtAdapter;
    private BtServiceHandler mHandler;
    private Toolbar mToolbar;
    private TextView mTitleView;
    private TextView mDescView;
    private TextView mContinueView;
    private Button mDoneButton;

    /**
     * Tells onStop whether unbindService should be called; the connection callbacks set it true on
     * connect and false on disconnect.
     */
    private boolean mServiceBound = true;
    private Intent mBtServiceIntent = null;
    private BluetoothFileTransferService mService = null;
    private ServiceConnection mBtTransferServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            FLSUtils.d(TAG, "onServiceConnected for BluetoothFileTransferService");
            // The cast only works when the binder comes from a service in this process that
            // returns its LocalBinder.
            mService = ((BluetoothFileTransferService.LocalBinder) service).getService();
            // Registers the handler so later state changes in the service reach this activity as
            // messages.
            mService.addHandler(mHandler);
            // Replays the service's current state as a message, so the screen matches the state
            // the service was already in before binding.
            mHandler.sendMessage(mHandler.obtainMessage(mService.getCurrentState()));
            mServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the reference is dropped, so the null checks elsewhere
            // skip service calls until the next bind.
            mService = null;
            mServiceBound = false;
            FLSUtils.d(TAG, "onServiceDisconnected for BluetoothFileTransferService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLSUtils.d(TAG, "onCreate");
        setContentView(R.layout.activity_feature_import_vcard);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Exactly one of mToolbar and mTitleView is set here, and the handler repeats this same
        // check, so it always writes the title to the view that exists.
        if (FLSUtils.isAndroidLCompatible()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
        } else {
            mTitleView = (TextView) findViewById(R.id.restore_title);
        }

        mDescView = (TextView) findViewById(R.id.transfer_description);
        mContinueView = (TextView) findViewById(R.id.transfer_description2);
        mDoneButton = (Button) findViewById(R.id.done);
        // Created once and reused by every onStart to bind the service.
        mBtServiceIntent = new Intent(this, BluetoothFileTransferService.class);
        // The handler exists before any bind starts, so the connection callback can always
        // register and message it.
        mHandler = new BtServiceHandler(this);
        CheckinManager.getInstance(getApplication()).checkInScreen(MigrateScreen.RECEIVE_VCARD);
    }

    public void onDoneClicked(View v) {
        finish();
    }

    public void onCancelClicked(View v) {
        if (mService != null) {
            int state = mService.getCurrentState();
            // The saved session state becomes 24 and the saved device is cleared unless the
            // service is in state 19; the service itself is set to 24 either way.
            if (state != 19) {
                FLSPreferences.setFpSessionState(getApplicationContext(), 24);
                FLSPreferences.setFpSessionDevice(getApplicationContext(), null);
            }
            mService.setState(24);
            mService.cancelNotification();
            // The handler is detached and its queued messages are cleared before the service
            // stops, so no leftover state message can start another screen after the cancel.
            mService.removeHandler(mHandler);
            mHandler.removeCallbacksAndMessages(null);
            mService.stopReceiving();
            mService.stop();
        }

        // Cancelling is recorded in analytics even when no service is bound.
        SessionAnalytics.getAnalytics(this).addNewPhoneError(
                com.motorola.frictionless.common.analytics.Error.USER_CANCEL);
        SessionAnalytics.getAnalytics(this).setResult(MigrateAttempt.Result.RESULT_CANCELLED);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        int savedFpState = FLSPreferences.getFpSessionState(this);
        if (mService != null) {
            // With a live service in state 0 and a saved state of 22 or 23, the session is treated
            // as finished and the screen closes.
            if (mService.getCurrentState() == 0 &&
                    (savedFpState == 23 ||
                    savedFpState == 22)) {
                finish();
                return;
            }
        }

        // A saved state of 0 finishes at once, without binding.
        if (savedFpState == 0) {
            finish();
            return;
        }

        // A saved state of 24, as written by onCancelClicked, goes back to the launch activity
        // instead of binding.
        if (savedFpState == 24) {
            Intent i = new Intent(this, MigrateLaunchActivity.class);
            startActivity(i);
            finish();
            return;
        }
        // attach interface that will print the progressive results
        Intent serverIntent = mBtServiceIntent;
        // BIND_AUTO_CREATE creates the service if it is not running. Its current state then
        // arrives through onServiceConnected.
        bindService(serverIntent, mBtTransferServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The handler is detached first so the service stops messaging this stopped activity,
            // then the connection is released.
            if (mServiceBound) {
                if (mService != null) {
                    mService.removeHandler(mHandler);
                    mService = null;
                    mServiceBound = false;
                }
                unbindService(mBtTransferServiceConnection);
            }
        } catch (IllegalArgumentException e) {
            FLSUtils.e(TAG, "Error while cleaning up");
        }
    }

    /**
     * Limits the discoverable prompt to one per activity instance. A plain field, it resets when
     * the activity is recreated.
     */
    private boolean mDiscoverableDialogShown = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 10 counts as the prompt having been shown, so the handler does
        // not prompt again.
        if (requestCode == 10) {
            mDiscoverableDialogShown = true;
        }
    }

    private static final class BtServiceHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished activity alive. Messages that
         * arrive after it is collected are ignored.
         */
        WeakReference<FeaturePhoneReceiveVcardActivity> weakParent;

        BtServiceHandler(FeaturePhoneReceiveVcardActivity featurePhoneReceiveActivity) {
            weakParent = new WeakReference<FeaturePhoneReceiveVcardActivity>(
                    featurePhoneReceiveActivity);

        }

        @Override
        public void handleMessage(Message msg) {
            FeaturePhoneReceiveVcardActivity parent = weakParent.get();
            if (parent != null) {
                FLSUtils.d(TAG, "msg received " + msg.what);
                switch (msg.what) {
                    // States 17 and 18 stop the service and open alternative-steps screen 0 with
                    // next steps. The saved state becomes 21 only when the saved brand name equals
                    // the literal below.
                    case 17:
                    case 18:
                        if (parent.mService != null) {
                            parent.mService.removeHandler(parent.mHandler);
                            parent.mService.cancelNotification();
                            parent.mService.stopSelf();
                        }
                        Intent altIntent = new Intent(parent, AlternativeStepsActivity.class);
                        altIntent.putExtra("extra_show_screen_id", 0);
                        altIntent.putExtra("extra_show_next_steps", true);
                        if (FLSPreferences.getFpBrandName(parent.getApplicationContext()).equals(
                                "Motorola")) {
                            FLSPreferences.setFpSessionState(parent.getApplicationContext(),
                                    21);
                        }
                        parent.startActivity(altIntent);
                        parent.finish();
                        break;
                    case 19:
                    case 23:
                        if (parent.mService != null) {
                            parent.mService.removeHandler(parent.mHandler);
                            parent.mService.cancelNotification();
                        }
                        Intent i = new Intent(parent, FeaturePhoneCompleteActivity.class);
                        // arg1 is the imported count and arg2 the received count. Example: 5 and 7
                        // give complete=false and partial=true. 7 and 7, or 0 and 0, give
                        // complete=true and partial=false.
                        int importedCnt = msg.arg1;
                        int receivedCnt = msg.arg2;
                        i.putExtra("extra_import_complete", importedCnt >= receivedCnt);
                        i.putExtra("extra_partial_success", importedCnt < receivedCnt);
                        i.putExtra("extra_imported_cnt", importedCnt);
                        i.putExtra("extra_received_cnt", receivedCnt);
                        parent.startActivity(i);
                        parent.finish();
                        break;
                    // States 16 and 28 switch every text to the receiving wording and record the
                    // screen in analytics.
                    case 16:
                    case 28:
                        SessionAnalytics.getAnalytics(parent).addNewPhoneError(
                                com.motorola.frictionless.common.analytics.Error.SCREEN_RECEIVING);
                        if (FLSUtils.isAndroidLCompatible()) {
                            parent.mToolbar.setTitle(R.string.receiving);
                        } else {
                            parent.mTitleView.setText(parent.getString(R.string.receiving));
                        }
                        parent.mDescView.setText(parent.getString(R.string.receive_desc_1));
                        parent.mDoneButton.setText(parent.getString(R.string.done));

                        parent.mContinueView.setText(parent.getString(R.string.receive_desc_2));
                        break;
                    case 14:
                    case 15:
                    case 25:
                    case 27:
                        SessionAnalytics.getAnalytics(parent).addNewPhoneError(
                                com.motorola.frictionless.common.analytics.Error.SCREEN_WAITING_TO_RECEIVE);
                        if (FLSUtils.isAndroidLCompatible()) {
                            parent.mToolbar.setTitle(R.string.waiting_title);
                        } else {
                            parent.mTitleView.setText(parent.getString(R.string.waiting_title));
                        }
                        // The description includes this device's Bluetooth adapter name.
                        parent.mDescView.setText(parent.getString(R.string.waiting_desc_1,
                                parent.mBtAdapter.getName()));
                        parent.mContinueView.setText(parent.getString(R.string.waiting_desc_2));
                        parent.mDoneButton.setText(parent.getString(R.string.continue_transfer));
                        // Only states 14 and 25 request discoverability. States 15 and 27 just
                        // show the waiting texts.
                        if ((msg.what == 14 || msg.what == 25)
                                && !parent.mDiscoverableDialogShown) {
                            FLSUtils.ensureDiscoverable(parent, true);
                            parent.mDiscoverableDialogShown = true;
                        }
                        break;
                    // States 26 and 29 stop the service and open the completion screen flagged as
                    // the alternative method, with the import not complete.
                    case 26:
                    case 29:
                        if (parent.mService != null) {
                            parent.mService.removeHandler(parent.mHandler);
                            parent.mService.cancelNotification();
                            parent.mService.stopSelf();
                        }

                        i = new Intent(parent, FeaturePhoneCompleteActivity.class);
                        i.putExtra("extra_is_alt_method", true);
                        i.putExtra("extra_import_complete", false);
                        parent.startActivity(i);
                        parent.finish();
                        break;
                    case 12:
                        if (parent.mService != null) {
                            int fpState = FLSPreferences.getFpSessionState(parent.getApplicationContext());
                            // The QR alternative screen is shown only when the saved session state
                            // is neither 22 nor 23. In those two states the case 0 logic below
                            // picks the next screen instead.
                            if (fpState != 22 && fpState != 23) {
                                parent.mService.cancelNotification();
                                SessionAnalytics.getAnalytics(parent)
                                        .addNewPhoneError(
                                                com.motorola.frictionless.common.analytics.Error.SCREEN_QR);
                                i = new Intent(parent, AlternativeStepsActivity.class);
                                i.putExtra("extra_show_screen_id", 4);
                                i.putExtra("extra_show_next_steps", false);
                                parent.startActivity(i);
                            }
                            parent.mService.stopSelf();
                            parent.finish();
                        } else {
                            parent.finish();
                        }
                        // falls through to the session completion handling
                    case 0:
                        // The saved state picks the exit: 23 opens the completion screen with the
                        // import complete, and 22 opens alternative-steps screen 0. Any other
                        // value just stops the service and finishes.
                        if (FLSPreferences.getFpSessionState(parent) == 23) {
                            i = new Intent(parent, FeaturePhoneCompleteActivity.class);
                            i.putExtra("extra_import_complete", true);
                            parent.startActivity(i);
                        } else if (FLSPreferences.getFpSessionState(parent) == 22) {
                            i = new Intent(parent, AlternativeStepsActivity.class);
                            i.putExtra("extra_show_screen_id", 0);
                            i.putExtra("extra_show_next_steps", true);
                            i.putExtra("extra_import_complete", false);
                            parent.startActivity(i);
                        }
                        if (parent.mService != null) {
                            parent.mService.cancelNotification();
                            parent.mService.stopSelf();
                        }
                        parent.finish();
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    }
}
