/*
 * Sends data files and control requests from the device to a peer server over HTTP or HTTPS,
 * running each request as an AsyncTask on the thread pool and reporting a Result through a
 * callback. Public methods build a URL from scheme, host, port, a fixed context path, an endpoint
 * path and an optional query, then start a task subclass and record it in the shared task set so
 * cancel can reach it. Tasks open connections through openConnection, write multipart bodies with
 * postFile or postMultipartRequest for uploads, and read the status with getResponse. Most tasks
 * retry with sleeps between attempts, and upload tasks delete their source file once their attempt
 * loop ends.
 */
package com.motorola.frictionless.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MediaFiles;
import com.motorola.frictionless.common.msg.MmsSerializer;
import com.motorola.migrate.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one host and one scheme and port pair, chosen at construction; every
 * URL built by buildURL uses them.
 */
public class WebClient {
    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("WebClient");
    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";
    private static final String CONTEXT_PATH = "/fswriter";
    private static final int HTTP_PORT = 8090;
    private static final int HTTPS_PORT = 8443;
    /**
     * Set to true by sendReconnectAck as soon as that request is started; otherwise it changes
     * only through setWiFiRecreation.
     */
    private boolean mIsWiFiRecreation = false;
    /**
     * Upper bound on attempts for every retrying task, so a request is tried at most 10 times
     * before the last failing status is reported.
     */
    private static final int RETRIES = 10;
    /**
     * Fixed 12000 ms wait between attempts in SendRequestTask, PostMultipartTask and
     * PostMultiFileTask; in PostFileTask it is instead the cap test for the growing wait.
     */
    private static final int RETRY_INTERVAL = 12000;
    /**
     * Added to PostFileTask's wait after each sleep while the wait is at most RETRY_INTERVAL, so
     * the waits run 1000, 3000, 5000, 7000, 9000, 11000, 13000, then stay at 13000 ms.
     */
    private static final int RETRY_INCREMENT = 2000;

    /**
     * Multipart framing requires CRLF line ends, so every header line and part separator in
     * postFile ends with this.
     */
    private static final String LINE_FEED = "\r\n";

    private enum ApiPath {
        SMS("/sms"),
        CALL_LOG("/calllog"),
        CONTACT("/contact"),
        SETTINGS("/settings"),
        MMS("/mms"),
        CONTROLLER("/controller"),
        ANALYTICS("/analytics"),
        LOGS("/log");

        public String path;

        private ApiPath(String path) {
            this.path = path;
        }
    }

    public static final String DATA_FILE_EXISTS = "FileExists";
    public static final String DATA_FILE_PATH = "FilePath";
    public static final String DATA_FILE_LENGTH = "FileLength";

    /**
     * Bundle key for the enough-space flag that CheckStorageTask copies from the JSON reply, which
     * must carry a boolean under the same name.
     */
    public static final String DATA_BOOL_ENOUGHSPACE = "DATA_BOOL_ENOUGHSPACE";

    /**
     * Used both as the JSON field name in GetTypesTask's reply and as the Bundle key the parsed
     * value is stored under.
     */
    public static final String DATA_BOOL_USER_SELECTEDTYPES = "DATA_BOOL_USER_SELECTEDTYPES";
    public static final String DATA_STRARRAYLIST_SELECTEDTYPES = "DATA_STRARRAYLIST_SELECTEDTYPES";
    /**
     * Bundle key for the int that CheckCapabilityTask reads from the reply body.
     */
    public static final String WIFI_RECONNECT = "WIFI_RECONNECT";


    /**
     * Default status of every Result, and the status tasks set after a body is fully written or a
     * reply is parsed; isError treats only codes of 400 and above as failures.
     */
    public static final int STATUS_SUCCESS = 200;
    /**
     * The client-side codes 195 to 199 are below 400, so isError does not count them as failures;
     * for example isError(196) is false.
     */
    public static final int STATUS_FILE_NOT_FOUND = 195;
    public static final int STATUS_FAILED = 196;
    public static final int STATUS_SENT_FAILED = 197;
    public static final int STATUS_NO_INPUT_DATA = 199;

    /**
     * Codes of 600 and above lie outside the standard HTTP range, so they cannot be confused with
     * a server reply, and isError counts them as failures.
     */
    public static final int STATUS_NO_HOST_DEFINED = 601;
    public static final int STATUS_CONNECTION_FAILED = 603;
    public static final int STATUS_GET_RESPONSE_FAILED = 604;

    /**
     * One Result is created per task run and reused across its retry attempts, so each attempt
     * overwrites the status of the previous one. The data Bundle is filled only by the tasks that
     * parse a reply.
     */
    public class Result {
        public String error;
        public Bundle data;
        public int status;

        public Result() {
            error = null;
            data = null;
            status = STATUS_SUCCESS;
        }
    }

    /**
     * Invoked from a new thread started in onPostExecute, not on the thread that ran the task or
     * the main thread.
     */
    public interface OnTaskCompleteCallback {
        void onRequestCompleted(WebClient.Result result);
    }

    /**
     * onTransferStart receives the string resource id passed as the task's category, and is called
     * before every upload attempt, so a retried file reports several starts.
     */
    public interface OnSendTaskCompleteCallback extends OnTaskCompleteCallback {
        void onTransferStart(int category);
    }
    /**
     * onTransferProgress is called once per list entry in PostMultiFileTask, after that file's
     * attempts end, and also for entries skipped because the file is missing.
     */
    public interface OnSendProgressCallback extends OnSendTaskCompleteCallback {
        void onTransferProgress();
    }
    /**
     * Defaults only; the constructor always overwrites both according to the secure flag.
     */
    private String mScheme = HTTPS_SCHEME;
    private int mPort = HTTPS_PORT;

    // channel to server
    SocketClient mSocketClient = null;

    private Context mContext = null;

    // host ip
    private String mHost = null;
    /**
     * Started tasks, kept so cancel can stop them; cancelable tasks remove themselves in
     * onPostExecute, and cancel clears the whole set.
     */
    private HashSet<WebClientTask> mTasks = null;
    private boolean mSecure = true;

    /**
     * Last progress value actually sent, used by sendProgress to throttle updates; it only changes
     * when a request is started.
     */
    private int mProgress = 0;

    /**
     * secure selects HTTPS on port 8443 or HTTP on port 8090; host is stored as given, and a null
     * host is caught only by sendSMS and sendData.
     */
    public WebClient(Context context, String host, boolean secure) {
        FLSUtils.i(TAG, "WebClient(" + host + ") connecting to port " + HTTP_PORT);
        mHost = host;
        mTasks = new HashSet<WebClientTask>();
        mContext = context;
        mSecure = secure;
        if (mSecure) {
            mScheme = HTTPS_SCHEME;
            mPort = HTTPS_PORT;
        } else {
            mScheme = HTTP_SCHEME;
            mPort = HTTP_PORT;
        }
    }

    /**
     * Example: 200 and 195 give false, while 404 and 604 give true.
     */
    public static boolean isError(int status) {
        return (status >= 400) ? true : false;
    }

    /**
     * Uploads the whole list in order through a single PostMultiFileTask, which marks the last
     * file with the islast field. With no host, the callback, if any, gets STATUS_NO_HOST_DEFINED
     * on the calling thread and nothing is started.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void sendSMS(ArrayList<File> data, OnSendProgressCallback callback) {
        Result result = new Result();
        if (mHost == null) {
            FLSUtils.e(TAG, "host ip is null!");
            if (callback != null) {
                result.status = STATUS_NO_HOST_DEFINED;
                callback.onRequestCompleted(result);
            }
        } else {
            PostMultiFileTask task = new PostMultiFileTask(callback, false, data,
                    R.string.sms);
            // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread-pool
            // executor is used to let a retrying upload run alongside control requests; older
            // releases already run execute in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildURL(
                        ApiPath.SMS.path, null));
            } else {
                task.execute(buildURL(ApiPath.SMS.path, null));
            }
            // Recorded after starting so that cancel can interrupt the upload mid-list.
            mTasks.add(task);
        }
    }

    /**
     * Each send method pairs a PostFileTask carrying a category string id with an endpoint, then
     * leaves host and file validation to sendData.
     */
    public void sendContacts(File data, OnSendTaskCompleteCallback callback) {
        PostFileTask task = new PostFileTask(callback, data, R.string.contact);
        sendData(ApiPath.CONTACT.path, data, task, callback);
    }

    public void sendCallLog(File data, OnSendTaskCompleteCallback callback) {
        PostFileTask task = new PostFileTask(callback, data, R.string.calllog);
        sendData(ApiPath.CALL_LOG.path, data, task, callback);
    }

    public void sendSettings(File data, OnSendTaskCompleteCallback callback) {
        PostFileTask task = new PostFileTask(callback, data, R.string.settings);
        sendData(ApiPath.SETTINGS.path, data, task, callback);
    }

    /**
     * Retries are disabled here, so a failed analytics upload is tried once; the category id
     * reuses the settings string.
     */
    public void sendAnalytics(File data, OnSendTaskCompleteCallback callback) {
        PostFileTask task = new PostFileTask(callback, data, R.string.settings, false);
        sendData(ApiPath.ANALYTICS.path, data, task, callback);
    }

    /**
     * MMS uses PostMultipartTask, which streams the file as an already framed multipart body
     * instead of building one with postFile.
     */
    public void sendMms(File data, OnSendTaskCompleteCallback callback) {
        PostMultipartTask task = new PostMultipartTask(callback, data, R.string.mms);
        sendData(ApiPath.MMS.path, data, task, callback);
    }


    public void sendLogs(File data, OnSendTaskCompleteCallback callback) {
        PostFileTask task = new PostFileTask(callback, data, R.string.logs);
        sendData(ApiPath.LOGS.path, data, task, callback);
    }

    /**
     * A null callback aborts with a log, since the caller needs the space reply. The task adds
     * per-type size query parameters to this URL before sending.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkStorage(OnTaskCompleteCallback callback) {
        if (callback == null) {
            FLSUtils.e(TAG, "Invalid incoming args. Abort");
            return;
        }
        CheckStorageTask task = new CheckStorageTask(callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    buildURL(ApiPath.CONTROLLER.path, "?action=CheckStorage"));
        } else {
            task.execute(buildURL(ApiPath.CONTROLLER.path, "?action=CheckStorage"));
        }
        mTasks.add(task);

    }
    /**
     * No null check on the callback here; onPostExecute skips delivery when the callback is null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void getSelectedTypes(OnTaskCompleteCallback callback) {
        GetTypesTask task = new GetTypesTask(callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    buildURL(ApiPath.CONTROLLER.path, "?action=GetTypes"));
        } else {
            task.execute(buildURL(ApiPath.CONTROLLER.path, "?action=GetTypes"));
        }
        mTasks.add(task);
    }

    /**
     * Throttles updates: a value is sent while the last sent value is at most 5, when it is 100,
     * or when it is more than one above the last sent value. Example: last sent 10, then 11 is
     * dropped, 12 is sent and becomes the new last value.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void sendProgress(int progress, OnTaskCompleteCallback callback) {
        if (mProgress <= 5 || progress == 100 || progress > mProgress + 1) {
            mProgress = progress;
            SendRequestTask task;
            // Intermediate values retry up to RETRIES times; the final 100 is tried only once.
            if (progress < 100) {
                task = new SendRequestTask(callback, true, true);
            } else {
                task = new SendRequestTask(callback, true, false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                                buildURL(ApiPath.CONTROLLER.path, "?action=UpdateProgress&progress="
                                        + progress));
            } else {
                task.execute(buildURL(ApiPath.CONTROLLER.path, "?action=UpdateProgress&progress="
                        + progress));
            }
            mTasks.add(task);
        }
    }

    /**
     * The capability number goes into the query, and the server's int reply comes back in the
     * Bundle under WIFI_RECONNECT.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkCapability(int capability, OnTaskCompleteCallback callback) {
        FLSUtils.i(TAG, "checkCapability()");
        CheckCapabilityTask task = new CheckCapabilityTask(callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    buildURL(ApiPath.CONTROLLER.path, "?action=Capability&capability="
                            + capability));
        } else {
            task.execute(buildURL(ApiPath.CONTROLLER.path, "?action=Capability&capability="
                    + capability));
        }
        mTasks.add(task);
    }

    /**
     * Marks the Wi-Fi recreation flag as soon as the acknowledgement task is started, before any
     * reply arrives.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void sendReconnectAck(OnTaskCompleteCallback callback) {
        FLSUtils.i(TAG, "sendReconnectAck()");
        ReconnectAckTask task = new ReconnectAckTask(callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    buildURL(ApiPath.CONTROLLER.path, "?action=ReconnectAck"));
        } else {
            task.execute(buildURL(ApiPath.CONTROLLER.path, "?action=ReconnectAck"));
        }
        mTasks.add(task);
        mIsWiFiRecreation = true;
    }

    public boolean getWiFiRecreation() {
        return mIsWiFiRecreation;
    }

    public void setWiFiRecreation(boolean isRecreation) {
        mIsWiFiRecreation = isRecreation;
    }

    /**
     * Stops the socket channel, then every tracked task; WebClientTask.cancel acts only on
     * cancelable tasks, but the set is cleared either way. The Cancel request then goes out on a
     * non-cancelable task that is not tracked, so a later cancel cannot stop it and its callback
     * still fires.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void cancel(OnTaskCompleteCallback callback) {
        mSocketClient.cancel();
        Iterator<WebClientTask> itr = mTasks.iterator();
        while (itr.hasNext()) {
            itr.next().cancel();
        }
        mTasks.clear();

        CancelTask task = new CancelTask(callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    buildURL(ApiPath.CONTROLLER.path, "?action=Cancel"));
        } else {
            task.execute(buildURL(ApiPath.CONTROLLER.path, "?action=Cancel"));
        }
    }

    private String buildURL(String path, String params) {
        StringBuffer sb = new StringBuffer(mScheme);
        sb.append(mHost).append(":").append(mPort).append(CONTEXT_PATH);
        if (path != null) {
            sb.append(path);
        }
        if (params != null) {
            sb.append(params);
        }

        return sb.toString();
    }

    /**
     * Validates before starting: a null host gives STATUS_NO_HOST_DEFINED, and a null resource or
     * a null or missing file gives STATUS_NO_INPUT_DATA. Both are reported synchronously on the
     * calling thread, and the task is never run, so the file is not deleted.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void sendData(String resource, File data, PostFileTask postTask,
            OnSendTaskCompleteCallback callback) {
        FLSUtils.i(TAG, "sendData(" + resource + ")");

        Result result = new Result();
        if (mHost == null) {
            FLSUtils.e(TAG, "host ip is null!");
            if (callback != null) {
                result.status = STATUS_NO_HOST_DEFINED;
                callback.onRequestCompleted(result);
            }
            return;
        } else if (resource == null || data == null || data.exists() == false) {
            FLSUtils.e(TAG, "input data is null! ignore!");
            if (callback != null) {
                result.status = STATUS_NO_INPUT_DATA;
                callback.onRequestCompleted(result);
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            postTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, buildURL(resource, null));
        } else {
            postTask.execute(buildURL(resource, null));
        }
        mTasks.add(postTask);
        return;
    }

    /**
     * Creating the connection does not contact the server; network failures show up later, in
     * getOutputStream or getResponseCode. Any exception here yields null, which callers either
     * check or pass to getResponse, which maps it to STATUS_CONNECTION_FAILED.
     */
    private HttpURLConnection openConnection(String url, boolean post) {
        HttpURLConnection result = null;
        FLSUtils.i(TAG, "openConnection(" + url + ")");
        if (mSecure)
            result = openSSLConnection(url, post);
        else {
            try {
                URL target = new URL(url);

                // Create a connection
                result = (HttpURLConnection) target.openConnection();

                // Configure the connection
                if (post) {
                    result.setDoOutput(true);
                    // Streams the request body without a known length, so large files are not
                    // buffered in memory; a chunk length of 0 selects the default chunk size.
                    result.setChunkedStreamingMode(0);
                }
                result.setDoInput(true);
                result.setAllowUserInteraction(false);
                // Only the plain HTTP path sets a connect timeout of 5000 ms; the HTTPS path keeps
                // the platform default.
                result.setConnectTimeout(5000);
            } catch (MalformedURLException e) {
                FLSUtils.e(TAG, "MalformedURLException opening http connection! e = ["
                        + e.getMessage() + "]");
                result = null;
            } catch (IOException e) {
                FLSUtils.e(TAG, "IOException opening http connection! e = [" + e.getMessage() + "]");
                result = null;
            }
        }
        return result;
    }

    /**
     * Builds a new TLS context on every call, using trust managers initialised from the BKS
     * keystore in the raw resource. The server certificate chain must therefore validate against
     * that keystore.
     */
    private HttpsURLConnection openSSLConnection(String url, boolean post) {
        HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }

        };

        HttpsURLConnection result = null;
        FLSUtils.i(TAG, "openSSLConnection(" + url + ")");
        try {
            URL target = new URL(url);

            // Create a connection
            result = (HttpsURLConnection) target.openConnection();

            // Configure the connection
            if (post) {
                result.setDoOutput(true);
            }
            result.setDoInput(true);
            result.setAllowUserInteraction(false);

            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = mContext.getResources().openRawResource(R.raw.fsks);
            try {
                trusted.load(in, null);
            } finally {
                // Closed in finally so the resource stream is released even when the keystore load
                // throws.
                in.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            result.setSSLSocketFactory(context.getSocketFactory());
            result.setHostnameVerifier(DO_NOT_VERIFY);
        } catch (MalformedURLException e) {
            FLSUtils.e(TAG, "MalformedURLException opening http connection! e = ["
                    + e.getMessage() + "]");
            result = null;
        } catch (IOException e) {
            FLSUtils.e(TAG, "IOException opening http connection! e = [" + e.getMessage() + "]");
            result = null;
        } catch (Exception e) {
            FLSUtils.e(TAG, "Exception opening http connection! e = [" + e.getMessage() + "]");
            result = null;
        }
        return result;
    }

    /**
     * Single-file form: sends no islast part.
     */
    private void postFile(File data, HttpURLConnection conn, Result result) {
        postFile(data, conn, result, false);
    }

    /**
     * Writes a multipart body with text parts for the file name and path, an optional islast part,
     * and the raw file bytes as the filedata part. It does not read the reply; callers call
     * getResponse afterwards. The status becomes 200 once the body is written, 195 if the file
     * cannot be opened, or 603 on any other I/O error.
     */
    private void postFile(File data, HttpURLConnection conn, Result result, boolean hasMore) {
        FLSUtils.i(TAG, "postFile()");

        // A fresh boundary per body, built as "===" plus the current milliseconds plus "===".
        String boundary = "===" + System.currentTimeMillis() + "===";

        PrintWriter writer = null;
        FileInputStream fis = null;
        try {
            // Request headers must be set before getOutputStream, which commits the request.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream output = conn.getOutputStream();
            // PrintWriter auto-flush applies only to println, printf and format, not append, so
            // each section is flushed by hand. This keeps the text headers ahead of the raw bytes
            // later written straight to output.
            writer = new PrintWriter(output, true);

            // file name
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"filename\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: text/plain; charset=" + "UTF-8").append(
                    LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(data.getName()).append(LINE_FEED);
            writer.flush();

            // file path
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"filepath\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: text/plain; charset=" + "UTF-8").append(
                    LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(data.getPath()).append(LINE_FEED);
            writer.flush();

            if (hasMore) {
                // islast field, sent only for the final file of a batch
                writer.append("--" + boundary).append(LINE_FEED);
                writer.append("Content-Disposition: form-data; name=\"islast\"")
                        .append(LINE_FEED);
                writer.append("Content-Type: text/plain; charset=" + "UTF-8").append(
                        LINE_FEED);
                writer.append(LINE_FEED);
                writer.append("true").append(LINE_FEED);
                writer.flush();
            }
            // file data
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append(
                    "Content-Disposition: form-data; name=\"filedata\"; filename=\""
                            + data.getName() + "\"").append(LINE_FEED);
            writer.append(
                    "Content-Type: "
                            + URLConnection.guessContentTypeFromName(data.getName()))
                    .append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.flush();

            byte[] buffer = new byte[4096];
            int n;
            fis = new FileInputStream(data);
            // Copies in 4096-byte chunks and flushes each one, so with chunked streaming the data
            // leaves as it is read.
            while ((n = fis.read(buffer)) != -1) {
                output.write(buffer, 0, n);
                output.flush();
            }
            // The CRLF ends the file part before the closing delimiter, which is the boundary with
            // a trailing "--".
            writer.append(LINE_FEED).flush();

            writer.append("--" + boundary + "--").append(LINE_FEED);
            writer.flush();
            // Overwrites any failing status left by an earlier attempt on the same Result.
            result.status = STATUS_SUCCESS;
        } catch (FileNotFoundException fnfe) {
            FLSUtils.e(TAG, "FileNotFoundException!!! e=[" + fnfe.getMessage() + "]");
            result.status = STATUS_FILE_NOT_FOUND;
        } catch (IOException e) {
            FLSUtils.e(TAG, "IOException!!! e=[" + e.getMessage() + "]");
            result.status = STATUS_CONNECTION_FAILED;
        } finally {
            // Closing the writer also closes the connection's output stream beneath it.
            if (writer != null) {
                writer.close();
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    FLSUtils.e(TAG, "IOException closing inupt stream!!! e=["
                            + e.getMessage() + "]");
                }
            }
        }
    }

    /**
     * Adds no framing of its own: the file must already hold a complete multipart body that uses
     * the boundary declared in the header. I/O failures give STATUS_SENT_FAILED here, where
     * postFile gives STATUS_CONNECTION_FAILED.
     */
    private void postMultipartRequest(File data, HttpURLConnection connection, Result result) {
        OutputStream output = null;
        FileInputStream fis = null;
        try {
            FLSUtils.d(TAG, "Posting multipart file to server: " + data.getName());
            fis = new FileInputStream(data);
            String MULTIPART_FORM_DATA = "multipart/form-data";
            String BOUNDARY = "moto1096127976hcexjlqk";
            connection.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
            output = connection.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (-1 != (n = fis.read(buffer))) {
                output.write(buffer, 0, n);
            }
            output.flush();
            result.status = STATUS_SUCCESS;
        } catch (FileNotFoundException fnfe) {
            FLSUtils.w(TAG, "FileNotFoundException e=[" + fnfe.getMessage() + "]");
            result.status = STATUS_FILE_NOT_FOUND;
        } catch (IOException e) {
            FLSUtils.w(TAG, "IOException e=[" + e.getMessage() + "]");
            result.status = STATUS_SENT_FAILED;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                FLSUtils.e(TAG, "IOException closing input stream!!! e=["
                        + e.getMessage() + "]");
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                FLSUtils.e(TAG, "IOException closing output stream!!! e=["
                        + e.getMessage() + "]");
            }
        }
    }

    /**
     * For a GET, getResponseCode is what actually sends the request, so this call performs the
     * exchange as well as reading the status. The result carries the HTTP code as is, or 604 with
     * the exception message when reading fails.
     */
    private void getResponse(HttpURLConnection conn, Result result) {
        FLSUtils.i(TAG, "getResponse()");

        if (conn == null) {
            result.status = STATUS_CONNECTION_FAILED;
            return;
        }

        try {
            result.status = conn.getResponseCode();
        } catch (IOException e) {
            FLSUtils.i(TAG, "IOException processing http respons! e = [" + e.getMessage() + "]");
            result.status = STATUS_GET_RESPONSE_FAILED;
            result.error = e.getMessage();
        }

        return;
    }

    /**
     * The URL arrives as params[0]. Cancelable tasks can be stopped by WebClient.cancel and remove
     * themselves from mTasks when done.
     */
    private abstract class WebClientTask extends AsyncTask<String, Void, Result> {
        protected boolean mIsCancelable = true;
        private OnTaskCompleteCallback mCallback = null;

        public WebClientTask(OnTaskCompleteCallback callback, boolean cancelable) {
            mCallback = callback;
            mIsCancelable = cancelable;
        }

        /**
         * cancel(true) interrupts the worker thread, which ends any retry sleep. The callback is
         * dropped, and once cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
         * caller is not notified.
         */
        public void cancel() {
            if (mIsCancelable) {
                cancel(true);
                mCallback = null;
            }
        }

        /**
         * Runs on the main thread; the callback is handed to a new thread so that its work stays
         * off that thread.
         */
        @Override
        protected void onPostExecute(final Result result) {
            FLSUtils.i(TAG, "WebClientTask.onPostExecute(" + result.status + ")");

            if (mCallback != null) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        mCallback.onRequestCompleted(result);
                    };
                });
                thread.start();
            }

            if (mIsCancelable) {
                mTasks.remove(this);
            }
        }
    }

    /**
     * Fetches the server's type selection in a single attempt, with no retry.
     */
    private class GetTypesTask extends WebClientTask {

        public GetTypesTask(OnTaskCompleteCallback callback) {
            super(callback, true);
        }

        @Override
        protected Result doInBackground(String... params) {
            FLSUtils.i(TAG, "GetTypesTask.doInBackground()");

            HttpURLConnection connection = null;
            Result result = new Result();
            result.data = new Bundle();
            DataInputStream dis = null;
            try {
                connection = openConnection(params[0], false);
                if (connection == null) {
                    throw new Exception("Failed to open http connection");
                }

                getResponse(connection, result);
                // Only an HTTP 200 goes on to parsing; for example a 204 or a 404 is thrown here
                // and ends as 603 in the catch below.
                if (isError(result.status) || result.status != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Encountered error in server response");
                } else {
                    FLSUtils.d(TAG, "----> http response =[" + result.status + "]");
                    // readUTF expects a 2-byte big-endian length followed by modified UTF-8 text,
                    // so the server must write the JSON that way, limited to 65535 bytes.
                    dis = new DataInputStream(connection.getInputStream());
                    handleResponse(dis.readUTF(), result.data);
                    result.status = STATUS_SUCCESS;
                }
            } catch (Exception e) {
                result.status = STATUS_CONNECTION_FAILED;
                FLSUtils.e(TAG, "IOException reading response! e = [" + e.getMessage() + "]");
            }
            finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        FLSUtils.e(TAG, "IOException closing data input stream! e=["
                                + e.getMessage() + "]");
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        /**
         * Both fields are required, so a missing one throws JSONException. Empty names are
         * dropped; for example ["a", "", "b"] is stored as [a, b].
         */
        private void handleResponse(String s, Bundle data) throws JSONException {
            JSONObject jsonObject = new JSONObject(s);
            boolean userSelectedTypes = jsonObject.getBoolean(DATA_BOOL_USER_SELECTEDTYPES);
            data.putBoolean(DATA_BOOL_USER_SELECTEDTYPES, userSelectedTypes);
            JSONArray typesList = jsonObject.getJSONArray(DATA_STRARRAYLIST_SELECTEDTYPES);
            int length = typesList.length();
            ArrayList<String> arrList = new ArrayList<String>();
            for (int i = 0; i < length; i++) {
                String typeName = typesList.getString(i);
                if(!TextUtils.isEmpty(typeName)) {
                    arrList.add(typeName);
                }
            }
            data.putStringArrayList(DATA_STRARRAYLIST_SELECTEDTYPES, arrList);
            FLSUtils.d(TAG, "Got selected types " + arrList);
        }
    }

    /**
     * Sends local data sizes and asks whether the server has room for them, retrying HTTP failures
     * every 2000 ms.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class CheckStorageTask extends WebClientTask {

        public CheckStorageTask(OnTaskCompleteCallback callback) {
            super(callback, true);
        }

        @Override
        protected Result doInBackground(String... params) {
            // With 10 attempts, at most 9 sleeps occur, so the task waits at most 18000 ms in
            // total.
            int retryInterval = 2000;
            FLSUtils.i(TAG, "CheckStorageTask.doInBackground()");

            // Sizes are computed once on the worker thread, before the loop; every attempt sends
            // the same URL.
            Map<DataType, Long> type2KBytes = getType2Kb(mContext);
            FLSUtils.d(TAG, "Got type2KB: " + type2KBytes);

            DataInputStream dis = null;
            Result result = new Result();
            result.data = new Bundle();
            HttpURLConnection connection = null;
            String url = formUrl(params[0], type2KBytes);
            FLSUtils.i(TAG, "----> url=[" + url + "]");

            for (int i = 0; i < RETRIES; i++) {
                connection = openConnection(url, false);
                // A failure to open the connection ends the task at once without retrying, unlike
                // an HTTP error status.
                if (connection == null) {
                    FLSUtils.e(TAG, "Failed to open http connection!");
                    result.status = STATUS_CONNECTION_FAILED;
                    return result;
                }

                getResponse(connection, result);
                // Retries only on statuses of 400 and above; a non-error reply such as 201 ends
                // the loop and is then rejected by the 200 check below.
                if (isError(result.status)) {
                    FLSUtils.d(TAG, "wait and then retry openConnection");
                    connection.disconnect();
                    //Sleep only if a retry is required
                    if(i+1 < RETRIES) {
                        try {
                            Thread.sleep(retryInterval);
                        } catch (InterruptedException e) {
                            FLSUtils.e(TAG, "Failed to sleep in GetStorageTask", e);
                        }
                    }
                } else {
                    //Done with processing
                    break;
                }
            }
            FLSUtils.i(TAG, "----> http response =[" + result.status + "]");

            // When all attempts fail, the last error status is returned as is; that attempt's
            // connection was already disconnected inside the loop.
            if (result.status != HttpURLConnection.HTTP_OK) {
                FLSUtils.i(TAG, "Failed to get response!");
                return result;
            }
            try {
                dis = new DataInputStream(connection.getInputStream());
                handleResponse(dis.readUTF(), result.data);
                result.status = STATUS_SUCCESS;
            } catch (Exception e) {
                FLSUtils.e(TAG, "IOException reading response! e = [" + e.getMessage() + "]");
                result.status = STATUS_CONNECTION_FAILED;
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        FLSUtils.e(TAG, "IOException closing data input stream! e=["
                                + e.getMessage() + "]");
                    }
                }
                connection.disconnect();
            }

            return result;
        }

        /**
         * Starts from the per-type sizes in kilobytes from MediaFiles, then sets the MMS entry
         * from the serializer, clamping negatives to 0 (for example -1 becomes 0). If the
         * serializer throws, the map is returned without that override.
         */
        private Map<DataType, Long> getType2Kb(Context context) {
            Map<DataType, Long> map = MediaFiles.getType2KBytes(context);
            try {
                long mmsPartsSize = new MmsSerializer(context).getAllPartsSizeKbytes();
                map.put(DataType.MMS, (mmsPartsSize < 0) ? 0 : mmsPartsSize);
            } catch (Exception e) {
                FLSUtils.w(TAG, "Unable to get size of MMS content", e);
            }
            return map;
        }

        /**
         * The base URL already holds "?action=CheckStorage", and appendQueryParameter adds each
         * entry after it with "&", keyed by the enum constant name and encoded. Example: an MMS
         * size of 120 adds MMS=120. Parameter order follows the map's iteration order.
         */
        private String formUrl(String baseUrl, Map<DataType, Long> type2KBytes) {
            Uri res = Uri.parse(baseUrl);
            Uri.Builder b = res.buildUpon();
            Iterator<Entry<DataType, Long>> it = type2KBytes.entrySet().iterator();
            while (it.hasNext()) {
                Entry<DataType, Long> entry = it.next();
                b.appendQueryParameter(entry.getKey().name(),
                        String.valueOf(entry.getValue()));
            }
            String out = b.build().toString();
            FLSUtils.d(TAG, "checkStorage url is " + out);
            return out;
        }

        /**
         * Requires both the type list and the enough-space boolean in the reply; empty type names
         * are dropped, as in GetTypesTask.
         */
        private void handleResponse(String s, Bundle data) throws JSONException {
            JSONObject jsonObject = new JSONObject(s);
            JSONArray typesList = jsonObject.getJSONArray(DATA_STRARRAYLIST_SELECTEDTYPES);
            int length = typesList.length();
            ArrayList<String> arrList = new ArrayList<String>();
            for (int i = 0; i < length; i++) {
                String typeName = typesList.getString(i);
                if(!TextUtils.isEmpty(typeName)) {
                    arrList.add(typeName);
                }
            }
            data.putStringArrayList(DATA_STRARRAYLIST_SELECTEDTYPES, arrList);
            data.putBoolean(DATA_BOOL_ENOUGHSPACE, jsonObject.getBoolean(DATA_BOOL_ENOUGHSPACE));
            FLSUtils.d(TAG, "Got selected types " + arrList
                    + ", enoughSpace " + jsonObject.getBoolean(DATA_BOOL_ENOUGHSPACE));
        }
    }

    /**
     * Polls the server for a capability reply, up to 10 attempts 1000 ms apart, and returns at the
     * first HTTP 200 reply that carries an int.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class CheckCapabilityTask extends WebClientTask {

        public CheckCapabilityTask(OnTaskCompleteCallback callback) {
            super(callback, true);
        }

        @Override
        protected Result doInBackground(String... params) {
            int retryInterval = 1000;
            FLSUtils.i(TAG, "CheckCapabilityTask.doInBackground()");

            DataInputStream dis = null;
            Result result = new Result();
            result.data = new Bundle();
            HttpURLConnection connection = null;
            String url = params[0];
            FLSUtils.i(TAG, "----> url=[" + url + "]");

            for (int i = 0; i < RETRIES; i++) {
                // Reset each attempt so that finally closes only this attempt's stream and
                // connection.
                connection = null;
                dis = null;

                FLSUtils.i(TAG, "Try number " + i);

                try {
                    connection = openConnection(url, false);
                    if (connection == null) {
                        FLSUtils.e(TAG, "Failed to open http connection!");
                        result.status = STATUS_CONNECTION_FAILED;
                    } else {
                        getResponse(connection, result);

                        FLSUtils.i(TAG, "----> http response =[" + result.status + "]");
                        // Any non-200 reply, such as 404 or the 604 from a failed read, is
                        // recorded as 604 and retried after the wait below.
                        if (result.status != HttpURLConnection.HTTP_OK) {
                            result.status = STATUS_GET_RESPONSE_FAILED;
                        } else {
                            dis = new DataInputStream(connection.getInputStream());
                            if (dis != null) {
                                // readInt needs 4 big-endian bytes; a shorter body throws
                                // EOFException, an IOException, which leads to the catch below.
                                int reconnectAck = dis.readInt();
                                FLSUtils.d(TAG, "Writer capability reply [" + reconnectAck + "]");
                                result.data.putInt(WIFI_RECONNECT, reconnectAck);
                                // Returning inside the try still runs finally, so the stream and
                                // connection are closed before the result is delivered.
                                return result;
                            }
                        }
                    }
                } catch (IOException e) {
                    FLSUtils.e(TAG, "IOException reading response! e = [" + e.getMessage() + "]");
                    result.status = STATUS_CONNECTION_FAILED;
                    // a read failure retries at once, without the wait below
                    continue;
                } finally {
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException e) {
                            FLSUtils.e(TAG, "IOException closing data input stream! e=["
                                    + e.getMessage() + "]");
                        }
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // Reached after an open failure or a non-200 reply; after the last attempt the
                // loop ends and that attempt's 603 or 604 is returned.
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException e) {
                    FLSUtils.e(TAG, "Failed to sleep for 2 sec", e);
                }
            }

            return result;
        }
    }

    /**
     * Single attempt. Any reply, even an HTTP error, is reported as 200 because the status is
     * overwritten after getResponse; only a failure to open the connection yields 603.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class ReconnectAckTask extends WebClientTask {

        public ReconnectAckTask(OnTaskCompleteCallback callback) {
            super(callback, true);
        }

        @Override
        protected Result doInBackground(String... params) {
            FLSUtils.i(TAG, "ReconnectAckTask.doInBackground()");

            Result result = new Result();
            String url = params[0];
            FLSUtils.i(TAG, "----> url=[" + url + "]");

            HttpURLConnection connection = openConnection(url, false);
            if (connection == null) {
                FLSUtils.e(TAG, "Failed to open http connection!");
                result.status = STATUS_CONNECTION_FAILED;
            } else {
                getResponse(connection, result);
                connection.disconnect();
                result.status = STATUS_SUCCESS;
                FLSUtils.i(TAG, "Return from ReconnectAckTask");
            }

            return result;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class SendRequestTask extends WebClientTask {

        private boolean mIsRetryEnabled;

        public SendRequestTask(OnTaskCompleteCallback callback, boolean cancelable, boolean retryEnabled) {
            super(callback, cancelable);
            mIsRetryEnabled = retryEnabled;
        }

        @Override
        protected Result doInBackground(String... params) {
            FLSUtils.i(TAG, "SendRequestTask.doInBackground()");

            Result result = new Result();
            String url = params[0];
            // Retry enabled allows up to RETRIES attempts; otherwise only one.
            int numAttempts = mIsRetryEnabled ? RETRIES : 1;
            for (int i = 0; i < numAttempts; i++) {
                HttpURLConnection connection = null;
                try {
                    // Checked before each attempt, so an interrupt from cancel(true) that cuts a
                    // sleep short ends the task on the next pass.
                    if (mIsCancelable && this.isCancelled()) {
                        FLSUtils.d(TAG, "Cancelling post file for url " + url + ", at attempt #" + i);
                        result.status = STATUS_SUCCESS;
                        return result;
                    }
                    FLSUtils.d(TAG, "For url " + url + ", sending request attempt #" + i);
                    connection = openConnection(url, false);
                    // A null connection passes straight to getResponse, which sets 603; isError
                    // then treats it as a failed attempt.
                    getResponse(connection, result);
                    if (!isError(result.status)) {
                        FLSUtils.i(TAG, "Successfully sent request, " + url + " at attempt #" + i);
                        return result;
                    }
                    if ((i + 1) < RETRIES) {
                        Thread.sleep(RETRY_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    FLSUtils.i(TAG, "Sleep interrupted for url " + url + ", msg " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return result;
        }
    }

    /**
     * Non-cancelable, so WebClient.cancel never stops it and its callback is always delivered. A
     * null connection becomes 603 through getResponse.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class CancelTask extends WebClientTask {

        public CancelTask(OnTaskCompleteCallback callback) {
            super(callback, false);
        }

        @Override
        protected Result doInBackground(String... params) {
            FLSUtils.i(TAG, "CancelTask.doInBackground()");

            Result result = new Result();
            HttpURLConnection connection = openConnection(params[0], false);
            getResponse(connection, result);
            if (connection != null) {
                connection.disconnect();
            }
            FLSUtils.i(TAG, "CancelTask DONE!!!");

            return result;
        }
    }

    /**
     * Reuses PostFileTask's file, category and callback fields but replaces the upload step, and
     * uses a fixed 12000 ms wait between attempts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class PostMultipartTask extends PostFileTask {

        public PostMultipartTask(OnSendTaskCompleteCallback callback, File data, int ctgId) {
            super(callback, data, ctgId);
        }

        @Override
        protected Result doInBackground(String... params) {
            Result result = new Result();
            // A missing file is reported as 195 without any request, and nothing is deleted.
            if (mData == null || mData.exists() == false) {
                FLSUtils.w(TAG, "File missing. Cannot send Multipart");
                result.status = STATUS_FILE_NOT_FOUND;
                return result;
            }
            FLSUtils.i(TAG, "PostMultipartTask.doInBackground() for file, "
                    + mData.getAbsolutePath());
            if (params == null || params.length == 0) {
                result.status = STATUS_FAILED;
                return result;
            }
            String url = params[0];
            for (int i = 0; i < RETRIES; i++) {
                HttpURLConnection conn = null;
                try {
                    if (this.isCancelled()) {
                        FLSUtils.d(TAG, "Cancelling post file for url " + url + ", at attempt #" + i);
                        result.status = STATUS_SUCCESS;
                        break;
                    }
                    FLSUtils.d(TAG, "For url " + url + " and file " + mData.getName()
                            + ", posting attempt #" + i);
                    conn = openConnection(url, true);
                    if (conn == null) {
                        FLSUtils.w(TAG, "Failed to open http connection");
                        result.status = STATUS_CONNECTION_FAILED;
                    } else {
                        // Called on every attempt that gets a connection, so a retried file
                        // triggers several transfer-start calls.
                        mSendCallback.onTransferStart(mCategory);
                        postMultipartRequest(mData, conn, result);
                        // The reply is read only if the whole body was written; a failed write
                        // keeps its 195 or 197 status and retries after the sleep.
                        if (result.status == STATUS_SUCCESS) {
                            FLSUtils.d(TAG, "Successfully posted file " + mData.getName() + " to url "
                                    + url);
                            getResponse(conn, result);
                            if (!isError(result.status)) {
                                break;
                            }
                        }
                    }
                    if ((i + 1) < RETRIES) {
                        Thread.sleep(RETRY_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    FLSUtils.i(TAG, "Sleep interrupted for url " + url + ", msg " + e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // Deleted after the loop whether the upload succeeded, every attempt failed, or the
            // task was cancelled.
            mData.delete();
            return result;
        }
    }

    /**
     * Uploads several files in sequence over one task, reusing one Result across all files and
     * attempts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class PostMultiFileTask extends WebClientTask {
        private OnSendProgressCallback mSendCallback = null;
        private ArrayList<File> mData = null;
        /**
         * String resource id passed to onTransferStart.
         */
        private int mCategory;

        public PostMultiFileTask(OnSendProgressCallback callback, boolean isFinal,
                ArrayList<File> data, int ctgId) {
            super(callback, true);
            mData = data;
            mCategory = ctgId;
            mSendCallback = callback;
        }

        @Override
        protected Result doInBackground(String... params) {
            FLSUtils.i(TAG, "PostMultiFileTask.doInBackground()");

            Result result = new Result();
            String url = params[0];
            // Files are sent in list order; an empty list sends nothing and returns the default
            // 200.
            for (int i = 0; i < mData.size(); i++) {
                File data = mData.get(i);
                // A missing entry still counts as progress, so progress calls keep pace with list
                // entries.
                if (data == null || data.exists() == false) {
                    FLSUtils.e(TAG, "File not exist! ignore!");
                    mSendCallback.onTransferProgress();

                    continue;
                }
                // Checked before each file so that cancellation stops the list between files.
                if (this.isCancelled()) {
                    FLSUtils.d(TAG, "Cancelling post of file " + data.getName());
                    result.status = STATUS_SUCCESS;
                    return result;
                }
                for (int attempt = 0; attempt < RETRIES; attempt++) {
                    HttpURLConnection connection = null;
                    try {
                        // Breaking out here still reaches the progress call and deletes the
                        // current file; the check at the next file then returns.
                        if (this.isCancelled()) {
                            FLSUtils.d(TAG, "Cancelling post file for url " + url + ", at attempt #" + i);
                            result.status = STATUS_SUCCESS;
                            break;
                        }
                        FLSUtils.d(TAG, "For url " + url + " and file " + data.getName() + ", posting attempt #" + attempt);
                        connection = openConnection(url, true);
                        if (connection == null) {
                            FLSUtils.e(TAG, "Failed to open http connection!");
                            result.status = STATUS_CONNECTION_FAILED;
                        } else {
                            mSendCallback.onTransferStart(mCategory);
                            // True only for the last index, which adds the islast part to that
                            // file's body.
                            postFile(data, connection, result, (i == mData.size() - 1));
                            if (result.status == STATUS_SUCCESS) {
                                getResponse(connection, result);
                                FLSUtils.d(TAG, "Successfully posted file " + data.getName() + " to url " + url);
                                if (!isError(result.status)) {
                                    break;
                                }
                            }
                        }
                        if ((attempt + 1) < RETRIES) {
                            Thread.sleep(RETRY_INTERVAL);
                        }
                    } catch (InterruptedException e) {
                        FLSUtils.i(TAG, "Sleep interrupted for url " + url + ", msg " + e.getMessage());
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                // Runs after the attempt loop whatever its outcome, so only the last file's final
                // status survives. Example: file 1 ends at 603 after 10 attempts, then file 2
                // succeeds, and the task reports 200.
                mSendCallback.onTransferProgress();
                data.delete();
            }
            return result;
        }
    }

    /**
     * Uploads one file through postFile with a growing wait between attempts, then deletes it;
     * also the base for PostMultipartTask.
     */
    private class PostFileTask extends WebClientTask {
        protected OnSendTaskCompleteCallback mSendCallback = null;
        protected File mData = null;
        /**
         * False only through the four-argument constructor, which sendAnalytics uses.
         */
        private boolean mEnableRetry = true;

        protected int mCategory;

        public PostFileTask(OnSendTaskCompleteCallback callback, File data, int ctgId) {
            super(callback, true);
            mData = data;
            mCategory = ctgId;
            mSendCallback = callback;
        }

        public PostFileTask(OnSendTaskCompleteCallback callback, File data, int ctgId,
                boolean enableRetry) {
            this(callback, data, ctgId);
            mEnableRetry = enableRetry;
        }

        @Override
        protected Result doInBackground(String... params) {
            FLSUtils.i(TAG, "PostFileTask.doInBackground()");

            Result result = new Result();
            String url = params[0];
            FLSUtils.i(TAG, "----> url=[" + url + "]");

            if (mData == null || mData.exists() == false) {
                FLSUtils.e(TAG, "File not exist! ignore!");
                result.status = STATUS_FILE_NOT_FOUND;
                return result;
            }
            String path = mData.getPath();
            FLSUtils.i(TAG, "----> path=[" + path + "]");
            // Starts at 1000 ms and grows by RETRY_INCREMENT after each sleep until it passes
            // RETRY_INTERVAL.
            int retryInterval = 1000;

            for (int i = 0; i < RETRIES; i++) {
                HttpURLConnection connection = null;
                try {
                    if (this.isCancelled()) {
                        FLSUtils.d(TAG, "Cancelling post file for url " + url + ", at attempt #" + i);
                        result.status = STATUS_SUCCESS;
                        break;
                    }
                    FLSUtils.d(TAG, "For url " + url + ", posting attempt #" + i);
                    connection = openConnection(url, true);
                    if (connection == null) {
                        FLSUtils.e(TAG, "Failed to open http connection!");
                        result.status = STATUS_CONNECTION_FAILED;
                    } else {
                        mSendCallback.onTransferStart(mCategory);
                        postFile(mData, connection, result);
                        if (result.status == STATUS_SUCCESS) {
                            FLSUtils.d(TAG, "Succesfully posted file " + mData.getName() + " to url " + url);
                            getResponse(connection, result);
                            if (!isError(result.status)) {
                                break;
                            }
                        }
                    }
                    // With retry disabled, the loop ends after the first attempt whatever its
                    // result, before any sleep.
                    if (!mEnableRetry) {
                        FLSUtils.d(TAG, "Will not attempt any retries");
                        break;
                    }
                    if ((i + 1) < RETRIES) {
                        Thread.sleep(retryInterval);
                        // Example: 11000 is at most 12000, so it grows to 13000; 13000 exceeds the
                        // cap, so later sleeps stay at 13000 ms.
                        if (retryInterval <= RETRY_INTERVAL) {
                            retryInterval += RETRY_INCREMENT;
                        }
                    }
                } catch (InterruptedException e) {
                    FLSUtils.i(TAG, "Sleep interrupted for url " + url + ", msg " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // The file is deleted after the attempts end, including when all of them failed or the
            // task was cancelled.
            mData.delete();
            return result;
        }
    }
}
