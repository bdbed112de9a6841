/*
 * Holds the mutable fields of one browser-based migration attempt: its result, elapsed seconds,
 * whether it was attempted and a start time in milliseconds. The constructor calls clear, so a new
 * instance and a reset instance start from the same state.
 */
package com.motorola.fslibrary.analytics;

public class IPhoneBrowserAttempt {
    public static enum Attr {
        transfer_result, //POSSIBLE_SUCCESS, POSSIBLE_FAILURE, UNKNOWN
        elapsed_secs,
    }

    public static enum Result {
        POSSIBLE_SUCCESS,
        POSSIBLE_FAILURE,
        UNKNOWN,
    };

    public Result transfer_result;
    public boolean isIPhoneMigrationAttempted;
    public int elapsed_secs;
    public long startAttemptMillis;

    public IPhoneBrowserAttempt() {
        clear();
    }

    @Override
    public String toString() {
        return "IPhoneBrowserAttempt: transfer_result " + transfer_result + ", elapsed_secs " + elapsed_secs;
    }

    /**
     * transfer_result becomes null rather than UNKNOWN, so code reading it after a reset must
     * allow null.
     */
    public void clear() {
        transfer_result = null;
        elapsed_secs = 0;
        isIPhoneMigrationAttempted = false;
        startAttemptMillis = 0;
    }
}
