/*
 * Receives files pushed over TCP and saves them to external storage. An accept thread listens on a
 * fixed port and starts one connection thread for each socket it accepts. Each connection reads a
 * version and a metadata header, replies with a boolean that tells the sender whether to stream
 * the bytes, then copies the bytes into a local file through one shared direct buffer. Results go
 * to the parent WebServer and to session analytics, and a media scan is started whose callback
 * writes the sender's timestamp into the media store. startSocketReceiver must run first, because
 * it sets the context, server, error counter and thread set that every other method uses.
 */
package com.motorola.frictionless.writer.server;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MediaFiles;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.reader.SocketClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SocketReceiver uses socket channel to read the incoming sockets and write the
 * file content to secondary storage
 */
public class SocketReceiver {
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("SocketRcvr");

    /**
     * Port that every AcceptThread binds, both on first start and after each restart.
     */
    private static final int SERVER_PORT = 6000;

    /**
     * Header version that selects JSON metadata; any other value is read as the fixed sequence of
     * int type, UTF name, UTF path and long size.
     */
    public static final int VERSION1 = 1;

    /**
     * handleError hides errors while mNumErrors is at most this value. Starting from 0, errors one
     * to five only raise the counter to 5, and the sixth and every later error is passed on.
     */
    private static final int MAX_ERRORS_ALLOWED = 4;

    // 1024 * 128 = 128K
    private static final int NIO_BUFFER_SIZE = 1024 * 128;
    /**
     * One 128 KB direct buffer for all connections. fastChannelCopy is synchronized on this
     * receiver, so concurrent connections copy their bytes one after another.
     */
    private final ByteBuffer mByteBuffer = ByteBuffer.allocateDirect(NIO_BUFFER_SIZE);

    // start the server
    private AcceptThread mAcceptThread = null;

    // parent service
    private Service mContext = null;

    /**
     * Parent that receives start, progress, status and error notifications; set on each start.
     */
    private WebServer mServer = null;

    /**
     * This flag and the two below make reportProgress notify the UI only for the first file of
     * each media type. stop clears them and restart keeps them.
     */
    private boolean mVideoReported = false;

    private boolean mMusicReported = false;

    private boolean mImageReported = false;

    /**
     * Connections still running, so that AcceptThread.cancel can close their sockets. A new set is
     * created on each start, and cancel empties it and sets it to null.
     */
    private HashSet<ConnectedThread> mConnectedThreads = null;

    /**
     * One listener is shared by every scan, and it reads timestamps from mMediaHashmap.
     */
    private OnScanCompleted mScanCallback = new OnScanCompleted();

    // Time out to wait for the next connection coming in
    private static final int NETWORK_ERROR_TIMEOUT = 60000 * 2; /// 2 minutes

    // Whether an accept timeout should be ignored
    private boolean mIgnoreAcceptTimeout;

    /**
     * Count of errors hidden so far. It is reset to 0 on start, and -1 marks a cancelled accept
     * thread so that later errors are ignored.
     */
    private int mNumErrors;

    /**
     * Maps a saved file's path to the sender's file_time in milliseconds, so the scan callback can
     * set media store dates. It holds 0 when the header is not version 1.
     */
    private Map<String, Long> mMediaHashmap = new HashMap<String, Long>();

    /**
     * Runs when the media scanner finishes a received file and overwrites the date columns of its
     * media store row with the sender's time.
     */
    private final class OnScanCompleted implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(final String path, final Uri uri) {
            FLSUtils.i(TAG, "file " + path + " scanned " + uri);

            // The lookup key is mFile.getPath(), the same string that was passed to scanFile. A
            // null uri means the scan produced no row, so nothing is updated.
            if (null != mMediaHashmap) {
                Long dateModified = mMediaHashmap.get(path);
                if (null != dateModified && null != uri) {
                    final ContentResolver cr = mContext.getContentResolver();
                    ContentValues values = new ContentValues();
                    String uriStr = uri.toString();
                    // A time of 0 means the header carried no file_time, so the scanner's own
                    // dates are kept.
                    if (dateModified != 0L) {
                        // date_added and date_modified are stored in seconds and datetaken in
                        // milliseconds. For example, 90000 ms becomes 90 for date_added while
                        // datetaken stays 90000.
                        if (uriStr.contains("external/images")) {
                            values.put("date_added", dateModified / 1000);
                            values.put("datetaken", dateModified);
                            values.put("date_modified", dateModified / 1000);
                        } else if (uriStr.contains("external/audio")) {
                            values.put("date_added", dateModified / 1000);
                        } else if (uriStr.contains("external/video")) {
                            values.put("date_added", dateModified / 1000);
                            values.put("datetaken", dateModified);
                            values.put("date_modified", dateModified / 1000);
                        } else {
                            FLSUtils.i(TAG, "uri not match known media type!");
                        }
                        try {
                            cr.update(uri, values, null, null);
                        } catch (NullPointerException e) {
                            FLSUtils.e(TAG, "Unable to update Media Store databse " + e);
                        }
                    }
                }
            }
        }

    }

    /**
     * Start the socket receiver
     * 
     * @param context parent service
     * @param parent server to report to
     */
    public void startSocketReceiver(Service context, WebServer parent) {
        // The accept thread is created only when none exists, so a second start without stop only
        // refreshes the context, server, counter and thread set. The no-argument AcceptThread uses
        // timeout 0, which makes accept wait forever.
        mContext = context;
        mNumErrors = 0;
        mServer = parent;
        mConnectedThreads = new HashSet<ConnectedThread>();
        if (null == mAcceptThread) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }

    }

    /**
     * Start the socket receiver
     * 
     * @param context parent service
     * @param parent server to report to
     * @param timeout accept timeout in milliseconds
     */
    private void startSocketReceiver(Service context, WebServer parent, int timeout) {
        // Same as the public start, except that the accept thread ends the session if no
        // connection arrives within the timeout. Only restartSocketReceiver calls this variant.
        mContext = context;
        mNumErrors = 0;
        mServer = parent;
        mConnectedThreads = new HashSet<ConnectedThread>();
        if (null == mAcceptThread) {
            mAcceptThread = new AcceptThread(timeout);
            mAcceptThread.start();
        }

    }

    /**
     * Stop the AndroidSocketServer
     */
    public void stopSocketReceiver() {

        FLSUtils.i(TAG, "Stop");
        // Cancelling closes the server socket and every tracked connection, and it sets mNumErrors
        // to -1 until the next start.
        if (null != mAcceptThread) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        // Clearing these flags lets the next session report progress again for each media type.
        mVideoReported = false;
        mMusicReported = false;
        mImageReported = false;
    }

    /**
     * Restart the server
     * 
     * @param withTimeOut to give timeout value
     */
    public void restartSocketReceiver(boolean withTimeOut) {
        FLSUtils.i(TAG, "restartSocketReceiver");
        // The flags are saved here because stopSocketReceiver clears them. They are restored after
        // the start, so a restart in the middle of a session does not repeat progress
        // notifications.
        boolean videoReported = mVideoReported;
        boolean musicReported = mMusicReported;
        boolean imageReported = mImageReported;

        stopSocketReceiver();

        if (withTimeOut) {
            // The accept thread gets a 120000 ms timeout. If no connection arrives within that
            // time, the server reports HTTP 408 and the accept loop ends.
            startSocketReceiver(mContext, mServer, NETWORK_ERROR_TIMEOUT); // 2 minutes
        } else {
            startSocketReceiver(mContext, mServer);
        }

        mVideoReported = videoReported;
        mMusicReported = musicReported;
        mImageReported = imageReported;

    }

    /**
     * Report progress to UI
     * 
     * @param fileType
     */
    protected void reportProgress(int fileType) {
        // An unknown int gives null and nothing is reported. fastChannelCopy calls this on the
        // first non-empty read of each file, and a type that is handled by none of the switch
        // cases reaches mServer every time.
        SocketClient.MediaType type = SocketClient.MediaType.byValue(fileType);
        if (type != null) {
            switch (type) {
                case VIDEO:
                    if (!mVideoReported) {
                        mVideoReported = true;
                    } else {
                        return;
                    }
                    break;

                case IMAGE:
                    if (!mImageReported) {
                        mImageReported = true;
                    } else {
                        return;
                    }
                    break;

                case MUSIC:
                    if (!mMusicReported) {
                        mMusicReported = true;
                    } else {
                        return;
                    }
                    break;
            }

            mServer.reportProgress(type.appName);
        }
    }

    /**
     * Report status to UI
     * 
     * @param success
     * @param fileType
     * @param filePath
     * @param sizeBytes
     * @param extStorage extStorage to be reported to analytics, if NULL not
     *            needed to record type2ExtStorage.
     */
    protected void reportStatus(boolean success, int fileType, String filePath, long sizeBytes,
            FLSUtils.ExtStorage extStorage) {

        // The status goes to the server under the type's appName, and the size is added to
        // analytics.
        SocketClient.MediaType mediatype = SocketClient.MediaType.byValue(fileType);
        if (null == mediatype) {
            FLSUtils.w(TAG, "Unknown file type " + fileType + ", status not recorded");
            return;
        }
        mServer.recordStatus(mediatype.appName, success, filePath);

        // add to analytics
        DataType type = mediatype.dataType;
        long sizeKB = 0;

        // A negative size counts as 0 KB, and positive sizes are truncated. For example, 1500
        // bytes count as 1 KB and 1000 bytes count as 0.
        if (sizeBytes >= 0) {
            sizeKB = sizeBytes / 1024;
        }
        SessionAnalytics.getAnalytics(mContext).addDataAmount(sizeKB, type);
        SessionAnalytics.getAnalytics(mContext).addDataCount(1, type);
        // Only the successful path in run passes a storage, so failures leave the type-to-storage
        // map unchanged.
        if (null != extStorage) {
            SessionAnalytics.getAnalytics(mContext).getType2ExtStorage().put(type, extStorage);
        }
    }

    /**
     * the spawned thread which reads incoming socket and retrieves i/o stream
     * 
     */
    private class ConnectedThread extends Thread {
        /**
         * Path supplied by the sender. It is used to build the local file and in status and error
         * reports.
         */
        String mFilepath = null;
        FileOutputStream mFos = null;
        DataInputStream mDis = null;
        DataOutputStream mDos = null;
        Socket mSocket = null;
        InputStream mInStream = null;
        OutputStream mOutStream = null;
        /**
         * Bytes copied for the current file. -1 means fastChannelCopy caught an
         * IllegalArgumentException.
         */
        long mTotalReceived = 0;
        File mFile = null;
        /**
         * Set by cancel from another thread. run checks it after the copy and again before
         * removing itself from mConnectedThreads.
         */
        boolean mConnectCancelled = false;

        /**
         * Constructor
         * 
         * @param socket java.net.Socket
         */
        public ConnectedThread(Socket socket) {

            // Runs on the accept thread before start, so the thread is tracked and
            // mIgnoreAcceptTimeout is set before the next accept call.
            mSocket = socket;
            mConnectCancelled = false;
            FLSUtils.i(TAG, "Started ConnectedThread");
            try {
                mServer.handleStartRequest();
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
                // Reads on this socket time out after 90 seconds (120000 - 30000). The resulting
                // SocketTimeoutException is an InterruptedIOException, so run restarts the
                // receiver.
                mSocket.setSoTimeout(NETWORK_ERROR_TIMEOUT - 30000); // 90
                                                                     // seconds
                mIgnoreAcceptTimeout = true; // After one connection has come,
                                             // the server can no longer time
                                             // out

                // track all ConnectedThread instances
                mConnectedThreads.add(this);

            } catch (Exception e) {
                FLSUtils.e(TAG, "ConnectedTask: sockets not created", e);
            }

            // give it high priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        /**
         * in case we get InterruptedIOException error, restart the
         * AcceptTask since we don't know what has happened
         */
        @Override
        public void run() {
            // Starts at -1 so that an error raised before the header is parsed passes no real type
            // to handleError.
            int filetype = -1;
            long filesize = 0;
            long filetime = 0;
            boolean restartSReceiver = false;
            ReadableByteChannel readChannel = null;
            WritableByteChannel outputChannel = null;

            try {
                mDis = new DataInputStream(mInStream);
                mDos = new DataOutputStream(mOutStream);

                /** Read version */
                int version = mDis.readInt();

                // The protocol runs in this order: version, header, one boolean reply, then for a
                // new file the raw bytes and a second boolean reply. True in a reply means done or
                // do not retry, and false means send the bytes or retry.
                FLSUtils.i(TAG, "version = [" + version + "]");

                /** Read the message */
                String filename;
                // In the JSON header, file_time and file_size are strings. A bad number throws
                // NumberFormatException and a missing key throws JSONException, and both are
                // handled below with no reply.
                if (version == VERSION1) {
                    String jsonStr = mDis.readUTF();
                    JSONObject metaObj = new JSONObject(jsonStr);
                    String filetimeStr = metaObj.getString("file_time");
                    filetype = metaObj.getInt("file_type");
                    filename = metaObj.getString("file_name");
                    mFilepath = metaObj.getString("file_path");
                    String filesizeStr = metaObj.getString("file_size");
                    filetime = Long.parseLong(filetimeStr);
                    filesize = Long.parseLong(filesizeStr);
                    FLSUtils.i(TAG, "----> read filetime = [" + filetime + "]");
                } else {
                    // The non-JSON header carries no time, so filetime stays 0 and the scan
                    // callback later leaves the scanner's dates alone.
                    filetype = mDis.readInt();
                    filename = mDis.readUTF();
                    mFilepath = mDis.readUTF();
                    filesize = mDis.readLong();
                }
                FLSUtils.i(TAG, "----> read filetype = [" + filetype + "]");
                FLSUtils.i(TAG, "----> read filepath = [" + mFilepath + "]");
                FLSUtils.i(TAG, "----> filesize = [" + filesize + "]");

                /** Check whether the file exists **/
                if (FLSUtils.isMediaFileExist(mFilepath, (filesize / 1024),
                        MediaFiles.toDataType(filetype), mContext)) {
                    // file already exists
                    FLSUtils.i(TAG, "Check_and_transfer: file already exist " + mFilepath);
                    // The file is already present at that size, so the sender is told not to send
                    // it.
                    mDos.writeBoolean(true);
                } else {
                    FLSUtils.i(TAG, "Checkfile: file does not exist " + mFilepath);
                    // get external storage to use for the file
                    FLSUtils.ExtStorage dest = FLSUtils.getExtStorageDest((filesize / 1024), mContext);
                    // No storage can hold the file. Replying true stops the sender from retrying,
                    // and the failure is recorded with no storage.
                    if (null == dest) {
                        mDos.writeBoolean(true); // DONT_RETRY
                        reportStatus(false, filetype, mFilepath, filesize, null);
                    } else {
                        mFile = FLSUtils.formFile(mFilepath, MediaFiles.toDataType(filetype), dest);

                        // False asks the sender to start streaming the bytes, which must come
                        // right after this reply.
                        mDos.writeBoolean(false); // RETRY

                        /**
                         * Read file and write content to the file
                         */
                        outputChannel = new FileOutputStream(mFile).getChannel();
                        // The channel wraps the same raw socket stream as mDis. DataInputStream
                        // reads only the bytes it needs for the header, so the file data starts at
                        // the next byte.
                        readChannel = Channels.newChannel(mInStream);

                        // The copy is bounded by the announced size. A size of 0 copies nothing,
                        // returns 0 and counts as complete, which leaves an empty file.
                        mTotalReceived = fastChannelCopy(readChannel, outputChannel, filesize, filetype);

                        // cancel has closed the socket, so the reply write here may throw and land
                        // in the IOException handler. handleError ignores the failure either way,
                        // because cancel set mNumErrors to -1.
                        if (mConnectCancelled) {
                            /** transfer cancelled */
                            FLSUtils.i(TAG, "Connection Cancelled");
                            handleError(filetype, mFilepath, filesize);
                            mDos.writeBoolean(false);

                            mFile.delete();

                        } else {
                            // verify file complete
                            if (mTotalReceived == filesize) {
                                // All went well

                                reportStatus(true, filetype, mFilepath, filesize, dest);
                                // After the success reply, the sender's time is stored under the
                                // local path for the scan callback.
                                mDos.writeBoolean(true);

                                // this hashmap is to store the content data for
                                // media file. once media scan is completed, problem
                                // content entreis will be fixed.
                                mMediaHashmap.put(mFile.getPath(), filetime);

                                // add media scan here
                                if (!filename.startsWith(".")) {
                                    // Names that start with a dot are not scanned, but their time
                                    // is still stored in the map.
                                    MediaScannerConnection.scanFile(mContext,
                                            new String[] {
                                                mFile.getPath()
                                            }, null, mScanCallback);
                                }
                            } else if (mTotalReceived == -1) {
                                // We failed and should try again
                                handleError(filetype, mFilepath, filesize);
                                // The copy failed with an IllegalArgumentException. The sender is
                                // asked to retry, and the file is not deleted on this path.
                                mDos.writeBoolean(false);
                            } else {
                                // retry file transfer
                                FLSUtils.i(TAG, "file write incomplete 2");

                                // The stream ended early or overran the size. For example, if the
                                // sender closes after 60000 of 100000 bytes, the loop ends at
                                // 60000, the file is deleted and false is returned.
                                handleError(filetype, mFilepath, filesize);
                                mDos.writeBoolean(false);

                                mFile.delete();

                            }
                        }
                    }
                }

            } catch (InterruptedIOException e) {
                // This covers the 90 second read timeout. The sender is told to retry, the time
                // since the file was last written is logged, and after cleanup the whole receiver
                // is restarted.
                FLSUtils.e(TAG, "ConnectedThread: InterruptedIOException, socket time out!", e);

                try {
                    mDos.writeBoolean(false);
                    FLSUtils.e(TAG, "----> wrote false back to client...");
                } catch (IOException ioe) {
                    FLSUtils.e(TAG, "IOException writing to data output stream! e=["
                            + ioe.getMessage() + "]");
                }

                if (null != mFile) {
                    long lastModTime = mFile.lastModified(); // in milliseconds
                    Date date = new Date();
                    long timeNow = date.getTime();
                    long delta = timeNow - lastModTime;
                    FLSUtils.i(TAG, "mTotalReceived = " + mTotalReceived + " Timeout duration = "
                            + delta);
                }
                restartSReceiver = true;
            } catch (NumberFormatException e) {
                // Header parse failures send no reply. The socket is simply closed in the finally
                // block.
                FLSUtils.e(TAG, "ConnectedThread: NumberFormatException error", e);
                handleError(filetype, mFilepath, filesize);
            } catch (JSONException e) {
                FLSUtils.e(TAG, "ConnectedThread: JSON parse error", e);
                handleError(filetype, mFilepath, filesize);
            } catch (IOException e) {
                // Any other I/O error removes the partial file. If the error comes before mFile is
                // formed, nothing is deleted.
                FLSUtils.e(TAG, "ConnectedThread: error processing socket ", e);
                handleError(filetype, mFilepath, filesize);
                if (null != mFile) {
                    FLSUtils.e(TAG, "delete file " + mFile.getPath());
                    mFile.delete();
                }
            } finally {
                // Each resource is closed in its own try, so one failed close does not skip the
                // others.
                FLSUtils.i(TAG, "ConnectedThread: cleaning up thread");

                if (null != readChannel) {
                    try {
                        readChannel.close();
                    } catch (IOException e) {
                        FLSUtils.e(TAG, "IOException closing read channel! e=[" + e.getMessage()
                                + "]");
                    }
                }
                if (null != outputChannel) {
                    try {
                        outputChannel.close();
                    } catch (IOException e) {
                        FLSUtils.e(TAG, "IOException closing output channel! e=[" + e.getMessage()
                                + "]");
                    }
                }
                if (null != mFos) {
                    try {
                        mFos.close();
                        mFos = null;
                    } catch (IOException e) {
                        FLSUtils.e(TAG, "IOException closing file output stream! e=["
                                + e.getMessage() + "]");
                    }
                }
                if (null != mDos) {
                    try {
                        mDos.close();
                        mDos = null;
                    } catch (IOException e) {
                        FLSUtils.e(TAG, "IOException closing data output stream! e=["
                                + e.getMessage() + "]");
                    }
                }
                if (null != mDis) {
                    try {
                        mDis.close();
                        mDis = null;
                    } catch (IOException e) {
                        FLSUtils.e(TAG, "IOException closing data input stream! e=["
                                + e.getMessage() + "]");
                    }
                }
                if (null != mSocket) {
                    try {
                        mSocket.close();
                        mSocket = null;
                    } catch (IOException e) {
                        FLSUtils.e(TAG, "IOException closing socket! e=[" + e.getMessage() + "]");
                    }
                }

            }

            // A cancelled thread skips this step because cancel is already iterating, emptying and
            // dropping the set.
            if ((!mConnectCancelled) && (null != mConnectedThreads)) {
                /** stop tracking this ConnectedThread instance */
                mConnectedThreads.remove(this);
            }

            // The restart runs after cleanup. It also cancels every other tracked connection, so
            // one timeout ends every transfer still in progress.
            if (restartSReceiver) {
                restartSocketReceiver(true); // With 2 minutes timeout
            }
            return;
        }

        /**
         * Closing the socket makes a blocked read in run fail or end early, so run takes its
         * cancelled or error path.
         */
        public void cancel() {
            FLSUtils.i(TAG, "Cancel ConnectedThread");
            mConnectCancelled = true;

            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (Exception e) {
                FLSUtils.e(TAG, "ConnectedThread: can not close socket in cancel");
            }

            mSocket = null;
        }

    }

    /**
     * AcceptTask keeps listening to see if there is an incoming connection, and
     * spawn a new thread for every accepted connection
     * 
     */
    private class AcceptThread extends Thread {
        /**
         * Loop flag. It is set by cancel from another thread, or by this thread when an accept
         * times out before any connection.
         */
        boolean mAcceptCancelled = false;

        /**
         * Accept timeout in milliseconds; 0 means accept waits forever.
         */
        private int timeout = 0; // by default no timeout
        private ServerSocket mServerSocket = null;

        /**
         * Constructor
         */
        public AcceptThread() {
            mAcceptCancelled = false;

            // startSocketReceiver has already reset the counter. The timeout constructor does not
            // reset it.
            mNumErrors = 0;
        }

        /**
         * Constructor
         * 
         * @param timeout accept timeout in milliseconds
         */
        public AcceptThread(int timeout) {
            mAcceptCancelled = false;
            this.timeout = timeout;

        }

        @Override
        public void run() {

            /*
             * we get here either when server first starts, or there has been
             * error (after the first connection, so that the timeout is no
             * longer infinity)
             */
            FLSUtils.i(TAG, "Starting AcceptThread");
            try {
                // If binding fails, run returns with only a log. mAcceptThread stays non-null, so
                // start will not create another thread until stop is called.
                mServerSocket = new ServerSocket(SERVER_PORT);
                // Sets the SO_RCVBUF option to the size of internal buffer
                // used for receiving packets
                mServerSocket.setReceiveBufferSize(NIO_BUFFER_SIZE);
                // With a timeout of 0 the flag is set at once. Otherwise it is set by the first
                // ConnectedThread, and until then a timeout ends the server.
                mIgnoreAcceptTimeout = timeout <= 0; // after the first
                                                     // connection, server socket
                                                     // will never time out
                mServerSocket.setSoTimeout(timeout);
                // in case error happens, client may try to reconnect
                // immediately
                mServerSocket.setReuseAddress(true);
                FLSUtils.i(TAG, "Server started on port " + SERVER_PORT);
            } catch (IOException e) {
                FLSUtils.e(TAG, "IOException starting server socket!!! e=[" + e.getMessage()
                        + "]\n");
                return;
            }

            while (!mAcceptCancelled) {
                try {
                    Socket socket = mServerSocket.accept(); // this is blocking
                    FLSUtils.i(TAG, "connection accepted");

                    // The constructor runs on this thread before start, so mIgnoreAcceptTimeout is
                    // already true for the next accept.
                    ConnectedThread connectedTask = new ConnectedThread(socket);
                    connectedTask.start();
                } catch (SocketTimeoutException e) {
                    FLSUtils.i(TAG, NETWORK_ERROR_TIMEOUT + " ms timeout");

                    // Once a connection has arrived, each later timeout only logs and the loop
                    // goes on waiting.
                    if (!mIgnoreAcceptTimeout) {
                        FLSUtils.i(TAG, "No connection coming in past " + NETWORK_ERROR_TIMEOUT + " ms");
                        // Reports HTTP 408 and ends the loop; the socket is closed below.
                        mServer.handleError(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                        mAcceptCancelled = true;
                    }
                } catch (IOException e) {
                    // When cancel closes the socket, accept throws here. The loop then sees
                    // mAcceptCancelled and exits, and other accept errors are only logged.
                    FLSUtils.e(TAG, "IOException accepting socket e=[" + e.getMessage() + "]");
                }
            }

            // cancel may already have closed the socket and set it to null from another thread.
            if (null != mServerSocket) {
                try {
                    mServerSocket.close();
                    FLSUtils.i(TAG, "AcceptThread: close mServerSocket");
                } catch (Exception e) {
                    // Close errors after a cancel are expected and are not logged.
                    if (!mAcceptCancelled) {
                        FLSUtils.e(TAG, "AcceptTask: Could not close mmServerSocket", e);
                    }
                }
                mServerSocket = null;

                FLSUtils.i(TAG, "AcceptThread: Stopped");

            }

        }

        public void cancel() {
            FLSUtils.i(TAG, "Cancel AcceptThread" + this);
            // mNumErrors of -1 makes handleError ignore failures from connections that this cancel
            // breaks.
            mAcceptCancelled = true;
            mNumErrors = -1;
            if (null != mServerSocket) {
                try {
                    // Closing the socket unblocks a pending accept in run.
                    mServerSocket.close();
                    FLSUtils.i(TAG, "AcceptThread cancel: close mServerSocket");
                } catch (Exception e) {
                    FLSUtils.e(TAG, "AcceptTask cancel: Could not close mmServerSocket", e);
                }

                mServerSocket = null;

            }

            // Each connection's socket is closed and then the set is dropped. Connections accepted
            // afterwards find the set null until the next start.
            if (null != mConnectedThreads) {
                for (ConnectedThread t : mConnectedThreads) {
                    t.cancel();
                }
                mConnectedThreads.clear();
                mConnectedThreads = null;
            }

        }
    }

    /**
     * Hide errors from the UI until more than MAX_ERRORS_ALLOWED have been
     * ignored, then pass each further error to the server
     * 
     * @param filetype
     * @param filepath
     * @param filesize
     */
    private void handleError(int filetype, String filepath, long filesize) {
        // -1 is set only by AcceptThread.cancel, and the next start resets it to 0.
        if (mNumErrors < 0) {
            FLSUtils.w(TAG, "Accept thread canclled, ingore any error");
            return;
        }
        if (mNumErrors > MAX_ERRORS_ALLOWED) {
            FLSUtils.w(TAG, "After having ignored " + mNumErrors + ", handling an error");
            /** transfer error */
            mServer.handleError(603);
            reportStatus(false, filetype, filepath, filesize, null);

        } else {
            // An error happened, but we hide it from the UI
            mNumErrors++;
        }
    }

    // synchronized since all connections share mByteBuffer
    private synchronized long fastChannelCopy(final ReadableByteChannel src,
            final WritableByteChannel dest, final long filesize, final int filetype) throws IOException {

        // totalread counts bytes taken from the socket. The loop stops once it reaches filesize or
        // the stream ends. A read can fill the buffer past filesize, and if the sender sends extra
        // bytes they are written too, which makes the total larger than filesize.
        long totalread = 0;
        int byteread = 0;
        try {
            ByteBuffer buffer = mByteBuffer;
            // The buffer is shared, so any state left by an earlier transfer is reset first.
            buffer.clear();
            while (totalread < filesize
                    && (byteread = src.read(buffer)) != -1) {
                // Progress is reported once per file, on the first read that returns data.
                if (totalread == 0 && byteread > 0) {
                    reportProgress(filetype);
                }
                totalread += byteread;
                // A write may be partial. compact moves the unwritten bytes to the front so the
                // next read appends after them.
                buffer.flip();
                dest.write(buffer);
                buffer.compact();
            }

            // Whatever the loop left unwritten is drained before returning.
            buffer.flip();

            while (buffer.hasRemaining()) {
                dest.write(buffer);
            }
            return totalread;
        } catch (IllegalArgumentException e) {
            // -1 tells run to reply false and ask the sender to retry.
            totalread = -1;
            FLSUtils.e(TAG, "fastChannelCopy error " + e);
        }

        return totalread;
    }
}
