/*
 * Enumerates analytics error codes, which ReaderSessionAnalytics writes to and reads from JSON by
 * constant name.
 */
package com.motorola.fslibrary.analytics;

public enum Error {
	DST_NOT_ENOUGH_STORAGE,
	;
}
