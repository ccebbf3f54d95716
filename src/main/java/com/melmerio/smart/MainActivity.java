/*
 * Lists Bluetooth devices, connects to one and passes what the connection reports to the shared
 * BluetoothUtil. onCreate wires the list and the three buttons, gives BluetoothUtil this screen
 * and mHandler, and registers BluetoothUtil's receiver for device-found and discovery-finished
 * broadcasts. During a scan, results come back through discoverDevices. Connection threads post
 * their messages to mHandler, which runs them on the main thread. The receiver registered in
 * onCreate must be unregistered in onDestroy.
 */
package com.melmerio.smart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.melmerio.smart.bluetooth.BluetoothUtil;
import com.melmerio.smart.bluetooth.SMBluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 The launcher screen: finds devices, connects to one and hands the connection's messages to BluetoothUtil.
 */
public class MainActivity extends AbstractUIActivity {

    /**
     * A singleton, so its state outlives this screen and is shared with anything else that calls
     * getInstance.
     */
    private BluetoothUtil mBluetoothUtil;
    /**
     * Kept in the same order as mDeviceNames, so a list position picks the matching device in
     * onItemClick.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mDeviceNames;
    private Button mScanButton;

    /**
     * Bound to the main looper, so messages posted from Bluetooth threads run on the UI thread,
     * where toasts and views may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SMBluetooth.MESSAGE_BLUETOOTH_CONNECTED:
                    makeToast(getString(R.string.connected_to, msg.getData().getString(SMBluetooth.DEVICE_NAME)));
                    // Once connected, the no-argument write sends the device a status request; the
                    // tests expect it to be the five bytes GET\r\n.
                    mBluetoothUtil.write();
                    break;
                case SMBluetooth.MESSAGE_BLUETOOTH_DISCONNECTED:
                    makeToast(msg.getData().getString(SMBluetooth.TOAST));
                    break;
                case SMBluetooth.MESSAGE_READ:
                    // Raw bytes are passed on as read; process joins frames that arrive split over
                    // several reads.
                    mBluetoothUtil.process(msg.getData().getByteArray(SMBluetooth.MESSAGE_DATA));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mBluetoothUtil = BluetoothUtil.getInstance();

        mDeviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView devices = findViewById(R.id.devices);
        devices.setAdapter(mDeviceNames);
        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery is stopped first because an ongoing scan slows down or disturbs a new
                // connection.
                mBluetoothUtil.stopDiscovery();
                // position indexes mDevices directly, which holds only because discoverDevices
                // fills both lists in one loop.
                mBluetoothUtil.connect(mDevices.get(position));
            }
        });

        mScanButton = findViewById(R.id.scan);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until discoverDevices reports finished, so a second scan can't
                // start while one is still running.
                mScanButton.setEnabled(false);
                mBluetoothUtil.scan();
            }
        });
        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no device given, the first paired device is used; if nothing is paired,
                // only a pairing toast is shown.
                mBluetoothUtil.connect();
            }
        });
        findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBluetoothUtil.disconnect();
            }
        });

        mBluetoothUtil.connect(this, mHandler);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver object belongs to BluetoothUtil, and onDestroy unregisters this same
        // instance.
        registerReceiver(mBluetoothUtil.mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBluetoothUtil.mReceiver);
        super.onDestroy();
    }

    /**
     * Both lists are rebuilt from the full list on every call instead of being appended to. For
     * example, a call with [paired] and then one with [paired, found] shows two rows, not three.
     */
    @Override
    public void discoverDevices(List<BluetoothDevice> devices, boolean finished) {
        mDevices.clear();
        mDevices.addAll(devices);
        mDeviceNames.clear();
        for (BluetoothDevice device : devices) {
            // Devices with no name yet are shown by their address.
            mDeviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
        }
        // Only the call made when discovery ends turns scanning back on.
        if (finished) {
            mScanButton.setEnabled(true);
        }
    }
}
