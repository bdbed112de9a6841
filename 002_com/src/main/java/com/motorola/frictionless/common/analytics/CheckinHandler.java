/*
 * Abstract base for background analytics jobs: subclasses run as Runnables and build
 * CheckinEventWrapper events through the newEvent overloads. The shorter overloads all end in the
 * four-argument form, filling the tag, version and timestamp from the class constants and the
 * current clock. The Google Analytics tracker given at construction is handed back by getGaTracker
 * only while a privacy setting allows it, so reading it through that method on each use keeps the
 * setting in force.
 */
package com.motorola.frictionless.common.analytics;

import android.app.Application;

import com.google.analytics.tracking.android.Tracker;
import com.motorola.migrate.util.MotorolaSettings;

public abstract class CheckinHandler implements Runnable {

    private static final String TAG = CheckinHandler.class.getSimpleName();

    protected final Application mApp;

    public static final String CHECKIN_TAG = "MOT_FSETUP_STATS";

    // The event types
    public static final String CHECKIN_EVENTNAME = "TRANSFER_RESULT";
    public static final String IPHONE_CHECKIN_EVENTNAME = "IPHONE_BROWSER_ATTEMPT";

    // The event versions
    public static final String CHECKIN_VERSION = "4.0";
    public static final String IPHONE_CHECKIN_VERSION = "1";

    private Tracker mGATracker = null;

    /**
     * Takes CHECKIN_TAG, CHECKIN_VERSION and the current time through the (name, timeStamp)
     * overload.
     */
    protected CheckinEventWrapper newEvent(String name) {
        return newEvent(name, System.currentTimeMillis());
    }

    /**
     * Keeps CHECKIN_TAG and the current time but lets the caller choose the version, for example
     * IPHONE_CHECKIN_VERSION to go with IPHONE_CHECKIN_EVENTNAME.
     */
    protected CheckinEventWrapper newEvent(String name, String version) {
        return newEvent(CHECKIN_TAG, name, version, System.currentTimeMillis());
    }

    protected CheckinEventWrapper newEvent(String name, long timeStamp) {
        return newEvent(CHECKIN_TAG, name, CHECKIN_VERSION, timeStamp);
    }

    protected CheckinEventWrapper newEvent(String tag, String name, String version, long timeStamp) {
        return new CheckinEventWrapper(tag, name, version, timeStamp);
    }

    public CheckinHandler(Application a, Tracker tracker) {
        mApp = a;
        mGATracker = tracker;
    }

    // Returns the tracker only if the user allowed product-improvement reporting
    protected Tracker getGaTracker() {
        // The setting reads as -1 when absent, so a missing value and any value other than 1 both
        // give null, and callers must cope with a null tracker.
        int isPermitted = MotorolaSettings.getInt(mApp.getContentResolver(),
                "privacy_help_improve_products", -1);
        return isPermitted == 1 ? mGATracker : null;
    }

}
