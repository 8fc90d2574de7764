package garteto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class PbocStandTransTask implements Runnable {
    public final SwipeMessageHandler context;

    public PbocStandTransTask(SwipeMessageHandler this$0) {
        this.context = this$0;
    }

    @Override
    public final void run() {
        ProtocolUtils.logDebug("CAFSwipeController", DebugLog.builder("dealPBOCStandTrans before...").append(this.context.controller.transType).toString());
        SwipeController controller = this.context.controller;
        PosBluetoothManager blueManager = controller.blueManager;
        int tradeType = this.context.controller.transType;
        String str = this.context.controller.amount;
        final int i = this.context.controller.state;
        ProtocolUtils.logDebug("BlueManager", "dealPBOCStandTrans...tradeType::" + tradeType + "::money::" + str + "\tTransTypeCase:" + i);
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String str2 = "";
        String str3 = "";
        String str4 = "";
        String str5 = PosBluetoothManager.dateFormat.format(new Date());
        String str6 = PosBluetoothManager.timeFormat.format(new Date());
        String str7 = "000000000000";
        String str8 = "01";
        String str9 = "00";
        String str10 = "06";
        String str11 = "01";
        String str12 = "00";
        if (i == 1) {
            if (tradeType == 4) {
                str2 = "000000000000";
                str3 = "31";
                str4 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            } else if (tradeType == 2) {
                str2 = ProtocolUtils.formatAmount(str);
                str3 = "01";
                ProtocolUtils.logDebug("BlueManager", "dealPBOCStandTrans...v2::" + str2);
                str4 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            } else if (tradeType == 3) {
                str2 = ProtocolUtils.formatAmount(str);
                str3 = "20";
                str4 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            }
        } else {
            str4 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B";
            if (tradeType != 0 && tradeType != 1 && tradeType != 9 && tradeType != 20) {
                if (tradeType == 30 || tradeType == 31) {
                    tradeType = 4;
                    str3 = "31";
                    str2 = "000000000000";
                }
            } else {
                tradeType = 2;
                str3 = "01";
                str2 = ProtocolUtils.formatAmount(str);
            }
        }
        String str13 = !(str5 == null || "".equals(str5)) ? PosBluetoothManager.encodeTlv("9A", str5) : "";
        String str14 = !(str6 == null || "".equals(str6)) ? PosBluetoothManager.encodeTlv("9F21", str6) : "";
        String str15 = !(str2 == null || "".equals(str2)) ? PosBluetoothManager.encodeTlv("9F02", str2) : "";
        String str16 = PosBluetoothManager.encodeTlv("9F03", str7);
        String str17 = "".equals(str3) ? "" : PosBluetoothManager.encodeTlv("9C", str3);
        String str18 = PosBluetoothManager.encodeTlv("DF7C", str8);
        String str19 = PosBluetoothManager.encodeTlv("DF70", str9);
        String str20 = PosBluetoothManager.encodeTlv("DF71", str10);
        String str21 = PosBluetoothManager.encodeTlv("DF72", str11);
        String str22 = PosBluetoothManager.encodeTlv("DF73", str12);
        String str23 = "";
        String str24 = "".equals(str4) ? "" : PosBluetoothManager.encodeTlv("DF35", str4);
        String tlvStr = str13 + str14 + str15 + str16 + str17 + str18 + str19 + str20 + str21 + str22 + str23 + str24;
        ProtocolUtils.logDebug("BlueManager", "tlvStr::" + tlvStr);
        byte[] bArr = ProtocolUtils.hexToBytes(PosBluetoothManager.encodeTlv("01", tlvStr));
        blueManager.lastCommand = PackageOrderBuilder.buildPackage('\u001c', '\u0005', blueManager.sequence, bArr);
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
            byte b = receiveBytes[4];
            byte b2 = receiveBytes[5];
            if (b == 48 && b2 == 48) {
                hashMap.put("0000", "0000");
                byte[] bArr2 = new byte[receiveBytes.length - 6];
                System.arraycopy(receiveBytes, 6, bArr2, 0, bArr2.length);
                ArrayList<ApduResponse> parseTlvList = ProtocolUtils.parseTlvList(bArr2);
                if (parseTlvList == null) {
                    result = hashMap;
                    result.put("0000", "0001");
                } else {
                    String str25 = (parseTlvList.get(0)).value;
                    if (str25 == null || "".equals(str25)) {
                        result = hashMap;
                        result.put("0000", "0001");
                    } else {
                        Map<String, String> stringStringMap = ProtocolUtils.buildTlvMap(ProtocolUtils.parseTlvList(ProtocolUtils.hexToBytes(str25)));
                        if (stringStringMap != null && stringStringMap.size() > 1) {
                            String str53 = stringStringMap.get("57") == null ? "" : stringStringMap.get("57");
                            stringStringMap.put("57", str53);
                            String str26 = "";
                            String str27 = "";
                            String str49 = stringStringMap.get("5A") == null ? "" : stringStringMap.get("5A").substring(0, 6);
                            String str48;
                            if (tradeType != 2) {
                                if (tradeType == 3) {
                                    String str28 = stringStringMap.get("82") == null ? "" : stringStringMap.get("82");
                                    String str29 = stringStringMap.get("84") == null ? "" : stringStringMap.get("84");
                                    String str30 = stringStringMap.get("95") == null ? "" : stringStringMap.get("95");
                                    String str31 = stringStringMap.get("9A") == null ? "" : stringStringMap.get("9A");
                                    String str32 = stringStringMap.get("9C") == null ? "" : stringStringMap.get("9C");
                                    String str33 = stringStringMap.get("5F2A") == null ? "" : stringStringMap.get("5F2A");
                                    String str34 = stringStringMap.get("9F02") == null ? "" : stringStringMap.get("9F02");
                                    String str35 = stringStringMap.get("9F03") == null ? "" : stringStringMap.get("9F03");
                                    String str36 = stringStringMap.get("9F10") == null ? "" : stringStringMap.get("9F10");
                                    String str37 = stringStringMap.get("9F1A") == null ? "" : stringStringMap.get("9F1A");
                                    String str38 = stringStringMap.get("9F26") == null ? "" : stringStringMap.get("9F26");
                                    String str39 = stringStringMap.get("9F27") == null ? "" : stringStringMap.get("9F27");
                                    String str40 = stringStringMap.get("9F33") == null ? "" : stringStringMap.get("9F33");
                                    String str41 = stringStringMap.get("9F34") == null ? "" : stringStringMap.get("9F34");
                                    String str42 = stringStringMap.get("9F36") == null ? "" : stringStringMap.get("9F36");
                                    String str43 = stringStringMap.get("9F37") == null ? "" : stringStringMap.get("9F37");
                                    String str44 = stringStringMap.get("9F35") == null ? "" : stringStringMap.get("9F35");
                                    String str45 = stringStringMap.get("9F41") == null ? "" : stringStringMap.get("9F41");
                                    str48 = stringStringMap.get("5F24") == null ? "" : stringStringMap.get("5F24").substring(0, 4);
                                    String str46 = stringStringMap.get("9F06") == null ? "" : stringStringMap.get("9F06");
                                    String str47 = stringStringMap.get("9F07") == null ? "" : stringStringMap.get("9F07");
                                    if (stringStringMap.get("42") != null && !"".equals(stringStringMap.get("42"))) {
                                        str49 = stringStringMap.get("42");
                                    }
                                    String str50 = stringStringMap.get("9F08") == null ? "" : stringStringMap.get("9F08");
                                    String str51 = stringStringMap.get("9F09") == null ? "" : stringStringMap.get("9F09");
                                    String str52 = stringStringMap.get("5F34") == null ? "" : stringStringMap.get("5F34");
                                    str27 = PosBluetoothManager.packTlv("9F33", str40) + PosBluetoothManager.packTlv("95", str30) + PosBluetoothManager.packTlv("9F1A", str37) + PosBluetoothManager.packTlv("9A", str31) + PosBluetoothManager.packTlv("9F37", str43) + PosBluetoothManager.packTlv("82", str28) + PosBluetoothManager.packTlv("9F36", str42) + PosBluetoothManager.packTlv("9F26", str38) + PosBluetoothManager.packTlv("9F10", str36) + PosBluetoothManager.packTlv("9C", str32) + PosBluetoothManager.packTlv("9F02", str34) + PosBluetoothManager.packTlv("5F2A", str33) + PosBluetoothManager.packTlv("9F03", str35) + PosBluetoothManager.packTlv("9F34", str41) + PosBluetoothManager.packTlv("9F27", str39) + PosBluetoothManager.packTlv("84", str29) + PosBluetoothManager.packTlv("9F35", str44) + PosBluetoothManager.packTlv("9F41", str45) + PosBluetoothManager.packTlv("9F06", str46) + PosBluetoothManager.packTlv("9F07", str47) + PosBluetoothManager.packTlv("42", str49) + PosBluetoothManager.packTlv("9F08", str50) + PosBluetoothManager.packTlv("9F09", str51) + PosBluetoothManager.packTlv("5F34", str52) + "9F1E083132333435363738";
                                } else if (tradeType == 4) {
                                    String str28 = stringStringMap.get("82") == null ? "" : stringStringMap.get("82");
                                    String str29 = stringStringMap.get("84") == null ? "" : stringStringMap.get("84");
                                    String str30 = stringStringMap.get("95") == null ? "" : stringStringMap.get("95");
                                    String str31 = stringStringMap.get("9A") == null ? "" : stringStringMap.get("9A");
                                    String str32 = stringStringMap.get("9C") == null ? "" : stringStringMap.get("9C");
                                    String str33 = stringStringMap.get("5F2A") == null ? "" : stringStringMap.get("5F2A");
                                    String str34 = stringStringMap.get("9F02") == null ? "" : stringStringMap.get("9F02");
                                    String str35 = stringStringMap.get("9F03") == null ? "" : stringStringMap.get("9F03");
                                    String str36 = stringStringMap.get("9F10") == null ? "" : stringStringMap.get("9F10");
                                    String str37 = stringStringMap.get("9F1A") == null ? "" : stringStringMap.get("9F1A");
                                    String str38 = stringStringMap.get("9F26") == null ? "" : stringStringMap.get("9F26");
                                    String str39 = stringStringMap.get("9F27") == null ? "" : stringStringMap.get("9F27");
                                    String str40 = stringStringMap.get("9F33") == null ? "" : stringStringMap.get("9F33");
                                    String str41 = stringStringMap.get("9F34") == null ? "" : stringStringMap.get("9F34");
                                    String str42 = stringStringMap.get("9F36") == null ? "" : stringStringMap.get("9F36");
                                    String str43 = stringStringMap.get("9F37") == null ? "" : stringStringMap.get("9F37");
                                    String str44 = stringStringMap.get("9F35") == null ? "" : stringStringMap.get("9F35");
                                    String str45 = stringStringMap.get("9F41") == null ? "" : stringStringMap.get("9F41");
                                    String str46 = stringStringMap.get("9F06") == null ? "" : stringStringMap.get("9F06");
                                    String str47 = stringStringMap.get("9F07") == null ? "" : stringStringMap.get("9F07");
                                    if (stringStringMap.get("42") != null && !"".equals(stringStringMap.get("42"))) {
                                        str49 = stringStringMap.get("42");
                                    }
                                    String str50 = stringStringMap.get("9F08") == null ? "" : stringStringMap.get("9F08");
                                    String str51 = stringStringMap.get("9F09") == null ? "" : stringStringMap.get("9F09");
                                    String str52 = stringStringMap.get("5F34") == null ? "" : stringStringMap.get("5F34");
                                    str48 = stringStringMap.get("5F24") == null ? "" : stringStringMap.get("5F24").substring(0, 4);
                                    str27 = PosBluetoothManager.packTlv("9F33", str40) + PosBluetoothManager.packTlv("95", str30) + PosBluetoothManager.packTlv("9F1A", str37) + PosBluetoothManager.packTlv("9A", str31) + PosBluetoothManager.packTlv("9F37", str43) + PosBluetoothManager.packTlv("82", str28) + PosBluetoothManager.packTlv("9F36", str42) + PosBluetoothManager.packTlv("9F26", str38) + PosBluetoothManager.packTlv("9F10", str36) + PosBluetoothManager.packTlv("9C", str32) + PosBluetoothManager.packTlv("9F02", str34) + PosBluetoothManager.packTlv("5F2A", str33) + PosBluetoothManager.packTlv("9F03", str35) + PosBluetoothManager.packTlv("9F34", str41) + PosBluetoothManager.packTlv("9F27", str39) + PosBluetoothManager.packTlv("84", str29) + PosBluetoothManager.packTlv("9F35", str44) + PosBluetoothManager.packTlv("9F41", str45) + PosBluetoothManager.packTlv("9F06", str46) + PosBluetoothManager.packTlv("9F07", str47) + PosBluetoothManager.packTlv("42", str49) + PosBluetoothManager.packTlv("9F08", str50) + PosBluetoothManager.packTlv("9F09", str51) + PosBluetoothManager.packTlv("5F34", str52) + "9F1E083132333435363738";
                                } else {
                                    str48 = str26;
                                }
                            } else {
                                String str28 = stringStringMap.get("82") == null ? "" : stringStringMap.get("82");
                                String str29 = stringStringMap.get("84") == null ? "" : stringStringMap.get("84");
                                String str30 = stringStringMap.get("95") == null ? "" : stringStringMap.get("95");
                                String str31 = stringStringMap.get("9A") == null ? "" : stringStringMap.get("9A");
                                String str32 = stringStringMap.get("9C") == null ? "" : stringStringMap.get("9C");
                                String str33 = stringStringMap.get("5F2A") == null ? "" : stringStringMap.get("5F2A");
                                String str34 = stringStringMap.get("9F02") == null ? "" : stringStringMap.get("9F02");
                                String str35 = stringStringMap.get("9F03") == null ? "" : stringStringMap.get("9F03");
                                String str36 = stringStringMap.get("9F10") == null ? "" : stringStringMap.get("9F10");
                                String str37 = stringStringMap.get("9F1A") == null ? "" : stringStringMap.get("9F1A");
                                String str38 = stringStringMap.get("9F26") == null ? "" : stringStringMap.get("9F26");
                                String str39 = stringStringMap.get("9F27") == null ? "" : stringStringMap.get("9F27");
                                String str40 = stringStringMap.get("9F33") == null ? "" : stringStringMap.get("9F33");
                                String str41 = stringStringMap.get("9F34") == null ? "" : stringStringMap.get("9F34");
                                String str42 = stringStringMap.get("9F36") == null ? "" : stringStringMap.get("9F36");
                                String str43 = stringStringMap.get("9F37") == null ? "" : stringStringMap.get("9F37");
                                String str44 = stringStringMap.get("9F35") == null ? "" : stringStringMap.get("9F35");
                                String str45 = stringStringMap.get("9F41") == null ? "" : stringStringMap.get("9F41");
                                str48 = stringStringMap.get("5F24") == null ? "" : stringStringMap.get("5F24").substring(0, 4);
                                String str46 = stringStringMap.get("9F06") == null ? "" : stringStringMap.get("9F06");
                                String str47 = stringStringMap.get("9F07") == null ? "" : stringStringMap.get("9F07");
                                if (stringStringMap.get("42") != null && !"".equals(stringStringMap.get("42"))) {
                                    str49 = stringStringMap.get("42");
                                }
                                String str50 = stringStringMap.get("9F08") == null ? "" : stringStringMap.get("9F08");
                                String str51 = stringStringMap.get("9F09") == null ? "" : stringStringMap.get("9F09");
                                String str52 = stringStringMap.get("5F34") == null ? "" : stringStringMap.get("5F34");
                                str27 = PosBluetoothManager.packTlv("9F33", str40) + PosBluetoothManager.packTlv("95", str30) + PosBluetoothManager.packTlv("9F1A", str37) + PosBluetoothManager.packTlv("9A", str31) + PosBluetoothManager.packTlv("9F37", str43) + PosBluetoothManager.packTlv("82", str28) + PosBluetoothManager.packTlv("9F36", str42) + PosBluetoothManager.packTlv("9F26", str38) + PosBluetoothManager.packTlv("9F10", str36) + PosBluetoothManager.packTlv("9C", str32) + PosBluetoothManager.packTlv("9F02", str34) + PosBluetoothManager.packTlv("5F2A", str33) + PosBluetoothManager.packTlv("9F03", str35) + PosBluetoothManager.packTlv("9F34", str41) + PosBluetoothManager.packTlv("9F27", str39) + PosBluetoothManager.packTlv("84", str29) + PosBluetoothManager.packTlv("9F35", str44) + PosBluetoothManager.packTlv("9F41", str45) + PosBluetoothManager.packTlv("9F06", str46) + PosBluetoothManager.packTlv("9F07", str47) + PosBluetoothManager.packTlv("42", str49) + PosBluetoothManager.packTlv("9F08", str50) + PosBluetoothManager.packTlv("9F09", str51) + PosBluetoothManager.packTlv("5F34", str52) + "9F1E083132333435363738";
                            }
                            result = hashMap;
                            stringStringMap.put("55", str27);
                            stringStringMap.put("5F24", str48);
                            result.putAll(stringStringMap);
                        } else if (stringStringMap != null && stringStringMap.containsKey("DF75")) {
                            result = stringStringMap;
                        } else {
                            result = hashMap;
                            result.put("0000", "0001");
                        }
                    }
                }
            } else if (b == 48 && b2 == 55) {
                result = hashMap;
                result.put("0000", "0002");
            } else if (b == 48 && b2 == 50 || b == 48 && b2 == 54) {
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
        this.context.controller.handler.sendEmptyMessage(1026);
    }
}
