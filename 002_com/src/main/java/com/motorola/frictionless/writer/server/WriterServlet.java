/*
 * An HTTP servlet that reads the "action" request parameter and routes it to one handler, each of
 * which reports an event to the owning WebServer, answers a query, or both. Storage and type
 * queries first call handleStartRequest on the server and then write one binary-framed value: a
 * JSON string via writeUTF, a long, or an int. The client must read each reply with the matching
 * DataInputStream method. The context and server references set in the constructor are shared by
 * all handlers and cleared in destroy.
 */
package com.motorola.frictionless.writer.server;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.migrate.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

class WriterServlet extends HttpServlet {

    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("WriterSvlt");

    /**
     * Action values are matched with equals, so they are case-sensitive and must match exactly.
     */
    private static final String ACTION_CANCEL = "Cancel";
    private static final String ACTION_CAPABILITY = "Capability";
    private static final String ACTION_CHECK_STORIAGE = "CheckStorage";
    private static final String ACTION_GET_STORAGE = "GetStorage";
    private static final String ACTION_GET_TYPES = "GetTypes";
    private static final String ACTION_RECONNECT_ACK = "ReconnectAck";
    private static final String ACTION_UPDATE_PROGRESS = "UpdateProgress";

    private static final String PARAM_ACTION = "action";
    private static final String PARAM_PROGRESS = "progress";
    private static final String PARAM_CAPABILITY = "capability";

    /**
     * JSON keys written by the check-storage and get-types replies; the client parses the replies
     * using these names.
     */
    private static final String KEY_SELECTED_TYPES = "DATA_STRARRAYLIST_SELECTEDTYPES";
    private static final String KEY_ENOUGH_SPACE = "DATA_BOOL_ENOUGHSPACE";
    private static final String KEY_HAS_USER_SELECTED = "DATA_BOOL_USER_SELECTEDTYPES";

    private Context mContext = null;
    private WebServer mServer = null;

    public WriterServlet(Context ctxt, WebServer server) {
        mContext = ctxt;
        mServer = server;
    }

    @Override
    public void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException, IOException {
        FLSUtils.d(TAG, "doGet()");
        String action = httpRequest.getParameter(PARAM_ACTION);

        FLSUtils.d(TAG, "----> action = [" + action + "]");
        // A missing or empty action returns at once, with no status or body set by this servlet.
        if (TextUtils.isEmpty(action)) {
            FLSUtils.e(TAG, "Action param not set. Aborting");
            return;
        }

        if (action.equals(ACTION_CAPABILITY)) {
            FLSUtils.d(TAG, "ACTION_CAPABILITY!!!");
            handleCapability(httpRequest, httpResponse);
        } else if (action.equals(ACTION_RECONNECT_ACK)) {
            FLSUtils.d(TAG, "ACTION_RECONNECT_ACK!!!");
            handleReconnectAck(httpResponse);
        } else if (action.equals(ACTION_UPDATE_PROGRESS)) {
            FLSUtils.d(TAG, "ACTION_UPDATE_PROGRESS!!!");
            handleProgress(httpRequest, httpResponse);
        } else if (action.equals(ACTION_CANCEL)) {
            FLSUtils.d(TAG, "ACTION_CANCEL!!!");
            handleCancel(httpResponse);
        } else if (action.equals(ACTION_GET_STORAGE)) {
            FLSUtils.d(TAG, "ACTION_GET_STORAGE!!!");
            handleGetStorage(httpResponse);
        } else if (action.equals(ACTION_CHECK_STORIAGE)) {
            handleCheckStorage(httpRequest, httpResponse);
        } else if (action.equals(ACTION_GET_TYPES)) {
            handleGetTypes(httpRequest, httpResponse);
        } else {
            FLSUtils.e(TAG, "Unknown action!!!");
        }
    }

    @Override
    public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException, IOException {
        FLSUtils.d(TAG, "doPost()");
        // POST shares the GET dispatch, so an action works the same way whichever method sends it.
        doGet(httpRequest, httpResponse);
    }

    @Override
    public void destroy() {
        // Dropping the references lets the context and server be released. The progress,
        // capability, reconnect and cancel handlers test mServer for null before using it.
        mContext = null;
        mServer = null;
    }

    private void handleCheckStorage(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        FLSUtils.d(TAG, "handleCheckStorage()");

        // The server is told a request has started, and its header text is set to the "preparing"
        // string before the sizes are read.
        mServer.handleStartRequest();
        Resources res = mContext.getResources();
        mServer.handleUpdateHeader(res.getString(R.string.preparing));

        SessionAnalytics anl = mServer.getAnalytics();

        // Each DataType may have a request parameter named exactly after its constant, holding a
        // size in kilobytes. A value of "2048" is stored as 2048 for that type. A non-numeric
        // value makes Long.valueOf throw, and only that type is skipped; the loop goes on to the
        // rest.
        for (DataType t : DataType.values()) {
            try {
                String kbytesStr = httpRequest.getParameter(t.name());
                if (kbytesStr != null) {
                    long kbytes = Long.valueOf(kbytesStr);
                    anl.setReaderType2Kbyte(t, kbytes);
                }
            } catch (Exception ex) {
                FLSUtils.w(TAG, "Skipping. Unable to process param " + t);
            }
        }

        JSONObject out = new JSONObject();
        DataOutputStream outStream = null;
        try {
            // The reply lists the names of the user-selected types and a flag saying whether they
            // fit. The flag comes from the selection and the per-type sizes gathered above.
            Set<DataType> selected = anl.getUserSelectedTypes();
            JSONArray selArr = new JSONArray();
            for (DataType t: selected)
                selArr.put(t.name());
            out.put(KEY_SELECTED_TYPES, selArr);

            boolean enoughSpace = FLSUtils.isEnoughSpace(mContext, selected, anl.getReaderType2Kbyte());
            out.put(KEY_ENOUGH_SPACE, enoughSpace);
            // The same space result is also passed to the server, so it can react as well as the
            // client.
            mServer.handleNotEnoughSpace(enoughSpace);

            outStream = new DataOutputStream(httpResponse.getOutputStream());
            final String json = out.toString();
            FLSUtils.d(TAG, "Wrote out json " + json);
            // writeUTF writes a two-byte length and then modified UTF-8. A JSON text longer than
            // 65535 encoded bytes therefore throws, which ends in the catch below with status 204.
            outStream.writeUTF(json);
            outStream.flush();
            httpResponse.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            FLSUtils.e(TAG, "Unable to write out response. " + ex.getMessage(), ex);
            httpResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    FLSUtils.e(TAG, "IOException closing servlet output stream! e=[" + ex.getMessage() + "]");
                }
            }
        }
    }

    private void handleGetStorage(HttpServletResponse httpResponse) {
        FLSUtils.d(TAG, "handleGetStorage()");

        mServer.handleStartRequest();
        Resources res = mContext.getResources();
        mServer.handleUpdateHeader(res.getString(R.string.preparing));

        // The available size arrives in kilobytes and is scaled to bytes, so 500 KB is sent as
        // 512000.
        long space = 1024*FLSUtils.getTotalAvailKb(true, mContext);
        FLSUtils.d(TAG, "----> available space = [" + space + "]");

        if (space == -1) {
            httpResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            httpResponse.setStatus(HttpServletResponse.SC_OK);
        }

        DataOutputStream outStream = null;
        try {
            outStream = new DataOutputStream(httpResponse.getOutputStream());
            // The reply body is a single eight-byte big-endian long, and the client reads it with
            // readLong.
            outStream.writeLong(space);
            outStream.flush();
        } catch (IOException ex) {
            FLSUtils.e(TAG, "IOException writing disk space to servlet output stream! e=[" + ex.getMessage() + "]");
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    FLSUtils.e(TAG, "IOException closing servlet output stream! e=[" + ex.getMessage() + "]");
                }
            }
        }
    }

    private void handleGetTypes(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        FLSUtils.d(TAG, "handleGetTypes()");

        mServer.handleStartRequest();

        SessionAnalytics anl = mServer.getAnalytics();

        JSONObject out = new JSONObject();
        DataOutputStream outStream = null;
        try {
            // This variant uses the selection held after an error. It also sends a flag saying
            // whether the user made that selection.
            Set<DataType> selected = anl.getUserSelectedTypesAfterError();
            JSONArray selArr = new JSONArray();
            for (DataType t: selected)
                selArr.put(t.name());
            out.put(KEY_SELECTED_TYPES, selArr);
            // The flag lets the client tell an explicit user choice apart from a set the user
            // never picked.
            out.put(KEY_HAS_USER_SELECTED, anl.isUserSelectedTypesAfterError());

            outStream = new DataOutputStream(httpResponse.getOutputStream());
            final String json = out.toString();
            FLSUtils.d(TAG, "Wrote out json " + json);
            outStream.writeUTF(json);
            outStream.flush();
            httpResponse.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            FLSUtils.e(TAG, "Unable to write out response. " + ex.getMessage(), ex);
            httpResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    FLSUtils.e(TAG, "IOException closing servlet output stream! e=[" + ex.getMessage() + "]");
                }
            }
        }
    }

    private void handleProgress(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        FLSUtils.d(TAG, "handleProgress()");

        String progress = httpRequest.getParameter(PARAM_PROGRESS);
        FLSUtils.d(TAG, "----> progress param = [" + progress + "]");

        try {
            // Integer.valueOf also throws NumberFormatException when the parameter is missing, so
            // a null progress reaches the catch as well.
            final int progressValue = Integer.valueOf(progress);

            if (mServer != null) {
                mServer.handleProgress(progressValue);
            }
            httpResponse.setStatus(HttpServletResponse.SC_OK);
        } catch (NumberFormatException ex) {
            FLSUtils.e(TAG, "NumberFormatException getting progress! e=[" + ex.getMessage() + "]");
            // A bad progress value answers 202 instead of 200, and the server is not notified.
            httpResponse.setStatus(HttpServletResponse.SC_ACCEPTED);
        }
    }

    private void handleCapability(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // The default of 0 is the value sent back when the capability is unparsable or the server
        // reference is gone.
        int reconnect = 0;
        String capability = httpRequest.getParameter(PARAM_CAPABILITY);
        FLSUtils.d(TAG, "handleCapability() received capability " + capability);

        try {
            // The reader's capability number is passed to the server, which returns the int that
            // is echoed back to the client.
            final int readerCapability = Integer.valueOf(capability);

            if (mServer != null) {
                reconnect = mServer.handleCapability(readerCapability);
            }
        } catch (NumberFormatException ex) {
            FLSUtils.e(TAG, "NumberFormatException getting capability! e=[" + ex.getMessage() + "]");
            httpResponse.setStatus(HttpServletResponse.SC_ACCEPTED);
        }
        // This status is set on every path, so the client always receives 200 here.
        httpResponse.setStatus(HttpServletResponse.SC_OK);

        final int data = reconnect;
        DataOutputStream outStream = null;
        try {
            outStream = new DataOutputStream(httpResponse.getOutputStream());
            // The body is one four-byte big-endian int, read on the client with readInt.
            outStream.writeInt(data);
            outStream.flush();
        } catch (IOException ex) {
            FLSUtils.e(TAG, "IOException writing disk space to servlet output stream! e=[" + ex.getMessage() + "]");
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    FLSUtils.e(TAG, "IOException closing servlet output stream! e=[" + ex.getMessage() + "]");
                }
            }
        }
    }

    /**
     * A reconnect acknowledgement carries no body; it only notifies the server and answers 200.
     */
    private void handleReconnectAck(HttpServletResponse httpResponse) {
        FLSUtils.d(TAG, "handleReconnectAck()");

        if (mServer != null) {
            mServer.handleReconnect();
        }
        httpResponse.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * A cancellation is forwarded to the server when one is attached. The client gets 200 either
     * way.
     */
    private void handleCancel(HttpServletResponse httpResponse) {
        FLSUtils.d(TAG, "handleCancel()");

        if (mServer != null) {
            mServer.handleCancel();
        }
        httpResponse.setStatus(HttpServletResponse.SC_OK);
    }
}
