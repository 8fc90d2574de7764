package garteto;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Sends the start-swipe command through the controller's Bluetooth manager and blocks until the
 * reply. It then stores a result map in controller.response and posts message 1014.
 */
public final class CSwiperStarter
        implements Runnable {
    public final SwipeController controller;
    public final long sequence;

    public CSwiperStarter(SwipeController paramSwipeController, long ICcardStyle) {
        super();
        this.controller = paramSwipeController;
        this.sequence = ICcardStyle;
    }

    @Override
    public final void run() {
        // With no Bluetooth manager nothing is sent, response is left as it was, and no message is
        // posted.
        if (this.controller.blueManager != null) {
            // encrypted stays true for the whole exchange and is cleared only after the new
            // response map has been stored.
            this.controller.encrypted = true;
            SwipeController swipeController = this.controller;
            PosBluetoothManager posBluetoothManager = swipeController.blueManager;
            String str = this.controller.amount;
            // sequence is cut down to int here. The same value feeds field 02 and the transceive
            // timeout (i + 10).
            int i = (int) this.sequence;
            int j = this.controller.transType;
            int k = this.controller.state;
            Map localHashMap = DebugLog.newResultMap("BlueManager", "startCSwiper...");
            posBluetoothManager.nextSequence();
            Object[] arrayOfObject = new Object[1];
            arrayOfObject[0] = Integer.valueOf(3);
            String st1 = String.format(Locale.US, "%02d", arrayOfObject);
            String st2 = PosBluetoothManager.encodeTlv("01", st1);
            // Field 02 always carries exactly two hex digits, the low byte of i. For example, 5
            // becomes "05" and 0x1A2 keeps only "a2".
            String temp = Integer.toHexString(i);
            int i1 = temp.length();
            if (i1 == 1) {
                temp = DebugLog.concat("0", temp);
            } else {
                if (i1 > 2) {
                    i1 -= 2;
                    temp = temp.substring(i1);
                }
            }
            String st3 = PosBluetoothManager.encodeTlv("02", temp);
            String formattedAmount;
            // A null or empty amount is sent as twelve zeros.
            if ((str != null) && (str.length() != 0)) {
                formattedAmount = ProtocolUtils.formatAmount(str);
            } else {
                formattedAmount = "000000000000";
            }
            String st4 = PosBluetoothManager.encodeTlv("03", formattedAmount);
            String st5 = PosBluetoothManager.encodeTlv("04", PosBluetoothManager.dateFormat.format(new Date()));
            String str3 = "";
            String str7 = "";
            String str4 = PosBluetoothManager.dateFormat.format(new Date());
            String str5 = PosBluetoothManager.timeFormat.format(new Date());
            String str6 = "000000000000";
            // In state 1, transType 4 sends a zero amount with 9C "31". Type 2 sends the amount
            // with 9C "01", and type 3 sends it with 9C "20". Any other type leaves both empty, so
            // 9F02 and 9C are left out.
            if (k == 1) {
                if (j == 4) {
                    str3 = "000000000000";
                    str7 = "31";
                } else if (j == 2) {
                    str3 = ProtocolUtils.formatAmount(formattedAmount);
                    str7 = "01";
                    ProtocolUtils.logDebug("BlueManager", "dealPBOCStandTrans...v2::".concat(String.valueOf(str3)));
                } else if (j == 3) {
                    str3 = ProtocolUtils.formatAmount(formattedAmount);
                    str7 = "20";
                }
            } else {
                // In any other state, 9C is transType as two decimal digits, e.g. 9 gives "09".
                // Types 0, 1, 9 and 20 become 2 and carry the amount. Type 30 becomes 4 with a
                // zero amount. Other types send no 9F02.
                Object[] arrayOfObject2 = new Object[1];
                arrayOfObject2[0] = Integer.valueOf(j);
                str7 = String.format(Locale.US, "%02d", arrayOfObject2);
                ProtocolUtils.logDebug("BlueManager", "transType 02 TAG 9C:".concat(String.valueOf(str7)));
                if ((j != 0) && (j != 1) && (j != 9) && (j != 20)) {
                    if (j == 30) {
                        j = 4;
                        str3 = "000000000000";
                    }
                } else {
                    j = 2;
                    str3 = ProtocolUtils.formatAmount(formattedAmount);
                }
            }
            // Each empty value drops its tag. str4, str5 and str7 are reused below to hold the
            // encoded tags, so their earlier meaning is gone after this block.
            String tag9A;
            if ((str4 == null) || ("".equals(str4))) {
                tag9A = "";
            } else {
                tag9A = PosBluetoothManager.encodeTlv("9A", str4);
            }
            if ((str5 == null) || ("".equals(str5))) {
                str4 = "";
            } else {
                str4 = PosBluetoothManager.encodeTlv("9F21", str5);
            }
            if ((str3 == null) || ("".equals(str3))) {
                str5 = "";
            } else {
                str5 = PosBluetoothManager.encodeTlv("9F02", str3);
            }
            // 9F03 is always sent, with twelve zeros.
            str6 = PosBluetoothManager.encodeTlv("9F03", str6);
            if ((str7 == null) || ("".equals(str7))) {
                str7 = "";
            } else {
                str7 = PosBluetoothManager.encodeTlv("9C", str7);
            }
            str = tag9A + str4 + str5 + str6 + str7;
            String str8;
            // Field 05 is "31" only when j ends as 4, which happens for state 1 with type 4 or for
            // type 30. Otherwise it is "00".
            if (j == 4) {
                str8 = "31";
            } else {
                str8 = "00";
            }
            String packData = PosBluetoothManager.encodeTlv("05", str8) + PosBluetoothManager.encodeTlv("06", str);
            posBluetoothManager.lastCommand = PackageOrderBuilder
                    .buildPackage(
                            '\u00d1',
                            '!',
                            posBluetoothManager.sequence,
                            ProtocolUtils.hexToBytes(st2 + st3 + st4 + st5 + packData)
                    );
            // The timeout passed is the sequence value plus 10.
            byte[] response = posBluetoothManager.transceive(posBluetoothManager.lastCommand, i + 10);
            DebugLog.logBytes(response, DebugLog.builder("receiveRes::"), "BlueManager");
            if (response == null) {
                localHashMap.put("0000", "0001");
            } else if ((response.length == 2) && (response[0] == 48) && (response[1] == 55)) {
                localHashMap.put("0000", "0002");
            } else if (response.length > 5) {
                j = response[1];
                k = response[2];
                // status code bytes
                int m = response[4];
                i = response[5];
                // For the 29/8 reply, status "00" maps to "0007" and any other status maps to
                // "0001".
                if ((j == 29) && (k == 8)) {
                    if ((m == 48) && (i == 48)) {
                        localHashMap.put("0000", "0007");
                    } else {
                        localHashMap.put("0000", "0001");
                    }
                } else if ((m == 48) && (i == 48)) {
                    localHashMap.put("0000", "0000");
                    byte[] payload = new byte[response.length - 6];
                    System.arraycopy(response, 6, payload, 0, payload.length);
                    ArrayList tlvList = ProtocolUtils.parseTlvList(payload);
                    if (tlvList != null) {
                        Map tlvMap = ProtocolUtils.buildTlvMap(tlvList);
                        if (tlvMap != null) {
                            localHashMap.putAll(tlvMap);
                        }
                    }
                } else if ((m == 48) && (i == 55)) {
                    localHashMap.put("0000", "0002");
                } else if ((m == 48) && (i == 56)) {
                    localHashMap.put("0000", "0006");
                } else {
                    // An unlisted status is returned as the hex of its two raw bytes.
                    byte[] statusBytes = new byte[2];
                    statusBytes[0] = (byte) m;
                    statusBytes[1] = (byte) i;
                    localHashMap.put("0000", ProtocolUtils.bytesToHex(statusBytes));
                }
            } else {
                // Replies of one to five bytes, other than the two-byte "07", map to "0001".
                localHashMap.put("0000", "0001");
            }
            // The map is stored before encrypted is cleared and before 1014 is posted, so the
            // handler reads this reply.
            swipeController.response = localHashMap;
            this.controller.encrypted = false;
            ProtocolUtils.logDebug("CAFSwipeController", "startCSwiper end......");
            this.controller.handler.sendEmptyMessage(1014);
            return;
        }
        ProtocolUtils.logError("CAFSwipeController", "startCSwiper... mBlueManager is null");
    }
}
