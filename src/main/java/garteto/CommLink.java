/*
 * Static front over PosController.comm that adds the headset watcher for the audio link and turns
 * link state into CommResponse results.
 */
package garteto;

import android.content.Context;

/**
 * The reader API's link, static like PosController. Every frame goes through PosController.comm,
 * the one CommChannel.
 */
public final class CommLink {
    /** The wait of send, which gives no timeout of its own. */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    public static void init(Context context, CommState.DeviceType type) {
        PosController.comm.init(context, type);
        if (type == CommState.DeviceType.AUDIO) {
            // Only the audio link needs plug events, so the receiver starts only for it.
            AudioState.start(context);
        }
    }

    public static void release() {
        PosController.comm.release();
        // stop does nothing when no receiver was started.
        AudioState.stop();
    }

    public static CommState.DeviceType getDeviceType() {
        return PosController.comm.type;
    }

    public static boolean connect(String address) {
        return PosController.comm.connect(address);
    }

    public static void disconnect() {
        PosController.comm.disconnect();
    }

    public static boolean isConnected() {
        return PosController.comm.isConnected();
    }

    /**
     * Asks the reader to give up the command that a send is waiting on; that send then returns
     * the reader's cancelled status.
     */
    public static void cancel() {
        // 0x1d08 splits into command type 0x1D and command code 0x08 in the frame.
        PosController.comm.cancel(new CommPacket(0x1d08));
    }

    public static CommResponse send(CommPacket packet) {
        // 30000 ms, which transceive rounds to 30 seconds on Bluetooth.
        return sendWithTimeout(packet, DEFAULT_TIMEOUT_MS);
    }

    public static CommResponse sendWithTimeout(CommPacket packet, int timeoutMs) {
        if (!isConnected()) {
            // Nothing is sent while disconnected; the result reports CONNDISCONNECT directly.
            return new CommResponse(CommState.CommResult.CONNDISCONNECT);
        }
        return new CommResponse(PosController.comm.transceive(packet, timeoutMs));
    }
}
