package garteto;

import java.util.Map;

/**
 * Checks that the reader answers by asking it for its device information. The status map goes
 * into controller.response and message 1074 is posted.
 */
public final class DeviceCheckTask implements Runnable {
    public final SwipeMessageHandler messageHandler;

    public DeviceCheckTask(SwipeMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public final void run() {
        SwipeController controller = this.messageHandler.controller;
        PosBluetoothManager blueManager = controller.blueManager;
        Map<String, String> resMap = DebugLog.newResultMap("BlueManager", "checkDevice...");
        blueManager.nextSequence();
        blueManager.lastCommand = PackageOrderBuilder.buildPackage('\u00f1', '\u0001', blueManager.sequence, null);
        byte[] received = blueManager.transceive(blueManager.lastCommand, 0);
        DebugLog.logBytes(received, DebugLog.builder("receiveRes::"), "BlueManager");
        if (received == null) {
            resMap.put("0000", "0001");
        } else if (received.length == 2 && received[0] == 48 && received[1] == 55) {
            resMap.put("0000", "0002");
        } else if (received.length > 5 && received[4] == 48 && received[5] == 48) {
            resMap.put("0000", "0000");
        } else if (received.length > 5 && received[4] == 48 && received[5] == 56) {
            resMap.put("0000", "0006");
        } else {
            resMap.put("0000", "0001");
        }
        controller.response = resMap;
        controller.handler.sendEmptyMessage(1074);
    }
}
