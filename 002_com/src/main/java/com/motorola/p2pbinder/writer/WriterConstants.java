/*
 * Shared constant values for the writer side: intent actions and MIME type, message and argument
 * codes, extra and preference keys, result and request codes, and Wi-Fi band and dual-band values.
 */
package com.motorola.p2pbinder.writer;

public final class WriterConstants {

    public static final String APP_TAG = "P2PWriter";

    public static final String EXTRA_IS_SHOW_UPDATEAPP = "EXTRA_IS_SHOW_UPDATEAPP";

    public static final String INTENT_ACTION_LAUNCHREADER =
            "com.motorola.fslibrary.reader.ACTION_LAUNCHREADER_VER_1_1";

    public static final String WIFI_CONNECT_INTENT =
            "com.motorola.p2pbinder.writer.intent.action.CONNECT_P2P_TRANSPORT_VER_1_1";

    public static final String WIFI_SERVICE_INTENT =
            "com.motorola.p2pbinder.writer.intent.action.CONNECT_WIFI_VER_1_1";

    public static final String P2PBINDER_MIMETYPE = "application/com.motorola.p2pbinder";

    public static final String WIFI_TYPE = "WIFI";

    public static final String HELP_URL = "http://help.vendor.example/hc/apps/migrate";

    /**
     * Message codes from 0x01 to 0x0b.
     */
    public static final int MSG_WIFI_GROUP_CREATED = 0x01;
    public static final int MSG_WIFI_GROUP_CREATION_FAILED = 0x02;
    public static final int MSG_WIFI_GROUP_EXIST = 0x03;
    public static final int MSG_PEER_CONNECTED = 0x04;
    public static final int MSG_ERROR = 0x05;
    public static final int MSG_PEER_DISCONNECTED = 0x06;
    public static final int MSG_AP_DISCONNECT_REQUIRED = 0x07;
    public static final int MSG_WIFI_GROUP_REMOVE_SUCCESS = 0x08;
    public static final int MSG_WIFI_GROUP_REMOVE_FAILED = 0x09;
    public static final int MSG_DEVICE_INFO = 0x0a;
    public static final int MSG_WIFI_GROUP_IDENTIFIED = 0x0b;
    /**
     * This second set reuses values from the first: MSG_CREATE_WIFI_GROUP and
     * MSG_WIFI_GROUP_CREATED are both 0x01, and 0x02, 0x05 and 0x06 repeat too. One switch
     * statement cannot hold both sets, because duplicate case labels do not compile.
     */
    public static final int MSG_CREATE_WIFI_GROUP = 0x01;
    public static final int MSG_REMOVE_WIFI_GROUP = 0x02;
    public static final int MSG_CREATE_WIFI_GROUP_DISCONNECT_AP = 0x04;
    public static final int MSG_GET_DEVICE_INFO = 0x05;
    public static final int MSG_IDENTIFY_WIFI_GROUP = 0x06;
    public static final int MSG_TRANSFER_COMPLETED = 0x64;
    /**
     * These argument values also overlap with the message codes, so they are only meaningful
     * alongside the message they accompany.
     */
    public static final int ARG_P2P_NOT_ENABLED = 0x01;
    public static final int ARG_LOST_FRAMEWORK_CHANNEL = 0x02;
    public static final int OUT_MESSENGER = 0x03;

    /**
     * Keys for the group SSID, password and related extras.
     */
    public static final String GROUP_SSID = "ssid";
    public static final String GROUP_PASS = "passwd";
    public static final String USE_NFC = "usenfc";
    public static final String EXTRA_SESSION_ID = "sessionId";
    public static final String RESULT_FLAG = "resultflag";
    /**
     * RESULT_FLAG values; no success value is defined here.
     */
    public static final int RESULT_FAILED = 0x02;
    public static final int RESULT_BACKGROUND = 0x03;
    /**
     * QR_REQUEST_CODE, LAUNCHER_REQUEST_CODE, NFC_ENABLER_CODE and MANAGE_MIGRATE hold distinct
     * values 2, 1, 3 and 4.
     */
    public static final int QR_REQUEST_CODE = 0x02;
    public static final int LAUNCHER_REQUEST_CODE = 0x01;

    /**
     * WiFiUtility reads the platform's own band constants by reflection rather than these.
     */
    public static final int WIFI_FREQUENCY_BAND_UNKNOWN = -1;
    public static final int WIFI_FREQUENCY_BAND_AUTO = 0;
    public static final int WIFI_FREQUENCY_BAND_5GHZ = 1;
    public static final int WIFI_FREQUENCY_BAND_2GHZ = 2;

    /**
     * Match what WiFiUtility.isDualBandSupported returns: 0x00 or 0x01, and -1 when the query
     * fails.
     */
    public static final int WIFI_DUAL_BAND_SUPPORTED = 0x00;
    public static final int WIFI_DUAL_BAND_NOT_SUPPORTED = 0x01;
    public static final int WIFI_DUAL_BAND_SUPPORT_UNKNOWN = -1;

    public static final int NFC_ENABLER_CODE = 0x03;

    public static final int MANAGE_MIGRATE = 0x04;

    /**
     * Preference key and value describing the migration state.
     */
    public static final String KEY_MIGRATE_STATE = "migrate_state";
    public static final String KEY_TRANSFER_METHOD = "selected_method";
    public static final String MIGRATE_STATE_BEFORE = "before";
    /**
     * Distinct bits (1, 2, 4), so each transfer method fits in its own bit of an int.
     */
    public static final int TRANSFER_METHOD_READER = 0x01;
    public static final int TRANSFER_METHOD_WRITER = 0x02;
    public static final int TRANSFER_METHOD_DONT_SHOW = 0x04;
    public static final String INTENT_ACTION_MANAGE_MIGRATE =
            "com.motorola.frictionless.intent.action.MANAGE_MIGRATE";
}
