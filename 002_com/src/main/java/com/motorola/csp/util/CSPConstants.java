/*
 * Holds the default sync interval, one day in milliseconds as AlarmManager gives it.
 */
package com.motorola.csp.util;

import android.app.AlarmManager;

public class CSPConstants {
    public static final long DEFAULT_SYNC_INTERVAL = AlarmManager.INTERVAL_DAY;
}
