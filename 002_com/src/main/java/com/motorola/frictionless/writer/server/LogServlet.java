/*
 * Copies each posted log out of the cache file readerlog.txt into a log folder on external
 * storage, keeping only the last name segment of the posted filename.
 */
package com.motorola.frictionless.writer.server;

import android.content.Context;
import android.os.Environment;

import com.motorola.frictionless.common.FLSUtils;

import java.io.File;
import java.io.IOException;

/**
 * Receives the old phone's log and keeps it where SendLogsMail looks for it
 */
public class LogServlet extends FileServlet {
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("LogSvlt");

    public LogServlet(Context ctxt, WebServer server) {
        super(ctxt, server);
        mCachefile = "readerlog.txt";
        mAppName = "Logs";
    }

    @Override
    protected boolean processData() {
        // The files directory's full path is nested under external storage, so for external
        // directory E and files directory F the logs go to E/F/log.
        File dir = new File(Environment.getExternalStorageDirectory(),
                new File(mContext.getFilesDir(), "log").getPath());
        dir.mkdirs();
        try {
            FLSUtils.copyFile(new File(mCachepath), new File(dir, new File(mFilename).getName()));
            return true;
        } catch (IOException e) {
            // Returning false makes doPost answer 202 instead of 200 and record a failure.
            FLSUtils.e(TAG, "Unable to keep log " + mFilename + "! e=[" + e.getMessage() + "]");
            return false;
        }
    }
}
