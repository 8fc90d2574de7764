/*
 * Builds and sends one start-swipe command to a card reader through a Bluetooth manager, then
 * turns the reply into a result map for the swipe controller. run reads the amount, timeout,
 * transaction type and state from the shared controller and encodes them as nested
 * tag-length-value fields. It sends the framed package with a fresh sequence number and blocks
 * until the reply arrives. The result code goes under key "0000", and on success the reply's tags
 * are merged in. The controller is flagged as encrypted during the exchange, and the map is stored
 * on it before message 1014 is posted.
 */
package garteto;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class CSwiperStarter
        implements Runnable {
    public final SwipeController controller;
    public final long timeout;

    public CSwiperStarter(SwipeController controller, long timeout) {
        super();
        this.controller = controller;
        this.timeout = timeout;
    }

    @Override
    public final void run() {
        // With no Bluetooth manager nothing is sent, the controller is not touched and no handler
        // message is posted; only an error is logged.
        if (this.controller.blueManager != null) {
            this.controller.encrypted = true;
            SwipeController swipeController = this.controller;
            PosBluetoothManager posBluetoothManager = swipeController.blueManager;
            String amount = this.controller.amount;
            // timeout is cut down to int here. The same value feeds field 02 and the transceive
            // timeout (seconds + 10).
            int seconds = (int) this.timeout;
            int transType = this.controller.transType;
            int state = this.controller.state;
            Map<String, String> result = DebugLog.newResultMap("BlueManager", "startCSwiper...");
            // The sequence is advanced before the package is built, so buildPackage below picks up
            // the new value.
            posBluetoothManager.nextSequence();
            // Field 01 is a fixed value: 3 as two decimal digits, "03".
            String field01 = PosBluetoothManager.encodeTlv("01", String.format(Locale.US, "%02d", 3));
            // Field 02 always carries exactly two hex digits, the low byte of seconds. For example,
            // 5 becomes "05" and 0x1A2 keeps only "a2".
            String secondsHex = Integer.toHexString(seconds);
            int len = secondsHex.length();
            if (len == 1) {
                secondsHex = DebugLog.concat("0", secondsHex);
            } else {
                if (len > 2) {
                    len -= 2;
                    secondsHex = secondsHex.substring(len);
                }
            }
            String field02 = PosBluetoothManager.encodeTlv("02", secondsHex);
            String formattedAmount;
            // A null or empty amount is sent as twelve zeros; otherwise formatAmount produces the
            // field.
            if ((amount != null) && (amount.length() != 0)) {
                formattedAmount = ProtocolUtils.formatAmount(amount);
            } else {
                formattedAmount = "000000000000";
            }
            String field03 = PosBluetoothManager.encodeTlv("03", formattedAmount);
            String field04 = PosBluetoothManager.encodeTlv("04", PosBluetoothManager.dateFormat.format(new Date()));
            String tradeAmount = "";
            String tradeTypeCode = "";
            String date = PosBluetoothManager.dateFormat.format(new Date());
            String time = PosBluetoothManager.timeFormat.format(new Date());
            String otherAmount = "000000000000";
            // State 1 picks the 9C code from a fixed table: type 4 sends a zero amount with "31",
            // type 2 sends "01" with the amount, and type 3 sends "20" with the amount. Any other
            // type leaves both the amount and the code empty, so tags 9F02 and 9C are left out.
            if (state == 1) {
                if (transType == 4) {
                    tradeAmount = "000000000000";
                    tradeTypeCode = "31";
                } else if (transType == 2) {
                    tradeAmount = ProtocolUtils.formatAmount(formattedAmount);
                    tradeTypeCode = "01";
                    ProtocolUtils.logDebug("BlueManager", "dealPBOCStandTrans...v2::".concat(String.valueOf(tradeAmount)));
                } else if (transType == 3) {
                    tradeAmount = ProtocolUtils.formatAmount(formattedAmount);
                    tradeTypeCode = "20";
                }
            } else {
                // In other states the code is the type itself as two decimal digits. It is taken
                // before the type is rewritten below, so type 30 is still sent as "30" and type 9
                // as "09".
                tradeTypeCode = String.format(Locale.US, "%02d", transType);
                ProtocolUtils.logDebug("BlueManager", "transType 02 TAG 9C:".concat(String.valueOf(tradeTypeCode)));
                // Types 0, 1, 9 and 20 send the amount and become type 2. Type 30 sends a zero
                // amount and becomes type 4. Any other type sends no 9F02 tag. The rewritten type
                // is read again only for field 05.
                if ((transType != 0) && (transType != 1) && (transType != 9) && (transType != 20)) {
                    if (transType == 30) {
                        transType = 4;
                        tradeAmount = "000000000000";
                    }
                } else {
                    transType = 2;
                    tradeAmount = ProtocolUtils.formatAmount(formattedAmount);
                }
            }
            // Each empty value drops its tag; each value is replaced by its encoded tag.
            String tag9A;
            if ((date == null) || ("".equals(date))) {
                tag9A = "";
            } else {
                tag9A = PosBluetoothManager.encodeTlv("9A", date);
            }
            if ((time == null) || ("".equals(time))) {
                time = "";
            } else {
                time = PosBluetoothManager.encodeTlv("9F21", time);
            }
            if ((tradeAmount == null) || ("".equals(tradeAmount))) {
                tradeAmount = "";
            } else {
                tradeAmount = PosBluetoothManager.encodeTlv("9F02", tradeAmount);
            }
            // Tag 9F03 always goes in, holding twelve zeros.
            otherAmount = PosBluetoothManager.encodeTlv("9F03", otherAmount);
            if ((tradeTypeCode == null) || ("".equals(tradeTypeCode))) {
                tradeTypeCode = "";
            } else {
                tradeTypeCode = PosBluetoothManager.encodeTlv("9C", tradeTypeCode);
            }
            // Tags in field 06 run in the order 9A, 9F21, 9F02, 9F03, 9C, and dropped tags are
            // simply missing.
            String tradeData = tag9A + time + tradeAmount + otherAmount + tradeTypeCode;
            String field05;
            // Field 05 is "31" only when transType ends as 4, which happens for state 1 with type
            // 4 or for type 30. Otherwise it is "00".
            if (transType == 4) {
                field05 = "31";
            } else {
                field05 = "00";
            }
            // Field 06 carries the whole tag string as its value, so the reader gets nested tags
            // inside one field.
            String packData = PosBluetoothManager.encodeTlv("05", field05) + PosBluetoothManager.encodeTlv("06", tradeData);
            // The built package is kept on the manager as its last command before it is sent.
            posBluetoothManager.lastCommand = PackageOrderBuilder
                    .buildPackage(
                            '\u00d1',
                            '!',
                            posBluetoothManager.sequence,
                            ProtocolUtils.hexToBytes(field01 + field02 + field03 + field04 + packData)
                    );
            // The timeout passed is the given timeout plus 10.
            byte[] response = posBluetoothManager.transceive(posBluetoothManager.lastCommand, seconds + 10);
            DebugLog.logBytes(response, DebugLog.builder("receiveRes::"), "BlueManager");
            // A null reply gives "0001", and the two-byte reply 48, 55 gives "0002". Any other
            // reply of five bytes or fewer falls to the last branch and gives "0001".
            if (response == null) {
                result.put("0000", "0001");
            } else if ((response.length == 2) && (response[0] == 48) && (response[1] == 55)) {
                result.put("0000", "0002");
            } else if (response.length > 5) {
                // Bytes are signed, so these ints run from -128 to 127; the checks below match
                // only small positive values.
                int commandType = response[1];
                int commandCode = response[2];
                // status code bytes
                int statusHigh = response[4];
                int statusLow = response[5];
                // A reply of type 29 with code 8 is checked first, and it maps status 48, 48 to
                // "0007" rather than to success.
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
                    if (tlvList != null) {
                        Map<String, String> tlvMap = ProtocolUtils.buildTlvMap(tlvList);
                        if (tlvMap != null) {
                            result.putAll(tlvMap);
                        }
                    }
                } else if ((statusHigh == 48) && (statusLow == 55)) {
                    result.put("0000", "0002");
                } else if ((statusHigh == 48) && (statusLow == 56)) {
                    result.put("0000", "0006");
                } else {
                    // Any other status is reported as the hex of its two bytes, so status 49, 50
                    // becomes "3132".
                    byte[] statusBytes = new byte[2];
                    statusBytes[0] = (byte) statusHigh;
                    statusBytes[1] = (byte) statusLow;
                    result.put("0000", ProtocolUtils.bytesToHex(statusBytes));
                }
            } else {
                result.put("0000", "0001");
            }
            // The map is stored before the flag is cleared and message 1014 is posted, so the
            // handler finds the new response.
            swipeController.response = result;
            this.controller.encrypted = false;
            ProtocolUtils.logDebug("CAFSwipeController", "startCSwiper end......");
            this.controller.handler.sendEmptyMessage(1014);
            return;
        }
        ProtocolUtils.logError("CAFSwipeController", "startCSwiper... mBlueManager is null");
    }
}
