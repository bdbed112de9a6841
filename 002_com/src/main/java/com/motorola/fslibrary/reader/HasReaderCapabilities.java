/*
 * Exposes a BackupServiceHelper; ReaderCompletedActivity checks its Application for this.
 */
package com.motorola.fslibrary.reader;

public interface HasReaderCapabilities {
    BackupServiceHelper getBackupHelper();
}
