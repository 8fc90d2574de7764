package garteto;

public final class CancelTransTask implements Runnable {
    public final SwipeMessageHandler messageHandler;

    public CancelTransTask(SwipeMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public final void run() {
        PosBluetoothManager blueManager = this.messageHandler.controller.blueManager;
        // The sequence is advanced before the packet is built, so the cancel command carries a
        // fresh sequence number rather than the previous command's.
        blueManager.nextSequence();
        byte[] payload = ProtocolUtils.hexToBytes("00");
        blueManager.lastCommand = PackageOrderBuilder.buildPackage('\u001d', '\b', blueManager.sequence, payload);
        byte[] lastCommand = blueManager.lastCommand;
        if (lastCommand != null) {
            DebugLog.logBytes(lastCommand, DebugLog.builder("sendOrder_onlySend::endBytes::"), "BlueManager");
        } else {
            ProtocolUtils.logError("BlueManager", "sendBytes is null...");
        }
        ProtocolUtils.logError("BlueManager", DebugLog.builder("connectDevice == null:").append(blueManager.classicConnection == null).toString());
        int sent;
        // The result is only logged. Zero means nothing was sent or the send was not confirmed.
        if (!blueManager.useLe) {
            ClassicConnection connection = blueManager.classicConnection;
            connection.connected = connection.socket.connected;
            if (connection.connected && lastCommand != null) {
                DebugLog.logBytes(lastCommand, DebugLog.builder("orderStr::"), "ConnectDevice");
                int written = connection.socket.write(lastCommand, 30);
                ProtocolUtils.logDebug("ConnectDevice", "l::" + written);
                // only counts as sent when every byte was written
                if (written == lastCommand.length) {
                    sent = written;
                } else {
                    sent = 0;
                }
            } else {
                sent = 0;
            }
        } else {
            BleDevice leConnection = blueManager.leConnection;
            if (lastCommand != null) {
                DebugLog.logBytes(lastCommand, DebugLog.builder("orderStr::"), "BleDevice");
                // Over LE, success means a reply longer than one byte, and sent becomes 1 rather
                // than a byte count. send gives null when the link is down.
                byte[] reply = leConnection.leService.send(lastCommand, 30);
                if (reply != null && reply.length > 1) {
                    sent = 1;
                } else {
                    sent = 0;
                }
            } else {
                sent = 0;
            }
        }
        ProtocolUtils.logDebug("BlueManager", "cancleTrans_onlySend::sendCount::" + sent);
    }
}
