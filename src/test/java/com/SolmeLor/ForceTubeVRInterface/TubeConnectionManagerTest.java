/*
 * Exercises TubeConnectionManager on Robolectric against the ShadowTube and ShadowTubeSocket
 * devices. Each test pairs devices into the set handed to the adapter in setUp, then start() gets
 * a manager. awaitConnected waits for the manager's "<name> connected." log lines. Sends are then
 * checked by awaitReceived, which compares a socket's whole output with the expected patterns
 * joined in order. Every wait polls every 50 ms and fails with "timed out" after 20 s. tearDown
 * stops the manager and waits for its stop log, so the next test's getInstance builds a new
 * manager.
 */
package com.SolmeLor.ForceTubeVRInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.SolmeLor.ForceTubeVRInterface.stubs.CompanionProvider;
import com.SolmeLor.ForceTubeVRInterface.stubs.ShadowTube;
import com.SolmeLor.ForceTubeVRInterface.stubs.ShadowTubeSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TubeConnectionManagerTest {
    /**
     * Every freshly connected socket first receives these 8 bytes, which are pulse(-52) followed
     * by STOP.
     */
    private static final byte[] HANDSHAKE = {42, -80, 1, -52, 42, -80, 1, 0};
    /**
     * STOP has the same shape as pulse(0): 42, -80, selector 1, intensity 0.
     */
    private static final byte[] STOP = {42, -80, 1, 0};
    /**
     * STOP_ALL is a zero-intensity command for selector 0 followed by one for selector 1; stop()
     * sends it to every tube.
     */
    private static final byte[] STOP_ALL = {42, -80, 0, 0, 42, -80, 1, 0};

    private Activity activity;
    private TubeConnectionManager manager;
    private final Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
    /**
     * Reading a sink consumes it, so the bytes already read are kept here to compare whole
     * histories. The map is keyed by socket identity, because a reconnected tube gets a new socket
     * that must start an empty history.
     */
    private final Map<BluetoothSocket, ByteArrayOutputStream> received =
            new IdentityHashMap<BluetoothSocket, ByteArrayOutputStream>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when the test never called start().
        if (manager != null) {
            stopAndWait();
        }
    }

    @Test
    public void connectsPairedTubesWithHandshakeAndSkipsOtherNames() throws Exception {
        BluetoothDevice phone = pair("Phone");
        BluetoothDevice first = pair("ForceTubeVR 0");
        BluetoothDevice second = pair("ForceTubeVR 521");
        start(false);
        awaitConnected(first, second);
        // A null socket means the manager never even asked the phone for an RFCOMM socket.
        assertNull(tube(phone).getSocket());
        // With thirdFirst false, tubes fill channels 2 and 3 in pairing order.
        assertChannels(first, 2, second, 3);
    }

    @Test
    public void tubeThatIsOffHasEachFailedSocketClosedAndConnectsOnceOn() throws Exception {
        final BluetoothDevice tube = pair("ForceTubeVR 0");
        tube(tube).setOff(true);
        start(false);
        // Each connect to an off tube throws, and the test waits until the latest failed socket
        // has been closed by the manager.
        await(new Callable<Boolean>() {
            public Boolean call() {
                BluetoothSocket socket = tube(tube).getSocket();
                return socket != null && ((ShadowTubeSocket) Shadow.extract(socket)).isClosed();
            }
        });
        tube(tube).setOff(false);
        awaitConnected(tube);
    }

    @Test
    public void companionOrderDecidesTheChannels() throws Exception {
        // Row 0 lists "ForceTubeVR 521" and row 1 lists "ForceTubeVR 0". These rows override the
        // pairing order: 521 goes to channel 2 and 0 to channel 3, even though 0 was paired first.
        companion("ForceTubeVR 521", "ForceTubeVR 0");
        BluetoothDevice zero = pair("ForceTubeVR 0");
        BluetoothDevice other = pair("ForceTubeVR 521");
        start(false);
        // The loader returns one list of names per provider row, so index 1 holds the second row's
        // single name.
        assertEquals(Arrays.asList("ForceTubeVR 0"), CompanionApplicationLoader.load(activity).get(1));
        awaitConnected(zero, other);
        assertChannels(other, 2, zero, 3);
    }

    @Test
    public void sendIntensityWritesTheIntensityPattern() throws Exception {
        BluetoothDevice tube = pair("ForceTubeVR 0");
        start(false);
        awaitConnected(tube);
        manager.sendIntensity((byte) 51, 0);
        // Intensity 51 is written as the 8-byte intensity pattern after the handshake.
        awaitReceived(tube, HANDSHAKE, intensity(51));
    }

    @Test
    public void sendWaitingOnOneTubeStillReachesTheNextWhenAThirdConnects() throws Exception {
        final BluetoothDevice first = pair("ForceTubeVR 0");
        BluetoothDevice second = pair("ForceTubeVR 521");
        BluetoothDevice third = pair("ForceTubeVR 1042");
        tube(third).setOff(true);
        start(false);
        awaitConnected(first, second);
        // 127 intensities fill the first tube's 1024-byte pipe, so a send to all then waits on it.
        byte[][] expected = new byte[129][];
        expected[0] = HANDSHAKE;
        for (int index = 1; index < 128; ++index) {
            manager.sendIntensity((byte) 1, 2);
            expected[index] = intensity(1);
        }
        await(new Callable<Boolean>() {
            public Boolean call() throws IOException {
                return shadowOf(tube(first).getSocket()).getOutputStreamSink().available() == 1024;
            }
        });
        // Channel 0 reaches both tubes, so this send blocks on the first tube's full pipe. The
        // third tube then connects while it waits.
        manager.sendIntensity((byte) 2, 0);
        expected[128] = intensity(2);
        tube(third).setOff(false);
        awaitConnected(third);
        // Reading the first tube's sink here drains its pipe, which lets the blocked write finish
        // and then reach the second tube.
        awaitReceived(first, expected);
        awaitReceived(second, HANDSHAKE, intensity(2));
    }

    @Test
    public void pulseStopsAfterItsDurationUnlessTheDurationIsZero() throws Exception {
        BluetoothDevice tube = pair("ForceTubeVR 0");
        start(false);
        awaitConnected(tube);
        // A duration of 0 sends the pulse with no STOP after it.
        manager.sendPulse((byte) 100, 0, 0);
        awaitReceived(tube, HANDSHAKE, pulse(100));
        manager.sendPulse((byte) 90, 200, 0);
        // With 200 ms, a STOP follows the pulse once the duration has passed.
        awaitReceived(tube, HANDSHAKE, pulse(100), pulse(90), STOP);
    }

    @Test
    public void pulseCutShortByALaterPulseSendsNoStop() throws Exception {
        BluetoothDevice first = pair("ForceTubeVR 0");
        BluetoothDevice second = pair("ForceTubeVR 521");
        start(false);
        awaitConnected(first, second);
        // The pulse on channel 2 reaches only the first tube, and the pulse on channel 3 only the
        // second.
        manager.sendPulse((byte) 100, 300, 2);
        awaitReceived(first, HANDSHAKE, pulse(100));
        manager.sendPulse((byte) 90, 300, 3);
        awaitReceived(second, HANDSHAKE, pulse(90), STOP);
        // This check runs after the second tube's 300 ms STOP, by which time the first pulse's 300
        // ms has also passed. So an exact match shows that the later pulse cancelled the first
        // pulse's STOP.
        assertEquals(bytes(HANDSHAKE, pulse(100)), received(first));
    }

    @Test
    public void combinedSendsEachNonZeroPart() throws Exception {
        BluetoothDevice tube = pair("ForceTubeVR 0");
        start(false);
        awaitConnected(tube);
        // A zero part is not sent at all: intensity 0 gives no pulse pattern, and pulse 0 gives no
        // intensity pattern.
        manager.sendCombined((byte) 51, (byte) 0, 200, 0);
        awaitReceived(tube, HANDSHAKE, intensity(51));
        manager.sendCombined((byte) 0, (byte) 100, 200, 0);
        awaitReceived(tube, HANDSHAKE, intensity(51), pulse(100), STOP);
    }

    @Test
    public void toIntensityScalesAndClamps() {
        start(false);
        // The asserted points lie on one line, from 0.03 → 0 to 0.13 → 255. The bytes are unsigned
        // values shown signed, so -128 is 128 and -1 is 255; 0.05 gives (0.05 − 0.03) × 2550 = 51.
        assertEquals(0, manager.toIntensity(0.03f));
        assertEquals(51, manager.toIntensity(0.05f));
        assertEquals(-128, manager.toIntensity(0.08f));
        assertEquals(-1, manager.toIntensity(0.13f));
        assertEquals(-1, manager.toIntensity(-0.01f));
    }

    @Test
    public void signalLevelIsTheFirstTubesClampedByte() throws Exception {
        final BluetoothDevice first = pair("ForceTubeVR 0");
        BluetoothDevice second = pair("ForceTubeVR 521");
        start(false);
        awaitConnected(first, second);
        // Only the first tube's byte counts, and 150 is clamped to 100; the second tube's 7 is
        // ignored.
        shadowOf(tube(second).getSocket()).getInputStreamFeeder().write(7);
        shadowOf(tube(first).getSocket()).getInputStreamFeeder().write(150);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getSignalLevel() != 0;
            }
        });
        assertEquals(100, manager.getSignalLevel());
    }

    @Test
    public void bluetoothOffConnectsNothing() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothDevice tube = pair("ForceTubeVR 0");
        start(false);
        // This error is logged under the empty tag, not "ForceTubeVR".
        awaitLog("", "BluetoothError : Device's Bluetooth isn't enabled.", 1);
        assertNull(tube(tube).getSocket());
        // -1 reports a signal level with no tube connected.
        assertEquals(-1, manager.getSignalLevel());
    }

    // Nothing shows that a scan connected nothing, so one scan interval is waited out.
    @Test
    public void autoConnectOffLeavesTubesUnconnectedUntilOn() throws Exception {
        // Bluetooth stays disabled until auto-connect is off, so that no scan can connect the tube
        // in between.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothDevice tube = pair("ForceTubeVR 0");
        start(false);
        manager.setAutoConnect(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Thread.sleep(6000);
        assertNull(tube(tube).getSocket());
        manager.setAutoConnect(true);
        awaitConnected(tube);
    }

    @Test
    public void openBluetoothSettingsStartsTheSettingsScreen() {
        start(false);
        manager.openBluetoothSettings();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.settings.bluetooth.BluetoothSettings", intent.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, and no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void failedTubeIsDroppedAndReconnectedIntoItsChannel() throws Exception {
        BluetoothDevice tube = pair("ForceTubeVR 0");
        start(false);
        awaitConnected(tube);
        BluetoothSocket failed = tube(tube).getSocket();
        // Closing the sink makes the next write to this socket fail; the send on the next line
        // triggers that failure.
        shadowOf(failed).getOutputStreamSink().close();
        manager.sendIntensity((byte) 51, 0);
        // A second "connected." entry shows the manager dropped the tube and connected it again.
        awaitLog("ForceTubeVR", "ForceTubeVR 0 connected.", 2);
        assertNotSame(failed, tube(tube).getSocket());
        assertTrue(!failed.isConnected());
        manager.sendIntensity((byte) 1, 2);
        // The new socket starts its own history with a fresh HANDSHAKE, and the tube is back in
        // channel 2.
        awaitReceived(tube, HANDSHAKE, intensity(1));
    }

    @Test
    public void stopSendsStopAllAndClosesEveryTubeThenANewManagerConnects() throws Exception {
        BluetoothDevice first = pair("ForceTubeVR 0");
        BluetoothDevice second = pair("ForceTubeVR 521");
        start(false);
        awaitConnected(first, second);
        TubeConnectionManager stopped = manager;
        stopAndWait();
        for (BluetoothDevice device : Arrays.asList(first, second)) {
            // Each tube's history ends with STOP_ALL, and nothing is sent after it.
            awaitReceived(device, HANDSHAKE, STOP_ALL);
            assertTrue(!tube(device).getSocket().isConnected());
        }
        start(false);
        assertNotSame(stopped, manager);
        // Two entries in total means the new manager reconnected the tube after the stop.
        awaitLog("ForceTubeVR", "ForceTubeVR 0 connected.", 2);
        awaitReceived(first, HANDSHAKE);
    }

    @Test
    public void nameRuleAcceptsOnlyMultiplesAfterBothModuli() throws Exception {
        // Names 0, 521, 1042 and 49512 connect elsewhere in these tests; 522, a name with trailing
        // text, and a null name must not.
        BluetoothDevice rejected = pair("ForceTubeVR 522");
        BluetoothDevice nonNumeric = pair("ForceTubeVR 521a");
        BluetoothDevice unnamed = pair(null);
        BluetoothDevice accepted = pair("ForceTubeVR 49512");
        start(false);
        awaitConnected(accepted);
        assertNull(tube(rejected).getSocket());
        assertNull(tube(nonNumeric).getSocket());
        assertNull(tube(unnamed).getSocket());
    }

    @Test
    public void channelsZeroToSevenReachTheirTubesAndOthersNone() throws Exception {
        // The tubes are named 0, 521, … 2605 and fill channels 2 to 7 in pairing order.
        BluetoothDevice[] tubes = new BluetoothDevice[6];
        List<List<byte[]>> expected = new ArrayList<List<byte[]>>();
        for (int index = 0; index < 6; ++index) {
            tubes[index] = pair("ForceTubeVR " + 521 * index);
            expected.add(new ArrayList<byte[]>(Arrays.asList(HANDSHAKE)));
        }
        start(false);
        awaitConnected(tubes);
        // Row k lists the tube indexes that channel k reaches. Channel 0 reaches all six tubes,
        // channel 1 reaches tubes 0 and 1, and channel 2 + i reaches tube i alone.
        int[][] reached = {{0, 1, 2, 3, 4, 5}, {0, 1}, {0}, {1}, {2}, {3}, {4}, {5}};
        // Channel 8 is never added to any expected list, so a tube that got this 99 would fail
        // every exact comparison below.
        manager.sendIntensity((byte) 99, 8);
        for (int channel = 0; channel < 8; ++channel) {
            // The intensity equals the channel number, so a byte that went astray shows which
            // channel it came from.
            manager.sendIntensity((byte) channel, channel);
            for (int index : reached[channel]) {
                expected.get(index).add(intensity(channel));
            }
            for (int index = 0; index < 6; ++index) {
                awaitReceived(tubes[index], expected.get(index).toArray(new byte[0][]));
            }
        }
    }

    @Test
    public void thirdFirstPutsTheFirstTubesInTheThirdAndFourthChannels() throws Exception {
        BluetoothDevice first = pair("ForceTubeVR 0");
        BluetoothDevice second = pair("ForceTubeVR 521");
        start(true);
        awaitConnected(first, second);
        // thirdFirst moves the first two tubes up to channels 4 and 5.
        assertChannels(first, 4, second, 5);
    }

    @Test
    public void forcedChannelsConnectOnlyListedTubesIntoEveryListingChannel() throws Exception {
        // Rows 0, 1 and 2 map to channels 2, 3 and 4. 521 is listed in channels 2 and 4 and 0 only
        // in channel 4; the blank row forces nothing, and the unlisted 1042 never connects.
        companion("ForceTubeVR 521", "", "ForceTubeVR 0\nForceTubeVR 521");
        BluetoothDevice unlisted = pair("ForceTubeVR 1042");
        BluetoothDevice zero = pair("ForceTubeVR 0");
        BluetoothDevice twice = pair("ForceTubeVR 521");
        start(false);
        awaitConnected(zero, twice);
        assertNull(tube(unlisted).getSocket());
        manager.sendIntensity((byte) 1, 2);
        awaitReceived(twice, HANDSHAKE, intensity(1));
        manager.sendIntensity((byte) 2, 4);
        awaitReceived(twice, HANDSHAKE, intensity(1), intensity(2));
        awaitReceived(zero, HANDSHAKE, intensity(2));
    }

    @Test
    public void blankCompanionNamesDoNotForce() throws Exception {
        // Empty and all-space rows do not limit connection, so the tube still takes channel 2 as
        // it does with no companion.
        companion("", "  ");
        BluetoothDevice tube = pair("ForceTubeVR 0");
        start(false);
        awaitConnected(tube);
        manager.sendIntensity((byte) 1, 2);
        awaitReceived(tube, HANDSHAKE, intensity(1));
    }

    private void start(boolean thirdFirst) {
        manager = TubeConnectionManager.getInstance(activity, thirdFirst);
    }

    /** Sends 1 to the first channel and 2 to the second; each tube gets only its own. */
    private void assertChannels(BluetoothDevice first, int firstChannel, BluetoothDevice second, int secondChannel)
            throws Exception {
        manager.sendIntensity((byte) 1, firstChannel);
        awaitReceived(first, HANDSHAKE, intensity(1));
        manager.sendIntensity((byte) 2, secondChannel);
        awaitReceived(second, HANDSHAKE, intensity(2));
        assertEquals(bytes(HANDSHAKE, intensity(1)), received(first));
    }

    private void stopAndWait() throws Exception {
        // Earlier stops in the same test leave their own log entries, so the wait needs one more
        // entry than were there before.
        int stops = count("ForceTubeVR", "ForceTubeVRInterface stopped.");
        manager.stop();
        awaitLog("ForceTubeVR", "ForceTubeVRInterface stopped.", stops + 1);
    }

    /**
     * Each argument becomes the next channel's row; several names in one row are separated by
     * newlines.
     */
    private void companion(String... channels) {
        Robolectric.setupContentProvider(CompanionProvider.class, CompanionProvider.AUTHORITY);
        for (String names : channels) {
            ContentValues values = new ContentValues();
            values.put("names", names);
            activity.getContentResolver().insert(Uri.parse("content://" + CompanionProvider.AUTHORITY), values);
        }
    }

    private BluetoothDevice pair(String name) {
        // The set's size, in two hex digits, gives each device a distinct address.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", paired.size()));
        // A null name is allowed and is used to test unnamed devices.
        tube(device).setName(name);
        paired.add(device);
        return device;
    }

    private static ShadowTube tube(BluetoothDevice device) {
        return (ShadowTube) Shadow.extract(device);
    }

    private static byte[] intensity(int intensity) {
        return new byte[]{42, -80, 0, (byte) intensity, 42, -80, 0, 0};
    }

    private static byte[] pulse(int intensity) {
        return new byte[]{42, -80, 1, (byte) intensity};
    }

    /**
     * The parts are joined and formatted with Arrays.toString, so a failed match prints readable
     * bytes.
     */
    private static String bytes(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return Arrays.toString(all.toByteArray());
    }

    /** All that the tube's latest socket received, read on this thread without waiting. */
    private String received(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = tube(device).getSocket();
        if (!received.containsKey(socket)) {
            received.put(socket, new ByteArrayOutputStream());
        }
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        while (sink.available() > 0) {
            received.get(socket).write(sink.read());
        }
        return Arrays.toString(received.get(socket).toByteArray());
    }

    /**
     * The match must be exact: bytes that arrive beyond the expected ones prevent a match and end
     * in a timeout. Bytes that arrive after a match are not seen here.
     */
    private void awaitReceived(final BluetoothDevice device, byte[]... parts) throws Exception {
        final String expected = bytes(parts);
        await(new Callable<Boolean>() {
            public Boolean call() throws IOException {
                return tube(device).getSocket() != null && expected.equals(received(device));
            }
        });
    }

    /**
     * Waits for at least one entry per name, so an entry from an earlier connection of the same
     * name also satisfies it.
     */
    private void awaitConnected(BluetoothDevice... devices) throws Exception {
        for (BluetoothDevice device : devices) {
            awaitLog("ForceTubeVR", device.getName() + " connected.", 1);
        }
    }

    private static int count(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) {
                count++;
            }
        }
        return count;
    }

    private static void awaitLog(final String tag, final String message, final int times) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return count(tag, message) >= times;
            }
        });
    }

    /**
     * The condition is checked before the deadline, so one that is already true returns at once,
     * even if the deadline has passed.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
