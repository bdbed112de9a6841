package com.motorola.fslibrary.reader;

import android.net.Uri;

import com.motorola.fslibrary.analytics.AndroidAttempt;

/**
 * Every value here is fixed when the class loads; the connection-method ints depend on another
 * enum's declaration order.
 */
public class Constants {

    // Specifies if the migrate activity is being started as a normal start or if it is being restarted due to an
    // unexpected shut-down.
    public static enum StartType { REGULAR_START, RESTART_AFTER_SHUT_DOWN  }

    // Connection methods: NFC or QR key.
    public static final int CONNECTION_METHOD_NFC = AndroidAttempt.PairingMode.NFC.ordinal();
    /**
     * These ints are enum ordinals, so reordering or inserting PairingMode constants changes them
     * and breaks any stored or compared value.
     */
    public static final int CONNECTION_METHOD_QR = AndroidAttempt.PairingMode.QR.ordinal();

    // The URI used to reference the Migrate app listing when the Play Store app is installed on the device.
    public static final Uri URI_ANDROID_STORELISTING = Uri.parse("market://details?id=com.motorola.migrate");
    // The URI used to reference the Migrate app listing when only using a browser.
    public static final Uri URI_BROWSER_STORELISTING =
            Uri.parse("http://play.google.com/store/apps/details?id=com.motorola.migrate");
}
