/*
 * Runs on a worker thread, asks the Bluetooth device for the card number with one TLV request, and
 * blocks on transceive for the reply. The reply's status is turned into a status string under key
 * "0000" of a result map. On success the reply's TLV fields are merged into the same map. The map
 * goes into controller.response before message 1022 is sent, so the handler reads a finished
 * result.
 */
package garteto;

import java.util.Map;

// Requests the card number from the device and posts the parsed response back to the handler.
public final class CardNumberReader implements Runnable
{
    public final SwipeMessageHandler messageHandler;
    
    public CardNumberReader(final SwipeMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }
    
    @Override
    public final void run() {
        final SwipeController controller = this.messageHandler.controller;
        final PosBluetoothManager blueManager = controller.blueManager;
        final Map<String, String> result = DebugLog.newResultMap("BlueManager", "getCardNumber...");
        final byte[] payload = ProtocolUtils.hexToBytes(PosBluetoothManager.encodeTlv("01", "06") + PosBluetoothManager.encodeTlv("02", "00000000ffffff000000"));
        blueManager.lastCommand = PackageOrderBuilder.buildPackage('Ñ', '\"', blueManager.sequence, payload);
        final byte[] received = blueManager.transceive(blueManager.lastCommand, 0);
        DebugLog.logBytes(received, DebugLog.builder("receiveRes::"), "BlueManager");
        // For example, no reply gives "0001". A bare two-byte reply of 48 and 55 (ASCII '0' and
        // '7') gives "0002". A framed "06" gives "0003" and "09" gives "0005". Any other reply of
        // five bytes or fewer gives "0001".
        if (received == null) {
            result.put("0000", "0001");
        }
        else if (received.length == 2 && received[0] == 48 && received[1] == 55) {
            result.put("0000", "0002");
        }
        else if (received.length > 5) {
            // bytes 4 and 5 hold the ASCII status code of the reply
            if (received[4] == 48 && received[5] == 48) {
                result.put("0000", "0000");
                // TLV data starts at byte 6. For example, a 20-byte reply yields a 14-byte copy of
                // bytes 6 to 19.
                final byte[] data = new byte[received.length - 6];
                System.arraycopy(received, 6, data, 0, received.length - 6);
                final Map<String, String> tlvMap = ProtocolUtils.buildTlvMap(ProtocolUtils.parseTlvList(data));
                tlvMap.put("0A", tlvMap.get("0A"));
                result.putAll(tlvMap);
            }
            else if (received[4] == 48 && received[5] == 55) {
                result.put("0000", "0002");
            }
            else if (received[4] == 48 && received[5] == 54) {
                result.put("0000", "0003");
            }
            else if (received[4] == 48 && received[5] == 57) {
                result.put("0000", "0005");
            }
            else {
                result.put("0000", "0001");
            }
        }
        else {
            result.put("0000", "0001");
        }
        // response has to be set before the message is sent, because the handler reads it when
        // 1022 arrives.
        controller.response = result;
        this.messageHandler.controller.handler.sendEmptyMessage(1022);
    }
}
