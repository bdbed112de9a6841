/*
 * Restores SMS messages from a cached JSON upload, building on FileServlet, which supplies the
 * cache path, file name and last-of-multi flag used here. init runs the base setup, builds a
 * date-to-address map once, and enables SMS writing for this package through the app-ops service.
 * Each processData call restores one cache file with that map and adds to a running total and the
 * session analytics. destroy drops the map and then runs post-restore processing before the base
 * cleanup, but only when messages were restored and the last-of-multi flag is not set.
 */
package com.motorola.frictionless.writer.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.common.msg.MsgUtil;
import com.motorola.frictionless.common.msg.TextMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

public class SMSServlet extends FileServlet
{
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("SmsSvlt");

    private Map<String, Set<String>> mAddress = null;
    private int mTotalRestored = 0;

    public SMSServlet(Context ctxt, WebServer server)
    {
        super(ctxt, server);
        mCachefile = "smsdata.json";
        mAppName = "SMS";
    }

    /**
     * Reaches the system app-ops service by reflection, reading its OP_WRITE_SMS constant and
     * calling its setMode method with this package's uid and name. Any failure, such as a missing
     * field or method, is logged and otherwise ignored.
     */
    public static void setSMSMode(Context mContext) {
        PackageManager packageManager = mContext.getPackageManager();
        String pkgName;
        PackageInfo info;
        Object srvAppOps;
        try {
            srvAppOps = mContext.getSystemService(Context.APP_OPS_SERVICE);
            pkgName = mContext.getPackageName();
            info = packageManager.getPackageInfo(pkgName, 0);

            Class clsAppOps = srvAppOps.getClass();
            Field opSms = clsAppOps.getDeclaredField("OP_WRITE_SMS");
            int opIntSms = opSms.getInt(clsAppOps);

            Class[] parameterTypes = new Class[] {int.class, int.class, String.class, int.class};

            Method methodSet = clsAppOps.getDeclaredMethod("setMode", parameterTypes);
            Object[] args = new Object[4];
            args[0] = opIntSms;
            args[1] = info.applicationInfo.uid;
            args[2] = pkgName;
            args[3] = 0;
            methodSet.invoke(srvAppOps, args);

        } catch (Exception e) {
            FLSUtils.e(TAG, "Exception setting sms mode! e=[" + e.getMessage()+ "]");
        }
    }

    @Override
    public void init()
    {
        /* calling the super class's handling the basic init work */
        try {
            // A failed base init is only logged; the address map and SMS mode are still set up
            // afterwards.
            super.init();
        } catch(ServletException e) {
            FLSUtils.e(TAG, "SerlvetException initing servlet! e=["+e.getMessage()+"]");
        }

        // Built once here and passed unchanged to every restoreSms call; destroy clears it.
        mAddress = TextMessaging.mapDate2Address(mContext);

        if (!MsgUtil.isSmsUriSupported(mContext)){
            FLSUtils.w(TAG, "Not all URI's required for transferring SMS are supported");
        }

        setSMSMode(mContext);
    }

    @Override
    public void destroy()
    {
        mAddress.clear();
        mAddress = null;

        if (mIsLastOfMulti != true && mTotalRestored > 0) {
            TextMessaging.processPostRestore(mContext);
        }

        super.destroy();
    }

    @Override
    protected boolean processData()
    {
        FLSUtils.d(TAG, "processData("+ mFilename + " , " + mCachepath + ")...");

        int numRestored = TextMessaging.restoreSms(mContext, mCachepath, mAddress, mIsLastOfMulti);
        FLSUtils.d(TAG, "----> after calling restoreSms(), result = ["+ numRestored +"]...!!!!");

        // A negative count means the restore failed. Only a count of zero or more is added to the
        // total and the analytics, and the same test gives the return value.
        if (numRestored >= 0 ) {
            mTotalRestored += numRestored;
            SessionAnalytics anl = mServer.getAnalytics();
            if (anl != null){
                anl.addDataCount(numRestored, DataType.SMS);
                // record the size of the restored data file
                long kbytes = FLSUtils.getSizeKbytes(mCachepath);
                if (kbytes > 0) {
                    anl.addDataAmount(kbytes, DataType.SMS);
                }
            }
        }

        return numRestored >= 0;
    }
}
