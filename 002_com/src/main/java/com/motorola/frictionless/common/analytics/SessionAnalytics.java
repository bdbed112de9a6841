package com.motorola.frictionless.common.analytics;

import android.app.Activity;
import android.app.Application;
import android.app.Service;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.FLSUtils.ExtStorage;
import com.motorola.frictionless.common.FLSUtils.SummaryTag;
import com.motorola.frictionless.common.analytics.MigrateAttempt.AccountPicked;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Attr;
import com.motorola.frictionless.common.analytics.MigrateAttempt.DeviceAttr;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Elapsed;
import com.motorola.frictionless.common.analytics.MigrateAttempt.EntryPoint;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Result;
import com.motorola.frictionless.common.analytics.MigrateAttempt.ResultReason;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Client for migrate attempt
 *
 * Client code should use this facade class instead of calling methods on
 * <tt>MigrateAttempt</tt>
 */
public class SessionAnalytics
{
    private static final String TAG = SummaryTag.FS_Anl.prefix("SessionAnl");
    private MigrateAttempt mAttempt;

    // Stores the datatype to kbyte
    private Map<DataType, Long> mReaderType2Kbytes;
    // Stores the datatype to extstorage
    private Map<DataType, ExtStorage> mType2ExtStorage;

    private boolean mIsUserSelectedTypesAfterError;
    private Application mApp;

    public SessionAnalytics(Application app) {
        this.mApp = app;
        mAttempt = new MigrateAttempt();
        mReaderType2Kbytes = new HashMap<DataType, Long>();
        mType2ExtStorage = new HashMap<DataType, ExtStorage>();
        mIsUserSelectedTypesAfterError = false;
    }

    /**
     * Attempts to retrieve a session analytics class from the application belonging to the
     * given activity
     *
     * @throws IllegalArgumentException If this app does not have an instance of an
     * object implementing <tt>HasSessionAnalytics</tt>
     */
    public static SessionAnalytics getAnalytics(Activity activity) {
        Application app = activity.getApplication();
        return getAnalytics(app);
    }

    /**
     * Attempts to retrieve a session analytics class from the application belonging to the
     * given service
     *
     * @throws IllegalArgumentException If this app does not have an instance of an
     * object implementing <tt>HasSessionAnalytics</tt>
     */
    public static SessionAnalytics getAnalytics(Service service) {
        Application app = service.getApplication();
        return getAnalytics(app);
    }

    /**
     * Retrieves an analytics class from the instance of the the caller's Application
     */
    private static SessionAnalytics getAnalytics(Application app) {
        if (!(app instanceof HasSessionAnalytics)) {
            throw new IllegalArgumentException("Encountered unexpected app type");
        }
        return ((HasSessionAnalytics) app).getAnalytics();
    }

    public MigrateAttempt getAttempt() {
        this.mAttempt.normalize();
        return mAttempt;
    }

    /**
     * Sets the reader type2kbyte
     */
    public void setReaderType2Kbyte(DataType dt, long kbyte) {
        FLSUtils.d(TAG, "Set type " + dt + " to kbytes " + kbyte);
        this.mReaderType2Kbytes.put(dt, kbyte);
    }

    /**
     * Gets the reader type2kbyte
     */
    public Map<DataType, Long> getReaderType2Kbyte() {
        return this.mReaderType2Kbytes;
    }

    /**
     * Gets the data types selected by the user at the start of the attempt
     */
    public Set<DataType> getUserSelectedTypes() {
        return this.mAttempt.onstart_select;
    }

    /**
     * Gets the set data types selected by the user after an error was displayed
     */
    public Set<DataType> getUserSelectedTypesAfterError() {
        return this.mAttempt.onerror_select;
    }

    /**
     * Returns <code>true</code> if user was able to select types after an
     * error was displayed. <code>false</code> otherwise
     */
    public boolean isUserSelectedTypesAfterError() {
        return this.mIsUserSelectedTypesAfterError;
    }

    public void setIsUserSelectedTypesAfterError(boolean isUserSelected) {
        this.mIsUserSelectedTypesAfterError = isUserSelected;
    }

    /**
     * Adds the given error to the set of errors encountered while transferring
     * TO the new phone
     */
    public void addNewPhoneError(Error error) {
        if (this.mAttempt.new_phone.errors != null) {
            this.mAttempt.new_phone.errors.add(error);
        }
    }

    /**
     * Sets the entry point through which the migrate started
     */
    public void setEntryPoint(EntryPoint entry) {
        FLSUtils.d(TAG, "Setting entrypoint " + entry);
        this.mAttempt.entry_point = entry;
    }

    /**
     * Should be called when an iphone migrate attempt starts
     */
    public void markIPhoneAttemptStart() {
        mAttempt.clear();
        mAttempt.startAttemptMillis = System.currentTimeMillis();
        mAttempt.session_type = Type.IPHONE;
    }

    /**
     * Indicates that an iphone migration attempt has completed. The result is
     * only set if none has been set yet
     */
    public void markIPhoneAttemptEnd(Result result) {
        if (mAttempt.startAttemptMillis > 0) {
            mAttempt.elapsed_secs =
                    (int)((System.currentTimeMillis()-mAttempt.startAttemptMillis)/1000);
        }
        if (result != null) {
            if (mAttempt.transfer_result == null) {
                mAttempt.transfer_result = result;
            }
        }
    }

    /**
     * Publish the iPhone transfer analytics event
     */
    public void publishIPhoneEvent() {
        synchronized (this) {
            if (mAttempt.session_type == Type.IPHONE) {
                FLSUtils.d(TAG, "Transfer session has ended. Writing analytics to tracker");
                if (mAttempt.transfer_result == null) {
                    markIPhoneAttemptEnd(Result.UNKNOWN);
                }
                CheckinManager checkinMgr = CheckinManager.getInstance(mApp);
                checkinMgr.checkinMigrateAttempt(mAttempt);
                clear();
            } else {
                FLSUtils.w(TAG, "Attempting to write multiple times to the Analytics Tracker."
                        + " Or an Iphone migration was not attempted");
            }
        }
    }

    /**
     * Marks the start of a time-based attribute
     */
    public void markStart(Attr timingAttribute) {
        this.mark(timingAttribute, true);
    }

    /**
     * Marks the end of a time-based attribute
     */
    public void markEnd(Attr timingAttribute) {
        this.mark(timingAttribute, false);
    }

    /**
     * Adds to the total count for the given data type. If this data type does not
     * exist in the count map, an entry is added
     */
    public void addDataCount(int count, DataType dt) {
        FLSUtils.d(TAG, "Adding data count " + count + ", type " + dt);
        int addCount = 0;
        if (mAttempt.count_by_datatype.containsKey(dt)) {
            addCount = mAttempt.count_by_datatype.get(dt);
        }
        addCount += count;
        mAttempt.count_by_datatype.put(dt, addCount);
    }

    /**
     * Adds to the total amount of data to transfer for this type. If this data type
     * does not exist in the map, an entry is added to it
     */
    public void addDataAmount(long kbytes, DataType dt) {
        FLSUtils.d(TAG, "Adding data amount " + kbytes + ", type " + dt);
        long addKbytes = 0;
        if (mAttempt.kbytes_by_datatype.containsKey(dt)) {
            addKbytes = mAttempt.kbytes_by_datatype.get(dt);
        }
        addKbytes += kbytes;
        mAttempt.kbytes_by_datatype.put(dt, addKbytes);
    }

    /**
     * Gets the datatype to extstorage map
     */
    public Map<DataType, ExtStorage> getType2ExtStorage() {
        return this.mType2ExtStorage ;
    }

    public void setResult(Result result) {
        synchronized (this) {
            mAttempt.transfer_result = result;
            markEnd(Attr.elapsed_secs);
            markEnd(Attr.new_secs_transfer);
            DeviceAttr.initDeviceAttrs(mApp, mAttempt.new_phone);
            FLSUtils.d(TAG, "Setting result " + result + ", totalElapsedSec "
                    + mAttempt.elapsed(Attr.elapsed_secs)
                    + ", totalTransferElapsedSec "
                    + mAttempt.elapsed(Attr.new_secs_transfer)
             );
            FLSUtils.d(TAG, "Transfer session has ended. Writing analytics to tracker");
            CheckinManager checkinMgr = CheckinManager.getInstance(mApp);
            checkinMgr.checkinMigrateAttempt(mAttempt);
            clear();
        }
    }

    /**
     * Clears the state of this class to prepare for a new
     * migrate attempt.
     */
    public void clear() {
        FLSUtils.d(TAG, "Clearing");
        mAttempt = new MigrateAttempt();
    }

    private void mark(Attr timingAttribute, boolean isStart) {
        Elapsed cur = this.mAttempt.attr2Elapsed.get(timingAttribute);
        if (cur == null) {
            cur = new Elapsed();
            this.mAttempt.attr2Elapsed.put(timingAttribute, cur);
        }
        if (isStart) {
            cur.start = System.currentTimeMillis();
        } else {
            cur.end = System.currentTimeMillis();
        }
    }

    public void setSessionType(Type sessionType) {
        this.mAttempt.session_type = sessionType;
    }

    public void setAccountPicked(AccountPicked accountPicked) {
        this.mAttempt.account_picked = accountPicked;
    }

    public void setResultReason(ResultReason resultReason) {
        mAttempt.transfer_result_reason = resultReason;
    }

    public int getSessionId() {
        return this.mAttempt.session_id;
    }

    /**
     * Sets sessionId to the given id.
     */
    public void setSessionId(int sessionId) {
        this.mAttempt.session_id = sessionId;
    }

    public int getRescanCount() {
        return this.mAttempt.rescan_count;
    }

    public void setRescanCount(int rescanCount) {
        this.mAttempt.rescan_count = rescanCount;
    }

    /**
     * Marks the start of FP transfer
     */
    public void markBTAttemptStart() {
        mAttempt.fp_session_bt_duration = System.currentTimeMillis();
    }

    /**
     * Marks the end of FP transfer
     */
    public void markBTAttemptEnd() {
        if (mAttempt.fp_session_bt_duration > 0) {
            mAttempt.fp_session_bt_duration =
                    (int)((System.currentTimeMillis()-mAttempt.fp_session_bt_duration)/1000);
        }
    }

    /**
     * Marks the start of FP transfer
     */
    public void markNONBTAttemptStart() {
        mAttempt.fp_session_bt_duration = System.currentTimeMillis();
    }

    /**
     * Marks the end of FP transfer
     */
    public void markNONBTAttemptEnd() {
        if (mAttempt.fp_session_bt_duration > 0) {
            mAttempt.fp_session_bt_duration =
                    (int)((System.currentTimeMillis()-mAttempt.fp_session_bt_duration)/1000);
        }
    }

    /**
     * This sets brand name in DeviceAttr class.
     */
    public void setFpBrandName(String brandName) {
        mAttempt.old_phone.brand = brandName;
    }

    /**
     * This sets model name in DeviceAttr class.
     */
    public void setFpModelName(String modelName) {
        mAttempt.old_phone.model = modelName;
    }

    /**
     * This adds PBAPSERVICE's individual UUIds
     * @param uuid(individual uuid)
     */
    public void addPBAPUUIDs(String uuid) {
        mAttempt.mPBAPUUIDs.add(uuid);
    }

    /**
     * This adds MAPSERVICE's individual UUIds
     * @param uuid(individual uuid)
     */
    public void addMAPUUIDs(String uuid) {
        mAttempt.mMAPUUIDs.add(uuid);
    }

    /**
     * This adds an error to the old phone in DeviceAttr class.
     */
    public void addOldPhoneError(Error error) {
        //errors are no longer recorded once BT_PBAP_SERVICE has been recorded
        if (!mAttempt.old_phone.errors.contains(Error.BT_PBAP_SERVICE)) {
            mAttempt.old_phone.errors.add(error);
        }
    }

    /**
     * This sets device's uuids in the andver field of the DeviceAttr class.
     */
    public void addUuidSupported(String assignedUuid) {
        mAttempt.old_phone.andver = assignedUuid;
    }

    /**
     * All apps which have access to session analytics should implement this interface
     */
    public interface HasSessionAnalytics {
        public SessionAnalytics getAnalytics();
        public ReaderSessionAnalytics getReaderAnalytics();
    }
}
