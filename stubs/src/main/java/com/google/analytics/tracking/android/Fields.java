/*
 * Stand-in for Google Analytics v3's Fields (not served): names of custom dimensions and metrics.
 */
package com.google.analytics.tracking.android;

public class Fields {
    public static String customDimension(int index) {
        return "&cd" + index;
    }

    public static String customMetric(int index) {
        return "&cm" + index;
    }
}
