/*
 * Collects named values for one event and writes them as one log line. The constructor fixes tag,
 * name, version and time, setValue adds values, and publish formats them all.
 */
package com.motorola.frictionless.common.analytics;

import android.content.ContentResolver;

import com.motorola.frictionless.common.FLSUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A checkin event: tag, name, version, time and its values. Motorola's checkin service is a
 * device service that is not here; publishing logs the event.
 */
public class CheckinEventWrapper {
    private static final String TAG = FLSUtils.SummaryTag.FS_Anl.prefix("Checkin");

    private final String mTag;
    private final String mName;
    private final String mVersion;
    private final long mTime;
    /**
     * Insertion order is kept, so values print in the order they were first set. Setting a key
     * again replaces its value in the same position.
     */
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public CheckinEventWrapper(String tag, String name, String version) {
        // Uses the current wall-clock time in milliseconds.
        this(tag, name, version, System.currentTimeMillis());
    }

    public CheckinEventWrapper(String tag, String name, String version, long time) {
        mTag = tag;
        mName = name;
        mVersion = version;
        mTime = time;
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    public void setValue(String key, long value) {
        mValues.put(key, String.valueOf(value));
    }

    public void publish(ContentResolver cr) {
        // Example: tag T, name N, version 2, time 5 and values a=1 and b=x publish as "T
        // [ID=N;ver=2;time=5;a=1;b=x]".
        StringBuilder sb = new StringBuilder("[ID=").append(mName).append(";ver=").append(mVersion)
                .append(";time=").append(mTime);
        for (Map.Entry<String, String> e : mValues.entrySet()) {
            sb.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        FLSUtils.i(TAG, mTag + " " + sb.append(']'));
    }
}
