package garteto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class PbocStandTransTask implements Runnable {
    public final SwipeMessageHandler messageHandler;

    public PbocStandTransTask(SwipeMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public final void run() {
        ProtocolUtils.logDebug("CAFSwipeController", DebugLog.builder("dealPBOCStandTrans before...").append(this.messageHandler.controller.transType).toString());
        SwipeController controller = this.messageHandler.controller;
        PosBluetoothManager blueManager = controller.blueManager;
        int tradeType = this.messageHandler.controller.transType;
        String amount = this.messageHandler.controller.amount;
        final int state = this.messageHandler.controller.state;
        ProtocolUtils.logDebug("BlueManager", "dealPBOCStandTrans...tradeType::" + tradeType + "::money::" + amount + "\tTransTypeCase:" + state);
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String tradeAmount = "";
        String tradeTypeCode = "";
        String tagList = "";
        String date = PosBluetoothManager.dateFormat.format(new Date());
        String time = PosBluetoothManager.timeFormat.format(new Date());
        String otherAmount = "000000000000";
        String flagDf7c = "01";
        String flagDf70 = "00";
        String flagDf71 = "06";
        String flagDf72 = "01";
        String flagDf73 = "00";
        if (state == 1) {
            if (tradeType == 4) {
                tradeAmount = "000000000000";
                tradeTypeCode = "31";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            } else if (tradeType == 2) {
                tradeAmount = ProtocolUtils.formatAmount(amount);
                tradeTypeCode = "01";
                ProtocolUtils.logDebug("BlueManager", "dealPBOCStandTrans...v2::" + tradeAmount);
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            } else if (tradeType == 3) {
                tradeAmount = ProtocolUtils.formatAmount(amount);
                tradeTypeCode = "20";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            }
        } else {
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            if (tradeType != 0 && tradeType != 1 && tradeType != 9 && tradeType != 20) {
                if (tradeType == 30 || tradeType == 31) {
                    tradeType = 4;
                    tradeTypeCode = "31";
                    tradeAmount = "000000000000";
                }
            } else {
                tradeType = 2;
                tradeTypeCode = "01";
                tradeAmount = ProtocolUtils.formatAmount(amount);
            }
        }
        String dateTlv = !(date == null || "".equals(date)) ? PosBluetoothManager.encodeTlv("9A", date) : "";
        String timeTlv = !(time == null || "".equals(time)) ? PosBluetoothManager.encodeTlv("9F21", time) : "";
        String amountTlv = !(tradeAmount == null || "".equals(tradeAmount)) ? PosBluetoothManager.encodeTlv("9F02", tradeAmount) : "";
        String otherAmountTlv = PosBluetoothManager.encodeTlv("9F03", otherAmount);
        String tradeTypeTlv = "".equals(tradeTypeCode) ? "" : PosBluetoothManager.encodeTlv("9C", tradeTypeCode);
        String df7cTlv = PosBluetoothManager.encodeTlv("DF7C", flagDf7c);
        String df70Tlv = PosBluetoothManager.encodeTlv("DF70", flagDf70);
        String df71Tlv = PosBluetoothManager.encodeTlv("DF71", flagDf71);
        String df72Tlv = PosBluetoothManager.encodeTlv("DF72", flagDf72);
        String df73Tlv = PosBluetoothManager.encodeTlv("DF73", flagDf73);
        String tagListTlv = "".equals(tagList) ? "" : PosBluetoothManager.encodeTlv("DF35", tagList);
        String tlvStr = dateTlv + timeTlv + amountTlv + otherAmountTlv + tradeTypeTlv + df7cTlv + df70Tlv + df71Tlv + df72Tlv + df73Tlv + tagListTlv;
        ProtocolUtils.logDebug("BlueManager", "tlvStr::" + tlvStr);
        byte[] payload = ProtocolUtils.hexToBytes(PosBluetoothManager.encodeTlv("01", tlvStr));
        blueManager.lastCommand = PackageOrderBuilder.buildPackage('\u001c', '\u0005', blueManager.sequence, payload);
        byte[] receiveBytes = blueManager.transceive(blueManager.lastCommand, 0);
        DebugLog.logBytes(receiveBytes, DebugLog.builder("receiveRes::"), "BlueManager");
        Map<String, String> result;
        if (receiveBytes == null) {
            result = hashMap;
            result.put("0000", "0001");
        } else if (receiveBytes.length == 2 && receiveBytes[0] == 48 && receiveBytes[1] == 55) {
            result = hashMap;
            result.put("0000", "0002");
        } else if (receiveBytes.length > 5) {
            byte statusHigh = receiveBytes[4];
            byte statusLow = receiveBytes[5];
            if (statusHigh == 48 && statusLow == 48) {
                hashMap.put("0000", "0000");
                byte[] data = new byte[receiveBytes.length - 6];
                System.arraycopy(receiveBytes, 6, data, 0, data.length);
                ArrayList<ApduResponse> tlvList = ProtocolUtils.parseTlvList(data);
                if (tlvList == null) {
                    result = hashMap;
                    result.put("0000", "0001");
                } else {
                    String value = tlvList.get(0).value;
                    if (value == null || "".equals(value)) {
                        result = hashMap;
                        result.put("0000", "0001");
                    } else {
                        Map<String, String> tlvMap = ProtocolUtils.buildTlvMap(ProtocolUtils.parseTlvList(ProtocolUtils.hexToBytes(value)));
                        if (tlvMap != null && tlvMap.size() > 1) {
                            String track2 = tlvMap.get("57") == null ? "" : tlvMap.get("57");
                            tlvMap.put("57", track2);
                            String defaultExpiry = "";
                            String icData = "";
                            String issuerId = tlvMap.get("5A") == null ? "" : tlvMap.get("5A").substring(0, 6);
                            String expiryDate;
                            if (tradeType != 2) {
                                if (tradeType == 3) {
                                    String aip = tlvMap.get("82") == null ? "" : tlvMap.get("82");
                                    String dfName = tlvMap.get("84") == null ? "" : tlvMap.get("84");
                                    String tvr = tlvMap.get("95") == null ? "" : tlvMap.get("95");
                                    String txDate = tlvMap.get("9A") == null ? "" : tlvMap.get("9A");
                                    String txType = tlvMap.get("9C") == null ? "" : tlvMap.get("9C");
                                    String currency = tlvMap.get("5F2A") == null ? "" : tlvMap.get("5F2A");
                                    String authAmount = tlvMap.get("9F02") == null ? "" : tlvMap.get("9F02");
                                    String icOtherAmount = tlvMap.get("9F03") == null ? "" : tlvMap.get("9F03");
                                    String iad = tlvMap.get("9F10") == null ? "" : tlvMap.get("9F10");
                                    String countryCode = tlvMap.get("9F1A") == null ? "" : tlvMap.get("9F1A");
                                    String cryptogram = tlvMap.get("9F26") == null ? "" : tlvMap.get("9F26");
                                    String cid = tlvMap.get("9F27") == null ? "" : tlvMap.get("9F27");
                                    String terminalCaps = tlvMap.get("9F33") == null ? "" : tlvMap.get("9F33");
                                    String cvmResult = tlvMap.get("9F34") == null ? "" : tlvMap.get("9F34");
                                    String atc = tlvMap.get("9F36") == null ? "" : tlvMap.get("9F36");
                                    String unpredictable = tlvMap.get("9F37") == null ? "" : tlvMap.get("9F37");
                                    String terminalType = tlvMap.get("9F35") == null ? "" : tlvMap.get("9F35");
                                    String seqCounter = tlvMap.get("9F41") == null ? "" : tlvMap.get("9F41");
                                    expiryDate = tlvMap.get("5F24") == null ? "" : tlvMap.get("5F24").substring(0, 4);
                                    String aid = tlvMap.get("9F06") == null ? "" : tlvMap.get("9F06");
                                    String auc = tlvMap.get("9F07") == null ? "" : tlvMap.get("9F07");
                                    if (tlvMap.get("42") != null && !"".equals(tlvMap.get("42"))) {
                                        issuerId = tlvMap.get("42");
                                    }
                                    String appVersion = tlvMap.get("9F08") == null ? "" : tlvMap.get("9F08");
                                    String termAppVersion = tlvMap.get("9F09") == null ? "" : tlvMap.get("9F09");
                                    String panSeq = tlvMap.get("5F34") == null ? "" : tlvMap.get("5F34");
                                    icData = PosBluetoothManager.packTlv("9F33", terminalCaps) + PosBluetoothManager.packTlv("95", tvr) + PosBluetoothManager.packTlv("9F1A", countryCode) + PosBluetoothManager.packTlv("9A", txDate) + PosBluetoothManager.packTlv("9F37", unpredictable) + PosBluetoothManager.packTlv("82", aip) + PosBluetoothManager.packTlv("9F36", atc) + PosBluetoothManager.packTlv("9F26", cryptogram) + PosBluetoothManager.packTlv("9F10", iad) + PosBluetoothManager.packTlv("9C", txType) + PosBluetoothManager.packTlv("9F02", authAmount) + PosBluetoothManager.packTlv("5F2A", currency) + PosBluetoothManager.packTlv("9F03", icOtherAmount) + PosBluetoothManager.packTlv("9F34", cvmResult) + PosBluetoothManager.packTlv("9F27", cid) + PosBluetoothManager.packTlv("84", dfName) + PosBluetoothManager.packTlv("9F35", terminalType) + PosBluetoothManager.packTlv("9F41", seqCounter) + PosBluetoothManager.packTlv("9F06", aid) + PosBluetoothManager.packTlv("9F07", auc) + PosBluetoothManager.packTlv("42", issuerId) + PosBluetoothManager.packTlv("9F08", appVersion) + PosBluetoothManager.packTlv("9F09", termAppVersion) + PosBluetoothManager.packTlv("5F34", panSeq) + "9F1E083132333435363738";
                                } else if (tradeType == 4) {
                                    String aip = tlvMap.get("82") == null ? "" : tlvMap.get("82");
                                    String dfName = tlvMap.get("84") == null ? "" : tlvMap.get("84");
                                    String tvr = tlvMap.get("95") == null ? "" : tlvMap.get("95");
                                    String txDate = tlvMap.get("9A") == null ? "" : tlvMap.get("9A");
                                    String txType = tlvMap.get("9C") == null ? "" : tlvMap.get("9C");
                                    String currency = tlvMap.get("5F2A") == null ? "" : tlvMap.get("5F2A");
                                    String authAmount = tlvMap.get("9F02") == null ? "" : tlvMap.get("9F02");
                                    String icOtherAmount = tlvMap.get("9F03") == null ? "" : tlvMap.get("9F03");
                                    String iad = tlvMap.get("9F10") == null ? "" : tlvMap.get("9F10");
                                    String countryCode = tlvMap.get("9F1A") == null ? "" : tlvMap.get("9F1A");
                                    String cryptogram = tlvMap.get("9F26") == null ? "" : tlvMap.get("9F26");
                                    String cid = tlvMap.get("9F27") == null ? "" : tlvMap.get("9F27");
                                    String terminalCaps = tlvMap.get("9F33") == null ? "" : tlvMap.get("9F33");
                                    String cvmResult = tlvMap.get("9F34") == null ? "" : tlvMap.get("9F34");
                                    String atc = tlvMap.get("9F36") == null ? "" : tlvMap.get("9F36");
                                    String unpredictable = tlvMap.get("9F37") == null ? "" : tlvMap.get("9F37");
                                    String terminalType = tlvMap.get("9F35") == null ? "" : tlvMap.get("9F35");
                                    String seqCounter = tlvMap.get("9F41") == null ? "" : tlvMap.get("9F41");
                                    String aid = tlvMap.get("9F06") == null ? "" : tlvMap.get("9F06");
                                    String auc = tlvMap.get("9F07") == null ? "" : tlvMap.get("9F07");
                                    if (tlvMap.get("42") != null && !"".equals(tlvMap.get("42"))) {
                                        issuerId = tlvMap.get("42");
                                    }
                                    String appVersion = tlvMap.get("9F08") == null ? "" : tlvMap.get("9F08");
                                    String termAppVersion = tlvMap.get("9F09") == null ? "" : tlvMap.get("9F09");
                                    String panSeq = tlvMap.get("5F34") == null ? "" : tlvMap.get("5F34");
                                    expiryDate = tlvMap.get("5F24") == null ? "" : tlvMap.get("5F24").substring(0, 4);
                                    icData = PosBluetoothManager.packTlv("9F33", terminalCaps) + PosBluetoothManager.packTlv("95", tvr) + PosBluetoothManager.packTlv("9F1A", countryCode) + PosBluetoothManager.packTlv("9A", txDate) + PosBluetoothManager.packTlv("9F37", unpredictable) + PosBluetoothManager.packTlv("82", aip) + PosBluetoothManager.packTlv("9F36", atc) + PosBluetoothManager.packTlv("9F26", cryptogram) + PosBluetoothManager.packTlv("9F10", iad) + PosBluetoothManager.packTlv("9C", txType) + PosBluetoothManager.packTlv("9F02", authAmount) + PosBluetoothManager.packTlv("5F2A", currency) + PosBluetoothManager.packTlv("9F03", icOtherAmount) + PosBluetoothManager.packTlv("9F34", cvmResult) + PosBluetoothManager.packTlv("9F27", cid) + PosBluetoothManager.packTlv("84", dfName) + PosBluetoothManager.packTlv("9F35", terminalType) + PosBluetoothManager.packTlv("9F41", seqCounter) + PosBluetoothManager.packTlv("9F06", aid) + PosBluetoothManager.packTlv("9F07", auc) + PosBluetoothManager.packTlv("42", issuerId) + PosBluetoothManager.packTlv("9F08", appVersion) + PosBluetoothManager.packTlv("9F09", termAppVersion) + PosBluetoothManager.packTlv("5F34", panSeq) + "9F1E083132333435363738";
                                } else {
                                    expiryDate = defaultExpiry;
                                }
                            } else {
                                String aip = tlvMap.get("82") == null ? "" : tlvMap.get("82");
                                String dfName = tlvMap.get("84") == null ? "" : tlvMap.get("84");
                                String tvr = tlvMap.get("95") == null ? "" : tlvMap.get("95");
                                String txDate = tlvMap.get("9A") == null ? "" : tlvMap.get("9A");
                                String txType = tlvMap.get("9C") == null ? "" : tlvMap.get("9C");
                                String currency = tlvMap.get("5F2A") == null ? "" : tlvMap.get("5F2A");
                                String authAmount = tlvMap.get("9F02") == null ? "" : tlvMap.get("9F02");
                                String icOtherAmount = tlvMap.get("9F03") == null ? "" : tlvMap.get("9F03");
                                String iad = tlvMap.get("9F10") == null ? "" : tlvMap.get("9F10");
                                String countryCode = tlvMap.get("9F1A") == null ? "" : tlvMap.get("9F1A");
                                String cryptogram = tlvMap.get("9F26") == null ? "" : tlvMap.get("9F26");
                                String cid = tlvMap.get("9F27") == null ? "" : tlvMap.get("9F27");
                                String terminalCaps = tlvMap.get("9F33") == null ? "" : tlvMap.get("9F33");
                                String cvmResult = tlvMap.get("9F34") == null ? "" : tlvMap.get("9F34");
                                String atc = tlvMap.get("9F36") == null ? "" : tlvMap.get("9F36");
                                String unpredictable = tlvMap.get("9F37") == null ? "" : tlvMap.get("9F37");
                                String terminalType = tlvMap.get("9F35") == null ? "" : tlvMap.get("9F35");
                                String seqCounter = tlvMap.get("9F41") == null ? "" : tlvMap.get("9F41");
                                expiryDate = tlvMap.get("5F24") == null ? "" : tlvMap.get("5F24").substring(0, 4);
                                String aid = tlvMap.get("9F06") == null ? "" : tlvMap.get("9F06");
                                String auc = tlvMap.get("9F07") == null ? "" : tlvMap.get("9F07");
                                if (tlvMap.get("42") != null && !"".equals(tlvMap.get("42"))) {
                                    issuerId = tlvMap.get("42");
                                }
                                String appVersion = tlvMap.get("9F08") == null ? "" : tlvMap.get("9F08");
                                String termAppVersion = tlvMap.get("9F09") == null ? "" : tlvMap.get("9F09");
                                String panSeq = tlvMap.get("5F34") == null ? "" : tlvMap.get("5F34");
                                icData = PosBluetoothManager.packTlv("9F33", terminalCaps) + PosBluetoothManager.packTlv("95", tvr) + PosBluetoothManager.packTlv("9F1A", countryCode) + PosBluetoothManager.packTlv("9A", txDate) + PosBluetoothManager.packTlv("9F37", unpredictable) + PosBluetoothManager.packTlv("82", aip) + PosBluetoothManager.packTlv("9F36", atc) + PosBluetoothManager.packTlv("9F26", cryptogram) + PosBluetoothManager.packTlv("9F10", iad) + PosBluetoothManager.packTlv("9C", txType) + PosBluetoothManager.packTlv("9F02", authAmount) + PosBluetoothManager.packTlv("5F2A", currency) + PosBluetoothManager.packTlv("9F03", icOtherAmount) + PosBluetoothManager.packTlv("9F34", cvmResult) + PosBluetoothManager.packTlv("9F27", cid) + PosBluetoothManager.packTlv("84", dfName) + PosBluetoothManager.packTlv("9F35", terminalType) + PosBluetoothManager.packTlv("9F41", seqCounter) + PosBluetoothManager.packTlv("9F06", aid) + PosBluetoothManager.packTlv("9F07", auc) + PosBluetoothManager.packTlv("42", issuerId) + PosBluetoothManager.packTlv("9F08", appVersion) + PosBluetoothManager.packTlv("9F09", termAppVersion) + PosBluetoothManager.packTlv("5F34", panSeq) + "9F1E083132333435363738";
                            }
                            result = hashMap;
                            tlvMap.put("55", icData);
                            tlvMap.put("5F24", expiryDate);
                            result.putAll(tlvMap);
                        } else if (tlvMap != null && tlvMap.containsKey("DF75")) {
                            result = tlvMap;
                        } else {
                            result = hashMap;
                            result.put("0000", "0001");
                        }
                    }
                }
            } else if (statusHigh == 48 && statusLow == 55) {
                result = hashMap;
                result.put("0000", "0002");
            } else if (statusHigh == 48 && statusLow == 50 || statusHigh == 48 && statusLow == 54) {
                result = hashMap;
                result.put("0000", "0003");
            } else {
                result = hashMap;
                result.put("0000", "0001");
            }
        } else {
            result = hashMap;
            result.put("0000", "0001");
        }
        controller.response = result;
        this.messageHandler.controller.handler.sendEmptyMessage(1026);
    }
}
