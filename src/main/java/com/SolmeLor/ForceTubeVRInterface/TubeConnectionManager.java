package com.SolmeLor.ForceTubeVRInterface;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The TubeConnectionManager is the primary access point for the ForceTubeVR API. It hosts the
 * intensity calculation, the channel assignment and the device connections.
 * <p/>
 * This class is designed as a singleton and should be instantiated from {@link #getInstance}.
 */
public final class TubeConnectionManager {

    /**
     * The singleton instance.
     */
    private static TubeConnectionManager instance;
    private static boolean initialized;
    /**
     * The standard Serial Port Profile UUID, used for the RFCOMM socket to each tube.
     */
    private final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private List<DeviceConnection> firstChannel, secondChannel, thirdChannel, fourthChannel, fifthChannel, sixthChannel;
    private Context appContext;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * List of connected ForceTubeVR devices. It and the channel lists are copy-on-write lists,
     * because the scan thread changes them while send threads iterate them.
     */
    private List<DeviceConnection> connectedDevices;
    /**
     * Each entry contains the device names of that channel.
     * [0-5] is a valid index.
     */
    private static List<List<String>> forcedChannelLists;
    /**
     * A device name qualifies only if its number, taken modulo modulusOne and then modulo
     * modulusTwo, is 0 (see isForceTubeName).
     */
    private int modulusOne = 48991;
    private int modulusTwo = 521;
    private byte[] stopChannelCommand = new byte[]{42, (byte) 176, 1, 0};
    private byte[] stopAllCommand = new byte[]{42, (byte) 176, 0, 0, 42, (byte) 176, 1, 0};
    /**
     * Ends the scan loop. Once it is set, the loop sends stopAllCommand to every connected device
     * and disconnects it.
     */
    private boolean shuttingDown = false;
    /**
     * Associate the order in which the devices are assigned in channels with the actual channel
     * pairs.
     * Firstly, it is used for priority: assign by the order of connection or by the order specified
     * in CompanionApplication
     * Secondly, the list stores the channels which are assigned to the device connections.
     */
    private List<DeviceConnection>[] channels;
    /**
     * Determines whether new devices will be connected and added.
     */
    private boolean autoConnect = true;
    private Timer rateTimer;
    /**
     * Each send clears this and a one-second timer restores it. While it is false, the scan loop
     * connects no new devices.
     */
    private boolean sendAllowed = true;
    /**
     * CompanionApplicationLoader sets this when any forced name is non-blank. From then on, only
     * listed devices are connected and assigned.
     */
    protected static boolean hasForcedChannels;

    /**
     * Constructor, which separates the channel lists. Initialization of Bluetooth. Starts the
     * {@link #scanAndConnect} in a new Thread.
     *
     * @param activity            The activity for context and settings.
     */
    private TubeConnectionManager(Activity activity, boolean thirdFirst) {
        appContext = activity.getApplicationContext();
        connectedDevices = new CopyOnWriteArrayList<DeviceConnection>();
        firstChannel = new CopyOnWriteArrayList<DeviceConnection>();
        secondChannel = new CopyOnWriteArrayList<DeviceConnection>();
        thirdChannel = new CopyOnWriteArrayList<DeviceConnection>();
        fourthChannel = new CopyOnWriteArrayList<DeviceConnection>();
        fifthChannel = new CopyOnWriteArrayList<DeviceConnection>();
        sixthChannel = new CopyOnWriteArrayList<DeviceConnection>();
        rateTimer = new Timer();
        // Must be reset before CompanionApplicationLoader.load below, which can only set it to
        // true.
        TubeConnectionManager.hasForcedChannels = false;
        // thirdFirst only changes the assignment order: the first device assigned lands in
        // thirdChannel and the second in fourthChannel. sendToChannel still addresses the fixed
        // fields, so that first device answers to channel 4.
        if (thirdFirst) {
            channels = new List[]{thirdChannel, fourthChannel, firstChannel, secondChannel, fifthChannel, sixthChannel};
        } else {
            channels = new List[]{firstChannel, secondChannel, thirdChannel, fourthChannel, fifthChannel, sixthChannel};
        }

        forcedChannelLists = CompanionApplicationLoader.load(activity);

        // Set before the scan thread starts, because scanAndConnect connects only while
        // initialized is true.
        TubeConnectionManager.initialized = true;
        Thread connectionThread = new Thread() {
            public void run() {
                scanAndConnect();
            }
        };
        connectionThread.start();
    }

    /**
     * Runs until the interface is stopped. It connects the paired ForceTubeVR devices and waits
     * 5000 milliseconds after each scan. On stop, all devices are reset and disconnected.
     */
    private void scanAndConnect() {
        while (!shuttingDown) {
            // Fetched on every pass, so Bluetooth enabled while running is picked up within one
            // 5-second interval.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Log.e("ForceTubeVR", "BluetoothError : Device hasn't Bluetooth support.");
            } else if (!bluetoothAdapter.isEnabled()) {
                Log.e("", "BluetoothError : Device's Bluetooth isn't enabled.");
            } else if (autoConnect && initialized && sendAllowed) {
                connectBondedDevices();
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.e("ForceTubeVR", "ThreadError : Thread Interrupted");
            }
        }
        Log.v("ForceTubeVR", "ForceTubeVRInterface stopped.");
        // On shutdown, every device gets stopAllCommand before its socket is closed.
        for (DeviceConnection device : connectedDevices) {
            device.send(stopAllCommand);
            device.disconnect();
        }
    }

    /**
     * Checks whether a Bluetooth device name belongs to a ForceTubeVR device.
     */
    private boolean isForceTubeName(String name) {
        if(name != null) {
            if(name.startsWith("ForceTubeVR ")) {
                // 12 is the length of "ForceTubeVR ", so only the suffix is parsed. For example,
                // "ForceTubeVR 521" gives 521 % 48991 = 521, then 521 % 521 = 0, and is accepted;
                // "ForceTubeVR 522" leaves 1 and is rejected. Suffixes that are non-numeric or
                // overflow throw and are rejected.
                String numbersPart = name.substring(12);
                try {
                    int nbr = Integer.parseInt(numbersPart);
                    if((nbr % modulusOne % modulusTwo) == 0) {
                        return true;
                    }
                }catch(NumberFormatException exception) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Later calls return the existing instance and ignore both arguments, including a different
     * thirdFirst.
     */
    public static TubeConnectionManager getInstance(Activity activity, boolean thirdFirst) {
        if (instance == null) {
            Log.v("ForceTubeVR", "Create ForceTubeVRInterface.");
            instance = new TubeConnectionManager(activity, thirdFirst);
        }
        return instance;
    }

    /**
     * Stops the interface: within one scan interval, every device gets stopAllCommand and is
     * disconnected. A later {@link #getInstance} creates a new instance.
     */
    public void stop() {
        shuttingDown = true;
        instance = null;
    }

    private void assignToChannel(DeviceConnection deviceConnection) {
        // Forced list i maps to channels[i], so the thirdFirst order applies. A name listed in
        // several lists is added to each of those channels. A channel never holds two connections
        // with the same name.
        if (hasForcedChannels) {
            int counter = 0;
            for (List<String> channel : forcedChannelLists) {
                if (counter >= channels.length) {
                    return;
                }
                for (String deviceName : channel) {
                    if (deviceName.equals(deviceConnection.deviceName)) {
                        Log.v("ForceTubeVR", deviceConnection.deviceName + " forced in channel " + counter);

                        if (addToChannel(deviceConnection, channels[counter])) {
                            Log.v("ForceTubeVR", deviceConnection.deviceName + " added in channel " + counter);
                        }
                        break;
                    }
                }
                counter += 1;
            }
        } else {
            //Assign device to next free channel
            for (List<DeviceConnection> channelList : channels) {
                if (channelList.isEmpty()) {
                    channelList.add(deviceConnection);
                    break;
                }
            }
        }
    }

    private void removeFromChannels(DeviceConnection deviceConnection) {
        for (List<DeviceConnection> channelList : channels) {
            channelList.remove(deviceConnection);
        }
    }

    private int sendToChannel(byte[] pattern, int channel) {
        // With no devices, this returns 1 without touching sendAllowed.
        if (connectedDevices.size() == 0) {
            return 1;
        }
        sendAllowed = false;
        rateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendAllowed = true;
            }
        }, 1000L);
        // Channel mapping: 0 is all connected devices, 1 is first and second, 2 first, 3 second, 4
        // third, 5 fourth, 6 fifth, 7 sixth. Any other value returns 1.
        switch (channel) {
            case 1:
                for (DeviceConnection deviceConnection : firstChannel) {
                    deviceConnection.send(pattern);
                }
                for (DeviceConnection deviceConnection : secondChannel) {
                    deviceConnection.send(pattern);
                }
                break;
            case 2:
                for (DeviceConnection deviceConnection : firstChannel) {
                    deviceConnection.send(pattern);
                }
                break;
            case 3:
                for (DeviceConnection deviceConnection : secondChannel) {
                    deviceConnection.send(pattern);
                }
                break;
            case 4:
                for (DeviceConnection deviceConnection : thirdChannel) {
                    deviceConnection.send(pattern);
                }
                break;
            case 5:
                for (DeviceConnection deviceConnection : fourthChannel) {
                    deviceConnection.send(pattern);
                }
                break;
            case 6:
                for (DeviceConnection deviceConnection : fifthChannel) {
                    deviceConnection.send(pattern);
                }
                break;
            case 0:
                for (DeviceConnection deviceConnection : connectedDevices) {
                    deviceConnection.send(pattern);
                }
                break;
            case 7:
                for (DeviceConnection deviceConnection : sixthChannel) {
                    deviceConnection.send(pattern);
                }
                break;
            default:
                return 1;
        }
        return 0;
    }

    /**
     * Adds the connection to the channel unless a device with the same name is already in it.
     *
     * @return true if the connection was added
     */
    private boolean addToChannel(DeviceConnection connection, List<DeviceConnection> channel) {
        for (DeviceConnection entry : channel) {
            if (entry.deviceName.equals(connection.deviceName)) {
                return false;
            }
        }
        channel.add(connection);
        return true;
    }

    /**
     * Finds the paired ForceTubeVR devices and creates a {@link com.SolmeLor.ForceTubeVRInterface.DeviceConnection}
     * with each. If not already existent.
     */
    private void connectBondedDevices() {
        // Discovery is cancelled first because an ongoing discovery slows down RFCOMM connection
        // attempts.
        bluetoothAdapter.cancelDiscovery();
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        List<DeviceConnection> everConnectedDevices = new LinkedList<DeviceConnection>();
        Iterator<DeviceConnection> connectionIterator = connectedDevices.iterator();
        while (connectionIterator.hasNext()) {
            DeviceConnection connection = connectionIterator.next();
            // Failed connections are disconnected and removed from both the connection list and
            // the channels. They are left out of everConnectedDevices, so the same paired device
            // is connected again in this pass.
            if (connection.failed) {
                Log.v("ForceTubeVR", "Remove failed device : " + connection.deviceName);
                connection.disconnect();
                connectedDevices.remove(connection);
                removeFromChannels(connection);
            } else {
                everConnectedDevices.add(connection);
            }
        }
        for (BluetoothDevice device : devices) {
            String deviceName = device.getName();
            if (!isForceTubeName(deviceName))
                continue;
            Log.v("ForceTubeVR", "Paired device : " + deviceName);
            boolean everConnected = false;
            //Check whether device has been connected since start of the app
            for (DeviceConnection connection : everConnectedDevices) {
                if (deviceName.equals(connection.deviceName)) {
                    Log.v("ForceTubeVR", "Ever connected device : " + deviceName);
                    everConnected = true;
                    break;
                }
            }
            //Check whether device is in forcedChannelLists
            if (TubeConnectionManager.hasForcedChannels) {
                boolean isForced = false;
                forcedConnection:
                for (List<String> channelList : forcedChannelLists) {
                    for (String connectionName : channelList) {
                        if (connectionName.equals(deviceName)) {
                            isForced = true;
                            break forcedConnection;
                        }
                    }
                }
                if (!isForced) {
                    Log.v("ForceTubeVR", "Device " + deviceName + " isn't in the list of forced devices.");
                    continue;
                } else {
                    Log.v("ForceTubeVR", "Device " + deviceName + " is in the list of forced devices.");
                }
            }
            if (!everConnected) {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(serviceUuid);
                    // connect() blocks until it succeeds or throws. A failure is logged, its
                    // socket closed, and retried on the next scan.
                    socket.connect();
                    if(socket.isConnected()) {
                        // Creating the connection sends the handshake, blocking this scan thread
                        // for about one second per new device.
                        DeviceConnection connection = new DeviceConnection(socket, deviceName);
                        connectedDevices.add(connection);
                        assignToChannel(connection);
                        Log.v("ForceTubeVR", deviceName + " connected.");
                    }
                    else {
                        socket.close();
                    }
                } catch (IOException e) {
                    Log.e("ForceTubeVR", "BluetoothError : Socket's create() method failed ( " + e + " ).");
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException closeException) {
                            Log.e("ForceTubeVR", "BluetoothError : Could not close the connect socket ( " + closeException + " ).");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current signal level of the first connected ForceTubeVR device.
     *
     * @return The signal level 0-100, or -1 if no device is connected.
     */
    public byte getSignalLevel() {
        if (connectedDevices.size() == 0) {
            return -1;
        } else {
            // connectedDevices keeps connection order, so this is the earliest connection still
            // held.
            return connectedDevices.get(0).signalLevel;
        }
    }

    /**
     * Opens the Bluetooth Settings of the Operating System, so that new devices can be paired.
     */
    public void openBluetoothSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"));
        // Needed because the activity is started from the application context rather than from an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    private class CommandTask implements Runnable {
        byte intensity;
        int channel;

        CommandTask(byte intensity, int channel) {
            this.intensity = intensity;
            this.channel = channel;
        }

        public void run() {
            // The intensity fills the fourth byte and the other bytes are sent as given. Each call
            // runs on its own thread, so two quick calls may reach the devices in either order.
            byte[] pattern = new byte[]{42, (byte) 176, 0, intensity, 42, (byte) 176, 0, 0};
            sendToChannel(pattern, channel);
        }
    }

    public void sendIntensity(byte intensity, int channel) {
        (new Thread(new CommandTask(intensity, channel))).start();
    }

    /**
     * Sends an intensity to a channel. If the global counter is the same after the duration, resets
     * the intensity of that channel.
     */
    class TimedCommandTask implements Runnable {
        byte intensity;
        int durationMS;
        int channel;

        TimedCommandTask(byte intensity, int durationMS, int channel) {
            this.intensity = intensity;
            this.durationMS = durationMS;
            this.channel = channel;
        }

        public void run() {
            byte[] pattern = new byte[]{42, (byte) 176, 1, intensity};
            sendToChannel(pattern, channel);
            // A duration of 0 leaves the pulse level in place with no reset.
            if (durationMS != 0) {
                // pendingResetCount is shared across all channels, so only the most recent timed
                // pulse sends its stop. For example, a 500 ms pulse on channel 2 followed 100 ms
                // later by one on channel 3 moves the count past the first pulse's value. At 500
                // ms channel 2 then gets no stop, and only channel 3 is reset.
                TubeConnectionManager.this.pendingResetCount++;
                int resetCount = TubeConnectionManager.this.pendingResetCount;
                try {
                    Thread.sleep(durationMS);
                } catch (InterruptedException e) {
                    Log.e("ForceTubeVR", "ThreadError : Thread Interrupted");
                }
                if (resetCount == TubeConnectionManager.this.pendingResetCount) {
                    sendToChannel(stopChannelCommand, channel);
                }
            }
        }
    }

    private int pendingResetCount = 0;

    public void sendPulse(byte intensity, int durationMS, int channel) {
        (new Thread(new TimedCommandTask(intensity, durationMS, channel))).start();
    }

    public void sendCombined(byte intensity, byte pulseIntensity, int pulseDuration, int channel) {
        // A zero intensity or zero pulse intensity skips that part, and the two parts run on
        // separate threads.
        if (intensity != 0) {
            sendIntensity(intensity, channel);
        }
        if (pulseIntensity != 0) {
            sendPulse(pulseIntensity, pulseDuration, channel);
        }
    }

    /**
     * Determines whether devices are respectively automatically connected when in scan range or not.
     *
     * @param connectDevices If true, devices will be recognized and connected automatically.
     */
    public void setAutoConnect(boolean connectDevices) {
        autoConnect = connectDevices;
    }

    /**
     * Converts a float value to intensity.
     * <p/>
     *
     * @param value The value; negative values and values of 0.13 or more give -1
     * @return The intensity byte (0-255)
     */
    public byte toIntensity(float value) {
        // The value is scaled by 1000. A scaled value of 30 or less gives 0; 130 or more, or a
        // negative value, gives -1. Otherwise (scaled - 30) * 2.56 is truncated: 0.05 gives 20 *
        // 2.56 = 51.2, so 51. 0.08 gives 128, which a Java byte holds as -128 with the same bits.
        float maxVolume = 1000f;
        float minNonZeroVolume = 30f;
        if(value * maxVolume >= 130f || value < 0f) {
            return -1;
        }
        if (value * maxVolume <= minNonZeroVolume) {
            return 0;
        }
        return (byte) ((value * maxVolume - minNonZeroVolume) * 2.56f);
    }
}
