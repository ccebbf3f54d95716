/*
 * Single shared entry point that the activity uses to connect, scan, send commands and check
 * incoming frames over one SMBluetooth. connect(context, handler) must run first: it stores the
 * activity and handler, creates and registers the SMBluetooth, and starts a one-second polling
 * loop, and the other methods use those fields. process assembles fixed-length frames from
 * whatever byte chunks it is given, keeping partial frames in static state between calls, and
 * drops the link when a frame's type byte is not 0x31. Scan results reach the activity through
 * discoverDevices, both from the paired set and from the broadcast receiver.
 */
package com.melmerio.smart.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melmerio.smart.AbstractUIActivity;
import com.melmerio.smart.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothUtil {

    private Handler handler;
    private AbstractUIActivity context;

    private static final int HEADER = 1;
    private static final int DATA = 2;
    private static final int SOCKET_CONNECT_INTERVAL=1000;
    /**
     * Parser state and the frame buffer are static, so a frame split across two process calls is
     * completed on the next call.
     */
    private static int STATE = HEADER;
    private static byte SOF = 0x24;

    private final String GET_LAST_STATUS = "GET\r\n";
    public List<BluetoothDevice> scanDevices = null;

    private final int DATA_LENGTH = 11;
    /**
     * Holds one frame: the SOF byte at index 0, then data bytes until the position reaches
     * DATA_LENGTH (11); the capacity of 12 leaves one spare byte.
     */
    private static ByteBuffer buffer = ByteBuffer.allocate(12);
    private SMBluetooth smBluetooth = null;

    private BluetoothUtil() {
        scanDevices = new ArrayList<>();
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, under the JVM's class
     * initialisation lock.
     */
    private static class SingletonHelper {
        private static final BluetoothUtil INSTANCE = new BluetoothUtil();
    }

    public static BluetoothUtil getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * True for every state except STATE_NONE, so listening and connecting count as connected here.
     * That result decides whether connect and startStopThread restart the link.
     */
    public boolean isConnected() {
        if (smBluetooth == null) return false;
        return smBluetooth.getState() == SMBluetooth.STATE_CONNECTED || smBluetooth.getState() != SMBluetooth.STATE_NONE;
    }

    /**
     * Does nothing while the state is not NONE. Otherwise it replaces the stored activity and
     * handler and schedules the first polling run one second later.
     */
    public void connect(final AbstractUIActivity context, final Handler handler) {
        if (!isConnected()) {
            this.handler = handler;
            this.context = context;
            smBluetooth = new SMBluetooth(context, this.handler, false);
            smBluetooth.register();
            handler.postDelayed(runnable, SOCKET_CONNECT_INTERVAL);
        }
    }

    /**
     * When the state is not NONE, listening is restarted first so that old connect and reader
     * threads are cancelled. It then dials the device with sequence id 0, and does nothing if
     * connect(context, handler) has not run.
     */
    public void connect(final BluetoothDevice device) {
        if (isConnected()) {
            startStopThread();
        }
        if (smBluetooth != null) {
            smBluetooth.connect(device.getAddress(), 0);
        }
    }

    /**
     * Runs stop, then start: every thread is cancelled and the state passes through NONE, then a
     * fresh accept thread listens and the state ends at LISTEN.
     */
    public void disconnect() {
        if (smBluetooth != null) {
            smBluetooth.stop();
            smBluetooth.start();
        }
    }

    /**
     * When the state is not NONE, this tears down the link and restarts listening. Otherwise it
     * re-posts the runnable, so the two form a one-second poll that continues while the state
     * stays NONE.
     */
    public void startStopThread() {
        if (smBluetooth != null && isConnected()) {
            smBluetooth.stop();
            smBluetooth.start();
        } else {
            handler.postDelayed(runnable, SOCKET_CONNECT_INTERVAL);
        }
    }

    Runnable runnable = new Runnable() {
        public void run() {
            if (smBluetooth != null && !isConnected()) {
                startStopThread();
            }
        }
    };

    /**
     * Any exception, including one from a null smBluetooth before connect, shows a toast and
     * returns false. SMBluetooth.write throws when no reader thread exists or the state is not
     * connected.
     */
    public boolean write(byte[] command) {
        boolean ret = true;
        try {
            smBluetooth.write(command);
        } catch (Exception e) {
            context.makeToast(context.getResources().getString(R.string.bluetooth_write_failed));
            ret = false;
        }
        return ret;
    }

    public boolean write() {
        return write(GET_LAST_STATUS.getBytes());
    }

    public void process(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        DataInputStream dataIn = new DataInputStream(in);
        try {
            // Example: a chunk of 11 bytes that starts with SOF. The first byte switches to DATA
            // at position 1, and the next ten bring the position to 11, where the frame is
            // checked. Bytes that arrive before an SOF are dropped in HEADER.
            while (dataIn.available() > 0) {
                switch (STATE) {
                    case HEADER: {
                        byte c = dataIn.readByte();
                        // The position check keeps a second SOF from being stored while a frame is
                        // open; a non-SOF byte here is discarded.
                        if (SOF == c && buffer.position() < 2) {
                            buffer.put(c);
                            STATE = DATA;
                        }
                        continue;
                    }
                    case DATA: {
                        buffer.put(dataIn.readByte());
                        if (buffer.position() == DATA_LENGTH) {
                            STATE = HEADER;
                            // An absolute get reads the third byte of the frame without moving the
                            // position. The position is then reset so the next frame overwrites
                            // from index 0.
                            final byte appType = buffer.get(2);
                            buffer.position(0);
                            // Any other type shows an error dialog whose confirm button opens a
                            // store page chosen by that type, then drops the link.
                            if (appType != 0x31) {
                                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(context.getResources().getString(R.string.error))
                                        .setContentText(context.getResources().getString(R.string.not_valid_device))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                openPlayStoreApp(appType);
                                            }
                                        })
                                        .show();
                                disconnect();
                            }
                            continue;
                        }
                    }
                    // A DATA byte that does not complete the frame falls through to this empty
                    // case, and the loop reads on.
                    default: {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the three listed type values open a page; any other value does nothing.
     */
    private void openPlayStoreApp(int appType) {
        switch (appType) {
            case 0x31: {
                String appPackageName = "com.melmerio.smart.dimmer";
                play(appPackageName);
                break;
            }
            case 0x32: {
                String appPackageName = "com.melmerio.smart.tricolor";
                play(appPackageName);
                break;
            }
            case 0x33: {
                String appPackageName = "com.melmerio.smart.rainbow";
                play(appPackageName);
                break;
            }
        }
    }

    private void play(String appPackageName) {
        try {
            // Tries the store app's market: URI first and, if no activity handles it, falls back
            // to the web address of the same listing.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Restarts discovery and clears the list. Paired devices are added at once, and the activity
     * is re-notified after each one with finished set to false; devices found later arrive through
     * mReceiver.
     */
    public void scan() {
        if (smBluetooth == null) {
            Toast.makeText(context, context.getString(R.string.bluetooth_off), Toast.LENGTH_LONG).show();
        } else {
            if (smBluetooth.isDiscovering()) {
                smBluetooth.cancelDiscovery();
            }
            scanDevices.clear();
            smBluetooth.doDiscovery();
            Set<BluetoothDevice> pairedDevices = smBluetooth.getPairedDevices();
            for (BluetoothDevice device : pairedDevices) {
                scanDevices.add(device);
                context.discoverDevices(scanDevices, false);
            }
        }
    }

    /**
     * Each ACTION_FOUND appends to the same list and re-sends it as unfinished, and
     * ACTION_DISCOVERY_FINISHED sends it with finished set to true.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                scanDevices.add(device);
                BluetoothUtil.this.context.discoverDevices(scanDevices, false);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                BluetoothUtil.this.context.discoverDevices(scanDevices, true);
            }
        }
    };

    public void stopDiscovery() {
        if (smBluetooth.isDiscovering()) {
            smBluetooth.cancelDiscovery();
        }
    }

    /**
     * Dials only the first device the bonded set yields, with sequence id 0; an empty or null set
     * shows a toast instead.
     */
    public void connect() {
        Set<BluetoothDevice> bluetoothDevices = smBluetooth.getPairedDevices();
        if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
            for (BluetoothDevice device : bluetoothDevices) {
                smBluetooth.connect(device.getAddress(), 0);
                break;
            }
        } else {
            Toast.makeText(context, "Please pair your device.", Toast.LENGTH_LONG).show();
        }
    }
}
