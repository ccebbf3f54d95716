/*
 * Drives MainActivity under Robolectric against shadowed Bluetooth adapters, devices and sockets,
 * and checks both what the screen shows and what reaches the device. setUp resets the singleton
 * and static Bluetooth state by reflection before building a fresh activity. tearDown closes every
 * remaining connection so that no reader thread carries over into the next test. Connection work
 * runs on Bluetooth threads that post to the main looper, so tests poll through await, idling the
 * looper until the expected toast, dialog or state appears. Bytes sent to a device are read from
 * its socket's output sink, and bytes from it are pushed in through the socket's input feeder.
 */
package com.melmerio.smart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melmerio.smart.bluetooth.BluetoothUtil;
import com.melmerio.smart.bluetooth.SMBluetooth;
import com.melmerio.smart.bluetooth.SMConnectedThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // BluetoothUtil is a singleton and SMBluetooth keeps static lists, so without this reset
        // one test's connection state would leak into the next.
        BluetoothUtil util = BluetoothUtil.getInstance();
        ReflectionHelpers.setField(util, "smBluetooth", null);
        ReflectionHelpers.setStaticField(BluetoothUtil.class, "STATE", 1);
        // Clearing the buffer keeps half a frame left by an earlier test from being joined to the
        // next test's bytes.
        ReflectionHelpers.<ByteBuffer>getStaticField(BluetoothUtil.class, "buffer").clear();
        SMBluetooth.connectedDeviceList.clear();
        SMBluetooth.connectDeviceList.clear();

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the first test can show that opening the screen turns it on.
        shadowOf(mAdapter).setEnabled(false);
        mDevice = mAdapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(mDevice).setName("Dimmer");
        // setup runs the activity through create, start and resume, so onCreate has registered the
        // receiver and handed over mHandler before any test step.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() throws Exception {
        // The device closes its end, so that no connection outlives its test.
        for (SMConnectedThread thread : new ArrayList<>(SMBluetooth.connectedDeviceList)) {
            // Closing the feeder ends the stream the reader thread is blocked on, so the thread
            // finishes; join waits at most five seconds for each one.
            feeder(thread).close();
            thread.join(5000);
        }
        mController.destroy();
    }

    @Test
    public void startShowsDevicesAndButtonsWithBluetoothOn() {
        // The adapter was switched off in setUp, so being on here means starting the activity
        // enabled it.
        assertTrue(mAdapter.isEnabled());
        for (int id : new int[]{R.id.devices, R.id.scan, R.id.connect, R.id.disconnect}) {
            assertEquals(View.VISIBLE, mActivity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void scanListsPairedThenFoundDevicesAndEndsWithDiscovery() {
        pair();
        View scan = mActivity.findViewById(R.id.scan);
        scan.performClick();
        assertFalse(scan.isEnabled());
        assertTrue(mAdapter.isDiscovering());
        // The paired device is listed as soon as the scan starts, before any broadcast arrives.
        assertEquals(Arrays.asList("Dimmer"), shownDevices());

        BluetoothDevice found = mAdapter.getRemoteDevice("66:77:88:99:AA:BB");
        // This device has no name, so MainActivity shows it by its address.
        mActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Broadcasts are delivered on the main looper, which runs them only when idled.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Dimmer", "66:77:88:99:AA:BB"), shownDevices());
        // A found device doesn't end the scan; only the discovery-finished broadcast re-enables
        // the button.
        assertFalse(scan.isEnabled());

        mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(getMainLooper()).idle();
        assertTrue(scan.isEnabled());
    }

    @Test
    public void choosingADeviceConnectsAndAsksForItsStatus() throws Exception {
        pair();
        mActivity.findViewById(R.id.scan).performClick();
        ListView devices = mActivity.findViewById(R.id.devices);
        // Position 0 is the paired device; the click stops discovery before connecting.
        devices.performItemClick(null, 0, 0);
        assertFalse(mAdapter.isDiscovering());

        awaitToast("Connected to Dimmer");
        // The first five bytes on the link are the status request sent when the handler gets the
        // connected message.
        assertEquals("GET\r\n", received(5));
    }

    @Test
    public void connectTakesTheFirstPairedDevice() throws Exception {
        mActivity.findViewById(R.id.connect).performClick();
        // Nothing is paired yet, so Connect only shows the pairing toast.
        assertEquals("Please pair your device.", ShadowToast.getTextOfLatestToast());

        connectDevice();
        assertEquals(SMBluetooth.STATE_CONNECTED, bluetooth().getState());
    }

    @Implements(BluetoothDevice.class)
    public static class ShadowUnreachableDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates the shadow instances itself; a test sets this flag
         * and must clear it again.
         */
        static boolean sNoSocket;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (sNoSocket) {
                throw new IOException("no socket");
            }
            // The socket is closed before it is handed out, so connecting through it fails.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            socket.close();
            return socket;
        }
    }

    @Test
    @Config(shadows = ShadowUnreachableDevice.class)
    public void failedConnectionIsReported() throws Exception {
        pair();
        mActivity.findViewById(R.id.connect).performClick();
        awaitToast("Unable to connect device Dimmer");
        assertEquals(SMBluetooth.STATE_NONE, bluetooth().getState());

        // No socket could be made for the device: a failure too, not a connection.
        ShadowUnreachableDevice.sNoSocket = true;
        // Without this reset, awaitToast would match the toast left by the first attempt.
        ShadowToast.reset();
        try {
            mActivity.findViewById(R.id.connect).performClick();
            awaitToast("Unable to connect device Dimmer");
            assertEquals(SMBluetooth.STATE_NONE, bluetooth().getState());
        } finally {
            // Cleared in finally so that a failed assertion can't leave later tests unable to get
            // a socket.
            ShadowUnreachableDevice.sNoSocket = false;
        }
    }

    @Test
    public void writeReachesTheDeviceOnlyWhenConnected() throws Exception {
        // With no connection, write returns false and shows the failure toast.
        assertFalse(BluetoothUtil.getInstance().write(new byte[]{1}));
        assertEquals(mActivity.getString(R.string.bluetooth_write_failed), ShadowToast.getTextOfLatestToast());

        connectDevice();
        // Consumes the GET sent on connect, so the next read sees only what write sent.
        received(5);
        assertTrue(BluetoothUtil.getInstance().write("SET 50\r\n".getBytes()));
        // Eight bytes is exactly the length of SET 50\r\n.
        assertEquals("SET 50\r\n", received(8));
    }

    @Test
    public void statusOfAnotherKindOfDeviceDisconnectsAndPointsToItsApp() throws Exception {
        connectDevice();
        // A dimmer's status is taken quietly; the frame after it is from another kind of device.
        feeder(SMBluetooth.connectedDeviceList.get(0)).write(frame(0x31));
        feeder(SMBluetooth.connectedDeviceList.get(0)).write(frame(0x32));
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Exactly one dialog means the first frame caused none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.error), dialog.getTitleText());
        assertEquals(mActivity.getString(R.string.not_valid_device), dialog.getContentText());
        // A device of the other kind is disconnected before the dialog is shown.
        assertTrue(SMBluetooth.connectedDeviceList.isEmpty());

        // Confirming opens the store page for the matching app, which the started intent's data
        // shows.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals("market://details?id=com.melmerio.smart.tricolor",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void statusFrameIsTakenAcrossReadsAfterNoise() {
        byte[] frame = frame(0x33);
        // A CR LF of noise, then bytes 0 to 2 of the 11-byte frame, leave the frame incomplete, so
        // no dialog appears yet.
        BluetoothUtil.getInstance().process(new byte[]{'\r', '\n', frame[0], frame[1], frame[2]});
        assertNull(ShadowDialog.getLatestDialog());
        // Bytes 3 to 10 are the 8 missing ones (3 + 8 = 11). process runs on the test thread, so
        // the dialog exists without awaiting.
        BluetoothUtil.getInstance().process(Arrays.copyOfRange(frame, 3, frame.length));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals("market://details?id=com.melmerio.smart.rainbow",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void lostConnectionIsReported() throws Exception {
        connectDevice();
        // Closing the device's side ends the reader's stream, which must be reported as a lost
        // connection and reset the state.
        feeder(SMBluetooth.connectedDeviceList.get(0)).close();
        awaitToast("Device connection was lost with Dimmer");
        assertEquals(SMBluetooth.STATE_NONE, bluetooth().getState());
    }

    @Test
    public void disconnectClosesTheConnectionAndListens() throws Exception {
        connectDevice();
        SMConnectedThread thread = SMBluetooth.connectedDeviceList.get(0);
        // The socket is taken before Disconnect, because the thread leaves connectedDeviceList
        // then.
        BluetoothSocket socket = ReflectionHelpers.getField(thread, "mmSocket");
        mActivity.findViewById(R.id.disconnect).performClick();
        assertFalse(socket.isConnected());
        assertTrue(SMBluetooth.connectedDeviceList.isEmpty());
        assertEquals(SMBluetooth.STATE_LISTEN, bluetooth().getState());

        // The closed link ends the reader; that is no lost connection, and listening goes on.
        feeder(thread).close();
        // Waits for the reader to end; idling then runs anything it posted, so the state check
        // sees its effect.
        thread.join(5000);
        shadowOf(getMainLooper()).idle();
        assertEquals(SMBluetooth.STATE_LISTEN, bluetooth().getState());
    }

    @Test
    public void afterDisconnectAnIncomingDeviceIsAccepted() throws Exception {
        // Each Disconnect listens again, also after an accepted device.
        for (int i = 0; i < 2; i++) {
            mActivity.findViewById(R.id.disconnect).performClick();
            // Read after each Disconnect, so the incoming device reaches the listener that this
            // Disconnect started.
            BluetoothServerSocket server = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(bluetooth(), "mAcceptThread"), "mmServerSocket");
            // Without this reset, the second round would pass on the first round's toast.
            ShadowToast.reset();
            // Simulates a device connecting in to that server socket.
            shadowOf(server).deviceConnected(mDevice);
            awaitToast("Connected to Dimmer");
            assertEquals(SMBluetooth.STATE_CONNECTED, bluetooth().getState());
        }
    }

    // Bluetooth is off: both ways of listening throw an IOException.
    @Implements(BluetoothAdapter.class)
    public static class ShadowRefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingEncryptedRfcommWithServiceRecord(String name, UUID uuid) {
            return refuse();
        }

        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            return refuse();
        }

        /**
         * refuse declares throws E, and at each call site E is inferred as an unchecked type. The
         * checked IOException therefore leaves methods that don't declare it, and the cast to E is
         * erased, so it never fails.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> BluetoothServerSocket refuse() throws E {
            throw (E) new IOException("Bluetooth is off");
        }
    }

    @Test
    @Config(shadows = ShadowRefusingAdapter.class)
    public void disconnectWhereListeningFailsLeavesNoThreadRunning() throws Exception {
        // Disconnect starts listening again, which this adapter refuses.
        mActivity.findViewById(R.id.disconnect).performClick();
        Thread acceptThread = ReflectionHelpers.getField(bluetooth(), "mAcceptThread");
        // The accept thread has to end after listening fails instead of lingering; join waits at
        // most five seconds.
        acceptThread.join(5000);
        assertFalse(acceptThread.isAlive());
    }

    private void pair() {
        // The bonded set read by scan and by Connect holds only the test device.
        shadowOf(mAdapter).setBondedDevices(new HashSet<>(Collections.singleton(mDevice)));
    }

    /**
     * Connects through the Connect button and returns once the handler has toasted the connection.
     */
    private void connectDevice() throws InterruptedException {
        pair();
        mActivity.findViewById(R.id.connect).performClick();
        awaitToast("Connected to Dimmer");
    }

    private static SMBluetooth bluetooth() {
        return ReflectionHelpers.getField(BluetoothUtil.getInstance(), "smBluetooth");
    }

    private static ShadowBluetoothSocket socketOf(SMConnectedThread thread) {
        // The thread's socket is reached through its private mmSocket field.
        return shadowOf((BluetoothSocket) ReflectionHelpers.getField(thread, "mmSocket"));
    }

    private static PipedOutputStream feeder(SMConnectedThread thread) {
        // Bytes written here are what the thread reads from the device; closing it ends that
        // stream.
        return socketOf(thread).getInputStreamFeeder();
    }

    /**
     * Always reads from the first connected thread and blocks until length bytes have arrived.
     */
    private static String received(int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            // A read may return fewer bytes than asked; for example, five bytes can arrive as
            // three and then two, hence the loop.
            read += socketOf(SMBluetooth.connectedDeviceList.get(0)).getOutputStreamSink().read(bytes, read, length - read);
        }
        return new String(bytes);
    }

    // A status frame: '$', then 10 bytes, byte 2 the kind of device.
    private static byte[] frame(int type) {
        // Eleven bytes in all; type lands at index 2.
        return new byte[]{'$', 0x01, (byte) type, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    private List<String> shownDevices() {
        ListView devices = mActivity.findViewById(R.id.devices);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            names.add((String) devices.getAdapter().getItem(i));
        }
        return names;
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Compares only the latest toast, and exactly, so an older toast never satisfies the wait.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Runs the main looper until the Bluetooth threads' messages have done what is awaited.
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds with 20 ms sleeps gives roughly five seconds. Each round first idles
        // the looper so that messages posted by Bluetooth threads run.
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // The failure message carries the latest toast, which usually shows what happened instead.
        fail("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
