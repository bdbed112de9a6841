/*
 * Marks a cloud store failure caused by an unauthorized user, so callers can catch it apart from
 * other CloudStoreException failures.
 */
package com.motorola.migrate.sync.cloud;

public class BadAuthCloudStoreException extends CloudStoreException {

    private static final long serialVersionUID = -3320258175337302497L;

    public BadAuthCloudStoreException(Exception e) {
        super(e);
    }

    public BadAuthCloudStoreException(String string, Exception e) {
        super(string, e);
    }

    public BadAuthCloudStoreException(String string) {
        super(string);
    }
}
