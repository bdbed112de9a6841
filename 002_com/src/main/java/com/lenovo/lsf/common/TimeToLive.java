package com.lenovo.lsf.common;

import android.content.SharedPreferences;

/**
 * How long cached server addresses stay valid: a TTL in seconds from now, kept as its expiry time.
 */
public class TimeToLive {
    private static final String KEY_EXPIRY = "TTL.expiry";
    private long expiry;

    public TimeToLive(int ttl) {
        expiry = System.currentTimeMillis() + ttl * 1000L;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiry;
    }

    public void save(SharedPreferences.Editor editor) {
        editor.putLong(KEY_EXPIRY, expiry);
    }

    public static TimeToLive restore(SharedPreferences sp) {
        if (!sp.contains(KEY_EXPIRY)) {
            return null;
        }
        TimeToLive ttl = new TimeToLive(0);
        ttl.expiry = sp.getLong(KEY_EXPIRY, 0);
        return ttl;
    }
}
