/*
 * Runs a PBAP exchange with a remote phone in three queued steps: connect opens the RFCOMM socket
 * and the OBEX session, pullPhoneBook sends a GET and writes the reply to contacts.vcf, and
 * disconnect closes both and stops the queue. All steps run in submission order on one executor
 * thread, so a pull queued right after connect waits for it to finish. mSocket and mSession are
 * touched only from that thread. Results go out as empty messages: connection events to the
 * constructor's handler, pull events to the handler passed to pullPhoneBook.
 */
package com.motorola.migrate.featurephone.pbapclient;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.motorola.migrate.featurephone.BluetoothObexTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Phone Book Access client: an OBEX session with the old phone's phonebook server over RFCOMM,
 * pulling a phonebook into contacts.vcf in the app's files. Each step runs on the session's own
 * thread and is reported to the handlers.
 */
public class BluetoothPbapClient {
    private static final String TAG = BluetoothPbapClient.class.getSimpleName();

    /**
     * These values become the what field of the messages sent to the handlers.
     */
    private static final int EVENT_PULL_PHONE_BOOK_DONE = 1;
    private static final int EVENT_PULL_PHONE_BOOK_RECEIVING = 5;
    private static final int EVENT_PULL_PHONE_BOOK_ERROR = 102;
    private static final int EVENT_SESSION_CONNECTED = 201;
    private static final int EVENT_SESSION_DISCONNECTED = 202;
    private static final int EVENT_SESSION_AUTH_TIMEOUT = 204;

    private static final UUID PBAP_UUID = UUID.fromString("0000112f-0000-1000-8000-00805f9b34fb");

    // OBEX Target of the phonebook service, 796135f0-f0c5-11d8-0966-0800200c9a66
    private static final byte[] PBAP_TARGET = { 0x79, 0x61, 0x35, (byte) 0xf0, (byte) 0xf0, (byte) 0xc5, 0x11, (byte) 0xd8,
            0x09, 0x66, 0x08, 0x00, 0x20, 0x0c, (byte) 0x9a, 0x66 };

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final Handler mHandler;
    private final ExecutorService mSessionThread = Executors.newSingleThreadExecutor();
    private BluetoothSocket mSocket;
    private ClientSession mSession;

    public BluetoothPbapClient(Context context, BluetoothDevice device, Handler handler) {
        mContext = context;
        mDevice = device;
        mHandler = handler;
    }

    public void connect() {
        mSessionThread.execute(new Runnable() {

            @Override
            public void run() {
                // An IOException, or any response other than OK or UNAUTHORIZED, leaves this at
                // disconnected.
                int event = EVENT_SESSION_DISCONNECTED;
                try {
                    mSocket = mDevice.createRfcommSocketToServiceRecord(PBAP_UUID);
                    mSocket.connect();
                    mSession = new ClientSession(new BluetoothObexTransport(mSocket));
                    HeaderSet hs = new HeaderSet();
                    // The TARGET header names the phonebook service, so the remote OBEX server
                    // routes the session to it.
                    hs.setHeader(HeaderSet.TARGET, PBAP_TARGET);
                    int code = mSession.connect(hs).getResponseCode();
                    if (code == ResponseCodes.OBEX_HTTP_OK) {
                        event = EVENT_SESSION_CONNECTED;
                    } else if (code == ResponseCodes.OBEX_HTTP_UNAUTHORIZED) {
                        // the phone wants OBEX authentication, which is never given
                        event = EVENT_SESSION_AUTH_TIMEOUT;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "PBAP connect failed", e);
                }
                // The result is sent once the socket and session work is over, whether it
                // succeeded or hit an IOException.
                mHandler.sendEmptyMessage(event);
            }
        });
    }

    /**
     * Needs a session opened by an earlier connect; maxListCount and listStartOffset are written
     * as two-byte fields and format as one byte.
     */
    public void pullPhoneBook(final String pbName, final long filter, final byte format, final int maxListCount,
            final int listStartOffset, final Handler handler) {
        mSessionThread.execute(new Runnable() {

            @Override
            public void run() {
                int event = EVENT_PULL_PHONE_BOOK_ERROR;
                try {
                    HeaderSet hs = new HeaderSet();
                    hs.setHeader(HeaderSet.NAME, pbName);
                    hs.setHeader(HeaderSet.TYPE, "x-bt/phonebook");
                    // tag, length, value: Filter, Format, MaxListCount, ListStartOffset
                    hs.setHeader(HeaderSet.APPLICATION_PARAMETER, ByteBuffer.allocate(21)
                            .put((byte) 6).put((byte) 8).putLong(filter).put((byte) 7).put((byte) 1).put(format)
                            .put((byte) 4).put((byte) 2).putShort((short) maxListCount)
                            .put((byte) 5).put((byte) 2).putShort((short) listStartOffset).array());
                    // The 21 bytes allocated above hold four parameters, each a one-byte tag and a
                    // one-byte length followed by a value of 8, 1, 2 and 2 bytes: 10 + 3 + 4 + 4.
                    // ByteBuffer writes them big-endian.
                    Operation op = mSession.get(hs);
                    InputStream in = op.openInputStream();
                    // Each pull replaces any earlier contacts.vcf, because the stream opens the
                    // file for overwriting.
                    OutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), "contacts.vcf"));
                    try {
                        byte[] buffer = new byte[4096];
                        // The loop ends when read returns -1 at end of stream, or 0; total only
                        // makes sure the receiving event is sent once, before the first chunk is
                        // written.
                        for (int n, total = 0; (n = in.read(buffer)) > 0; total += n) {
                            if (total == 0) {
                                handler.sendEmptyMessage(EVENT_PULL_PHONE_BOOK_RECEIVING);
                            }
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                    // The response code is read after the body is drained; only OK turns the
                    // result into done, so a partial body still ends in an error.
                    if (op.getResponseCode() == ResponseCodes.OBEX_HTTP_OK) {
                        event = EVENT_PULL_PHONE_BOOK_DONE;
                    }
                    op.close();
                } catch (IOException e) {
                    Log.e(TAG, "PBAP pull failed", e);
                }
                handler.sendEmptyMessage(event);
            }
        });
    }

    public void disconnect() {
        mSessionThread.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mSession != null) {
                        mSession.disconnect(null);
                    }
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "PBAP disconnect failed", e);
                }
                mHandler.sendEmptyMessage(EVENT_SESSION_DISCONNECTED);
            }
        });
        // shutdown lets the queued disconnect and every task before it finish, but the executor
        // then refuses new tasks, so this client cannot connect again.
        mSessionThread.shutdown();
    }
}
