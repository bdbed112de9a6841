package com.motorola.frictionless.common.analytics;

import android.app.Application;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.motorola.frictionless.common.FLSUtils;

/**
 * Manager for publishing screen launches to Google Analytics
 *
 * Currently, this class only checkins its events to Google Analytics
 */
public class MigrateScreenHandler extends CheckinHandler {
    private static final String TAG = MigrateScreenHandler.class.getSimpleName();
    MigrateScreen mMigrateScreen;

    /**
     * Constructs this object
     */
    public MigrateScreenHandler (Application app, MigrateScreen migratedScreen, Tracker tracker) {
        super(app, tracker);
        this.mMigrateScreen = migratedScreen;
    }

    @Override
    public void run() {
        Tracker tracker = getGaTracker();
        if (tracker != null) {
            publishToGoogleAnalytics(tracker);
        }
    }

    /**
     * Publishes this migrate activity launched event to Google Analytics
     *
     * @return {@code true} if successful, {@code false} otherwise
     */
    private boolean publishToGoogleAnalytics(Tracker tracker) {

        FLSUtils.d(TAG, "Publishing screen launch to google: "+mMigrateScreen.getName());

        // Send a screen view to Google Analytics.
        tracker.send(MapBuilder.createAppView()
                .set("&cd", mMigrateScreen.getName())
                .build()
        );

        return true;
    }
}
