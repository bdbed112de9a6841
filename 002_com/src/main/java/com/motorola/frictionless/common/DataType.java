/*
 * Lists the data categories, each pairing a display string id with a lowercase key name, and
 * carries a chosen set of them inside an Intent extra. fillIntent writes the constants' name()
 * strings as a String array, and fromIntent turns that array back into constants by name. A round
 * trip keeps both order and duplicates.
 */
package com.motorola.frictionless.common;

import android.content.Intent;

import com.motorola.migrate.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Data types or categories which are supported.
 */
public enum DataType {
    VIDEO(R.string.video, "video"),
    AUDIO(R.string.audio, "audio"),
    PHOTO(R.string.image, "photo"),
    SMS(R.string.sms, "sms"),
    MMS(R.string.mms, "mms"),
    SIM_CONTACTS(R.string.contact, "sim_contacts"),

    CALL_LOGS(R.string.calllog, "call_logs"),
    CONTACTS(R.string.contacts, "contacts"),
    CALENDAR(R.string.calendar, "calendar"),

    SETTINGS(R.string.settings, "settings"),
    LOGS(R.string.logs, "logs");

    public static final String EXTRA_STRARR_DATATYPES = "EXTRA_STRARR_DATATYPES";

    // User-facing category string resource id that can be displayed
    public int displayStrId;

    /**
     * The Intent helpers below use name(), not keyName, so changing keyName does not change what
     * they write or accept.
     */
    public String keyName;

    DataType(int strId, String keyName) {
        this.displayStrId = strId;
        this.keyName = keyName;
    }

    /**
     * A null intent, a missing extra or an empty array gives an empty list. Any string that is not
     * an exact constant name, including null, makes valueOf throw, and the catch drops that entry.
     */
    public static List<DataType> fromIntent(Intent intent) {
        List<DataType> res = new ArrayList<DataType>();
        if (intent != null && intent.hasExtra(EXTRA_STRARR_DATATYPES)) {
            String[] stringArrayExtra = intent.getStringArrayExtra(EXTRA_STRARR_DATATYPES);
            if (stringArrayExtra != null && stringArrayExtra.length > 0) {
                for (String type : stringArrayExtra) {
                    try {
                        res.add(DataType.valueOf(type));
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }
        return res;
    }

    /**
     * dataTypes must not be null, or the loop throws NullPointerException. An empty list writes an
     * empty array, which fromIntent reads back as an empty list.
     */
    public static void fillIntent(Intent intent, List<DataType> dataTypes) {
        List<String> res = new ArrayList<String>();
        for (DataType type : dataTypes) {
            res.add(type.name());
        }
        intent.putExtra(EXTRA_STRARR_DATATYPES, res.toArray(new String[0]));
    }
}
