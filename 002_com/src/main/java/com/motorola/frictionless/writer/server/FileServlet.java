package com.motorola.frictionless.writer.server;

import android.content.Context;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.SessionAnalytics;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives a file that the old phone's WebClient posts (multipart parts filename, filepath,
 * islast and filedata), keeps it in the cache file and hands it to processData()
 */
public abstract class FileServlet extends HttpServlet {
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("FileSvlt");

    protected Context mContext = null;
    protected WebServer mServer = null;
    protected String mCachefile = null;
    protected String mAppName = null;
    protected String mFilename = null;
    protected String mCachepath = null;
    protected boolean mIsLastOfMulti = false;

    public FileServlet(Context ctxt, WebServer server) {
        mContext = ctxt;
        mServer = server;
    }

    /**
     * Restores the data in the cache file
     *
     * @return true on success
     */
    protected abstract boolean processData();

    @Override
    public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException, IOException {
        mServer.reportProgress(mAppName);

        mFilename = httpRequest.getParameter("filename");
        mIsLastOfMulti = "true".equals(httpRequest.getParameter("islast"));
        mCachepath = new File(mContext.getCacheDir(), mCachefile).getPath();
        FLSUtils.d(TAG, "doPost() for " + mAppName + ", file " + mFilename + ", last " + mIsLastOfMulti);

        boolean success = false;
        try {
            FLSUtils.copyFile((File) httpRequest.getAttribute("filedata"), new File(mCachepath));
            success = processData();
        } catch (Exception ex) {
            FLSUtils.e(TAG, "Unable to receive " + mFilename + "! e=[" + ex.getMessage() + "]");
        }
        new File(mCachepath).delete();

        httpResponse.setStatus(success ? HttpServletResponse.SC_OK : HttpServletResponse.SC_ACCEPTED);
        mServer.recordStatus(mAppName, success, mFilename);
    }

    /**
     * Adds the restored count and the size of the cache file to the analytics
     */
    protected void addToAnalytics(int count, DataType type) {
        SessionAnalytics anl = mServer.getAnalytics();
        if (anl != null) {
            anl.addDataCount(count, type);
            anl.addDataAmount(FLSUtils.getSizeKbytes(mCachepath), type);
        }
    }
}
