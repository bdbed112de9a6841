/*
 * Restores system settings from the cached settingsdata.json upload that the FileServlet base
 * receives. processData passes the cache path to SystemSettings and returns its success flag
 * unchanged.
 */
package com.motorola.frictionless.writer.server;

import android.content.Context;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.SystemSettings;

public class SettingsServlet extends FileServlet 
{
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("SettingSvlt");
    
    public SettingsServlet(Context ctxt, WebServer server) {
        super(ctxt, server);
        mCachefile = "settingsdata.json";
        mAppName = "Settings";
    }

    @Override
    protected boolean processData()
    {
        FLSUtils.d(TAG, "processData("+ mFilename + " , " + mCachepath + ")...");

        boolean result = SystemSettings.restoreSettings(mContext, mCachepath);
        
        FLSUtils.d(TAG, "----> after calling restoreSettings(), result = ["+ result +"]...!!!!");
        
        return result;
    }    
}
