/*
 * Integer codes naming three kinds of checkin event.
 */
package com.motorola.frictionless.common.analytics;

public final class CheckinType {

    public static final int MIGRATE_ATTEMPT = 1;
    public static final int IPHONE_ATTEMPT = 2;
    public static final int SCREEN_HIT_ATTEMPT = 3;

}
