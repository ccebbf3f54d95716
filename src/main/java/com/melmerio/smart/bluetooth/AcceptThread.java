/*
 * Listens on an insecure RFCOMM server socket and hands each incoming connection to the owning
 * SMBluetooth, which starts the reader thread and marks the link connected. The server socket is
 * opened once in the constructor, so it already exists when SMBluetooth.start launches the thread.
 * run then blocks in accept until a connection arrives, accept fails, or the state reads
 * connected. cancel closes the server socket from another thread, which makes the blocked accept
 * throw and ends run.
 */
package com.melmerio.smart.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class AcceptThread extends Thread {

    private static final String TAG = "AcceptThread";
    private static final String NAME = "BluetoothChat";
    /**
     * Null when every listen attempt in the constructor failed; run then returns at once without
     * accepting anything.
     */
    private final BluetoothServerSocket mmServerSocket;

    /**
     * Same service UUID that SMConnectThread uses for outgoing sockets, so both directions use one
     * service record.
     */
    private static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final SMBluetooth mBluetooth;


    public AcceptThread(SMBluetooth bluetooth) {
        // Use a temporary object that is later assigned to mmServerSocket,
        // because mmServerSocket is final.
        BluetoothServerSocket tmp = null;
        mBluetooth = bluetooth;
        try {
            try {
                // A RuntimeException from this helper falls back to the adapter's own insecure
                // listen; an IOException from either call skips to the log below with tmp still
                // null.
                tmp = InsecureBluetooth.listenUsingRfcommWithServiceRecord(mBluetooth.mBluetoothAdapter, NAME, SerialPortServiceClass_UUID, true);
            } catch (RuntimeException e) {
                tmp = mBluetooth.mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, SerialPortServiceClass_UUID);
            }
        } catch (IOException e) {
            Log.e(TAG, "listen() failed", e);
        }
        if (tmp == null) {
            // Runs when the first path left tmp null, so a failed listen gets one more try before
            // the thread is built without a socket.
            try {
                tmp = mBluetooth.mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, SerialPortServiceClass_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mmServerSocket = tmp;
    }

    public void run() {
        setName("AcceptThread");
        BluetoothSocket socket = null;

        // Keep listening until exception occurs or the device is connected.
        while (mBluetooth.getState() != SMBluetooth.STATE_CONNECTED) {
            try {
                if (mmServerSocket != null) {
                    // Blocks until a peer connects; closing the server socket in cancel makes it
                    // throw, which leaves the loop.
                    socket = mmServerSocket.accept();
                } else {
                    break;
                }
            } catch (IOException e) {
                Log.e(TAG, "accept() failed", e);
                break;
            }
            // If a connection was accepted
            if (socket != null) {
                // Do work to manage the connection (in a separate thread)
                synchronized (SMBluetooth.class) {
                    // The current state decides whether the socket is kept. Incoming links are
                    // handed over with sequence id -1, and connected() then sets STATE_CONNECTED,
                    // which ends the while loop.
                    switch (mBluetooth.getState()) {
                        case SMBluetooth.STATE_LISTEN:
                        case SMBluetooth.STATE_CONNECTING:
                            // Situation normal. Start the connected thread.
                            mBluetooth.connected(socket, socket.getRemoteDevice(), -1);
                            break;
                        case SMBluetooth.STATE_NONE:
                        case SMBluetooth.STATE_CONNECTED:
                            // Either not ready or already connected. Terminate new socket.
                            try {
                                socket.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Could not close unwanted socket", e);
                            }
                            break;
                    }
                }
            }
        }
    }

    // Closes the server socket and causes the thread to finish.
    public void cancel() {
        try {
            if (mmServerSocket != null)
                mmServerSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of server failed", e);
        }
    }
}
