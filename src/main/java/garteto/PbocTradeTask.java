/*
 * Runs one card transaction on a Bluetooth card terminal. It reads the transaction type, amount
 * and state from the handler's controller, then builds a TLV request holding date, time, amount,
 * transaction type, several fixed DF flags and a list of requested tags, and sends it through the
 * controller's PosBluetoothManager. The reply is reduced to a Map in which key "0000" carries a
 * status code; on a full card read the Map also holds the card's tags, an assembled tag 55 value
 * and a trimmed 5F24. The Map is stored in controller.response before message 1026 is sent to the
 * controller's handler, so the handler has to read the result from there.
 */
package garteto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no state of its own besides the handler. Each run builds a fresh request and result map,
 * so running it twice sends two commands and overwrites controller.response and the manager's
 * lastCommand each time.
 */
public final class PbocTradeTask implements Runnable {
    /**
     * Gives access to the controller whose transType, amount, state, blueManager and handler are
     * read; they are read only once run starts, not at construction.
     */
    public final SwipeMessageHandler holder;

    public PbocTradeTask(SwipeMessageHandler swipeMessageHandler) {
        this.holder = swipeMessageHandler;
    }

    /**
     * Does the whole exchange synchronously on the calling thread: build the request, make one
     * transceive call, parse the reply, store the result, then notify.
     */
    @Override
    public final void run() {
        // Logs the controller's transType before the normalisation below changes the local copy.
        ProtocolUtils.logDebug("CAFSwipeController", DebugLog.builder("dealPBOCStandTrans before...").append(String.valueOf(this.holder.controller.transType)).toString());
        SwipeController swipeController = this.holder.controller;
        PosBluetoothManager posBluetoothManager = swipeController.blueManager;
        // Copied into a local because the state branch below may rewrite it (20 becomes 2, for
        // example), and the rewritten value, not the controller's, picks the field 55 branch after
        // the reply.
        int transType = this.holder.controller.transType;
        String amount = this.holder.controller.amount;
        int state = this.holder.controller.state;
        ProtocolUtils.logDebug("BlueManager", new StringBuilder("dealPBOCStandTrans_RFCard...tradeType::").append(transType).append("::money::").append(amount).append("\tTransTypeCase:").append(state).toString());
        // Result map used on most paths. The success path first writes "0000" → "0000" into it,
        // and later failure paths overwrite that entry.
        Map hashMap = new HashMap();
        String tradeAmount = "";
        String tradeTypeCode = "";
        String tagList = "";
        // Date and time come from the manager's shared static formatters, each applied to its own
        // new Date object.
        String date = PosBluetoothManager.dateFormat.format(new Date());
        String time = PosBluetoothManager.timeFormat.format(new Date());
        // Tag 9F03 value of twelve zero digits, sent on every request whatever the type.
        String otherAmount = "000000000000";
        // Fixed values for DF7C, DF70, DF71, DF72 and DF73, sent unchanged on every request.
        String flagDf7c = "01";
        String flagDf70 = "00";
        String flagDf71 = "06";
        String flagDf72 = "01";
        String flagDf73 = "00";
        // With state 1 only types 4, 2 and 3 are recognised. Type 4 sends a zero amount with code
        // 31, type 2 the formatted amount with code 01, and type 3 the formatted amount with code
        // 20. Any other type leaves amount, code and tag list empty, so 9F02, 9C and DF35 drop out
        // of the request.
        if (state == 1) {
            if (transType == 4) {
                tradeAmount = "000000000000";
                tradeTypeCode = "31";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            } else if (transType == 2) {
                tradeAmount = ProtocolUtils.formatAmount(amount);
                tradeTypeCode = "01";
                ProtocolUtils.logDebug("BlueManager", "dealPBOCStandTrans...v2::".concat(String.valueOf(tradeAmount)));
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            } else if (transType == 3) {
                tradeAmount = ProtocolUtils.formatAmount(amount);
                tradeTypeCode = "20";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            }
        } else {
            // For any other state the tag list is always sent, and the controller's type codes are
            // folded into the forms handled after the reply. Types 0, 1, 9 and 20 become 2 (code
            // 01, formatted amount); 30 and 31 become 4 (code 31, zero amount). Any other type
            // keeps its number and sends no amount or type code.
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            if (transType == 0 || transType == 1 || transType == 9 || transType == 20) {
                transType = 2;
                tradeTypeCode = "01";
                tradeAmount = ProtocolUtils.formatAmount(amount);
            } else if (transType == 30 || transType == 31) {
                transType = 4;
                tradeTypeCode = "31";
                tradeAmount = "000000000000";
            }
        }
        // Each optional element is wrapped in its tag only when it is non-empty, so an empty value
        // adds nothing to the request string.
        if (date == null || "".equals(date)) {
            date = "";
        } else {
            date = PosBluetoothManager.encodeTlv("9A", date);
        }
        if (time == null || "".equals(time)) {
            time = "";
        } else {
            time = PosBluetoothManager.encodeTlv("9F21", time);
        }
        if (tradeAmount == null || "".equals(tradeAmount)) {
            tradeAmount = "";
        } else {
            tradeAmount = PosBluetoothManager.encodeTlv("9F02", tradeAmount);
        }
        // 9F03 is wrapped without a check because its value is the fixed zero amount.
        String encodeTlv = PosBluetoothManager.encodeTlv("9F03", otherAmount);
        if ("".equals(tradeTypeCode)) {
            tradeTypeCode = "";
        } else {
            tradeTypeCode = PosBluetoothManager.encodeTlv("9C", tradeTypeCode);
        }
        String encodeTlv2 = PosBluetoothManager.encodeTlv("DF7C", flagDf7c);
        String encodeTlv3 = PosBluetoothManager.encodeTlv("DF70", flagDf70);
        String encodeTlv4 = PosBluetoothManager.encodeTlv("DF71", flagDf71);
        String encodeTlv5 = PosBluetoothManager.encodeTlv("DF72", flagDf72);
        String encodeTlv6 = PosBluetoothManager.encodeTlv("DF73", flagDf73);
        if ("".equals(tagList)) {
            tagList = "";
        } else {
            tagList = PosBluetoothManager.encodeTlv("DF35", tagList);
        }
        // Fields go into the request in this order: 9A, 9F21, 9F02, 9F03, 9C, DF7C, DF70, DF71,
        // DF72, DF73, DF35. Any omitted field simply drops out of the sequence.
        String tlvStr = date + time + tradeAmount + encodeTlv + tradeTypeCode + encodeTlv2 + encodeTlv3 + encodeTlv4 + encodeTlv5 + encodeTlv6 + "" + tagList;
        ProtocolUtils.logDebug("BlueManager", "tlvStr::".concat(String.valueOf(tlvStr)));
        // The whole sequence is nested as the value of tag 01 and only then turned from hex text
        // into bytes.
        byte[] payload = ProtocolUtils.hexToBytes(PosBluetoothManager.encodeTlv("01", tlvStr));
        // The framed command uses the manager's current sequence value. It is kept in lastCommand
        // as well as sent.
        posBluetoothManager.lastCommand = PackageOrderBuilder.buildPackage('\u001c', '\b', posBluetoothManager.sequence, payload);
        // Single blocking exchange with 0 as the second argument; a null reply is handled as a
        // failure below.
        byte[] transceive = posBluetoothManager.transceive(posBluetoothManager.lastCommand, 0);
        DebugLog.logBytes(transceive, DebugLog.builder("receiveRes::"), "BlueManager");
        Map result;
        // Codes written under "0000": "0001" for no reply, a reply of five bytes or fewer (other
        // than the two-byte case), an unrecognised status or any parse failure. "0002" is for the
        // two-byte reply '0','7' or status "07", and "0003" for status "02" or "06".
        if (transceive == null) {
            result = hashMap;
            result.put("0000", "0001");
        } else if (transceive.length == 2 && transceive[0] == '0' && transceive[1] == '7') {
            result = hashMap;
            result.put("0000", "0002");
        } else if (transceive.length > 5) {
            // ASCII status code in bytes 4 and 5, "00" means success
            byte statusHigh = transceive[4];
            byte statusLow = transceive[5];
            if (statusHigh == (byte) 48 && statusLow == (byte) 48) {
                hashMap.put("0000", "0000");
                // On success everything after the six-byte prefix is TLV data; a 20-byte reply,
                // for example, yields 14 data bytes, and a reply of exactly six bytes yields an
                // empty array.
                byte[] data = new byte[(transceive.length - 6)];
                System.arraycopy(transceive, 6, data, 0, data.length);
                // Two-level parse. The first TLV in the reply carries, as a hex string, a second
                // TLV sequence with the card's tags, which is parsed again and turned into a tag →
                // value map.
                ArrayList parseTlvList = ProtocolUtils.parseTlvList(data);
                if (parseTlvList == null) {
                    result = hashMap;
                    result.put("0000", "0001");
                } else {
                    // Only the first parsed element is read, so the list must not be empty.
                    String value = ((ApduResponse) parseTlvList.get(0)).value;
                    if (value != null && !"".equals(value)) {
                        Map buildTlvMap = ProtocolUtils.buildTlvMap(ProtocolUtils.parseTlvList(ProtocolUtils.hexToBytes(value)));
                        // A map with more than one entry counts as a full card read. A map with
                        // one entry or none is accepted only if it holds DF75.
                        if (buildTlvMap != null && buildTlvMap.size() > 1) {
                            // Forces tag 57 to be present, as an empty string when the card did
                            // not return it.
                            String track2 = buildTlvMap.get("57") == null ? "" : (String) buildTlvMap.get("57");
                            buildTlvMap.put("57", track2);
                            String defaultExpiry = "";
                            String icData = "";
                            // Starts as the first six characters of tag 5A; a 5A shorter than six
                            // characters throws StringIndexOutOfBoundsException. In the type 2, 3
                            // and 4 branches a non-empty tag 42 replaces it before it is packed
                            // into field 55.
                            String issuerId = buildTlvMap.get("5A") == null ? "" : ((String) buildTlvMap.get("5A")).substring(0, 6);
                            String expiryDate;
                            // The branches for types 4, 2 and 3 collect the same tags and pack
                            // them in the same order; type 4 differs only in holding the trimmed
                            // expiry in a separate variable. A missing tag becomes an empty string
                            // before it reaches packTlv.
                            if (transType == 4) {
                                String aip = buildTlvMap.get("82") == null ? "" : (String) buildTlvMap.get("82");
                                String dfName = buildTlvMap.get("84") == null ? "" : (String) buildTlvMap.get("84");
                                String tvr = buildTlvMap.get("95") == null ? "" : (String) buildTlvMap.get("95");
                                String txDate = buildTlvMap.get("9A") == null ? "" : (String) buildTlvMap.get("9A");
                                String txType = buildTlvMap.get("9C") == null ? "" : (String) buildTlvMap.get("9C");
                                String currency = buildTlvMap.get("5F2A") == null ? "" : (String) buildTlvMap.get("5F2A");
                                String authAmount = buildTlvMap.get("9F02") == null ? "" : (String) buildTlvMap.get("9F02");
                                String icOtherAmount = buildTlvMap.get("9F03") == null ? "" : (String) buildTlvMap.get("9F03");
                                String iad = buildTlvMap.get("9F10") == null ? "" : (String) buildTlvMap.get("9F10");
                                String countryCode = buildTlvMap.get("9F1A") == null ? "" : (String) buildTlvMap.get("9F1A");
                                String cryptogram = buildTlvMap.get("9F26") == null ? "" : (String) buildTlvMap.get("9F26");
                                String cid = buildTlvMap.get("9F27") == null ? "" : (String) buildTlvMap.get("9F27");
                                String terminalCaps = buildTlvMap.get("9F33") == null ? "" : (String) buildTlvMap.get("9F33");
                                String cvmResult = buildTlvMap.get("9F34") == null ? "" : (String) buildTlvMap.get("9F34");
                                String atc = buildTlvMap.get("9F36") == null ? "" : (String) buildTlvMap.get("9F36");
                                String unpredictable = buildTlvMap.get("9F37") == null ? "" : (String) buildTlvMap.get("9F37");
                                String terminalType = buildTlvMap.get("9F35") == null ? "" : (String) buildTlvMap.get("9F35");
                                String seqCounter = buildTlvMap.get("9F41") == null ? "" : (String) buildTlvMap.get("9F41");
                                String aid = buildTlvMap.get("9F06") == null ? "" : (String) buildTlvMap.get("9F06");
                                String auc = buildTlvMap.get("9F07") == null ? "" : (String) buildTlvMap.get("9F07");
                                if (buildTlvMap.get("42") != null && !"".equals(buildTlvMap.get("42"))) {
                                    issuerId = (String) buildTlvMap.get("42");
                                }
                                String appVersion = buildTlvMap.get("9F08") == null ? "" : (String) buildTlvMap.get("9F08");
                                String termAppVersion = buildTlvMap.get("9F09") == null ? "" : (String) buildTlvMap.get("9F09");
                                String panSeq = buildTlvMap.get("5F34") == null ? "" : (String) buildTlvMap.get("5F34");
                                // Keeps the first four characters of 5F24, so a six-character
                                // value loses its last two. A value shorter than four characters
                                // would throw.
                                String cardExpiry = buildTlvMap.get("5F24") == null ? "" : ((String) buildTlvMap.get("5F24")).substring(0, 4);
                                // Field 55 value: the packed tags, whose first sixteen follow the
                                // order of the start of the requested tag list, then a fixed
                                // literal carrying tag 9F1E appended as is.
                                icData = PosBluetoothManager.packTlv("9F33", terminalCaps) + PosBluetoothManager.packTlv("95", tvr) + PosBluetoothManager.packTlv("9F1A", countryCode) + PosBluetoothManager.packTlv("9A", txDate) + PosBluetoothManager.packTlv("9F37", unpredictable) + PosBluetoothManager.packTlv("82", aip) + PosBluetoothManager.packTlv("9F36", atc) + PosBluetoothManager.packTlv("9F26", cryptogram) + PosBluetoothManager.packTlv("9F10", iad) + PosBluetoothManager.packTlv("9C", txType) + PosBluetoothManager.packTlv("9F02", authAmount) + PosBluetoothManager.packTlv("5F2A", currency) + PosBluetoothManager.packTlv("9F03", icOtherAmount) + PosBluetoothManager.packTlv("9F34", cvmResult) + PosBluetoothManager.packTlv("9F27", cid) + PosBluetoothManager.packTlv("84", dfName) + PosBluetoothManager.packTlv("9F35", terminalType) + PosBluetoothManager.packTlv("9F41", seqCounter) + PosBluetoothManager.packTlv("9F06", aid) + PosBluetoothManager.packTlv("9F07", auc) + PosBluetoothManager.packTlv("42", issuerId) + PosBluetoothManager.packTlv("9F08", appVersion) + PosBluetoothManager.packTlv("9F09", termAppVersion) + PosBluetoothManager.packTlv("5F34", panSeq) + "9F1E083132333435363738";
                                expiryDate = cardExpiry;
                            } else if (transType == 2) {
                                String aip = buildTlvMap.get("82") == null ? "" : (String) buildTlvMap.get("82");
                                String dfName = buildTlvMap.get("84") == null ? "" : (String) buildTlvMap.get("84");
                                String tvr = buildTlvMap.get("95") == null ? "" : (String) buildTlvMap.get("95");
                                String txDate = buildTlvMap.get("9A") == null ? "" : (String) buildTlvMap.get("9A");
                                String txType = buildTlvMap.get("9C") == null ? "" : (String) buildTlvMap.get("9C");
                                String currency = buildTlvMap.get("5F2A") == null ? "" : (String) buildTlvMap.get("5F2A");
                                String authAmount = buildTlvMap.get("9F02") == null ? "" : (String) buildTlvMap.get("9F02");
                                String icOtherAmount = buildTlvMap.get("9F03") == null ? "" : (String) buildTlvMap.get("9F03");
                                String iad = buildTlvMap.get("9F10") == null ? "" : (String) buildTlvMap.get("9F10");
                                String countryCode = buildTlvMap.get("9F1A") == null ? "" : (String) buildTlvMap.get("9F1A");
                                String cryptogram = buildTlvMap.get("9F26") == null ? "" : (String) buildTlvMap.get("9F26");
                                String cid = buildTlvMap.get("9F27") == null ? "" : (String) buildTlvMap.get("9F27");
                                String terminalCaps = buildTlvMap.get("9F33") == null ? "" : (String) buildTlvMap.get("9F33");
                                String cvmResult = buildTlvMap.get("9F34") == null ? "" : (String) buildTlvMap.get("9F34");
                                String atc = buildTlvMap.get("9F36") == null ? "" : (String) buildTlvMap.get("9F36");
                                String unpredictable = buildTlvMap.get("9F37") == null ? "" : (String) buildTlvMap.get("9F37");
                                String terminalType = buildTlvMap.get("9F35") == null ? "" : (String) buildTlvMap.get("9F35");
                                String seqCounter = buildTlvMap.get("9F41") == null ? "" : (String) buildTlvMap.get("9F41");
                                // Same four-character cut of 5F24 as for type 4, assigned straight
                                // to expiryDate.
                                expiryDate = buildTlvMap.get("5F24") == null ? "" : ((String) buildTlvMap.get("5F24")).substring(0, 4);
                                String aid = buildTlvMap.get("9F06") == null ? "" : (String) buildTlvMap.get("9F06");
                                String auc = buildTlvMap.get("9F07") == null ? "" : (String) buildTlvMap.get("9F07");
                                if (buildTlvMap.get("42") != null && !"".equals(buildTlvMap.get("42"))) {
                                    issuerId = (String) buildTlvMap.get("42");
                                }
                                String appVersion = buildTlvMap.get("9F08") == null ? "" : (String) buildTlvMap.get("9F08");
                                String termAppVersion = buildTlvMap.get("9F09") == null ? "" : (String) buildTlvMap.get("9F09");
                                String panSeq = buildTlvMap.get("5F34") == null ? "" : (String) buildTlvMap.get("5F34");
                                // Same tags and order as the type 4 field 55, so a change to one
                                // layout has to be made in all three branches.
                                icData = PosBluetoothManager.packTlv("9F33", terminalCaps) + PosBluetoothManager.packTlv("95", tvr) + PosBluetoothManager.packTlv("9F1A", countryCode) + PosBluetoothManager.packTlv("9A", txDate) + PosBluetoothManager.packTlv("9F37", unpredictable) + PosBluetoothManager.packTlv("82", aip) + PosBluetoothManager.packTlv("9F36", atc) + PosBluetoothManager.packTlv("9F26", cryptogram) + PosBluetoothManager.packTlv("9F10", iad) + PosBluetoothManager.packTlv("9C", txType) + PosBluetoothManager.packTlv("9F02", authAmount) + PosBluetoothManager.packTlv("5F2A", currency) + PosBluetoothManager.packTlv("9F03", icOtherAmount) + PosBluetoothManager.packTlv("9F34", cvmResult) + PosBluetoothManager.packTlv("9F27", cid) + PosBluetoothManager.packTlv("84", dfName) + PosBluetoothManager.packTlv("9F35", terminalType) + PosBluetoothManager.packTlv("9F41", seqCounter) + PosBluetoothManager.packTlv("9F06", aid) + PosBluetoothManager.packTlv("9F07", auc) + PosBluetoothManager.packTlv("42", issuerId) + PosBluetoothManager.packTlv("9F08", appVersion) + PosBluetoothManager.packTlv("9F09", termAppVersion) + PosBluetoothManager.packTlv("5F34", panSeq) + "9F1E083132333435363738";
                            } else if (transType == 3) {
                                String aip = buildTlvMap.get("82") == null ? "" : (String) buildTlvMap.get("82");
                                String dfName = buildTlvMap.get("84") == null ? "" : (String) buildTlvMap.get("84");
                                String tvr = buildTlvMap.get("95") == null ? "" : (String) buildTlvMap.get("95");
                                String txDate = buildTlvMap.get("9A") == null ? "" : (String) buildTlvMap.get("9A");
                                String txType = buildTlvMap.get("9C") == null ? "" : (String) buildTlvMap.get("9C");
                                String currency = buildTlvMap.get("5F2A") == null ? "" : (String) buildTlvMap.get("5F2A");
                                String authAmount = buildTlvMap.get("9F02") == null ? "" : (String) buildTlvMap.get("9F02");
                                String icOtherAmount = buildTlvMap.get("9F03") == null ? "" : (String) buildTlvMap.get("9F03");
                                String iad = buildTlvMap.get("9F10") == null ? "" : (String) buildTlvMap.get("9F10");
                                String countryCode = buildTlvMap.get("9F1A") == null ? "" : (String) buildTlvMap.get("9F1A");
                                String cryptogram = buildTlvMap.get("9F26") == null ? "" : (String) buildTlvMap.get("9F26");
                                String cid = buildTlvMap.get("9F27") == null ? "" : (String) buildTlvMap.get("9F27");
                                String terminalCaps = buildTlvMap.get("9F33") == null ? "" : (String) buildTlvMap.get("9F33");
                                String cvmResult = buildTlvMap.get("9F34") == null ? "" : (String) buildTlvMap.get("9F34");
                                String atc = buildTlvMap.get("9F36") == null ? "" : (String) buildTlvMap.get("9F36");
                                String unpredictable = buildTlvMap.get("9F37") == null ? "" : (String) buildTlvMap.get("9F37");
                                String terminalType = buildTlvMap.get("9F35") == null ? "" : (String) buildTlvMap.get("9F35");
                                String seqCounter = buildTlvMap.get("9F41") == null ? "" : (String) buildTlvMap.get("9F41");
                                // Same four-character expiry cut as the other branches.
                                expiryDate = buildTlvMap.get("5F24") == null ? "" : ((String) buildTlvMap.get("5F24")).substring(0, 4);
                                String aid = buildTlvMap.get("9F06") == null ? "" : (String) buildTlvMap.get("9F06");
                                String auc = buildTlvMap.get("9F07") == null ? "" : (String) buildTlvMap.get("9F07");
                                if (buildTlvMap.get("42") != null && !"".equals(buildTlvMap.get("42"))) {
                                    issuerId = (String) buildTlvMap.get("42");
                                }
                                String appVersion = buildTlvMap.get("9F08") == null ? "" : (String) buildTlvMap.get("9F08");
                                String termAppVersion = buildTlvMap.get("9F09") == null ? "" : (String) buildTlvMap.get("9F09");
                                String panSeq = buildTlvMap.get("5F34") == null ? "" : (String) buildTlvMap.get("5F34");
                                // Identical field 55 layout to types 2 and 4.
                                icData = PosBluetoothManager.packTlv("9F33", terminalCaps) + PosBluetoothManager.packTlv("95", tvr) + PosBluetoothManager.packTlv("9F1A", countryCode) + PosBluetoothManager.packTlv("9A", txDate) + PosBluetoothManager.packTlv("9F37", unpredictable) + PosBluetoothManager.packTlv("82", aip) + PosBluetoothManager.packTlv("9F36", atc) + PosBluetoothManager.packTlv("9F26", cryptogram) + PosBluetoothManager.packTlv("9F10", iad) + PosBluetoothManager.packTlv("9C", txType) + PosBluetoothManager.packTlv("9F02", authAmount) + PosBluetoothManager.packTlv("5F2A", currency) + PosBluetoothManager.packTlv("9F03", icOtherAmount) + PosBluetoothManager.packTlv("9F34", cvmResult) + PosBluetoothManager.packTlv("9F27", cid) + PosBluetoothManager.packTlv("84", dfName) + PosBluetoothManager.packTlv("9F35", terminalType) + PosBluetoothManager.packTlv("9F41", seqCounter) + PosBluetoothManager.packTlv("9F06", aid) + PosBluetoothManager.packTlv("9F07", auc) + PosBluetoothManager.packTlv("42", issuerId) + PosBluetoothManager.packTlv("9F08", appVersion) + PosBluetoothManager.packTlv("9F09", termAppVersion) + PosBluetoothManager.packTlv("5F34", panSeq) + "9F1E083132333435363738";
                            } else {
                                // For any other type, field 55 and 5F24 are stored as empty
                                // strings, replacing whatever 5F24 the card returned.
                                expiryDate = defaultExpiry;
                            }
                            result = hashMap;
                            // Replaces the card map's own 55 and 5F24 before merging. Merging into
                            // hashMap keeps the "0000" → "0000" entry next to the card tags unless
                            // the card map has a key of the same name.
                            buildTlvMap.put("55", icData);
                            buildTlvMap.put("5F24", expiryDate);
                            result.putAll(buildTlvMap);
                        } else if (buildTlvMap != null && buildTlvMap.containsKey("DF75")) {
                            // Here the card map itself is returned, so the result has no "0000"
                            // entry even though the reply status was success.
                            result = buildTlvMap;
                        } else {
                            result = hashMap;
                            // No usable card tags, so "0001" overwrites the earlier "0000".
                            result.put("0000", "0001");
                        }
                    } else {
                        result = hashMap;
                        // An empty or null inner value is treated as a failed read.
                        result.put("0000", "0001");
                    }
                }
            } else if (statusHigh == (byte) 48 && statusLow == (byte) 55) {
                // Status "07" (bytes 48, 55) gives "0002", the same code as the bare two-byte
                // '0','7' reply.
                result = hashMap;
                result.put("0000", "0002");
            } else if ((statusHigh == (byte) 48 && statusLow == (byte) 50) || (statusHigh == (byte) 48 && statusLow == (byte) 54)) {
                // Statuses "02" and "06" share code "0003".
                result = hashMap;
                result.put("0000", "0003");
            } else {
                result = hashMap;
                // Any other two-digit status counts as a generic failure.
                result.put("0000", "0001");
            }
        } else {
            result = hashMap;
            // A non-null reply of five bytes or fewer (other than the two-byte case) has no status
            // bytes to read and counts as a failure.
            result.put("0000", "0001");
        }
        // Stored before the message is sent because sendEmptyMessage carries no payload; the
        // handler for 1026 must read the result from controller.response.
        swipeController.response = result;
        // Sent on every path, success or failure, once the response has been stored.
        this.holder.controller.handler.sendEmptyMessage(1026);
    }
}
