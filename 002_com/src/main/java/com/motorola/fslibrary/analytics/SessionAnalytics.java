/*
 * Collects metrics for one Android transfer attempt and for a separate iPhone browser attempt,
 * then hands itself to a Tracker to publish. Callers reach the shared instance through the
 * Application, which must implement HasSessionAnalytics. Timings are stored as wall-clock start
 * and end marks per attribute, while item counts and kilobytes accumulate per data type. setResult
 * closes the timing marks, fills in new-device attributes and publishes at most once until clear()
 * starts a fresh attempt. publishIPhoneEvent publishes whenever an iPhone attempt has been
 * started, and Tracker.publish prefers the iPhone attempt whenever its flag is set.
 */
package com.motorola.fslibrary.analytics;

import android.app.Activity;
import android.app.Application;
import android.app.Service;

import com.motorola.fslibrary.DataType;
import com.motorola.fslibrary.FLSUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Capture important info throughout a session and record it at the end.
 */
public class SessionAnalytics {
    private static final String TAG = FLSUtils.SummaryTag.FS_Anl.prefix("SessionAnl");

    // Interface class to access global session analytics.
    public interface HasSessionAnalytics {
        /**
         * getAnalytics(Application) casts the application to this interface and throws if it does
         * not implement it.
         */
        public SessionAnalytics getAnalytics();
        public ReaderSessionAnalytics getReaderAnalytics();
    }

    // Analytics are only written out once per attempt; cleared by clear().
    private boolean mIsWrittenToTracker = false;
    /**
     * Replaced wholesale by clear(), so references obtained earlier from getAttempt or the
     * selection getters keep pointing at the discarded attempt.
     */
    private AndroidAttempt mAttempt = new AndroidAttempt();
    /**
     * Reset only by markIPhoneAttemptStart; clear() leaves it, its migration flag and its result
     * untouched.
     */
    private IPhoneBrowserAttempt mIPhoneBrowserAttempt = new IPhoneBrowserAttempt();
    private Tracker mTracker;
    private Application mApp;
    /**
     * Filled by setReaderType2Kbyte and kept across clear().
     */
    private Map<DataType, Long> mReaderType2Kbytes;
    private boolean mIsUserSelectedTypesAfterError;
    /**
     * Nothing in this class writes to this map; callers fill it through the live reference from
     * getType2ExtStorage.
     */
    private Map<DataType, FLSUtils.ExtStorage> mType2ExtStorage;

    public SessionAnalytics(Application app) {
        mTracker = new Tracker(app);
        mApp = app;
        mReaderType2Kbytes = new HashMap<DataType, Long>();
        mType2ExtStorage = new HashMap<DataType, FLSUtils.ExtStorage>();
        mIsUserSelectedTypesAfterError = false;
    }

    public static SessionAnalytics getAnalytics(Activity activity) {
        Application app = activity.getApplication();
        return getAnalytics(app);
    }

    public static SessionAnalytics getAnalytics(Service service) {
        Application app = service.getApplication();
        return getAnalytics(app);
    }

    /**
     * Every read runs normalize() on the current attempt before handing it out.
     */
    public AndroidAttempt getAttempt() {
        mAttempt.normalize();
        return mAttempt;
    }

    IPhoneBrowserAttempt getIPhoneBrowserAttempt() {
        return mIPhoneBrowserAttempt;
    }

    /**
     * Keep track of kilobytes for the given reader data type.
     * @param type
     * @param kbytes
     */
    public void setReaderType2Kbyte(DataType type, long kbytes) {
        FLSUtils.d(TAG, "Set type " + type + " to kbytes " + kbytes);
        mReaderType2Kbytes.put(type, kbytes);
    }

    /**
     * Returns the field itself, so callers' changes show up here.
     */
    public Map<DataType, Long> getReaderType2Kbyte() {
        return mReaderType2Kbytes;
    }

    public Set<DataType> getUserSelectedTypes() {
        return mAttempt.onstart_select;
    }

    public Set<DataType> getUserSelectedTypesAfterError() {
        return mAttempt.onerror_select;
    }

    public boolean isUserSelectedTypesAfterError() {
        return mIsUserSelectedTypesAfterError;
    }

    public void setIsUserSelectedTypesAfterError(boolean isUserSelected) {
        mIsUserSelectedTypesAfterError = isUserSelected;
    }

    /**
     * When the new phone's errors set is null, the error is silently dropped.
     */
    public void addError(Error error) {
        if (mAttempt.new_phone.errors != null) {
            mAttempt.new_phone.errors.add(error);
        }
    }

    public void setEntryPoint(AndroidAttempt.EntryPoint entry) {
        FLSUtils.d(TAG, "Setting entrypoint " + entry);
        mAttempt.entry_point = entry;
    }

    /**
     * Wipes any previous iPhone attempt before stamping the start. The flag set here makes every
     * later Tracker.publish take the iPhone path, including the one triggered by setResult.
     */
    public void markIPhoneAttemptStart() {
        mIPhoneBrowserAttempt.clear();
        mIPhoneBrowserAttempt.startAttemptMillis = System.currentTimeMillis();
        mIPhoneBrowserAttempt.isIPhoneMigrationAttempted = true;
    }

    /**
     * Elapsed time is truncated to whole seconds, so 2,500 ms gives 2. It is recomputed on each
     * call, but only the first non-null result is kept.
     */
    public void markIPhoneAttemptEnd(IPhoneBrowserAttempt.Result result) {
        if (mIPhoneBrowserAttempt.startAttemptMillis > 0) {
            mIPhoneBrowserAttempt.elapsed_secs = (int)((System.currentTimeMillis() - mIPhoneBrowserAttempt.startAttemptMillis) / 1000);
        }
        if (result != null && mIPhoneBrowserAttempt.transfer_result == null) {
            // Only set the first result.
            mIPhoneBrowserAttempt.transfer_result = result;
        }
    }

    /**
     * The Iphone flow is special & different from the generic android use case.
     * Synchronized so that concurrent callers don't publish at the same time.
     */
    public void publishIPhoneEvent() {
        // There is no written-once flag on this path, so each call publishes again for as long as
        // an iPhone attempt is marked as started.
        synchronized(this) {
            if (mIPhoneBrowserAttempt.isIPhoneMigrationAttempted) {
                FLSUtils.d(TAG, "Transfer session has ended. Writing analytics to tracker");
                if (mIPhoneBrowserAttempt.transfer_result == null) {
                    // Defaults the result to UNKNOWN so publishIPhoneToMoto does not reject the
                    // event for a missing result.
                    markIPhoneAttemptEnd(IPhoneBrowserAttempt.Result.UNKNOWN);
                }
                if (!mTracker.publish(this)) {
                    FLSUtils.w(TAG, "Unable to write to tracker");
                }
            } else {
                FLSUtils.w(TAG, "Attempting to write multiple times to the Analytics Tracker. Or an Iphone migration was not attempted");
            }
        }
    }

    /**
     * Start (or existing) currentTimeMillis mark for the attribute.
     * @param timingAttribute
     */
    public void markStart(AndroidAttempt.Attr timingAttribute) {
        // Overwrites any earlier start time for the same attribute.
        mark(timingAttribute, true);
    }

    /**
     * End (or existing) currentTimeMillis mark for the attribute.
     * @param timingAttribute
     */
    public void markEnd(AndroidAttempt.Attr timingAttribute) {
        mark(timingAttribute, false);
    }

    /**
     * Accumulates per type, so adding 3 and then 4 for one type stores 7. total_kbytes and other
     * totals are not touched.
     */
    public void addDataCount(int count, DataType type) {
        FLSUtils.d(TAG, "Adding data count " + count + ", type " + type);
        int current = 0;
        if (mAttempt.count_by_datatype.containsKey(type)) {
            current = mAttempt.count_by_datatype.get(type);
        }
        current += count;
        mAttempt.count_by_datatype.put(type, current);
    }

    /**
     * Same accumulation for kilobytes. total_kbytes on the attempt is not updated here.
     */
    public void addDataAmount(long kbytes, DataType type) {
        FLSUtils.d(TAG, "Adding data amount " + kbytes + ", type " + type);
        long current = 0;
        if (mAttempt.kbytes_by_datatype.containsKey(type)) {
            current = mAttempt.kbytes_by_datatype.get(type);
        }
        current += kbytes;
        mAttempt.kbytes_by_datatype.put(type, current);
    }

    public Map<DataType, FLSUtils.ExtStorage> getType2ExtStorage() {
        return mType2ExtStorage;
    }

    public void setResult(AndroidAttempt.Result result) {
        synchronized(this) {
            // The result must be set before publish, because both sinks refuse an attempt whose
            // transfer_result is null.
            mAttempt.transfer_result = result;
            // End marks are stamped on every call, so a repeat call moves the end time even though
            // it no longer publishes.
            markEnd(AndroidAttempt.Attr.elapsed_secs);
            markEnd(AndroidAttempt.Attr.new_secs_transfer);
            AndroidAttempt.DeviceAttr.initDeviceAttrs(mApp, mAttempt.new_phone);

            // Only allow for one caller to publish the event.
            FLSUtils.d(TAG, "Setting result " + result + ", written already? " + mIsWrittenToTracker
                    + ", totalElapsedSec " + mAttempt.elapsed(AndroidAttempt.Attr.elapsed_secs)
                    + ", totalTransferElapsedSec " + mAttempt.elapsed(AndroidAttempt.Attr.new_secs_transfer));
            // The flag is set whether or not publish succeeds.
            if (!mIsWrittenToTracker) {
                FLSUtils.d(TAG, "Transfer session has ended. Writing analytics to tracker");
                if (!mTracker.publish(this)) {
                    FLSUtils.w(TAG, "Unable to write to tracker");
                }
                mIsWrittenToTracker = true;
            } else {
                FLSUtils.w(TAG, "Attempting to write multiple times to the Analytics Tracker");
            }
        }
    }

    public void clear() {
        FLSUtils.d(TAG, "Clearing");
        mIsWrittenToTracker = false;
        // Only the Android attempt and the written flag are reset; reader kilobytes, the storage
        // map and the iPhone attempt persist.
        mAttempt = new AndroidAttempt();
    }

    private static SessionAnalytics getAnalytics(Application app) {
        if (!(app instanceof HasSessionAnalytics)) {
            throw new IllegalArgumentException("Encountered unexpected app type");
        }
        return ((HasSessionAnalytics)app).getAnalytics();
    }

    /**
     * Creates the Elapsed entry lazily, so an end mark without a start leaves start at its
     * default.
     */
    private void mark(AndroidAttempt.Attr timingAttribute, boolean isStart) {
        AndroidAttempt.Elapsed cur = mAttempt.attr2Elapsed.get(timingAttribute);
        if (cur == null) {
            cur = new AndroidAttempt.Elapsed();
            mAttempt.attr2Elapsed.put(timingAttribute, cur);
        }
        if (isStart) {
            cur.start = System.currentTimeMillis();
        } else {
            cur.end = System.currentTimeMillis();
        }
    }
}
