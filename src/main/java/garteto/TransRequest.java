/*
 * Collects the parameters of one card transaction and serialises them into a CommPacket for
 * PosController.transact. encode writes header bytes, the display name and amount, BCD reference
 * and batch numbers, and a transaction code. It follows these with the requested EMV tags, the
 * card and PIN options, and a TLV block of any preset card data. Default tag lists, the
 * display-name language and the manufacturer ID all come from PosController, so init should run
 * first.
 */
package garteto;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TransRequest {
    /**
     * transact reads this and inputLen as unsigned seconds when sizing its timeout.
     */
    public byte sequence = 0x3C;
    public String customName = null;
    public long amount = 0;
    public List<byte[]> tlvList = null;
    public CommState.TransFunc func = CommState.TransFunc.FUNC_BALANCE;
    public byte keyType = 0x01;
    public byte pinLength = 0x0C;
    public byte inputLen = 0x3C;
    public byte cardType = 0x00;
    public String extra = "";
    /**
     * Seconds the reader waits for amount entry in transact, which adds 10 seconds for the link.
     */
    public int timeoutSec = 60;
    /**
     * -1 means encode derives the code from func.
     */
    public byte cmdCode = -1;
    public TransCallback callback;
    public boolean autoConfirm = true;
    boolean checkFlag = true;
    private byte protocolVersion = 7;
    /**
     * -1 means encode sends the amount as the reference number.
     */
    private long refNo = -1;
    private long batchNo = 0;
    private CommState.CardMode cardMode = CommState.CardMode.FULL;
    private CommState.PinMode pinMode = CommState.PinMode.FORBIT;
    private String operatorId = "";
    private long tipAmount = 0;
    private byte trackFlag = 0x00;
    private String track2;
    private String track3;
    private String expiry;
    private String cardNo;
    private String pinBlock;
    private String cardSeq;
    private String ecDate;
    private String ecTime;
    private String serialNo;

    /**
     * customName takes priority. Otherwise the locale string is checked for "zh_CN": Chinese names
     * are used for four functions, English names for two, and the enum constant's name for the
     * rest.
     */
    public final String getDisplayName() {
        if (this.customName == null) {
            if (!PosController.locale.toString().contains(Locale.CHINA.toString())) {
                switch (this.func) {
                    case FUNC_BALANCE:
                        return "Balance";
                    case FUNC_SALE:
                        return "Sale";
                    default:
                        return this.func.name();
                }
            } else {
                switch (this.func) {
                    case FUNC_BALANCE:
                        return "余额查询";
                    case FUNC_SALE:
                        return "消费";
                    case FUNC_VOID_SALE:
                        return "消费撤销";
                    case FUNC_REFUND:
                        return "退货";
                    default:
                        return this.func.name();
                }
            }

        } else {
            return this.customName;
        }
    }

    /**
     * A null tlvList falls back to the per-function default list, which is rebuilt on each call.
     */
    private List<byte[]> getTlvs() {
        if (this.tlvList == null) {
            return PosController.buildTlvTagList(this.func);
        }
        return this.tlvList;
    }

    /**
     * The field order is the wire format. An amount of 0 is sent as an empty string. The reference
     * number pads the amount while refNo is -1, and both it and the batch number pass through
     * padTo12 with "0" before being written as BCD.
     */
    public final void encode(CommPacket out) {
        int p = 0;
        out.putByte(this.protocolVersion);
        out.putByte(this.sequence);
        out.putByte((byte) 1);
        out.putLvString(this.getDisplayName());
        out.putLvString(this.amount == 0 ? "" : String.valueOf(this.amount));
        out.putByte(PosController.manufacturerId);
        out.putBcd(HexUtils.hexToBytesRange(HexUtils.padTo12(String.valueOf(this.refNo == -1 ? this.amount : this.refNo), "0"), 0, 12));
        out.putBcd(HexUtils.hexToBytesRange(HexUtils.padTo12(String.valueOf(this.batchNo), "0"), 0, 12));

        // This default stays for any function not listed in the switch, such as FUNC_REFUND or
        // FUNC_REVERSAL.
        byte code = -103;
        if (this.cmdCode != -1) {
            code = this.cmdCode;
        } else {
            switch (this.func) {
                case FUNC_SALE:
                case FUNC_EC_PURCHASE:
                case FUNC_INSTALMENT:
                case FUNC_BONUS_ALLIANCE:
                case FUNC_QPBOC:
                case FUNC_BONUS_IIS_SALE:
                    code = 0;
                    break;
                case FUNC_ALLIANCE_BALANCE:
                case FUNC_BALANCE:
                    code = 0x31;
                    break;
                case FUNC_PREAUTH:
                    code = 3;
                    break;
                case FUNC_EC_LOAD_CASH:
                    code = 0x63;
                    break;
                case FUNC_EC_VOID_LOAD_CASH:
                    code = 23;
                    break;
                case FUNC_EC_LOAD:
                    code = 0x60;
                    break;
                case FUNC_EC_BALANCE:
                    code = 103;
                    break;
                case FUNC_EC_NOT_BIND_IN:
                case FUNC_EC_NOT_BIND_OUT:
                    code = 98;
                    break;
                case FUNC_PBOC_LOG:
                    code = 10;
                    break;
                case FUNC_LOAD_LOG:
                    code = 11;
                    break;
            }
        }

        out.putByte(code);


        // The first pass sums the tag lengths to size the buffer, and the second copies the tags
        // back to back. For example, tags of 2, 1 and 2 bytes fill a 5-byte buffer.
        for (byte[] t : this.getTlvs()) {
            p += t.length;
        }
        byte[] tlvBuf = new byte[p];
        p = 0;
        for (byte[] t : this.getTlvs()) {
            System.arraycopy(t, 0, tlvBuf, p, t.length);
            p += t.length;
        }

        out.putBytes(tlvBuf);
        out.putByte((byte) this.cardMode.value);
        out.putByte((byte) this.pinMode.value);
        // Sent as the ASCII character '1' or '0', unlike autoConfirm, which is sent as the byte 1
        // or 0.
        out.putByte(this.checkFlag ? (byte) '1' : (byte) '0');
        out.putByte(this.keyType);
        out.putByte(this.pinLength);
        out.putByte(this.inputLen);
        out.putByte(this.autoConfirm ? (byte) 1 : (byte) 0);
        // Left-justified and space-padded to six characters; longer IDs are sent unshortened.
        out.putString(String.format("%-6s", this.operatorId));
        out.putLvString(this.extra);
        out.putByte(this.cardType);
        out.putByte(this.trackFlag);

        // Card data is keyed by two-digit hex tags 01 to 05 and 0a to 0d. Unset fields are
        // skipped, so with nothing preset the map stays empty.
        Map<String, String> kv = new HashMap<>();
        putTlv(kv, String.format("%02x", 1), this.cardNo);
        putTlv(kv, String.format("%02x", 2), this.track2);
        putTlv(kv, String.format("%02x", 3), this.track3);
        putTlv(kv, String.format("%02x", 4), this.expiry);
        putTlv(kv, String.format("%02x", 5), this.serialNo);
        putTlv(kv, String.format("%02x", 10), this.pinBlock);
        putTlv(kv, String.format("%02x", 11), this.cardSeq);
        putTlv(kv, String.format("%02x", 12), this.ecDate);
        putTlv(kv, String.format("%02x", 13), this.ecTime);

        byte[] joinData = CodecUtils.encodeTlvMap(kv);

        // the TLV carries card and PIN data, so only its length is logged
        Log.d("ReadCardParam", "tlv length:" + joinData.length);
        out.putBytes(joinData);
    }

    /**
     * Stores the value's bytes, in the platform default charset, as a hex string, so "12" becomes
     * 3132. Null or empty values add nothing.
     */
    private static void putTlv(Map<String, String> kv, String key, String val) {
        if (val != null && !val.isEmpty() && key != null) {
            String hexVal = HexUtils.bytesToHex(val.getBytes());
            kv.put(key, hexVal);

        }
    }

    public interface TransCallback {
    }
}
