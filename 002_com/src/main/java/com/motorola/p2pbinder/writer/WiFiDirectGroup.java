/*
 * Runs one Wi-Fi Direct group for the writer service on a single band: it writes the band
 * settings, asks WifiP2pManager to create the group, and retries or reports when creation fails.
 * With a positive wait time, a timer later removes the group and starts mNextGroup with a fixed 30
 * s wait, so groups can hand over from one to the next. The static counters and flags are shared
 * by every instance. sRecreateCount grows with each successful creation in any group and caps this
 * hand-over. A peer connection cancels the timer, so the current group stays.
 */
package com.motorola.p2pbinder.writer;

import android.net.wifi.p2p.WifiP2pManager;

import com.motorola.p2pbinder.reader.MessageHelper;

import java.util.Timer;
import java.util.TimerTask;

public final class WiFiDirectGroup {
    private static final String TAG = "WiFiDirectGroup: ";
    /**
     * Appended to the band number for setP2PConfigXfon; for band 1 the value becomes "1,2,-1,0".
     */
    private static final String GROUP_PREFERRED_VALUES = ",2,-1,0";
    /**
     * Flags a RemoveGroupListener gets, choosing what runs after a successful removal.
     */
    private static final int RECREATE = 1;
    private static final int CREATE_NEXT = 2;
    /**
     * ChangeGroupFreqTask compares with <=, so a hand-over still happens at a count of 5 and stops
     * from 6.
     */
    private static final int MAX_RECREATE_COUNT = 5;
    /**
     * One timer field serves both the frequency-change task and BUSY retries, so scheduling either
     * cancels the other.
     */
    private Timer mTimer;
    private TimerTask mChangeGroupFreq;
    private WifiP2pManager mP2PManager;
    private WifiP2pManager.Channel mChannel;
    private int mBand;
    /**
     * Kept so that a RECREATE after removal creates the group again with the same wait time.
     */
    private long mWaitTime = -1;
    private boolean mPeerConnected = false;
    private boolean mThisGroupActive = false;
    protected boolean mGroupDroppedAfterConnection = false;
    /**
     * Static, so it counts successful creations across all groups in the chain; resetTimer zeroes
     * it.
     */
    protected static int sRecreateCount = 0;
    protected static boolean sChangingFrequency = false;
    protected static boolean sRemovingGroup = false;
    private static final long FREQ_CHANGE_TIME = 30000; // 30s
    /**
     * Group started after this one is removed by the frequency-change timer; null ends the chain.
     */
    protected WiFiDirectGroup mNextGroup;
    private final String mP2PFrequency;
    private WriterConnectionService mWriterConnectionService;

    WiFiDirectGroup(WriterConnectionService inWriterConnectionService, int inBand) {
        mWriterConnectionService = inWriterConnectionService;
        mP2PManager = mWriterConnectionService.mP2pManager;
        mChannel = mWriterConnectionService.mChannel;
        mBand = inBand;
        // band 1 is 2.4 GHz, anything else is treated as 5 GHz
        if (mBand == 1) {
            mP2PFrequency = "2.4 GHz";
        } else {
            mP2PFrequency = "5.0 GHz";
        }
    }

    /**
     * Shared by first creation and RetryGroupCreation, so retries reuse one listener and its retry
     * count.
     */
    private void createGroup(CreateGroupListener inCreateGroupListener) {
        if (mP2PManager != null) {
            mP2PManager.createGroup(mChannel, inCreateGroupListener);
        } else {
            P2PLog.e(TAG, "Cannot create group P2PManager is null");
        }
    }

    /**
     * A wait time of zero or less schedules no frequency change, so the group stays on this band.
     */
    protected void createGroup(long inWaitTime) {
        mWaitTime = inWaitTime;
        if (inWaitTime > 0)  {
            freqChangeTimer(inWaitTime);
            P2PLog.v(TAG, "Wait time is " + inWaitTime);
        }
        setP2PFrequency();
        // Set true only in CreateGroupListener.onSuccess, so it reads true only after this request
        // succeeds.
        mWriterConnectionService.mCreatingGroup = false;
        // A new listener per call, so each createGroup(long) starts with a retry count of zero.
        createGroup(new CreateGroupListener());
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            P2PLog.v(TAG, "Cancelling timer since its not null");
        }
    }

    /**
     * Zeroing the shared count lets a new chain run its full number of hand-overs.
     */
    protected void resetTimer() {
        cancelTimer();
        sRecreateCount = 0;
    }

    /**
     * The listener's flag decides whether removal leads to recreating this group or starting the
     * next one.
     */
    private void removeGroup(RemoveGroupListener inRemoveGroupListener) {
        sRemovingGroup = true;
        mP2PManager.removeGroup(mChannel, inRemoveGroupListener);
    }

    /**
     * Cancelling first keeps at most one scheduled task per group.
     */
    private void freqChangeTimer(long inWaitTime) {
        cancelTimer();
        mTimer = new Timer();
        mChangeGroupFreq = new ChangeGroupFreqTask();
        mTimer.schedule(mChangeGroupFreq, inWaitTime);
    }

    /**
     * Cancelling the timer stops a pending frequency change once a peer joins; message 4 goes out
     * only if this group is active.
     */
    protected void peerConnected() {
        cancelTimer();
        mPeerConnected = true;
        if (mThisGroupActive) {
            P2PLog.v(TAG, "Connected to peer at freq: " + mP2PFrequency);
            MessageHelper.sendMessage(4, mWriterConnectionService.mOutMessenger);
        } else {
            P2PLog.v(TAG, "Group with freq not active : " + mP2PFrequency);
        }
        sChangingFrequency = false;
    }

    protected void peerDropped() {
        mPeerConnected = false;
    }

    /**
     * DEVICE_TYPE picks the settings path: type 1 gets the band string, type 4 gets the band
     * number, others only log; connect support is set in every case.
     */
    protected void setP2PFrequency() {
        if (P2PConfigurator.DEVICE_TYPE == 1) {
            String groupFreqMCC =
                Integer.toString(mBand) + GROUP_PREFERRED_VALUES;
            P2PConfigurator.setP2PConfigXfon(
                mWriterConnectionService.getContentResolver(), groupFreqMCC);
        } else if (P2PConfigurator.DEVICE_TYPE == 4) {
            P2PConfigurator.setP2PFrequencyUltra(
                mWriterConnectionService.getContentResolver(), mBand);
        } else {
            P2PLog.e(TAG, "Device type unknown/none:" + P2PConfigurator.DEVICE_TYPE);
        }
        P2PConfigurator.setP2PConnectSupport(mP2PManager, mChannel);
    }

    protected WiFiDirectGroup groupDropped() {
        // Returns this group while it is still active, otherwise null
        if (mPeerConnected && mThisGroupActive) {
            mGroupDroppedAfterConnection = true;
            P2PLog.v(TAG, "Group Dropped, recreating so will send peer disconnect");
            MessageHelper.sendMessage(6, mWriterConnectionService.mOutMessenger);
        }

        if (mThisGroupActive) {
            return this;
        } else {
            return null;
        }
    }

    protected final class CreateGroupListener implements WifiP2pManager.ActionListener {
        private static final int MAX_RETRY = 5;
        /**
         * Delay in milliseconds before a BUSY retry.
         */
        public static final long GROUP_RECREATE_TIME = 2000;
        private int mRetryCount = 0;
        private RetryGroupCreation mRetryTask;

        @Override
        public void onSuccess() {
            P2PLog.v(TAG, "Create Group Success " + mP2PFrequency);
            // Clears the peer flags so connection state from an earlier group of this instance
            // does not carry over.
            mThisGroupActive = true;
            mPeerConnected = false;
            mGroupDroppedAfterConnection = false;
            // Each success, in any group, raises the shared count that ChangeGroupFreqTask checks.
            sRecreateCount++;
            mWriterConnectionService.mCreatingGroup = true;
        }

        @Override
        public void onFailure(int inReasonCode) {
            P2PLog.e(TAG, "Create Group failed. Reason :");
            switch (inReasonCode) {
                // If the service already holds a group, it is removed and recreated; otherwise it
                // retries every 2 s. With mRetryCount 0 to 4 that gives five retries, and the
                // sixth BUSY sends message 2.
                case WifiP2pManager.BUSY:
                    P2PLog.w(TAG,
                            "BUSY, Will try recreating again and then fail");
                    if (mWriterConnectionService.mGroup != null) {
                        P2PLog.v(TAG, "Group already exists!");
                        removeGroup(new RemoveGroupListener(RECREATE));
                    } else if (mRetryCount < MAX_RETRY){
                        mRetryCount++;
                        // Shares mTimer with the frequency-change task, so a scheduled hand-over
                        // is dropped here.
                        cancelTimer();
                        mTimer = new Timer();
                        mRetryTask = new RetryGroupCreation(this);
                        mTimer.schedule(
                            mRetryTask, GROUP_RECREATE_TIME);
                    } else {
                        MessageHelper.sendMessage(
                            2,
                            mWriterConnectionService.mOutMessenger);
                    }
                    break;
                case WifiP2pManager.ERROR:
                    P2PLog.w(TAG, "ERROR");
                    MessageHelper.sendMessage(2,
                            mWriterConnectionService.mOutMessenger);
                    break;
                case WifiP2pManager.NO_SERVICE_REQUESTS:
                    P2PLog.w(TAG, "NO_SERVICE_REQUESTS");
                    MessageHelper.sendMessage(2,
                            mWriterConnectionService.mOutMessenger);
                    break;
                case WifiP2pManager.P2P_UNSUPPORTED:
                    P2PLog.w(TAG, "P2P_UNSUPPORTED");
                    MessageHelper.sendMessage(2,
                        mWriterConnectionService.mOutMessenger);
                    break;
                // Other codes are only logged: no retry and no message.
                default:
                    break;
            }
        }
    }

    protected final class RemoveGroupListener implements WifiP2pManager.ActionListener {
        /**
         * Only the constructor sets it, so -1 never survives construction.
         */
        private int mFlag = -1;
        RemoveGroupListener(int inFlag) {
            mFlag = inFlag;
        }

        @Override
        public void onSuccess() {
            P2PLog.v(TAG, "Remove Group Success " + mP2PFrequency);
            // RECREATE rebuilds this group with the stored wait time; CREATE_NEXT starts the next
            // group with FREQ_CHANGE_TIME.
            if (mFlag == RECREATE) {
                createGroup(mWaitTime);
                P2PLog.d(TAG, "Creating Group again");
            } else if (mFlag == CREATE_NEXT) {
                if (mNextGroup != null) {
                    P2PLog.v(TAG, "Create Next Group");
                    mNextGroup.createGroup(FREQ_CHANGE_TIME);
                } else {
                    P2PLog.v(TAG, "No next group.");
                }
            }
            // Set after the follow-up create is requested, whichever flag applies.
            mThisGroupActive = false;
        }

        @Override
        public void onFailure(int inReasonCode) {
            P2PLog.e(TAG, "Remove Group failed. Reason :");
            switch (inReasonCode) {
                case WifiP2pManager.BUSY:
                    P2PLog.w(TAG, "BUSY");
                    break;
                case WifiP2pManager.ERROR:
                    P2PLog.w(TAG, "ERROR");
                    break;
                case WifiP2pManager.NO_SERVICE_REQUESTS:
                    P2PLog.w(TAG, "NO_SERVICE_REQUESTS");
                    break;
                case WifiP2pManager.P2P_UNSUPPORTED:
                    P2PLog.w(TAG, "P2P_UNSUPPORTED");
                    break;
                default:
                    break;
            }
            // Only a failed RECREATE is reported; a failed CREATE_NEXT is logged and no next group
            // starts.
            if (mFlag == RECREATE) {
                MessageHelper.sendMessage(2,
                    mWriterConnectionService.mOutMessenger);
                P2PLog.w(TAG, "Cannot recreate");
            }
            sRemovingGroup = false;
        }
    }

    /**
     * Runs on the Timer thread once the wait time passes, asking to remove this group and start
     * the next.
     */
    protected class ChangeGroupFreqTask extends TimerTask {
        public void run() {
            // For example, a count of 5 still starts a removal, while 6 ends the chain.
            if (sRecreateCount <= MAX_RECREATE_COUNT) {
                sChangingFrequency = true;
                P2PLog.v(TAG, "creating new group, with different freq");
                removeGroup(new RemoveGroupListener(CREATE_NEXT));
            } else {
                P2PLog.v(TAG, "Create group maxed out " + sRecreateCount);
                sChangingFrequency = false;
            }
        }
    }

    /**
     * Holds the original listener, so mRetryCount keeps growing across retries.
     */
    protected class RetryGroupCreation extends TimerTask {
        CreateGroupListener mCreateGroupListener;
        public RetryGroupCreation(CreateGroupListener inCreateGroupListener) {
            mCreateGroupListener = inCreateGroupListener;
        }

        public void run() {
            P2PLog.v(TAG, "Create group");
            createGroup(mCreateGroupListener);
        }
    }

}
