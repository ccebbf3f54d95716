/*
 * Opens a listening RFCOMM server socket by looking up one of two BluetoothAdapter methods by name
 * at run time and invoking it with the service name and UUID. An IOException raised inside the
 * call is unwrapped from InvocationTargetException and rethrown unchanged, so callers treat it
 * like any socket failure. Every other failure, including a missing method, becomes a
 * RuntimeException.
 */
package com.melmerio.smart.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 Listening RFCOMM sockets whose service record asks for no pairing, reached through the platform's hidden calls.
 */
public class InsecureBluetooth {

    // Throws a RuntimeException where the platform has no such call.
    public static BluetoothServerSocket listenUsingRfcommWithServiceRecord(BluetoothAdapter adapter, String name, UUID uuid, boolean encrypt)
            throws IOException {
        // encrypt picks which of the two adapter methods is looked up; both take the same (String,
        // UUID) parameters.
        String method = encrypt ? "listenUsingEncryptedRfcommWithServiceRecord" : "listenUsingInsecureRfcommWithServiceRecord";
        try {
            return (BluetoothServerSocket) adapter.getClass().getMethod(method, String.class, UUID.class).invoke(adapter, name, uuid);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
