/*
 * Uploads one media file at a time to a host on TCP port 6000 using a small framed protocol, and
 * retries failed uploads. A caller builds an instance with a context and host address, then calls
 * sendWithRetry, which calls sendFile repeatedly. sendFile checks the file and resolves the host
 * through validateAndInitServer, and makes the path root-relative with truncatePath. It then
 * writes a version int and the JSON from formMetaData and reads whether the host already has the
 * file. If not, it streams the bytes and reads a final success boolean. The cached server address
 * and the cancel flag are shared across calls, and progress reaches the caller through
 * OnProgressListener.
 */
package com.motorola.frictionless.reader;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MediaFiles;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends media files to a remote host over a socket.
 */

public class SocketClient {
    /**
     * Every connection goes to this fixed port; only the host address differs per instance.
     */
    private static final int SERVER_PORT = 6000;

    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("SocketClient");

    /**
     * Attempts per send before giving up; sendWithRetry sleeps RETRY_DELAY_MILLIS (12 s) after
     * each failed attempt, including the last one.
     */
    private static final int MAX_RETRIES = 10;
    /**
     * Number of times a failure in the SEND_FILE state may restart the retry count from zero,
     * which extends the total attempts.
     */
    private static final int MAX_RETRY_RESETS = 3;
    private static final long RETRY_DELAY_MILLIS = 12 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 90 * 1000; // as long as the receiving end waits

    /**
     * Files strictly larger than this byte count are throttled: once more than WRITE_LIMIT bytes
     * have been written since the last pause, the copy loop sleeps SLEEP_INTERVAL ms. With
     * 4096-byte chunks, 244 chunks (999,424 bytes) stay under the limit, while 245 chunks
     * (1,003,520 bytes) exceed it and trigger a 100 ms pause.
     */
    private static final int THROTTLE_FILE_SIZE = 500 * 1000 * 1000; // 500 MB
    private static final int SLEEP_INTERVAL = 100;
    private static final int WRITE_LIMIT = 1 * 1000 * 1000;

    /**
     * Result.status codes. isError counts only STATUS_FAILED and values at or above
     * STATUS_NO_HOST_DEFINED as errors to retry, so STATUS_CANCELED, STATUS_FILE_NOT_FOUND and
     * STATUS_JSON_ERROR end sendWithRetry at once.
     */
    public static final int STATUS_SUCCESS = 201;
    public static final int STATUS_CANCELED = 197;
    public static final int STATUS_FAILED = 196;
    public static final int STATUS_FILE_NOT_FOUND = 195;
    public static final int STATUS_JSON_ERROR = 194;
    public static final int STATUS_NO_HOST_DEFINED = 601;

    public static final int STATUS_CONNECTION_FAILED = 603;

    /**
     * Protocol stages written to Result.state as sendFile advances; sendWithRetry checks for
     * SEND_FILE to tell a mid-transfer failure from one during connect or the existence check.
     */
    public static final int CONNECT = 1;
    public static final int CHECK_FILE = 2;
    public static final int FILE_EXIST = 3;
    public static final int SEND_FILE = 4;

    public static final String DATA_FILE_PATH = "FilePath";
    public static final String DATA_FILE_LENGTH = "FileLength";
    public static final String DATA_FILE_EXISTS = "FileExists";
    public static final String DATA_STORAGE = "AvailableStorage";

    /**
     * Written as the first int of every request, before the JSON metadata.
     */
    public static final int VERSION1 = 1;

    /**
     * Resolved once from mHost by validateAndInitServer and reused by later sends on this
     * instance.
     */
    private InetAddress mServerAdd = null;
    private String mHost = null;
    /**
     * Set by either cancel method and never cleared here, so after a cancel every later
     * sendWithRetry call returns STATUS_CANCELED without connecting.
     */
    private boolean mCanceled = false;
    /**
     * Storage root prefixes that truncatePath strips from the path sent to the host.
     */
    private Set<String> mRootDirSet = null;

    /**
     * value is the number sent as file_type in the metadata JSON.
     */
    public static enum MediaType {
        IMAGE(1, "Photo", DataType.PHOTO), VIDEO(2, "Video", DataType.VIDEO), MUSIC(3, "Music",
                DataType.AUDIO);

        public int value;
        public String appName;
        public DataType dataType;

        MediaType(int val, String name, DataType type) {
            value = val;
            appName = name;
            dataType = type;
        }

        /**
         * Linear search over the constants; returns null when no constant has the given value,
         * e.g. byValue(4).
         */
        public static MediaType byValue(int typeVal) {
            MediaType type = null;
            for (MediaType enumVal : MediaType.values()) {
                if (enumVal.value == typeVal) {
                    type = enumVal;
                    FLSUtils.v(TAG, "For type val " + typeVal + ", resolved to type " + type);
                    break;
                }
            }
            return type;
        }
    }

    /**
     * onTransferStart fires once, just before file bytes are streamed. onTransferUpdate gets a
     * delta since the last report when incremental is true. It gets a whole count when the file is
     * already on the host, or 0 for a null path.
     */
    public static interface OnProgressListener {
        public void onTransferStart();
        public void onTransferUpdate(long numBytesSent, boolean incremental);
    }

    public static interface OnCancelledCompleteCallback {
        public void onCancalledCompleted();
    }

    /**
     * Outcome of one send. state is the last protocol stage reached and status is the outcome
     * code. numKbytes is the file length divided by 1024, set only on a confirmed transfer; error,
     * data and path are not filled in by this class.
     */
    public static class Result {
        public String error = null;
        public int state = 0;
        public Bundle data = null;
        public int status = STATUS_SUCCESS;
        public long numKbytes = 0;
        public String path = null;
    }

    /**
     * Constructor
     *
     * @param context
     *            - Context used to look up the storage root directories
     * @param hostIP
     *            - address of the host to send files to
     */

    public SocketClient(Context context, String hostIP) {
        FLSUtils.i(TAG, "TransferAgent(" + hostIP + ")");
        mHost = hostIP;
        // Roots are fetched once here; truncatePath iterates this set on every send.
        mRootDirSet = MediaFiles.getRootDirs(context);
    }

    /**
     * Example: 196 and 603 count as errors; 194, 195, 197 and 201 do not.
     */
    public static boolean isError(int status) {
        return (status == STATUS_FAILED) || (status >= STATUS_NO_HOST_DEFINED);
    }

    public static boolean isSendFileState(int state) {
        return (state == SEND_FILE);
    }

    /**
     * Calls sendFile until it returns a non-error status, for up to MAX_RETRIES attempts. A
     * failure in the SEND_FILE state resets numRetries to 0, at most MAX_RETRY_RESETS times,
     * because that attempt got past connecting. Returns the last Result; an earlier cancel or an
     * interrupt during the sleep yields STATUS_CANCELED.
     */
    public Result sendWithRetry(MediaType type, String absPath, OnProgressListener callback,
            long increment) {

        Result res = null;
        int numRetries = 0;
        int numRetryResets = 0;

        try {
            while (numRetries < MAX_RETRIES) {

                // Checked before each attempt so a cancel that arrives during the 12 s wait stops
                // further attempts.
                if (mCanceled) {
                    FLSUtils.i(TAG, "Cancelled retry...");
                    res = new Result();
                    res.status = STATUS_CANCELED;
                    break;
                }

                FLSUtils.d(TAG, "Retry #" + numRetries + ", sending " + absPath);
                res = sendFile(absPath, type, callback, increment);
                if ((res != null) && (!isError(res.status))) {
                    if (res.status == STATUS_CANCELED) {
                        FLSUtils.i(TAG, "Cancled file of type, " + type + ", at path " + absPath);
                    } else {
                        FLSUtils.i(TAG, "Successfully sent file of type, " + type + ", at path "
                                + absPath + ", after " + numRetries + " retries");
                    }
                    break;
                }
                if (res != null) {
                    FLSUtils.i(TAG, "Result state = " + res.state);
                }
                if ((res != null) && isSendFileState(res.state)) {
                    FLSUtils.i(TAG, "Error while sending file");

                    // Failed mid-transfer: reset # retries a limited number of times
                    if (numRetryResets < MAX_RETRY_RESETS) {
                        FLSUtils.i(TAG, "Reset retry count");
                        numRetryResets++;
                        // numRetries++ runs before the next attempt, which is therefore logged as
                        // #1, so each reset allows nine more attempts.
                        numRetries = 0;
                    }
                }

                if (res != null) {
                    FLSUtils.d(TAG, "Received an error code while in state " + res.state + " status " + res.status + ". Will retry in 12 seconds. ");
                }

                // Wait 12 seconds
                Thread.sleep(RETRY_DELAY_MILLIS);
                numRetries++;

            }
            if (numRetries >= MAX_RETRIES) {
                FLSUtils.i(TAG, "Unable to send file of type, " + type + ", at path " + absPath
                        + ", after " + numRetries + " retries");
            }

        } catch (InterruptedException ie) {
            FLSUtils.i(TAG, "SocketClient interrupted while waiting to retry, " + ie.getMessage());
            // break out of the loop
            res = new Result();
            res.status = STATUS_CANCELED;
        }

        return res;
    }

    /**
     * Only sets the flag; a running transfer stops at its next chunk, and the retry loop stops
     * before its next attempt.
     */
    public void cancel() {
        mCanceled = true;
    }

    public void cancel(OnCancelledCompleteCallback cancelCb) {
        // The callback is currently not invoked
        mCanceled = true;
    }

    /**
     * Strips the longest root in mRootDirSet that prefixes the path. With roots /storage and
     * /storage/emulated/0, the path /storage/emulated/0/DCIM/a.jpg becomes /DCIM/a.jpg. The path
     * is returned unchanged when no root matches or when it equals the matched root exactly.
     */
    private String truncatePath(String fullPathStr) {
        int longestMatchLen = 0;
        String subPathStr = fullPathStr;
        for (String prefixRootDir : mRootDirSet) {
            if (fullPathStr.startsWith(prefixRootDir)) {
                int rootDirLen = prefixRootDir.length();
                if (rootDirLen > longestMatchLen) {
                    longestMatchLen = rootDirLen;
                }
            }
        }
        if (longestMatchLen > 0) {
            int fullPathLen = fullPathStr.length();
            if (fullPathLen > longestMatchLen) {
                subPathStr = fullPathStr.substring(longestMatchLen, fullPathLen);
            }
        }
        FLSUtils.i(TAG, "subPath = " + subPathStr);
        return subPathStr;
    }

    /**
     * Returns -1 when the file is non-empty, a host is set and its address is resolved; otherwise
     * returns a positive status code that sendFile copies into Result.status. A lookup runs only
     * while mServerAdd is null, so a failed lookup is tried again on the next call.
     */
    private int validateAndInitServer(File file) {
        int status = -1;

        if (!file.exists() || file.length() == 0) {
            FLSUtils.e(TAG,
                    "input file [" + file.getAbsolutePath() + "] does not exist or size 0");
            status = STATUS_FILE_NOT_FOUND;
            // validate host
        } else if (mHost == null) {
            FLSUtils.e(TAG, "No host specified for socket to bind to");
            status = STATUS_NO_HOST_DEFINED;
        } else if (mServerAdd == null) {
            try {
                mServerAdd = InetAddress.getByName(mHost);
            } catch (UnknownHostException uhe) {
                FLSUtils.e(TAG,
                        "UnknownHostException getting server address! e = [" + uhe.getMessage()
                                + "]");
                status = STATUS_CONNECTION_FAILED;
            }
        }

        return status;

    }

    /**
     * Performs one connect, check and send exchange, and returns a new, non-null Result. On the
     * connection path, the file stream, data output stream and socket are closed in finally,
     * whatever the outcome.
     */
    private Result sendFile(String filePath, MediaType type, OnProgressListener callback, long increment) {

        Result res = new Result();

        // A null path is reported as already present with zero bytes, so the caller's progress
        // still moves without any connection.
        if (filePath == null) {
            res.state = FILE_EXIST;
            res.status = STATUS_SUCCESS;
            callback.onTransferUpdate(0, false);
        } else {
            File file = new File(filePath);
            int error = validateAndInitServer(file);
            // -1 means the checks passed; any positive code skips the connection and is not
            // retried if it is STATUS_FILE_NOT_FOUND.
            if (error > 0) {
                String msg = "Invalid state. Unable to send file, " + filePath;
                FLSUtils.e(TAG, msg);
                res.status = error;
            } else {
                Socket socket = null;
                DataOutputStream dataOutputStream = null;
                DataInputStream dataInputStream = null;
                FileInputStream inputStream = null;

                long totalNumBytesSent = 0;
                long numBytesSent = 0;
                long byteSinceLastReport = 0;
                long start = 0;
                long end   = 0;

                // Strip the storage root directory from the path before
                // sending it to the host.
                String subPath = truncatePath(filePath);
                res.state = CONNECT;
                try {
                    socket = new Socket(mServerAdd, SERVER_PORT);
                    // A read that waits longer than 90 s throws SocketTimeoutException, an
                    // IOException, which becomes STATUS_FAILED and is retried.
                    socket.setSoTimeout(READ_TIMEOUT_MILLIS);
                    res.state = CHECK_FILE;
                    OutputStream out = socket.getOutputStream();
                    new BufferedOutputStream(out);
                    dataOutputStream = new DataOutputStream(out);
                    dataInputStream = new DataInputStream(socket.getInputStream());

                    // Get metadata for the file
                    long totalLen = file.length();
                    String jsonString = formMetaData(type, file, subPath, totalLen);

                    // Perform socket write
                    if (TextUtils.isEmpty(jsonString)) {
                        throw new IllegalStateException(
                                "Unable to form socket request for file, " + file.getAbsolutePath());
                    }

                    // Value 1 is currently a version number
                    dataOutputStream.writeInt(VERSION1);
                    dataOutputStream.writeUTF(jsonString);

                    // Verify if file exists on target phone
                    boolean exist = dataInputStream.readBoolean();
                    if (exist) {
                        FLSUtils.i(TAG, "File " + filePath
                                + " exists on target phone. Skipping send");
                        res.state = FILE_EXIST;
                        res.status = STATUS_SUCCESS;
                        // Reports the full length non-incrementally so the listener can count the
                        // skipped file as done.
                        callback.onTransferUpdate(totalLen, false);
                    } else {
                        res.state = SEND_FILE;
                        FLSUtils.i(TAG, "File " + filePath
                                + " does not exist on target phone. Sending file");
                        start = new Date().getTime();

                        // Large files are written at a limited rate
                        boolean throttle = (totalLen > THROTTLE_FILE_SIZE);

                        inputStream = new FileInputStream(file);
                        int buffer_size = 4096;
                        byte[] buffer = new byte[buffer_size];
                        callback.onTransferStart();

                        // Write file contents to output stream.
                        while (true) {
                            if (mCanceled) {
                                break;
                            }
                            final int bytesRead = inputStream.read(buffer);
                            // Checking for Eof
                            if (bytesRead == -1) {
                                break;
                            }
                            dataOutputStream.write(buffer, 0, bytesRead);
                            dataOutputStream.flush();
                            numBytesSent += bytesRead;
                            totalNumBytesSent += bytesRead;
                            byteSinceLastReport += bytesRead;

                            // A short read is treated as the end of the file
                            if (bytesRead < buffer_size) {
                                break;
                            }
                            // Progress is batched: with an increment of 65536 and 4096-byte
                            // chunks, an update goes out every 16 chunks. The rest is reported
                            // after the final boolean is read.
                            if (byteSinceLastReport >= increment) {
                                FLSUtils.i(TAG, "byteSinceLastReport[" + byteSinceLastReport + "] increment[" + increment + "]");
                                callback.onTransferUpdate(byteSinceLastReport, true);
                                byteSinceLastReport = 0;
                            }
                            // Check whether server side closed for some reason
                            if ((dataInputStream.available() > 0) && (totalNumBytesSent != totalLen)) {
                                throw new IOException(
                                        "Server indicating that an error occurred on their side. " +
                                        "Server sent success value, "
                                                + dataInputStream.readBoolean());
                            }

                            if (throttle && (numBytesSent > WRITE_LIMIT))
                            {
                                FLSUtils.i(TAG, "THROTTLE: sleep (ms): " + SLEEP_INTERVAL);
                                Thread.sleep(SLEEP_INTERVAL);
                                FLSUtils.i(TAG, "THROTTLE: wake up");
                                numBytesSent = 0;
                            }
                        }

                        FLSUtils.i(TAG, "Finish sending file...");
                        // A cancelled transfer skips the host's final boolean and reports no
                        // further progress.
                        if (mCanceled) {
                            FLSUtils.i(TAG, "File transfer cancelled");
                            res.status = STATUS_CANCELED;
                        } else {
                            // Check server's response
                            exist = dataInputStream.readBoolean();
                            if (exist) {
                                res.status = STATUS_SUCCESS;
                                res.numKbytes = totalLen / 1024;
                                FLSUtils.i(TAG, "File transfer success");
                                end = new Date().getTime();
                                String dur = getDur(start, end);
                                FLSUtils.i(TAG, "Duration for transfering file " + filePath
                                        + " (" + totalLen + ")  is " + dur);
                            } else {
                                res.status = STATUS_FAILED;
                                FLSUtils.i(TAG, "File transfer failed");
                            }
                            // Reports the bytes not yet covered by the batched updates, whether
                            // the host accepted or rejected the file.
                            callback.onTransferUpdate(byteSinceLastReport, true);
                        }

                    }
                } catch (FileNotFoundException fnfe) {
                    // Caught before its superclass IOException so a missing file keeps its own
                    // status, which is not retried.
                    res = handleError(fnfe, byteSinceLastReport, res, callback, STATUS_FILE_NOT_FOUND);
                } catch (IOException ioe) {
                    end = new Date().getTime();
                    long dur = end - start;
                    FLSUtils.d(TAG, "Total bytes sent " + totalNumBytesSent + " transfer duration " + dur);
                    res = handleError(ioe, byteSinceLastReport, res, callback);
                } catch (IllegalStateException ise) {
                    // When the JSON request could not be formed, the whole file length is reported
                    // as progress.
                    res = handleError(ise, file.length(), res, callback);
                } catch (JSONException jsone) {
                    res = handleError(jsone, byteSinceLastReport, res, callback, STATUS_JSON_ERROR);
                } catch (InterruptedException e) {
                    FLSUtils.d(TAG, "Sleep while sending file got interrupted");
                    res.status = STATUS_FAILED;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioe) {
                            FLSUtils.e(TAG,
                                    "IOException closing file input stream! e=[" + ioe.getMessage()
                                            + "]");
                        }
                    }
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException ioe) {
                            FLSUtils.e(TAG,
                                    "IOException closing data output stream! e=[" + ioe.getMessage()
                                            + "]");
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ioe) {
                            FLSUtils.e(TAG,
                                    "IOException closing socket! e=[" + ioe.getMessage() + "]");
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * file_time and file_size are sent as decimal strings and file_type as the MediaType number.
     * file_name is the bare name and file_path is the root-relative path from truncatePath.
     */
    private String formMetaData(MediaType type, File file, String subPath,
            long totalLen) throws JSONException {
        JSONObject media_metadata = new JSONObject();

        media_metadata.put("file_time", Long.toString(file.lastModified()));
        media_metadata.put("file_type", type.value);
        media_metadata.put("file_name", file.getName());
        media_metadata.put("file_path", subPath);
        media_metadata.put("file_size", Long.toString(totalLen));
        String jsonString = media_metadata.toString();
        return jsonString;
    }

    private Result handleError(Exception e, long totalNumBytesSent, Result res, OnProgressListener callback) {

        return handleError(e, totalNumBytesSent, res, callback, STATUS_FAILED);
    }

    /**
     * Logs the exception and stores status in the given Result. It also reports totalNumBytesSent
     * as an incremental update, so the listener counts the bytes sent since the last report.
     * Returns the same Result object.
     */
    private Result handleError(Exception e, long totalNumBytesSent, Result res, OnProgressListener callback, int status) {
        String err = e.getClass().getCanonicalName() + " error = [" + e.getMessage()
                + "] and declaring " + totalNumBytesSent + " bytes sent";

        FLSUtils.e(TAG, err);
        res.status = status;
        callback.onTransferUpdate(totalNumBytesSent, true);
        return res;
    }

    /**
     * Formats elapsed milliseconds: 850 gives 850ms, 5300 gives 5sec300ms and 75250 gives
     * 1min15sec250ms. Minutes are never folded into hours.
     */
    private String getDur(long start, long end) {

        String ret = "";
        long ms = end - start;
        if (ms < (1 * 1000)) {
            // ms only
            ret = ms + "ms";
        } else {
            long sec = ms / 1000;
            ms %= 1000;
            if (sec < 60) {
                ret = sec + "sec" + ms + "ms";
            } else {
                long min = sec / 60;
                sec %= 60;
                ret = min + "min" + sec + "sec" + ms + "ms";
            }
        }
        return ret;
    }

}
