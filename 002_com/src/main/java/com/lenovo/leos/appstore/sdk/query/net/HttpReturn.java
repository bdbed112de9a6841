package com.lenovo.leos.appstore.sdk.query.net;

/**
 * The outcome of one HTTP request: status code (or -1, -2, 803 for local failures), error text,
 * the (unzipped) body, and the Expires and Date headers in milliseconds.
 */
public class HttpReturn {
    public int code;
    public String err;
    public byte[] bytes;
    public long time;
    public long date;

    public long getDate() {
        return date;
    }
}
