/*
 * Restores call history from the calllogdata.json upload that FileServlet saved in the cache, and
 * records the result under CallLog.
 */
package com.motorola.frictionless.writer.server;

import android.content.Context;

import com.motorola.frictionless.common.CallLog;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;

public class CallLogServlet extends FileServlet {
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("CallLogSvlt");

    public CallLogServlet(Context ctxt, WebServer server) {
        super(ctxt, server);
        mCachefile = "calllogdata.json";
        mAppName = "CallLog";
    }

    @Override
    protected boolean processData() {
        int numRestored = CallLog.restoreCallHistory(mContext, mCachepath);
        FLSUtils.d(TAG, "----> after calling restoreCallHistory(), result = [" + numRestored + "]");
        // A negative result from restoreCallHistory means failure; any count of zero or more, even
        // zero, is success and goes to the analytics with the file size.
        if (numRestored >= 0) {
            addToAnalytics(numRestored, DataType.CALL_LOGS);
        }
        return numRestored >= 0;
    }
}
