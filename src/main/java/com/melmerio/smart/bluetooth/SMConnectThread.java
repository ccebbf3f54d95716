/*
 * Opens one outgoing insecure RFCOMM connection to a device on its own thread and reports the
 * result to SMBluetooth. The socket is created in the constructor through reflection. run then
 * blocks in connect and calls connected on success, or connectionFailed on any failure, closing
 * the socket first after an IOException. The sequence id given at construction is passed on to
 * connected.
 */
package com.melmerio.smart.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 Connect Thread in Bluetooth Connection.
 */
public class SMConnectThread extends Thread {

    private static final String TAG = "MConnectThread";
    private final BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;
    private final SMBluetooth smBluetooth;
    private int communicationSequenceId = 0;

    private static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public int getCommunicationSequenceId() {
        return communicationSequenceId;
    }

    public void setCommunicationSequenceId(int communicationSequenceId) {
        this.communicationSequenceId = communicationSequenceId;
    }

    public SMConnectThread(BluetoothDevice device, SMBluetooth smBluetooth, int communicationSequenceId) {

        this.communicationSequenceId = communicationSequenceId;

        mmDevice = device;
        this.smBluetooth = smBluetooth;
        BluetoothSocket tmp = null;

        // Get an insecure Bluetooth socket to connect with the given device
        try {
            // Looked up by name at runtime. Any reflection failure is only printed and leaves the
            // socket null, which run reports as a failed connection.
            Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
            tmp = (BluetoothSocket) m.invoke(device, SerialPortServiceClass_UUID);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        mmSocket = tmp;
    }

    /**
     * Synchronized on this thread object for the whole connect, which makes the notify calls
     * legal; they wake any thread waiting on that monitor, whichever way run ends.
     */
    public synchronized void run() {

        this.setName("MConnectThread");

        try {
            if (mmSocket != null) {
                mmSocket.connect();
                // Added to the shared list only once connect has returned, so stop and start can
                // close it from then on.
                SMBluetooth.connectDeviceList.add(this);
                notify();
            } else {
                smBluetooth.connectionFailed(mmDevice);
                notify();
                return;
            }
        } catch (IOException connectException) {
            // Closes the half-open socket before reporting, and the report sets the state to NONE.
            cancel();
            smBluetooth.connectionFailed(mmDevice);
            Log.e(TAG, "Failed to connect.");
            notify();
            return;
        }
        Log.i(TAG, "Connected...");
        smBluetooth.connected(mmSocket, mmDevice, communicationSequenceId);
    }

    public void cancel() {
        try {
            mmSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
    }
}
