/*
 * Decodes the tag-length-value payload of two command codes into typed fields and renders some of
 * them as text. parseResponse first splits the payload into tags and then reads every field
 * through the inherited getters. Because of this order, the tag 95 patch must come after icData is
 * read and the track cut must come after trackIsPlain is read. Both methods read static
 * PosController state (locale and manufacturerId), so the same response can decode or print
 * differently when that state changes.
 */
package garteto;

import android.util.Log;

import java.util.Locale;

/**
 * Holds the fields decoded from one reader response. parseResponse fills them from the TLV
 * entries, and toString renders a subset as labelled lines.
 */
public final class TransResult extends TlvResult {
    /**
     * This field and the ones after it are written only by parseResponse, and only for the two
     * payload commands; otherwise they keep their previous values.
     */
    public String pan;
    public String expiryData;
    /**
     * Read from tag 1. toString gives labels for 0 to 6, and value 3 together with manufacturer 12
     * or 23 triggers the tag 95 patch of icData.
     */
    public int cardType;
    public long timestamp;
    public String serviceCode;
    /**
     * When trackIsPlain is set, these lengths limit track2 and track3 to that many characters.
     */
    public int track2Len;
    public int track3Len;
    /**
     * Filled through getHexField and possibly shortened afterwards by the plain-track cut at the
     * end of parseResponse.
     */
    public String track2;
    public String track3;
    /**
     * toString prints this one, the getStringField form of the randomdata tag, and not randomData.
     */
    public String randomHex;
    public String randomData;
    public int plainTextLen;
    /**
     * First set from the icData tag; it may then be replaced by the uppercase hex of the buffer
     * with tag 95 zeroed.
     */
    public String icData;
    /**
     * Set through isFlagSet on tag 12; toString prints it as Yes or No.
     */
    public boolean fallback;
    public int pinLength;
    /**
     * Filled through getHexField; toString prints it under "PIN Ciphertext:".
     */
    public String pinBlock;
    /**
     * Only ksn is read with getStringField; pinKsn, magKsn, icKsn and macKsn are read with
     * getHexField.
     */
    public String ksn;
    public String pinKsn;
    public String magKsn;
    public String mac;
    public String macKsn;
    public String macRandom;
    /**
     * Decides whether the track fields are cut to track2Len and track3Len.
     */
    public boolean trackIsPlain;
    public String panSerialNo;
    public String cardName;
    public String encPan;
    /**
     * Read from tag 22 as an int, separately from the fallback flag of tag 12.
     */
    public int fallbackError;
    public String icKsn;
    public String encryptPan;
    public String signData;
    public String scanCode;
    public String traceNo;
    public String amount;
    public String transType;
    public int emvResult;

    /**
     * Wire tag numbers. Each value is the single tag byte that parseResponse uses as the tlvMap
     * key.
     */
    public static enum Tag
    {
        /**
         * Each number is the tag byte on the wire; for example, an entry whose first byte is 2
         * fills pan.
         */
        cardType(1),
        pan(2),
        expData(3),
        serviceCode(4),
        track2Len(5),
        track3Len(6),
        track2(7),
        track3(8),
        randomdata(9),
        plaintlen(10),
        icData(11),
        fallback(12),
        pinLen(13),
        pinblock(14),
        pansn(15),
        ksn(16),
        mac(17),
        macrandom(18),
        encPAN(19),
        trackisplain(20),
        cardname(21),
        fallback_error(22),
        pin_ksn(23),
        ic_ksn(24),
        mag_ksn(25),
        mac_ksn(26),
        encryptPan(27),
        signData(28),
        scanCode(29),
        traceNo(30),
        amount(31),
        transType(32),
        emvResult(33),
        Max(255);

        /**
         * Package-private and set only in the constructor; parseResponse passes Tag.icData.value
         * to getTagValue.
         */
        byte value;

        private Tag(int val) {
            // Narrowed to byte, so Max (255) is stored as -1.
            this.value = ((byte)val);
        }
    }

    /**
     * Builds one labelled line per printed field, each ending in "\n". Fields such as ksn, mac,
     * encPan, amount and emvResult are not printed.
     */
    @Override
    public String toString() {
        StringBuilder sbObj = new StringBuilder();

        StringBuilder sbResult = new StringBuilder("Communication results:");
        // A null commResult is not handled here, so a caller must set it first, as parseResponse
        // does.
        CommState.CommResult result = this.commResult;
        // Under a non-English locale five results get a phrase. Any other result, and every result
        // under the English locale, prints its enum name.
        if (!PosController.locale.equals(Locale.ENGLISH)) {
            // Locale.US ("en_US") is not equal to Locale.ENGLISH ("en"), so it takes this branch.
            // CONNFAIL then prints "Communication results:Connection failed", while Locale.ENGLISH
            // prints "Communication results:CONNFAIL".
            if(result == CommState.CommResult.CANCEL)
                sbResult.append("Canceled");
            else if(result == CommState.CommResult.CMDNOTSUPPORT)
                sbResult.append("Command is not supported");
            else if(result == CommState.CommResult.CONNDISCONNECT)
                sbResult.append("Device is not connected");
            else if(result == CommState.CommResult.CONNFAIL) {
                sbResult.append("Connection failed");
            }else if(result == CommState.CommResult.TIMEOUT)
                sbResult.append("Receive timeout");
            else{
                sbResult.append(result.name());
            }
        }else{
            sbResult.append(result.name());
        }
        sbObj.append(sbResult.append("\n").toString());

        StringBuilder sbCardType = new StringBuilder("Card type:");
        sbCardType.append(this.cardType);
        sbObj.append(sbCardType.append("\n").toString());
        StringBuilder sbCardTypeDetail = new StringBuilder("Explanation by card type:");
        int card = this.cardType;
        // Matches when the locale string contains that of Locale.CHINA, such as "zh_CN". Card
        // types 0 to 6 get fixed labels; any other value prints its number.
        if ((PosController.locale.toString().contains(Locale.CHINA.toString()))) {
            switch (card) {
                case 0:
                    sbCardTypeDetail.append("取消");
                    break;
                case 1:
                    sbCardTypeDetail.append("刷卡");
                    break;
                case 2:
                    sbCardTypeDetail.append("插卡");
                    break;
                case 3:
                    sbCardTypeDetail.append("挥卡");
                    break;
                case 4:
                    sbCardTypeDetail.append("强制IC卡");
                    break;
                case 5:
                    sbCardTypeDetail.append("超时");
                    break;
                case 6:
                    sbCardTypeDetail.append("读卡错误");
                    break;
                default:
                    sbCardTypeDetail.append(String.format("用卡类型:%d", cardType));
                    break;
            }
        } else {
            // Locale.CHINESE ("zh") does not contain "zh_CN", so it gets these English labels.
            switch (card) {
                case 0:
                    sbCardTypeDetail.append("Canceled");
                    break;
                case 1:
                    sbCardTypeDetail.append("Swipe card");
                    break;
                case 2:
                    sbCardTypeDetail.append("Insert card");
                    break;
                case 3:
                    sbCardTypeDetail.append("Swing card");
                    break;
                case 4:
                    sbCardTypeDetail.append("Force IC");
                    break;
                case 5:
                    sbCardTypeDetail.append("Timeout");
                    break;
                case 6:
                    sbCardTypeDetail.append("Error");
                    break;
                default:
                    // For example, cardType 9 prints "Explanation by card type:Card Type:9".
                    sbCardTypeDetail.append(String.format("Card Type:%d", cardType));
                    break;
            }
        }

        sbObj.append(sbCardTypeDetail.append("\n").toString());

        StringBuilder sbFallback = new StringBuilder("Whether FallBack:");
        sbFallback.append(this.fallback ? "Yes" : "No");
        sbObj.append(sbFallback.append("\n").toString());

        StringBuilder sbPan = new StringBuilder("Main account:");
        // StringBuilder appends a null String as the text "null", so an absent pan shows as "Main
        // account:null".
        sbPan.append(this.pan);
        sbObj.append(sbPan.append("\n").toString());

        StringBuilder sbExpiry = new StringBuilder("Card validity:");
        sbExpiry.append(this.expiryData);
        sbObj.append(sbExpiry.append("\n").toString());

        StringBuilder sbServiceCode = new StringBuilder("Service code:");
        sbServiceCode.append(this.serviceCode);
        sbObj.append(sbServiceCode.append("\n").toString());
        StringBuilder sbTrack2Len = new StringBuilder("Track 2 length:");
        sbTrack2Len.append(this.track2Len);
        sbObj.append(sbTrack2Len.append("\n").toString());

        StringBuilder sbTrack2 = new StringBuilder("Track 2 message:");
        sbTrack2.append(this.track2);
        sbObj.append(sbTrack2.append("\n").toString());

        StringBuilder sbTrack3Len = new StringBuilder("Track 3 length:");
        sbTrack3Len.append(this.track3Len);
        sbObj.append(sbTrack3Len.append("\n").toString());

        StringBuilder sbTrack3 = new StringBuilder("Track 3 message:");
        sbTrack3.append(this.track3);
        sbObj.append(sbTrack3.append("\n").toString());

        StringBuilder sbRandom = new StringBuilder("Random data:");
        sbRandom.append(this.randomHex);
        sbObj.append(sbRandom.append("\n").toString());

        StringBuilder sbSerialNo = new StringBuilder("Card serial No.:");
        sbSerialNo.append(this.panSerialNo);
        sbObj.append(sbSerialNo.append("\n").toString());

        StringBuilder sbIcData = new StringBuilder("IC card data:");
        sbIcData.append(this.icData);
        sbObj.append(sbIcData.append("\n").toString());

        StringBuilder sbPinLen = new StringBuilder("PIN length:");
        sbPinLen.append(this.pinLength);
        sbObj.append(sbPinLen.append("\n").toString());

        StringBuilder sbPinBlock = new StringBuilder("PIN Ciphertext:");
        sbPinBlock.append(this.pinBlock);
        sbObj.append(sbPinBlock.append("\n").toString());

        // The text ends with a newline after the PIN line.
        return sbObj.toString();
    }
    
    /**
     * Copies the result code, then decodes the payload only for commands 32777 and 32793. For any
     * other command the fields keep their previous values.
     */
    public final void parseResponse(CommResponse resp) {
        // The result code is copied for every command, even one whose payload is then ignored.
        this.commResult = resp.getCommRet();
        int res = resp.getCmd();
        if ((res == 32777) || (res == 32793)) {
            // An empty payload skips the loop, but the getters below still run and fill every
            // field.
            byte[] recv = resp.getData();
            // Each entry is one tag byte, a two-byte length and that many value bytes. The index
            // moves inside the loop body, not in the header.
            for (int i = 0; i < recv.length; ) {
                // The tag byte is signed, so a wire tag above 127 becomes a negative key, just as
                // Tag.Max is stored as -1.
                byte tag = recv[(i++)];
                // A trailing tag byte with no room for its length ends the loop. Entries read
                // before it stay in tlvMap.
                if (i + 2 > recv.length) {
                    break;
                }
                // For a 10-byte recv, the first length sits at indexes 1 and 2, and the value may
                // be at most 7 bytes long, from index 3 to 9.
                int len = TlvResult.bytesToInt(recv, i, 2);
                i += 2;
                // A length running past the buffer stops parsing instead of throwing from
                // arraycopy.
                if (len < 0 || len > recv.length - i) {
                    break;
                }
                Log.d("CommTLVResult", "loadFromRecv len:" + String.valueOf(len));
                // A zero len is accepted and stores an empty array for the tag.
                byte[] data = new byte[len];
                System.arraycopy(recv, i, data, 0, len);
                // parseResponse never clears tags before this loop adds to it.
                this.tags.put(tag, data);
                i += len;
            }
            // Every field is read after the whole payload has been split, including fields whose
            // tags did not come in this reply.
            this.cardType = getIntField(Tag.cardType);
            this.pan = getStringField(Tag.pan);
            this.expiryData = getStringField(Tag.expData);
            this.serviceCode = getStringField(Tag.serviceCode);
            this.track2Len = getIntField(Tag.track2Len);
            this.track3Len = getIntField(Tag.track3Len);
            this.track2 = getHexField(Tag.track2);
            this.track3 = getHexField(Tag.track3);
            // The same tag is kept both as a string and as hex.
            this.randomHex = getStringField(Tag.randomdata);
            this.randomData = getHexField(Tag.randomdata);
            this.plainTextLen = getIntField(Tag.plaintlen);
            this.icData = getHexField(Tag.icData);
            // For card type 3 from manufacturer 12 or 23, the value of tag 95 inside the IC data
            // is replaced with zeros. This must run after icData is set above, because it
            // overwrites that field.
            if (this.cardType == 3) {
                // manufacturerId is static PosController state, so the patch depends on the
                // connected reader and not on this response alone.
                if ((PosController.manufacturerId == 12) || (PosController.manufacturerId == 23)) {
                    // The patch works on these raw bytes; icData is rebuilt from them only when a
                    // nonzero value is found.
                    byte[] iccData = getTagValue(Tag.icData.value);
                    // Walk the TLV list and zero the value of tag 95 when it is not already all zeros
                    for (int infLen = iccData.length, index = 0; infLen > 0 && index < infLen;) {
                        // Use a fresh frame per entry so header, length and data never carry over
                        // from the previous tag.
                        DataFrame dec = new DataFrame();

                        // offTag counts the tag bytes and offLen the length bytes, so valueStart
                        // is index plus both. For tag 95 at index 0 with one length byte,
                        // valueStart is 2.
                        int offTag = HexUtils.readTlvTag(dec, iccData, index);
                        // The tag is one or two bytes. Stop when it reaches the end of the buffer,
                        // leaving no byte for the length.
                        if (offTag < 0 || index + offTag >= infLen) {
                            break;
                        }
                        // The length is read right after the tag bytes; dec.length then holds the
                        // declared value size.
                        int offLen = HexUtils.readTlvLength(dec, iccData, index + offTag);
                        if (offLen < 0) {
                            break;
                        }
                        int valueStart = index + offTag + offLen;
                        // The declared value length must fit in what remains after the tag and
                        // length bytes.
                        if (dec.length < 0 || dec.length > infLen - valueStart) {
                            break;
                        }
                        // Both the tag width and its bytes must match tag 95.
                        if (dec.type == TagConstants.TAG_95.length
                                && HexUtils.compareBytes(dec.header, TagConstants.TAG_95, TagConstants.TAG_95.length) == 0) {
                            // The zero array has the declared value length, so the comparison
                            // covers exactly the value bytes of tag 95.
                            byte[] zeros = new byte[dec.length];
                            // Re-encode only when the value has a nonzero byte. Either way, the
                            // loop ends at the first tag 95 found.
                            if (HexUtils.compareBytes(dec.data, zeros, zeros.length) != 0) {
                                HexUtils.copyRange(iccData, valueStart, zeros, 0, zeros.length);
                                // The hex is logged before and after the patch.
                                Log.v("ReadCardResult", "change 95:");
                                Log.v("ReadCardResult", this.icData);
                                // Full uppercase hex of the patched buffer, two characters per
                                // byte.
                                this.icData = HexUtils.bytesToHexLen(iccData, iccData.length * 2);
                                Log.v("ReadCardResult", this.icData);
                            }
                            break;
                        }
                        // The next entry starts right after this value.
                        index = valueStart + dec.length;
                    }
                }
            }
            // The remaining fields are read the same way as those above, each with the getter that
            // matches its kind.
            this.panSerialNo = getHexField(Tag.pansn);
            // Like fallback, trackIsPlain is read with isFlagSet, and it is assigned before the
            // track cut below uses it.
            this.fallback = isFlagSet(Tag.fallback);
            this.pinLength = getIntField(Tag.pinLen);
            this.pinBlock = getHexField(Tag.pinblock);
            this.ksn = getStringField(Tag.ksn);
            this.pinKsn = getHexField(Tag.pin_ksn);
            this.magKsn = getHexField(Tag.mag_ksn);
            this.icKsn = getHexField(Tag.ic_ksn);
            this.mac = getStringField(Tag.mac);
            this.macKsn = getHexField(Tag.mac_ksn);
            this.macRandom = getStringField(Tag.macrandom);
            this.trackIsPlain = isFlagSet(Tag.trackisplain);
            this.cardName = getStringField(Tag.cardname);
            this.encPan = getHexField(Tag.encPAN);
            // fallbackError and emvResult use getIntField; the other fields here are strings.
            this.fallbackError = getIntField(Tag.fallback_error);
            this.encryptPan = getHexField(Tag.encryptPan);
            this.signData = getHexField(Tag.signData);
            this.scanCode = getHexField(Tag.scanCode);
            this.traceNo = getHexField(Tag.traceNo);
            this.amount = getHexField(Tag.amount);
            this.transType = getHexField(Tag.transType);
            this.emvResult = getIntField(Tag.emvResult);
            // Plain tracks are cut to the reported length. For example, track2Len 37 with 19 bytes
            // (38 hex characters) drops the last character. Encrypted tracks keep their full hex.
            if (this.trackIsPlain) {
                // Each track is checked against null on its own, so a missing track3 does not stop
                // track2 from being cut.
                if ((this.track2 != null) && (this.track2.length() > this.track2Len)) {
                    this.track2 = this.track2.substring(0, this.track2Len);
                }
                if ((this.track3 != null) && (this.track3.length() > this.track3Len)) {
                    this.track3 = this.track3.substring(0, this.track3Len);
                }
            }
        }
    }
}
