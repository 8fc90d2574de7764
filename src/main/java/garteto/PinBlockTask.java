/*
 * Asks a card reader for a PIN block through a Bluetooth manager and stores the parsed reply on
 * the swipe controller. run follows the same path as the start-swipe task: it flags the
 * controller, advances the sequence and encodes four fields as tags. It then sends one framed
 * package, maps the reply to a code under "0000" and posts handler message 1032. Replies are
 * handled more strictly here: failed tag parsing and unknown statuses both give "0001".
 */
package garteto;

import java.util.ArrayList;
import java.util.Map;

public final class PinBlockTask
        implements Runnable {
    /**
     * Always 100; it is sent in field 01.
     */
    public final int maxPinLength;
    public final SwipeController controller;

    public PinBlockTask(SwipeController controller) {
        super();
        maxPinLength = 100;
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (this.controller.blueManager != null) {
            this.controller.encrypted = true;
            SwipeController swipeController = this.controller;
            PosBluetoothManager posBluetoothManager = swipeController.blueManager;
            int pinLength = this.maxPinLength;
            // Field 02 comes from the ordinal of the controller's card type.
            int icFlag = this.controller.cardType.ordinal();
            int amountFlag = this.controller.transType;
            String amount = this.controller.amount;
            Map<String, String> result = DebugLog.newResultMap("BlueManager", "getPinBlock...");
            posBluetoothManager.nextSequence();
            // Field 02 is 1 only for an IC card (card type ordinal 1), and 0 otherwise.
            if (icFlag == 1) {
                icFlag = 1;
            } else {
                icFlag = 0;
            }
            // Type 2 sends the formatted amount with field 03 set to 0; every other type sends
            // twelve zeros with field 03 set to 1.
            if (amountFlag == 2) {
                amountFlag = 0;
            } else {
                amountFlag = 1;
            }
            String amountField;
            if (amountFlag == 1) {
                amountField = "000000000000";
            } else {
                amountField = ProtocolUtils.formatAmount(amount);
            }
            // Each one-value field is built the same way: the number becomes a one-character
            // string, toBytes converts it, and the bytes are then written as hex.
            String field01 = ProtocolUtils
                    .bytesToHex(ProtocolUtils.toBytes(DebugLog.builder("").append((char) pinLength).toString()));
            field01 = PosBluetoothManager.encodeTlv("01", field01);
            String field02 = ProtocolUtils
                    .bytesToHex(ProtocolUtils.toBytes(DebugLog.builder("").append((char) icFlag).toString()));
            field02 = PosBluetoothManager.encodeTlv("02", field02);
            String field03 = ProtocolUtils
                    .bytesToHex(ProtocolUtils.toBytes(DebugLog.builder("").append((char) amountFlag).toString()));
            field03 = PosBluetoothManager.encodeTlv("03", field03);
            String field04 = PosBluetoothManager.encodeTlv("04", amountField);
            posBluetoothManager.lastCommand = PackageOrderBuilder.buildPackage('\u001e', '!',
                    posBluetoothManager.sequence,
                    ProtocolUtils.hexToBytes(field01 + field02 + field03 + field04));
            // A timeout of 0 is passed here, unlike the given timeout of the start-swipe
            // command.
            byte[] response = posBluetoothManager.transceive(posBluetoothManager.lastCommand, 0);
            DebugLog.logBytes(response, DebugLog.builder("receiveRes::"), "BlueManager");
            // Null, the two-byte reply 48, 55 and replies of five bytes or fewer map to the same
            // codes as in the start-swipe task.
            if (response == null) {
                result.put("0000", "0001");
            } else if ((response.length == 2) && (response[0] == 48) && (response[1] == 55)) {
                result.put("0000", "0002");
            } else if (response.length > 5) {
                int commandType = response[1];
                int commandCode = response[2];
                // status code bytes
                int statusHigh = response[4];
                int statusLow = response[5];
                if ((commandType == 29) && (commandCode == 8)) {
                    if ((statusHigh == 48) && (statusLow == 48)) {
                        result.put("0000", "0007");
                    } else {
                        result.put("0000", "0001");
                    }
                } else if ((statusHigh == 48) && (statusLow == 48)) {
                    result.put("0000", "0000");
                    byte[] payload = new byte[response.length - 6];
                    System.arraycopy(response, 6, payload, 0, payload.length);
                    ArrayList<ApduResponse> tlvList = ProtocolUtils.parseTlvList(payload);
                    // A null tag list or tag map turns the code back to "0001", even though the
                    // status was success.
                    if (tlvList == null) {
                        result.put("0000", "0001");
                    } else {
                        Map<String, String> tlvMap = ProtocolUtils.buildTlvMap(tlvList);
                        if (tlvMap == null) {
                            result.put("0000", "0001");
                        } else {
                            result.putAll(tlvMap);
                        }
                    }
                } else if ((statusHigh == 48) && (statusLow == 55)) {
                    result.put("0000", "0002");
                } else if ((statusHigh == 48) && (statusLow == 56)) {
                    result.put("0000", "0006");
                } else {
                    // Any other status gives "0001" rather than the status bytes in hex.
                    result.put("0000", "0001");
                }
            } else {
                result.put("0000", "0001");
            }
            // The map is stored before the flag is cleared and message 1032 is posted, so the
            // handler finds the new response.
            swipeController.response = result;
            this.controller.encrypted = false;
            this.controller.handler.sendEmptyMessage(1032);
            return;
        }
        // With no manager nothing is sent or posted, and the logged text is the same as the
        // start-swipe task's.
        ProtocolUtils.logError("CAFSwipeController", "startCSwiper... mBlueManager is null");
    }

}
