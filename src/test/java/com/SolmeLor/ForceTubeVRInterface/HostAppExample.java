/*
 * Pairs two devices with tube names and one headset with Robolectric's Bluetooth adapter, starts
 * TubeConnectionManager, then drives it the way a host app would. It first polls the log until two
 * tubes report connected. It then sends an intensity to channel 0 and a pulse to channel 2, and
 * feeds a signal byte to the first tube's socket. Last, it stops the manager, waits for the
 * sockets to close, and prints the bytes each socket received. All waits share one 20-second
 * deadline and simply fall through when it passes, so a late tube shows up in the printout rather
 * than as a failure.
 */
package com.SolmeLor.ForceTubeVRInterface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.SolmeLor.ForceTubeVRInterface.stubs.ShadowTube;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An example of a host app, run under Robolectric with the stand-in tubes from stubs/:
 * mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * Channel 2 holds the first tube connected when thirdFirst is false (see
     * TubeConnectionManagerTest), so only "ForceTubeVR 0" should get this pulse.
     */
    private static final int PULSE_CHANNEL = 2;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
        for (String name : new String[]{"ForceTubeVR 0", "ForceTubeVR 521", "Headphones"}) {
            // The set's size before each add numbers the addresses 00, 01 and 02; the single digit
            // only holds for fewer than ten devices.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + paired.size());
            // "Headphones" does not match the tube name rule, so only two devices should ever
            // connect.
            tube(device).setName(name);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);

        // Connecting happens off this thread, so the loop below polls the log for progress instead
        // of waiting on the manager.
        TubeConnectionManager manager = TubeConnectionManager.getInstance(activity, false);
        long deadline = System.currentTimeMillis() + 20000;
        while (connectedCount() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        manager.sendIntensity(manager.toIntensity(0.05f), 0);
        byte pulse = manager.toIntensity(0.1f);
        manager.sendPulse(pulse, 300, PULSE_CHANNEL);

        BluetoothDevice first = paired.iterator().next();
        // The manager takes the signal level from the first tube only; 80 is below the clamp of
        // 100 that the tests show.
        shadowOf(tube(first).getSocket()).getInputStreamFeeder().write(80);
        // getSignalLevel stays at 0 (or -1 with Bluetooth off) until a byte is read, so this waits
        // for a positive value.
        while (manager.getSignalLevel() <= 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        System.out.println("signal level: " + manager.getSignalLevel());

        manager.stop();
        // stop() closes the sockets asynchronously, so each one is polled until it disconnects;
        // the headset has a null socket and is skipped.
        for (BluetoothDevice device : paired) {
            BluetoothSocket socket = tube(device).getSocket();
            while (socket != null && socket.isConnected() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
        }
        for (BluetoothDevice device : paired) {
            BluetoothSocket socket = tube(device).getSocket();
            if (socket == null) {
                System.out.println(device.getName() + ": not connected");
                continue;
            }
            // The sink holds every byte the manager wrote to this socket; available() lets it be
            // drained without blocking.
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            while (sink.available() > 0) {
                received.write(sink.read());
            }
            String bytes = Arrays.toString(received.toByteArray());
            System.out.println(device.getName() + " received " + bytes);
            // Matches the pulse command bytes followed by anything further, such as the stop sent
            // after 300 ms or the stop-all sent by stop().
            boolean pulsed = bytes.contains("42, -80, 1, " + pulse + ",");
            System.out.println(device.getName() + " answered on channel 0"
                    + (pulsed ? " and channel " + PULSE_CHANNEL : ""));
        }
    }

    /** The manager logs "<name> connected." once a tube is in its channel. */
    private static int connectedCount() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ForceTubeVR")) {
            if (item.msg.endsWith(" connected.")) {
                count++;
            }
        }
        return count;
    }

    /**
     * The cast holds only while ShadowTube is the shadow in use for BluetoothDevice.
     */
    private static ShadowTube tube(BluetoothDevice device) {
        return (ShadowTube) Shadow.extract(device);
    }
}
