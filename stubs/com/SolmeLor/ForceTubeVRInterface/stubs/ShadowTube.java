package com.SolmeLor.ForceTubeVRInterface.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stand-in for a ForceTubeVR tube: a shadow of BluetoothDevice that gives each RFCOMM socket
 * request its own socket (Robolectric's shadow hands every device the same one) and keeps the
 * latest, so that a test can read what this tube received and feed it a signal byte. A tube
 * that is off fails each connect (see ShadowTubeSocket).
 */
@Implements(BluetoothDevice.class)
public class ShadowTube extends ShadowBluetoothDevice {
    private BluetoothSocket socket;
    private boolean off;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowTubeSocket) Shadow.extract(socket)).tubeOff = off;
        return socket;
    }

    /** Switches the tube off (every connect to it fails) or on. */
    public void setOff(boolean off) {
        this.off = off;
    }

    /** The latest socket, or null before the first connection. */
    public BluetoothSocket getSocket() {
        return socket;
    }
}
