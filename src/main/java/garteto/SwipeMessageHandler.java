/*
 * Reacts to integer message codes posted to this Android Handler, one at a time on its Looper
 * thread. Some codes start a worker Runnable on a new Thread. CardNumberReader, for instance,
 * stores a map in controller.response and then posts 1022, and the result cases read that map,
 * branch on its "0000" status string and its TLV keys, and call the matching controller.callback
 * method. The controller holds all shared state: busy marks a running card worker, response
 * carries worker output, and cardType, cardNumber, deviceMap, ready and sessionId keep outcomes.
 * For a card, case 1014 picks the type and queues 1021, 1025 or 1069.
 */
package garteto;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

// Dispatches the controller's state messages and parses the device responses for the callback.
public final class SwipeMessageHandler extends Handler
{
    /**
     * Shared with the worker tasks, which write controller.response from their own threads; every
     * case here reads it on the handler's thread.
     */
    public final SwipeController controller;
    
    public SwipeMessageHandler(final SwipeController controller) {
        this.controller = controller;
    }
    
    /**
     * Most result cases clear busy first, and the card read cases 1021, 1025 and 1069 set it.
     * Status "0002" ends with no callback in every case that tests it.
     */
    public final void handleMessage(final Message message) {
        switch (message.what) {
            default: {
                break;
            }
            // Card-type result: a null response or status "0001" gives onError(1001), "0006" gives
            // onCancel and "0007" gives onAborted. On "0000" the "01" entry picks the card type
            // and the follow-up read.
            case 1014: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                ProtocolUtils.logDebug("CAFSwipeController", "dealOpenDevice...");
                if (response == null) {
                    ProtocolUtils.logDebug("CAFSwipeController", "dealOpenDevice...tMap is null");
                    controller.callback.onError(1001);
                    return;
                }
                final String status = response.get("0000");
                if ("0001".equals(status)) {
                    controller.callback.onError(1001);
                    return;
                }
                if ("0002".equals(status)) {
                    return;
                }
                if ("0006".equals(status)) {
                    controller.callback.onCancel();
                    return;
                }
                if ("0007".equals(status)) {
                    controller.callback.onAborted();
                    return;
                }
                // A "0000" status with no "01" entry, or any status not tested above, ends with no
                // callback.
                if ("0000".equals(status)) {
                    final String cardTypeCode = response.get("01");
                    if (cardTypeCode != null) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric entry.
                        // Leading zeros are accepted, so "02" parses to 2.
                        final int parsedType = Integer.parseInt(cardTypeCode);
                        if (parsedType == 2) {
                            controller.cardType = CardType.IC_CARD;
                            // busy was cleared at the top of this case, so the follow-up read is
                            // posted here. sendEmptyMessage only queues it, so it runs after this
                            // handleMessage returns.
                            if (!controller.busy) {
                                controller.handler.sendEmptyMessage(1025);
                            }
                        }
                        else if (parsedType == 1) {
                            controller.cardType = CardType.MAGNETIC_CARD;
                            if (!controller.busy) {
                                controller.handler.sendEmptyMessage(1021);
                            }
                        }
                        else if (parsedType == 3) {
                            controller.cardType = CardType.RF_CARD;
                            if (!controller.busy) {
                                controller.handler.sendEmptyMessage(1069);
                            }
                        }
                        else {
                            controller.callback.onError(1001);
                            return;
                        }
                        ProtocolUtils.logDebug("CAFSwipeController", "Key KSN number:".concat(String.valueOf(response.get("02"))));
                        // Because the read message is only queued, onCardTypeDetected reaches the
                        // callback before the card read starts. An unknown type returned earlier
                        // and never gets here.
                        controller.callback.onCardTypeDetected(controller.cardType);
                    }
                }
                break;
            }
            case 1021: {
                this.controller.busy = true;
                // CardNumberReader runs off this thread because transceive blocks. It fills
                // controller.response and sends 1022 to controller.handler.
                new Thread(new CardNumberReader(this)).start();
                break;
            }
            // Turns the CardNumberReader result into a CARDNUMBER, EXPIRED, TRACK2 and TRACK3 map.
            // A device status "06" becomes "0003" and then onError(2005). A device status "09"
            // becomes "0005" and then onReadCardFailed.
            case 1022: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                final Map<String, String> cardInfo = new HashMap<String, String>();
                ProtocolUtils.logDebug("CAFSwipeController", "getTrackInfoTLV...");
                // No null check is made here; CardNumberReader always stores a map before it posts
                // 1022.
                final String status = response.get("0000");
                Map<String, String> trackInfo;
                if ("0001".equals(status)) {
                    controller.callback.onError(1001);
                    trackInfo = null;
                }
                else if ("0002".equals(status)) {
                    trackInfo = null;
                }
                else if ("0003".equals(status)) {
                    controller.callback.onError(2005);
                    trackInfo = null;
                }
                else if ("0005".equals(status)) {
                    controller.callback.onReadCardFailed();
                    trackInfo = null;
                }
                else {
                    // Success needs "01" equal to "00" and both "05" and "06" present; a missing
                    // one gives onError(1002).
                    final String readResult = response.get("01");
                    if (readResult != null && "00".equals(readResult)) {
                        final String rawCardNumber = response.get("05");
                        if (rawCardNumber != null) {
                            // Every F is removed, not only trailing ones; for example
                            // "123456789012F" becomes "123456789012".
                            controller.cardNumber = rawCardNumber.replaceAll("F", "");
                            cardInfo.put("CARDNUMBER", controller.cardNumber);
                            final String expired = response.get("06");
                            if (expired != null) {
                                cardInfo.put("EXPIRED", expired);
                                final String flag = response.get("08");
                                // Flag "08" must be present, non-empty and neither "00" nor "FF".
                                // Otherwise the result is onError(2002) and no card map.
                                if (flag != null && flag.length() != 0 && !"00".equals(flag) && !"FF".equals(flag)) {
                                    final String track2 = response.get("0A");
                                    // TRACK2 and TRACK3 are optional. Their lengths are string
                                    // lengths, so a 37-character track2 gives TRACK2LENGTH "37".
                                    if (track2 != null && track2.length() > 0) {
                                        cardInfo.put("TRACK2", track2);
                                        cardInfo.put("TRACK2LENGTH", String.valueOf(track2.length()));
                                    }
                                    final String track3 = response.get("0B");
                                    if (track3 != null) {
                                        cardInfo.put("TRACK3", track3);
                                        cardInfo.put("TRACK3LENGTH", String.valueOf(track3.length()));
                                    }
                                    trackInfo = cardInfo;
                                    // NEEDPIN is "01" on every successful read through this case.
                                    trackInfo.put("NEEDPIN", "01");
                                }
                                else {
                                    controller.callback.onError(2002);
                                    trackInfo = null;
                                }
                            }
                            else {
                                controller.callback.onError(1002);
                                trackInfo = null;
                            }
                        }
                        else {
                            controller.callback.onError(1002);
                            trackInfo = null;
                        }
                    }
                    else {
                        controller.callback.onError(1002);
                        trackInfo = null;
                    }
                }
                // deviceMap is overwritten even on failure, so a failed read leaves it null and
                // onCardNumber is skipped.
                controller.deviceMap = trackInfo;
                if (this.controller.deviceMap != null) {
                    this.controller.callback.onCardNumber(this.controller.deviceMap);
                }
                break;
            }
            case 1025: {
                this.controller.busy = true;
                // The IC card path gets its own thread with busy set, like the magnetic reader.
                new Thread(new PbocStandTransTask(this)).start();
                break;
            }
            case 1026: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                // A null map from dealPbocTransTlv means this case makes no onCardNumber call.
                this.controller.deviceMap = controller.dealPbocTransTlv(controller.response);
                if (this.controller.deviceMap != null) {
                    // ICCARDFLAG "01" marks maps from this path; the read in case 1022 never sets
                    // it.
                    this.controller.deviceMap.put("ICCARDFLAG", "01");
                    this.controller.callback.onCardNumber(this.controller.deviceMap);
                    break;
                }
                break;
            }
            // Statuses: "0001" gives onError(1001), "0002" gives nothing and "0003" gives
            // onError(2006). Any other status goes on to the DF75 and DF76 checks.
            case 1028: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                ProtocolUtils.logDebug("CAFSwipeController", "dealPBOCTransTwoTLV...");
                final String status = response.get("0000");
                if ("0001".equals(status)) {
                    controller.callback.onError(1001);
                    return;
                }
                if ("0002".equals(status)) {
                    return;
                }
                if ("0003".equals(status)) {
                    controller.callback.onError(2006);
                    return;
                }
                // transResult is null when "02" is absent, and it is passed to onTransResult
                // unchanged.
                final String transResult = response.get("02");
                // DF75 values "00", "01" and "02" all report onTransResult with the same value.
                // "05" gives onError(1005) and any other non-null value gives onError(1006). A key
                // mapped to null gives no callback, and an absent key gives onError(2008).
                if (response.containsKey("DF75")) {
                    final String df75 = response.get("DF75");
                    if (df75 != null) {
                        if (df75.equals("01")) {
                            controller.callback.onTransResult(transResult);
                        }
                        else if (df75.equals("02")) {
                            controller.callback.onTransResult(transResult);
                        }
                        else if (df75.equals("00")) {
                            controller.callback.onTransResult(transResult);
                        }
                        else if (df75.equals("05")) {
                            controller.callback.onError(1005);
                        }
                        else {
                            controller.callback.onError(1006);
                        }
                    }
                }
                else {
                    controller.callback.onError(2008);
                }
                // DF76 is checked on its own. One message can yield onTransResult followed by
                // onError(1009), or onError(2008) twice when both keys are absent.
                if (response.containsKey("DF76")) {
                    final String df76 = response.get("DF76");
                    if (df76 != null && df76.equals("01")) {
                        controller.callback.onError(1009);
                        return;
                    }
                }
                else {
                    controller.callback.onError(2008);
                }
                break;
            }
            // PIN result: after the status checks, the "01" entry is passed to onPinBlock as
            // PINBLOCK in a new map, and its absence gives onError(1001).
            case 1032: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                ProtocolUtils.logDebug("CAFSwipeController", "dealPinBlock...");
                if (response == null) {
                    controller.callback.onError(1001);
                    return;
                }
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                final String status = response.get("0000");
                if ("0001".equals(status)) {
                    controller.callback.onError(1001);
                    return;
                }
                if ("0002".equals(status)) {
                    return;
                }
                if ("0006".equals(status)) {
                    controller.callback.onCancel();
                    return;
                }
                if ("0007".equals(status)) {
                    controller.callback.onAborted();
                    return;
                }
                final String pinBlock = response.get("01");
                if (pinBlock == null) {
                    controller.callback.onError(1001);
                    return;
                }
                hashMap.put("PINBLOCK", pinBlock);
                controller.callback.onPinBlock(hashMap);
                break;
            }
            case 1001: {
                this.controller.busy = false;
                this.controller.callback.onStop();
                // onStop is always sent first. A null tag passes the first test but fails the
                // second, so a null or empty signatureTag goes on to getDeviceInfo, and any other
                // value returns.
                if (!"".equals(this.controller.signatureTag) && this.controller.signatureTag != null) {
                    return;
                }
                this.controller.getDeviceInfo();
                break;
            }
            case 1002: {
                this.controller.busy = false;
                this.controller.callback.onReset();
                break;
            }
            case 1003: {
                this.controller.busy = false;
                this.controller.callback.onRetry();
                break;
            }
            case 1004: {
                this.controller.busy = false;
                ProtocolUtils.logDebug("CAFSwipeController", "AFConstant.STATE_DISCONNECTED");
                this.controller.callback.onDisconnected();
                break;
            }
            // controller.devices is read when this message is handled, not when it was posted.
            case 1063: {
                ProtocolUtils.logDebug("CAFSwipeController", "AFConstant.STATE_SCAN_SUCCESS");
                this.controller.callback.onDevicesFound(this.controller.devices);
                break;
            }
            case 1064: {
                ProtocolUtils.logDebug("CAFSwipeController", "AFConstant.STATE_SCAN_OVER");
                this.controller.callback.onScanOver();
                break;
            }
            // 1065 and 1066 start their tasks without touching busy, unlike the card read
            // requests.
            case 1065: {
                new Thread(new DeviceCheckTask(this)).start();
                break;
            }
            case 1066: {
                new Thread(new CancelTransTask(this)).start();
                break;
            }
            case 1067: {
                break;
            }
            // Only error statuses and a missing "01" entry reach the callback; a result that has
            // "01" ends with no callback.
            case 1068: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                ProtocolUtils.logDebug("CAFSwipeController", "dealMoneyBlock...");
                final String status = response.get("0000");
                if ("0001".equals(status)) {
                    controller.callback.onError(1001);
                    return;
                }
                if ("0002".equals(status)) {
                    return;
                }
                if ("0006".equals(status)) {
                    controller.callback.onCancel();
                    return;
                }
                if (response.get("01") == null) {
                    controller.callback.onError(1001);
                    return;
                }
                break;
            }
            // RF cards chosen in case 1014 are handled by PbocTradeTask on a new thread.
            case 1069: {
                this.controller.busy = true;
                new Thread(new PbocTradeTask(this)).start();
                break;
            }
            case 1070: {
                this.controller.busy = false;
                this.controller.callback.onError(3001);
                break;
            }
            case 1071: {
                this.controller.busy = false;
                break;
            }
            case 1072: {
                this.controller.busy = false;
                this.controller.callback.onError(1001);
                break;
            }
            case 1073: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                SwipeController.dealGetESignatureLength(controller, controller.response);
                break;
            }
            // Unlike the other result cases that read response, this one leaves busy unchanged.
            case 1074: {
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                ProtocolUtils.logDebug("CAFSwipeController", "responseDataMap...");
                final String status = response.get("0000");
                if ("0001".equals(status)) {
                    controller.callback.onError(1001);
                    return;
                }
                if ("0002".equals(status)) {
                    return;
                }
                if ("0006".equals(status)) {
                    controller.callback.onCancel();
                    return;
                }
                break;
            }
            case 1076: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                ProtocolUtils.logDebug("CAFSwipeController", "dealDiaplayTransResult...");
                if (response == null) {
                    controller.callback.onError(1001);
                    return;
                }
                final String status = response.get("0000");
                if ("0001".equals(status)) {
                    controller.callback.onError(1001);
                    return;
                }
                if ("0002".equals(status)) {
                    return;
                }
                if ("0006".equals(status)) {
                    controller.callback.onCancel();
                    return;
                }
                if ("0007".equals(status)) {
                    controller.callback.onAborted();
                    return;
                }
                // "0008" reports onDisconnected once. ready is set false first, so a later "0008"
                // returns at the ready check with no callback.
                if ("0008".equals(status)) {
                    ProtocolUtils.logDebug("CAFSwipeController", "TRADE_VALUE_EXCEPTION_BLUESOCKET_DISCONNECT, isConnected = " + controller.ready);
                    if (!controller.ready) {
                        return;
                    }
                    controller.ready = false;
                    if (controller.callback != null) {
                        controller.callback.onDisconnected();
                        return;
                    }
                    break;
                }
                break;
            }
            // Firmware download result: statuses "0001", "0012", "0009", "0010" and "0011" map to
            // errors 1001, 1107, 1108, 1109 and 1111. With no callback set, the error is dropped.
            case 1078: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                ProtocolUtils.logDebug("CAFSwipeController", "dealDownloadFirmware...");
                if (response == null) {
                    ProtocolUtils.logDebug("CAFSwipeController", "dealDownloadFirmware...tMap is null");
                    if (controller.callback != null) {
                        controller.callback.onError(1001);
                        return;
                    }
                    break;
                }
                else {
                    final String status = response.get("0000");
                    if ("0001".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1001);
                            return;
                        }
                        break;
                    }
                    else if ("0012".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1107);
                            return;
                        }
                        break;
                    }
                    else if ("0009".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1108);
                            return;
                        }
                        break;
                    }
                    else if ("0010".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1109);
                            return;
                        }
                        break;
                    }
                    else if ("0011".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1111);
                            return;
                        }
                        break;
                    }
                    else {
                        // Success only logs the path; nothing is stored on the controller.
                        final String firmwarePath = response.get("FILE_FULLPATH");
                        ProtocolUtils.logDebug("CAFSwipeController", "dealDownloadFirmware\uff0cfirmwareFullPath = " + String.valueOf(firmwarePath));
                        break;
                    }
                }
            }
            // Uses the same status-to-error mapping as case 1078, but its success branch sets
            // sessionId instead of logging a path.
            case 1077: {
                this.controller.busy = false;
                final SwipeController controller = this.controller;
                final Map<String, String> response = controller.response;
                ProtocolUtils.logDebug("CAFSwipeController", "dealGetFirmwareVerOnServer...");
                if (response == null) {
                    ProtocolUtils.logDebug("CAFSwipeController", "dealGetFirmwareVerOnServer...tMap is null");
                    if (controller.callback != null) {
                        controller.callback.onError(1001);
                        return;
                    }
                    break;
                }
                else {
                    final String status = response.get("0000");
                    if ("0001".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1001);
                            return;
                        }
                        break;
                    }
                    else if ("0012".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1107);
                            return;
                        }
                        break;
                    }
                    else if ("0009".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1108);
                            return;
                        }
                        break;
                    }
                    else if ("0010".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1109);
                            return;
                        }
                        break;
                    }
                    else if ("0011".equals(status)) {
                        if (controller.callback != null) {
                            controller.callback.onError(1111);
                            return;
                        }
                        break;
                    }
                    else {
                        // Any value other than "false", an absent key included, stores the "KEY"
                        // entry as sessionId.
                        if (!"false".equals(response.get("isNewVer"))) {
                            controller.sessionId = response.get("KEY");
                            break;
                        }
                        break;
                    }
                }
            }
            // 1075, like 1067, is accepted and ignored.
            case 1075: {
                break;
            }
        }
    }
}
