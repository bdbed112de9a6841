/*
 * Checked exception for cloud store failures. Each constructor only forwards a message and cause
 * to Exception. A cause typed as Exception picks the Exception overloads over the Throwable ones.
 */
package com.motorola.migrate.sync.cloud;

public class CloudStoreException extends Exception {
    private static final long serialVersionUID = 4139617876886389785L;

    public CloudStoreException(String message) {
        super(message);
    }

    public CloudStoreException(String message, Exception ex) {
        super(message, ex);
    }

    public CloudStoreException(Exception ex) {
        super(ex);
    }

    public CloudStoreException(Throwable th) {
        super(th);
    }

    public CloudStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
