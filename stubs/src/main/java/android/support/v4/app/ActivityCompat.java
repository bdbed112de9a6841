/*
 * Stand-in for the support library's ActivityCompat (android.support.v4.app; the support-v4 that
 * Maven Central serves is too old for the app): the one call the app makes, over the platform's
 * Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        return true;
    }
}
