/*
 * Owns the connection state and the threads of one RFCOMM link, and reports every change to the UI
 * through the handler. connect starts an SMConnectThread, which calls connected or
 * connectionFailed. connected starts an SMConnectedThread that feeds received bytes back through
 * processData, and that thread calls connectionLost when its stream closes. start launches the
 * AcceptThread for incoming links and sets LISTEN, while stop cancels every thread and sets NONE.
 * The two thread lists are static, so all instances share them, and the thread classes add
 * themselves to them.
 */
package com.melmerio.smart.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Set;
import java.util.Vector;

/**
 Bluetooth Connection implementation.
 */
public class SMBluetooth {

    private static final String LOG_TAG = "MBluetooth";

    protected Handler mHandler = null;
    protected Context mContext = null;

    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    /**
     * Read and written through the synchronized setState and getState; write also reads it
     * directly, under the same lock.
     */
    protected int mState;


    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_BLUETOOTH_CONNECTED = 4;
    public static final int MESSAGE_BLUETOOTH_DISCONNECTED = 5;

    public static final String TOAST = "toast";
    public static final String DEVICE_NAME = "device_name";
    public static final String MESSAGE_DATA = "data";

    public BluetoothAdapter mBluetoothAdapter = null;
    private static boolean DEBUG = false;

    /**
     * Reader threads add themselves here in their constructor, and write sends to every entry.
     * Connect threads join connectDeviceList only after their socket connects. stop cancels and
     * clears both lists.
     */
    public static Vector<SMConnectedThread> connectedDeviceList = new Vector<SMConnectedThread>();
    public static Vector<SMConnectThread> connectDeviceList = new Vector<SMConnectThread>();

    private AcceptThread mAcceptThread;

    public SMBluetooth(Context context, Handler handler, boolean isDebug) {
        mHandler = handler;
        mContext = context;
        // DEBUG is static, so the last constructed instance decides logging for all of them.
        DEBUG = isDebug;
        mState = STATE_NONE;
    }

    /**
     * Returns false and leaves mBluetoothAdapter null when the device has no Bluetooth adapter;
     * otherwise it turns the adapter on if it is off. It must run before connect, discovery or
     * getPairedDevices, which all use the adapter.
     */
    public boolean register() {
        boolean ret = true;
        //------- REGISTER BLUETOOTH ADAPTER -------
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            ret = false;
        } else {
            if (DEBUG)
                Log.d(LOG_TAG, "Your device name : " + mBluetoothAdapter.getName() + mBluetoothAdapter.getAddress());
            if (!mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.enable();
        }

        return ret;

    }

    /**
     * CONNECTING is set as soon as the thread starts, before its socket connects. The thread later
     * moves the state to CONNECTED or NONE.
     */
    public void connect(String deviceMacAddress, int communicationSequenceId) {

        synchronized (this) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceMacAddress);

            if (DEBUG)
                Log.d(LOG_TAG, "connect to: " + device + " communication sequence number : " + communicationSequenceId);

            try {
                new SMConnectThread(device, this, communicationSequenceId).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setState(STATE_CONNECTING);
        }
    }

    /**
     * Every transition is posted as MESSAGE_STATE_CHANGE with the new state in arg1 and -1 in
     * arg2, so the handler sees each step in order.
     */
    public synchronized void setState(int state) {
        if (DEBUG)
            Log.d(LOG_TAG, "setState() " + mState + " -> " + state);
        mState = state;

        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();


    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Called by the connect thread with its sequence id, or by AcceptThread with -1. The reader
     * thread starts before the state becomes CONNECTED. The handler first gets
     * MESSAGE_BLUETOOTH_CONNECTED with the device name, or the address when the name is null or
     * empty, and then the state change.
     */
    protected synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device, int communicationSequenceId) {


        if (DEBUG)
            Log.d(LOG_TAG, "connected");
        new SMConnectedThread(socket, this, device, communicationSequenceId).start();

        Message msg = mHandler.obtainMessage(MESSAGE_BLUETOOTH_CONNECTED);
        Bundle bundle = new Bundle();
        String name = device.getName();

        if (device.getName() == null || device.getName().length() == 0) {
            name = device.getAddress();
        }

        bundle.putString(DEVICE_NAME, name);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);

    }

    /**
     * The state drops to NONE before the message is sent, so the handler gets the state change
     * first, then MESSAGE_BLUETOOTH_DISCONNECTED with a text under TOAST.
     */
    protected void connectionFailed(BluetoothDevice device) {

        setState(STATE_NONE);

        Message msg = mHandler.obtainMessage(MESSAGE_BLUETOOTH_DISCONNECTED);
        Bundle bundle = new Bundle();
        String name = device.getName();

        if (device.getName() == null || device.getName().length() == 0) {
            name = device.getAddress();
        }

        bundle.putString(TOAST, "Unable to connect device " + name);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Same sequence as connectionFailed, reported by a reader thread whose stream ended without
     * cancel.
     */
    protected void connectionLost(BluetoothDevice device) {
        setState(STATE_NONE);

        Message msg = mHandler.obtainMessage(MESSAGE_BLUETOOTH_DISCONNECTED);
        Bundle bundle = new Bundle();
        String name = device.getName();

        if (device.getName() == null || device.getName().length() == 0) {
            name = device.getAddress();
        }

        bundle.putString(TOAST, "Device connection was lost with " + name);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }


    /**
     * Restarts any discovery already running so results start fresh; does nothing when register
     * found no adapter.
     */
    public void doDiscovery() {
        if (DEBUG)
            Log.d(LOG_TAG, "doDiscovery()");

        if (mBluetoothAdapter != null) {
            // If we're already discovering, stop it
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            // Request discover from BluetoothAdapter
            mBluetoothAdapter.startDiscovery();
        }
    }

    public void stopDiscovery() {
        if (DEBUG)
            Log.d(LOG_TAG, "stopDiscovery()");

        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return mBluetoothAdapter.getBondedDevices();
    }

    /**
     * Sends to every reader thread. It throws when the state is not CONNECTED at any entry, or
     * when the list is empty, so an empty list fails even in the connected state. A stream write
     * that throws stops the loop there.
     */
    public void write(byte[] out) throws IOException {
        synchronized (this) {
            for (int i = 0; i < connectedDeviceList.size(); i++) {
                if (mState != STATE_CONNECTED)
                {
                   throw new IOException("");
                }
                connectedDeviceList.elementAt(i).write(out);
            }

            if (connectedDeviceList.size() == 0)
            {
                throw new IOException("");
            }
        }
    }

    /**
     * Runs on the reader thread; the bytes go to the handler as MESSAGE_READ under the key
     * MESSAGE_DATA.
     */
    public void processData(byte[] data) {

        synchronized (this) {

            Message msg = new Message();
            msg.what = MESSAGE_READ;

            Bundle bundle = new Bundle();
            bundle.putByteArray(MESSAGE_DATA, data);

            msg.setData(bundle);
            mHandler.sendMessage(msg);

        }
    }

    /**
     * Cancels the accept thread first, then every connect and reader thread. Reader threads
     * cancelled this way do not call connectionLost, and the state ends at NONE.
     */
    public synchronized void stop() {

        if (DEBUG)
            Log.d(LOG_TAG, "stop");

        // Stop accept, connect and connected threads.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        for (int i = 0; i < connectDeviceList.size(); i++) {
            SMConnectThread connectThread = connectDeviceList.elementAt(i);
            if (connectThread != null) {
                connectThread.cancel();
            }
        }

        for (int i = 0; i < connectedDeviceList.size(); i++) {
            SMConnectedThread connectedThread = connectedDeviceList.elementAt(i);
            if (connectedThread != null) {
                connectedThread.cancel();
            }
        }

        connectDeviceList.clear();
        connectedDeviceList.clear();

        setState(STATE_NONE);
    }

    /**
     * Cancels any remaining connect and reader threads, keeps an existing accept thread or starts
     * a new one, and ends in LISTEN. After stop, which nulls the field, it always creates a fresh
     * accept thread.
     */
    public synchronized void start() {
        if (DEBUG)
            Log.d(LOG_TAG, "start");

        // Cancel remaining connect and connected threads.
        for (int i = 0; i < connectDeviceList.size(); i++) {
            SMConnectThread connectThread = connectDeviceList.elementAt(i);
            if (connectThread != null) {
                connectThread.cancel();
            }
        }

        for (int i = 0; i < connectedDeviceList.size(); i++) {
            SMConnectedThread connectedThread = connectedDeviceList.elementAt(i);
            if (connectedThread != null) {
                connectedThread.cancel();
            }
        }

        // Start the thread to listen on a BluetoothServerSocket
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread(this);
            mAcceptThread.start();
        }

        setState(STATE_LISTEN);
    }

    public synchronized boolean isDiscovering() {
        return mBluetoothAdapter.isDiscovering();
    }

    public synchronized void cancelDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
    }
}
