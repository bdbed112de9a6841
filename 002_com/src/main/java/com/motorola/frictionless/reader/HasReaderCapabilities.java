package com.motorola.frictionless.reader;

/**
 * Indicates the application holds onto a BackupService to serve readers
 */
public interface HasReaderCapabilities {
    /**
     * Returns the BackupHelper managed by this invoker
     * @return The BackupHelper this app keeps
     */
    public BackupServiceHelper getBackupHelper();
}
