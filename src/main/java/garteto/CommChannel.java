/*
 * Carries every reader frame over whichever link init chose, and init must run before connect. For
 * Bluetooth, connect starts a ConnectWorker and blocks on a latch until onConnectionChanged
 * reports the result; transceive numbers each frame and passes it to PosBluetoothManager. For
 * audio, frames are written to an AudioTrack and the reply is scanned out of AudioRecord samples.
 * The sending flag tells cancel whether a transceive is waiting, and disconnect or release ends
 * the link.
 */
package garteto;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The one link of the reader API (PosController.comm).
 * <p>
 * Bluetooth: PosBluetoothManager carries it; ConnectWorker connects and reports back through
 * onConnectionChanged, transceive carries each frame.
 * <p>
 * Audio jack: a plain stand-in of the jack's FSK modem, which no package serves. Frame bytes go
 * out unmodulated as 8-bit PCM samples through AudioTrack, and reply bytes come back the same way
 * through AudioRecord.
 */
public final class CommChannel implements ResultCallback {
    /** The wait of ConnectWorker for a classic link. */
    private static final long CONNECT_TIMEOUT_MS = 20000;

    /**
     * AUDIO until init, and again after release.
     */
    CommState.DeviceType type = CommState.DeviceType.AUDIO;
    Context context;
    private PosBluetoothManager manager;
    private volatile boolean connected = false;
    private CountDownLatch connecting;
    private volatile boolean sending = false;
    private AudioTrack track;
    private AudioRecord record;
    /**
     * Frame sequence of the audio link; the Bluetooth link takes its sequence from the manager.
     */
    private char sequence = 0;

    final void init(Context context, CommState.DeviceType type) {
        this.context = context.getApplicationContext();
        this.type = type;
        if (type == CommState.DeviceType.BLUETOOTH) {
            manager = PosBluetoothManager.getInstance(context, this);
        }
    }

    /** Back to the state before init. */
    final void release() {
        disconnect();
        context = null;
        type = CommState.DeviceType.AUDIO;
    }

    final boolean connect(String address) {
        if (type == CommState.DeviceType.AUDIO) {
            // Without a registered AudioState or a plugged headset, the audio link fails at once.
            if (AudioState.instance == null || !AudioState.instance.pluggedIn) {
                return false;
            }
            int rate = ModelInfo.defaultParams[0];
            track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_8BIT, 4096, AudioTrack.MODE_STREAM);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_8BIT, 4096);
            track.play();
            record.startRecording();
            // The audio link counts as connected once playback and recording have started; nothing
            // is exchanged with the reader.
            connected = true;
            return true;
        }
        if (manager == null) {
            return false;
        }
        // A fresh latch for each attempt, which onConnectionChanged counts down.
        connecting = new CountDownLatch(1);
        new Thread(new ConnectWorker(manager, address, CONNECT_TIMEOUT_MS)).start();
        try {
            // The wait runs 5 seconds past the worker's own timeout, 25000 ms in all, so the
            // worker normally reports first; if it doesn't, connected keeps its last value.
            connecting.await(CONNECT_TIMEOUT_MS + 5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
        return connected;
    }

    final void disconnect() {
        // Cleared first, so readAudio's loop stops and isConnected reports false at once.
        connected = false;
        if (type == CommState.DeviceType.AUDIO) {
            if (track != null) {
                track.release();
                record.release();
                track = null;
                record = null;
            }
        } else if (manager != null && manager.useLe) {
            if (manager.leConnection.leService != null) {
                manager.leConnection.leService.close();
            }
        } else if (manager != null) {
            manager.classicConnection.socket.close();
        }
    }

    final boolean isConnected() {
        return connected;
    }

    /**
     * Returns the verified reply body, "07" on timeout, or null.
     */
    final byte[] transceive(CommPacket packet, int timeoutMs) {
        sending = true;
        try {
            if (type == CommState.DeviceType.AUDIO) {
                writeAudio(packet);
                return readAudio(timeoutMs);
            }
            manager.nextSequence();
            // Milliseconds round up to whole seconds: 1500 gives 2, 30000 gives 30 and 1 gives 1.
            return manager.transceive(packet.toFrame(manager.sequence), (timeoutMs + 999) / 1000);
        } finally {
            // Cleared on every exit, including an exception, so cancel never writes after the
            // exchange has ended.
            sending = false;
        }
    }

    /**
     * Sends the packet without waiting for a reply, and only while a transceive waits: the reader
     * answers the command it gives up, not the cancel.
     */
    final void cancel(CommPacket packet) {
        if (!sending || !connected) {
            return;
        }
        if (type == CommState.DeviceType.AUDIO) {
            writeAudio(packet);
            return;
        }
        // The cancel takes its own sequence number and is written directly, so no reply to it is
        // waited for here.
        manager.nextSequence();
        byte[] frame = packet.toFrame(manager.sequence);
        if (manager.useLe) {
            manager.leConnection.leService.send(frame, 10);
        } else {
            manager.classicConnection.socket.write(frame, 10);
        }
    }

    /**
     * Synchronized because cancel can write from another thread while transceive's exchange is
     * under way, and both advance sequence.
     */
    private synchronized void writeAudio(CommPacket packet) {
        // The sequence wraps from 255 back to 0.
        sequence = (char) ((sequence + 1) & 0xFF);
        byte[] frame = packet.toFrame(sequence);
        track.write(frame, 0, frame.length);
    }

    /**
     * Skips samples up to the "AF" that starts a frame, then reads until the frame's length bytes
     * are satisfied.
     */
    private byte[] readAudio(int timeoutMs) {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end && connected) {
            int n = record.read(buf, 0, buf.length);
            if (n <= 0) {
                SystemClock.sleep(10);
                continue;
            }
            in.write(buf, 0, n);
            byte[] got = in.toByteArray();
            int start = 0;
            // If no "AF" is present, the scan stops at the last byte, so a lone trailing 'A' is
            // kept for the next read.
            while (start + 1 < got.length && !(got[start] == 'A' && got[start + 1] == 'F')) {
                start++;
            }
            if (got.length - start >= 4) {
                // The same length rule as the Bluetooth links: length bytes 0x00 0x09 give a
                // 15-byte frame starting at the "AF".
                int frameLen = ((got[start + 2] & 0xFF) << 8) + (got[start + 3] & 0xFF) + 6;
                if (got.length - start >= frameLen) {
                    return PosBluetoothManager.verify(Arrays.copyOfRange(got, start, start + frameLen));
                }
            }
        }
        // A timeout or a dropped link returns the two bytes that CommResponse reads as TIMEOUT.
        return new byte[] {48, 55};
    }

    @Override
    public final void onDeviceListChanged(int state) {
        // The reader API connects to a known address and keeps no device list.
    }

    @Override
    public final void onConnectionChanged(int state, DeviceInfo device) {
        // State 1 means connected; any other state counts as not connected.
        connected = state == 1;
        if (connecting != null) {
            connecting.countDown();
        }
    }
}
