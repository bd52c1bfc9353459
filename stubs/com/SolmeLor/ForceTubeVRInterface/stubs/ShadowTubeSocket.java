package com.SolmeLor.ForceTubeVRInterface.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Stand-in for a tube's RFCOMM socket: Robolectric's socket, except that connecting to a tube
 * that is off fails (Robolectric's own connect fails only once the socket is closed), and that
 * it tells whether it was closed.
 */
@Implements(BluetoothSocket.class)
public class ShadowTubeSocket extends ShadowBluetoothSocket {
    boolean tubeOff;
    private boolean closed;

    @Implementation
    protected void connect() throws IOException {
        if (tubeOff) {
            throw new IOException("tube is off or out of range");
        }
        super.connect();
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        super.close();
    }

    public boolean isClosed() {
        return closed;
    }
}
