/*
 * Checked exception for a failed HTTP request, with the four usual Exception constructors so a
 * message, a cause, both or neither can be attached.
 */
package com.lenovo.lsf.http;

/**
 * http请求失败
 */
public class RequestFailedException extends Exception {

    /** the version for serialization */
    private static final long serialVersionUID = 1L;

    public RequestFailedException() {
        super();
    }

    public RequestFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RequestFailedException(String detailMessage) {
        super(detailMessage);
    }

    public RequestFailedException(Throwable throwable) {
        super(throwable);
    }
}
