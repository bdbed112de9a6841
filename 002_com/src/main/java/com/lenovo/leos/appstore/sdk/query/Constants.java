/*
 * Holds one shared constant, a retry count of two.
 */
package com.lenovo.leos.appstore.sdk.query;

public class Constants {
    public static final int UNKNOW_HOST_RETRY_COUNT = 2;
}
