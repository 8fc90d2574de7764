/*
 * Opens the reader's RFCOMM link with the serial port profile UUID and keeps the result in a fresh
 * BlueSocket; connected mirrors it once connect returns.
 */
package garteto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The classic Bluetooth side of the manager: one RFCOMM link to the reader over the serial port
 * profile.
 */
public final class ClassicConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public boolean connected = false;
    public boolean success = false;
    public byte[] response = null;
    public BlueSocket socket = new BlueSocket();

    /**
     * Opens the link; a connect that has not finished after timeoutMs is abandoned.
     */
    public final void connect(String address, long timeoutMs) {
        // Any earlier link is closed and replaced, so a failed connect leaves a new, unconnected
        // socket.
        socket.close();
        socket = new BlueSocket();
        // A daemon timer, so a pending watchdog never keeps the process alive.
        Timer watchdog = new Timer(true);
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            final BluetoothSocket rfcomm = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // BluetoothSocket.connect blocks; closing the socket from the timer makes it throw
            // IOException, which ends the attempt after timeoutMs.
            watchdog.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        rfcomm.close();
                    } catch (IOException e) {
                        ProtocolUtils.logError("ConnectDevice", "close failed: " + e.getMessage());
                    }
                }
            }, timeoutMs);
            rfcomm.connect();
            socket.open(device, rfcomm);
        } catch (IOException | IllegalArgumentException e) {
            ProtocolUtils.logError("ConnectDevice", "connect failed: " + e.getMessage());
        }
        // Cancelled on every path, so a link that did connect is not closed later by the timer.
        watchdog.cancel();
        connected = socket.connected;
    }
}
