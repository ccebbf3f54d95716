/*
 * Owns one open Bluetooth socket: a loop reads incoming bytes and passes them to
 * SMBluetooth.processData, while write sends bytes on the caller's thread. The constructor takes
 * both streams and adds the thread to SMBluetooth.connectedDeviceList, so it is a write target as
 * soon as it is built. cancel sets a stop flag before closing the socket, so the read failure that
 * follows ends the loop without reporting a lost connection. Any other end of the stream calls
 * connectionLost.
 */
package com.melmerio.smart.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 Connection thread for Bluetooth.
 */
public class SMConnectedThread extends Thread {
    private static final String TAG = "MConnectedThread";
    private final BluetoothSocket mmSocket;
    private final SMBluetooth smBluetooth;
    private final BluetoothDevice mDevice;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    private int communicationSequenceId = 0;
    /**
     * Set only by cancel; checked at the top of each read and again after the loop.
     */
    private boolean doYouWantToStopThread = false;

    public int getCommunicationSequenceId ()
    {
        return communicationSequenceId;
    }

    public void setCommunicationSequenceId (int communicationSequenceId)
    {
        this.communicationSequenceId = communicationSequenceId;
    }
   
    public SMConnectedThread(BluetoothSocket socket, SMBluetooth smBluetooth, BluetoothDevice device, int communicationSequenceId) {

        Log.d(TAG, "create ConnectedThread");

        this.communicationSequenceId = communicationSequenceId;

        mmSocket = socket;
        this.smBluetooth = smBluetooth;
        mDevice = device;


        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the Bluetooth socket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }

        mmInStream = tmpIn;
        mmOutStream = tmpOut;

        SMBluetooth.connectedDeviceList.add(this);
    }

    public String getMacAddress()
    {

      // Colons become dashes, so 01:02:03 gives 01-02-03; the result is null when no device was
      // given.
      return  (mDevice!=null)? mDevice.getAddress().replaceAll(":","-"):null;

    }

    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread");

        // Keep listening to the InputStream while connected
        while (true) {
            try {

                if(doYouWantToStopThread)
                    break;

                // Read from the InputStream

                byte[] buffer = new byte[1024];

                // Blocks until data arrives; -1 means the peer closed the stream and is handled as
                // an IOException.
                int bytes = mmInStream.read(buffer);
                if (bytes == -1) { // if disconnect
                    throw new IOException();
                }

                // Copies exactly the bytes read into an array of that length, so 7 bytes read into
                // the 1024-byte buffer give a 7-byte array for processData.
                ByteBuffer byteBuffer = ByteBuffer.allocate(bytes);
                byteBuffer.put(buffer, 0, bytes);
                smBluetooth.processData(byteBuffer.array());
                Log.d(TAG, "RECEIVED **************************************  " + bytes);

            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
                break;
            }
        }

        if (smBluetooth != null && !doYouWantToStopThread)
            smBluetooth.connectionLost(mDevice);
    }

    // Write to the connected OutputStream.
    public void write(byte[] buffer) throws IOException {
        Log.d(TAG, "Inside Bluetooth write : " + Arrays.toString(buffer));
        // An IOException goes up to SMBluetooth.write, and BluetoothUtil.write turns it into a
        // toast and false.
        mmOutStream.write(buffer);
    }

    // Call this from the main activity to shutdown the connection
    public void cancel() {
        try {
            doYouWantToStopThread = true;
            mmSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
    }
}
