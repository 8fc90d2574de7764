package garteto;

import java.util.ArrayList;
import java.util.Map;

/**
 * Requests a PIN block over Bluetooth. The result map goes into controller.response and message
 * 1032 is posted.
 */
public final class PinBlockTask
        implements Runnable {
    public final int maxPinLength;
    public final SwipeController controller;

    public PinBlockTask(SwipeController paramSwipeController) {
        super();
        // The maximum PIN length is fixed at 100 and sent as field 01.
        maxPinLength = 100;
        this.controller = paramSwipeController;
    }

    @Override
    public final void run() {
        if (this.controller.blueManager != null) {
            this.controller.encrypted = true;
            SwipeController swipeController = this.controller;
            PosBluetoothManager posBluetoothManager = swipeController.blueManager;
            int i = this.maxPinLength;
            int j = this.controller.cardType.ordinal();
            int k = this.controller.transType;
            String str = this.controller.amount;
            Map localHashMap = DebugLog.newResultMap("BlueManager", "getPinBlock...");
            posBluetoothManager.nextSequence();
            // Field 02 is 1 only when the trans ordinal is 1, and 0 otherwise.
            if (j == 1) {
                j = 1;
            } else {
                j = 0;
            }
            // The flag is inverted. transType 2 gives flag 0 and the real amount. Any other type
            // gives flag 1 and an amount of twelve zeros.
            if (k == 2) {
                k = 0;
            } else {
                k = 1;
            }
            String amountField;
            if (k == 1) {
                amountField = "000000000000";
            } else {
                amountField = ProtocolUtils.formatAmount(str);
            }
            // Each of fields 01 to 03 is sent as the hex of the character whose code is the
            // number.
            String str3 = ProtocolUtils
                    .bytesToHex(ProtocolUtils.toBytes(DebugLog.builder("").append((char) i).toString()));
            str3 = PosBluetoothManager.encodeTlv("01", str3);
            String str2 = ProtocolUtils
                    .bytesToHex(ProtocolUtils.toBytes(DebugLog.builder("").append((char) j).toString()));
            str2 = PosBluetoothManager.encodeTlv("02", str2);
            String str1 = ProtocolUtils
                    .bytesToHex(ProtocolUtils.toBytes(DebugLog.builder("").append((char) k).toString()));
            str1 = PosBluetoothManager.encodeTlv("03", str1);
            String str4 = PosBluetoothManager.encodeTlv("04", amountField);
            posBluetoothManager.lastCommand = PackageOrderBuilder.buildPackage('\u001e', '!',
                    posBluetoothManager.sequence,
                    ProtocolUtils.hexToBytes(str3 + str2 + str1 + str4));
            // A timeout of 0 is passed here, unlike the sequence-based timeout of the start-swipe
            // command.
            byte[] response = posBluetoothManager.transceive(posBluetoothManager.lastCommand, 0);
            DebugLog.logBytes(response, DebugLog.builder("receiveRes::"), "BlueManager");
            if (response == null) {
                localHashMap.put("0000", "0001");
            } else if ((response.length == 2) && (response[0] == 48) && (response[1] == 55)) {
                localHashMap.put("0000", "0002");
            } else if (response.length > 5) {
                j = response[1];
                k = response[2];
                // status code bytes
                i = response[4];
                int m = response[5];
                if ((j == 29) && (k == 8)) {
                    if ((i == 48) && (m == 48)) {
                        localHashMap.put("0000", "0007");
                    } else {
                        localHashMap.put("0000", "0001");
                    }
                } else if ((i == 48) && (m == 48)) {
                    localHashMap.put("0000", "0000");
                    byte[] payload = new byte[response.length - 6];
                    System.arraycopy(response, 6, payload, 0, payload.length);
                    ArrayList tlvList = ProtocolUtils.parseTlvList(payload);
                    // After status "00", an unparseable payload or map turns the result into
                    // "0001". The start-swipe task keeps "0000" in that case.
                    if (tlvList == null) {
                        localHashMap.put("0000", "0001");
                    } else {
                        Map tlvMap = ProtocolUtils.buildTlvMap(tlvList);
                        if (tlvMap == null) {
                            localHashMap.put("0000", "0001");
                        } else {
                            localHashMap.putAll(tlvMap);
                        }
                    }
                } else if ((i == 48) && (m == 55)) {
                    localHashMap.put("0000", "0002");
                } else if ((i == 48) && (m == 56)) {
                    localHashMap.put("0000", "0006");
                } else {
                    // Unknown status codes collapse to "0001" instead of being returned as hex.
                    localHashMap.put("0000", "0001");
                }
            } else {
                localHashMap.put("0000", "0001");
            }
            // The map is stored before encrypted is cleared and before 1032 is posted.
            swipeController.response = localHashMap;
            this.controller.encrypted = false;
            this.controller.handler.sendEmptyMessage(1032);
            return;
        }
        ProtocolUtils.logError("CAFSwipeController", "startCSwiper... mBlueManager is null");
    }

}
