/*
 * Wraps one connected RFCOMM socket. write sends a frame and stamps the send time and timeout for
 * the waiting side. receive, run on receiveThread, appends incoming bytes to buffer under readLock
 * and sets dataReady once a whole frame has arrived. Whoever reads the buffer brackets the copy
 * with beginRead and endRead, so receive can't grow or append to it meanwhile. Any read or write
 * failure closes the link and clears connected.
 */
package garteto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One RFCOMM link. The receive thread gathers reply bytes into buffer; once a whole frame is in
 * (the length bytes after "AF" give its size) bufDataSite holds its length for
 * PosBluetoothManager.transceive to take.
 */
public final class BlueSocket {
    public static int sdkVersion = Build.VERSION.SDK_INT;
    public static int bufferSize = 3072;

    public volatile boolean connected = false;
    public BluetoothDevice device;
    /**
     * It runs receive; open marks it daemon, which Java allows only before the thread starts, so
     * open has to come first.
     */
    public final Thread receiveThread = new Thread(this::receive, "BlueSocket");
    public volatile boolean receiveThreadRunning = false;
    /** Seconds that transceive waits for a reply after sendTime. */
    public volatile int outTime = 0;
    public volatile long sendTime = 0;
    public volatile boolean timeOut = false;
    public volatile boolean dataReady = false;
    /**
     * Starts at bufferSize and is replaced by a larger array when a reply would overflow it.
     */
    public volatile byte[] buffer = new byte[bufferSize];
    public volatile int bufDataSite = 0;
    public volatile int receivedLength = 0;
    public volatile int expectedLength = 0;

    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;
    private final ReentrantLock readLock = new ReentrantLock();

    final void open(BluetoothDevice device, BluetoothSocket socket) throws IOException {
        this.device = device;
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        this.connected = true;
        receiveThread.setDaemon(true);
    }

    /**
     * Returns the count of bytes written, 0 when the write fails.
     */
    public final int write(byte[] data, int timeoutSec) {
        if (!connected) {
            return 0;
        }
        try {
            // The timeout and send time are stamped before the write, so the wait is measured from
            // the send.
            outTime = timeoutSec;
            timeOut = false;
            sendTime = System.currentTimeMillis();
            output.write(data);
            output.flush();
            return data.length;
        } catch (IOException e) {
            ProtocolUtils.logError("BlueSocket", "write failed: " + e.getMessage());
            close();
            return 0;
        }
    }

    /**
     * Holds the receive thread off the buffer while transceive copies it out; the state that
     * transceive passes is not kept.
     */
    public final void beginRead(byte state) {
        // A ReentrantLock must be unlocked by the thread that locked it, so beginRead and endRead
        // have to be called in pairs from the same thread.
        readLock.lock();
    }

    public final void endRead(byte state) {
        readLock.unlock();
    }

    private void receive() {
        receiveThreadRunning = true;
        byte[] chunk = new byte[bufferSize];
        try {
            int n;
            while (connected && (n = input.read(chunk)) >= 0) {
                readLock.lock();
                try {
                    // Example: with 3000 bytes held and 200 read, a 3200-byte array replaces the
                    // buffer, with the old 3000 bytes first.
                    if (receivedLength + n > buffer.length) {
                        byte[] larger = new byte[receivedLength + n];
                        System.arraycopy(buffer, 0, larger, 0, receivedLength);
                        buffer = larger;
                    }
                    System.arraycopy(chunk, 0, buffer, receivedLength, n);
                    receivedLength += n;
                    if (expectedLength == 0 && receivedLength >= 4) {
                        // The length field counts from '/' to the end of the payload, so 6 is
                        // added for "AF", the two length bytes, ETX and LRC: 0x00 0x09 gives 15.
                        expectedLength = ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF) + 6;
                    }
                    if (expectedLength > 0 && receivedLength >= expectedLength) {
                        dataReady = true;
                        // bufDataSite takes the whole count received, which can exceed the frame
                        // when extra bytes arrived in the same read.
                        bufDataSite = receivedLength;
                    }
                } finally {
                    readLock.unlock();
                }
            }
        } catch (IOException e) {
            ProtocolUtils.logError("BlueSocket", "receive ended: " + e.getMessage());
        }
        // A read of -1 at end of stream ends the loop the same way an error does; either way the
        // link closes.
        receiveThreadRunning = false;
        close();
    }

    public final void close() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            ProtocolUtils.logError("BlueSocket", "close failed: " + e.getMessage());
        }
    }
}
