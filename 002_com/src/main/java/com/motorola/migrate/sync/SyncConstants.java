/*
 * Holds the sync log tag and the fixed set of data types that sync handles.
 */
package com.motorola.migrate.sync;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;

public class SyncConstants {

    /**
     * Package-private, so only classes in this package can log with it.
     */
    static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("SyncConst");
    
    public static final DataType[] DATATYPES_SUPPORTED_BY_SYNC = {
            DataType.CALL_LOGS,
            DataType.SMS,
            DataType.MMS
    };

}
