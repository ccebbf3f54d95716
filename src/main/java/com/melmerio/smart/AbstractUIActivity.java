/*
 * Base screen through which the Bluetooth layer reports back: a long toast for any message, and a
 * callback that gets the whole device list found so far each time it changes.
 */
package com.melmerio.smart;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import java.util.List;

/**
 Base of the app's screens: what the Bluetooth layer shows through its context.
 */
public abstract class AbstractUIActivity extends Activity {

    public void makeToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // Called with the devices found so far; finished is true once discovery has ended.
    public abstract void discoverDevices(List<BluetoothDevice> devices, boolean finished);
}
