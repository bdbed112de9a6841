/*
 * Runs an embedded Jetty server on port 8090 under /fswriter and routes each category the old
 * phone posts to its servlet or filter. The servlets call back into this class: reportProgress
 * before handling a post, recordStatus after it, and the handle methods to pass control events on
 * to the WebServerListener. Success and failure counts build up in mStatus per category until
 * progress reaches 100. getReport then turns them into the map passed to onComplete. start must
 * run before posts arrive, and restart tears down and rebuilds the whole handler chain.
 */
package com.motorola.frictionless.writer.server;

import android.app.Service;
import android.content.Context;

import com.motorola.frictionless.common.Constants;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.SessionAnalytics;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.MultiPartFilter;

/**
 * The new phone's web server: receives what the old phone's WebClient sends, hands the
 * events on to its listener and keeps the per-category counts for the final report
 */
public class WebServer {
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("WebServer");

    private static final int SERVER_PORT = 8090;
    private static final String CONTEXT_PATH = "/fswriter";

    /** suffix of the report key that holds a category's failed count */
    public static final String REPORT_FAILED = "_failed";

    private Context mContext = null;
    private WebServerListener mListener = null;
    private Server mServer = null;

    // category -> {succeeded, failed}
    private final Map<String, int[]> mStatus = new HashMap<String, int[]>();

    private WebServer(Context ctxt, WebServerListener listener) {
        mContext = ctxt;
        mListener = listener;
    }

    /**
     * Each call builds a new server with empty counts; nothing here shares one instance.
     */
    public static WebServer getInstance(Context ctxt, WebServerListener listener) {
        return new WebServer(ctxt, listener);
    }

    public synchronized void start() {
        FLSUtils.i(TAG, "Starting server on port " + SERVER_PORT);
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        // MultiPartFilter writes uploaded file parts to the app's cache directory, the same
        // directory where FileServlet keeps its cache file.
        context.setAttribute("javax.servlet.context.tempdir", mContext.getCacheDir());
        // parses the multipart posts: text parts become parameters, file parts files, and the
        // MultiPartInputStream a request attribute (read by MMSFilter)
        context.addFilter(MultiPartFilter.class, "/*", request).setInitParameter("deleteFiles", "true");
        // MMSFilter is registered after MultiPartFilter, so it sees the already parsed request for
        // /mms.
        context.addFilter(new FilterHolder(new MMSFilter(mContext, this)), "/mms", request);
        // Paths are relative to the context path, so the contact servlet, for example, answers
        // /fswriter/contact.
        context.addServlet(new ServletHolder(new WriterServlet(mContext, this)), "/controller");
        context.addServlet(new ServletHolder(new SMSServlet(mContext, this)), "/sms");
        context.addServlet(new ServletHolder(new SettingsServlet(mContext, this)), "/settings");
        context.addServlet(new ServletHolder(new CallLogServlet(mContext, this)), "/calllog");
        context.addServlet(new ServletHolder(new ContactServlet(mContext, this)), "/contact");
        context.addServlet(new ServletHolder(new AnalyticsServlet(mContext, this)), "/analytics");
        context.addServlet(new ServletHolder(new LogServlet(mContext, this)), "/log");
        // filters run only on the way to a servlet; MMSFilter answers /mms itself
        context.addServlet(DefaultServlet.class, "/");

        mServer = new Server(SERVER_PORT);
        mServer.setHandler(context);
        try {
            // A failure to start, such as the port being taken, is only logged; mServer stays set,
            // so a later stop still tries to stop it.
            mServer.start();
        } catch (Exception e) {
            FLSUtils.e(TAG, "Exception starting server! e=[" + e.getMessage() + "]", e);
        }
    }

    public synchronized void stop() {
        FLSUtils.i(TAG, "Stopping server");
        if (mServer != null) {
            try {
                mServer.stop();
            } catch (Exception e) {
                FLSUtils.e(TAG, "Exception stopping server! e=[" + e.getMessage() + "]");
            }
            // Clearing mServer makes a second stop do nothing.
            mServer = null;
        }
    }

    /**
     * start and stop lock the same object and the lock is reentrant, so restart holds it across
     * both and no other start or stop can run between them.
     */
    public synchronized void restart() {
        stop();
        start();
    }

    public void handleStartRequest() {
        FLSUtils.d(TAG, "handleStartRequest()");
    }

    public void handleUpdateHeader(String header) {
        mListener.updateHeader(header);
    }

    public SessionAnalytics getAnalytics() {
        // The context given to getInstance must be a Service, or this cast throws
        // ClassCastException.
        return SessionAnalytics.getAnalytics((Service) mContext);
    }

    public void handleNotEnoughSpace(boolean enoughSpace) {
        if (!enoughSpace) {
            mListener.onInsufficientSpace();
        }
    }

    public void handleProgress(int progress) {
        mListener.updateProgress(progress);
        // Every progress call at 100 or more calls onComplete again with a fresh report.
        if (progress >= 100) {
            mListener.onComplete(getReport());
        }
    }

    public int handleCapability(int readerCapability) {
        return mListener.checkCapability(readerCapability);
    }

    public void handleReconnect() {
        mListener.recreateWiFiGroup();
    }

    public void handleCancel() {
        mListener.onCancel();
    }

    public void handleError(int error) {
        mListener.onError(error);
    }

    public void reportProgress(String category) {
        mListener.updateProgress(category);
    }

    public synchronized void recordStatus(String category, boolean success, String filePath) {
        FLSUtils.d(TAG, "recordStatus(" + category + ", " + success + ", " + filePath + ")");
        int[] counts = mStatus.get(category);
        if (counts == null) {
            counts = new int[2];
            mStatus.put(category, counts);
        }
        // Index 0 counts successes and index 1 failures; for example, two good Contact posts and
        // one failed post leave {2, 1}.
        counts[success ? 0 : 1]++;
    }

    /**
     * @return for each report category that received anything, its succeeded count under
     * its name and its failed count under its name + REPORT_FAILED
     */
    private synchronized Map<String, String> getReport() {
        // Categories missing from the Constants report list, or listed but never recorded, are
        // left out; with Contact at {2, 1} the report holds Contact=2 and Contact_failed=1.
        Map<String, String> report = new HashMap<String, String>();
        for (int i = 0; i < Constants.getReportCategoryCount(); i++) {
            String category = Constants.getReportCategory(i);
            int[] counts = mStatus.get(category);
            if (counts != null) {
                report.put(category, String.valueOf(counts[0]));
                report.put(category + REPORT_FAILED, String.valueOf(counts[1]));
            }
        }
        return report;
    }
}
