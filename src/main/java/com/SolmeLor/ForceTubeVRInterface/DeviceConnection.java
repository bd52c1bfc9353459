/*
 * Wraps one connected Bluetooth socket to a ForceTubeVR device. The constructor takes the socket's
 * streams, starts a background thread that reads one byte every readIntervalMs and stores it as
 * signalLevel, then sends the handshake. send and readByte are the only I/O paths, and either sets
 * failed on an IOException. TubeConnectionManager checks failed on each scan to disconnect and
 * drop the connection. disconnect interrupts the reader thread and closes the socket.
 */
package com.SolmeLor.ForceTubeVRInterface;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The DeviceConnection class is the implementation of a connection with a ForceTubeVR device.
 */
public class DeviceConnection {
    public String deviceName;
    private BluetoothSocket socket;
    /**
     * Last polled level, kept within 0..100; read from other threads through
     * TubeConnectionManager.getSignalLevel.
     */
    protected byte signalLevel;
    private InputStream input;
    private OutputStream output;
    private Thread readerThread;
    private int readIntervalMs = 5000;
    private byte[] initCommand = new byte[]{42, (byte) 176, 1, (byte) 204};
    private byte[] stopCommand = new byte[]{42, (byte) 176, 1, 0};
    /**
     * Set by send or readByte on an IOException and never cleared here.
     */
    protected boolean failed = false;

    /**
     * Constructor. Opens the input/output streams and starts a thread for reading from the device.
     * @param deviceName The Bluetooth device name
     */
    public DeviceConnection(BluetoothSocket socket, String deviceName) {
        this.deviceName = deviceName;
        this.socket = socket;

        OutputStream tmpOut = null;
        InputStream tmpIn = null;
        // On failure the error is only logged and construction continues.
        try {
            tmpOut = socket.getOutputStream();
            tmpIn = socket.getInputStream();
        } catch (IOException e) {
            Log.e("ForceTubeVR", "BluetoothError : Error occurred when creating output/output streams ( " + e + " ).");
        }
        output = tmpOut;
        input = tmpIn;
        readerThread = new Thread() {
            public void run() {
                for (; ; ) {
                    try {
                        // Sleeping first means the first level is read only after readIntervalMs
                        // (5000 ms), and an interrupt during the sleep ends the thread.
                        Thread.sleep(readIntervalMs);
                    } catch (InterruptedException e) {
                        break;
                    }
                    int level = readByte();
                    // readByte gives 0..255, or -1 at end of stream or on error; for example, 150
                    // becomes 100 and -1 becomes 0.
                    if(level > 100) {
                        level = 100;
                    } else if (level < 0) {
                        level = 0;
                    }
                    signalLevel = (byte)level;
                }
            }
        };
        readerThread.start();
        // Runs on the constructing thread, so the constructor returns only after the handshake's
        // 1000 ms pause.
        sendHandshake();
    }

    /**Sends the handshake to the ForceTubeVR*/
    private void sendHandshake() {
        send(initCommand);
        try {
            Thread.sleep(1000);
        } catch(InterruptedException e) {
            Log.e("ForceTubeVR", "ThreadError : Thread Interrupted");
        }
        send(stopCommand);
    }

    /**Closes the socket connection*/
    public void disconnect() {
        try {
            // Interrupting first ends the reader loop at its next sleep, so it does not keep
            // polling after the socket is closed.
            readerThread.interrupt();
            socket.close();
            Log.d(deviceName,"Disconnected.");
        } catch (IOException e) {
            Log.e("ForceTubeVR", "BluetoothError : Could not close the connect socket ( " + e + " ).");
        }
    }

    /**Attempts to read a byte from the device.*/
    public int readByte() {
        int r = -1;
        try {
            r = input.read();
        } catch (IOException e) {
            failed = true;
            Log.e("ForceTubeVR", "BluetoothError : Error occurred when receiving bytes ( " + e + " ).");
        }
        return r;
    }

    /**Attempts to send a byte[].*/
    public void send(byte[] bytes) {
        try {
            output.write(bytes);
        } catch (IOException e) {
            failed = true;
            Log.e("ForceTubeVR", "BluetoothError : Error occurred when sending bytes ( " + e + " ).");
        }
    }
}
