/*
 * Adapts a Bluetooth socket to OBEX so that a ClientSession, as built by BluetoothPbapClient,
 * reads and writes through the socket's own streams; each open call returns the socket's stream
 * without wrapping it.
 */
package com.motorola.migrate.featurephone;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.ObexTransport;

/**
 * OBEX over a connected Bluetooth RFCOMM socket.
 */
public class BluetoothObexTransport implements ObexTransport {
    private final BluetoothSocket mSocket;

    public BluetoothObexTransport(BluetoothSocket socket) {
        mSocket = socket;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }
}
