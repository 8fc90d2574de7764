/*
 * Provides the byte-level helpers for the reader protocol: one-char-per-byte conversion between
 * Strings, chars, bytes and hex text, XOR checksums, TLV parsing, amount formatting and list
 * matching. parseTlvList turns a response payload into ApduResponse items, and buildTlvMap turns
 * those into a map keyed by hex tag; a null list passes through as null. logDebug and logError
 * write to the Android log only while PosController.enabled is set.
 */
package garteto;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProtocolUtils {

    public static void logDebug(String tag, String msg) {
        if (PosController.enabled) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (PosController.enabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Keeps only the low 8 bits of each char, so chars above 0xFF lose their high bits; toChars
     * below reverses this by masking each byte with 0xFF, mapping negative bytes to 0x80–0xFF.
     */
    public static byte[] toBytes(String s) {
        byte[] buf = new byte[s.length()];
        for (int i = 0; i < buf.length; ++i) {
            buf[i] = (byte) s.charAt(i);
        }
        return buf;
    }

    public static char[] toChars(byte[] buf) {
        char[] chars = new char[buf.length];
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (buf[i] & 0xFF);
        }
        return chars;
    }

    /**
     * Odd-length input returns null; each hex pair becomes one byte, e.g. "0A9F" gives {0x0A,
     * (byte)0x9F}, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String val) {
        int length = val.length();
        if (length % 2 != 0) {
            return null;
        }
        byte[] b = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            b[i / 2] = (byte) Integer.parseInt(val.substring(i, i + 2), 16);
        }
        return b;
    }

    public static String bytesToHex(byte[] val) {
        if (val == null) return "";
        String hex = "";
        for (byte b : val) {
            // Integer.toHexString sign-extends negative bytes, e.g. (byte)0x9F gives "ffffff9f",
            // so only the last two digits are kept; one digit is left-padded with '0'.
            String h = Integer.toHexString(b);
            int len = h.length();
            if (len > 2) {
                h = h.substring(len - 2).toUpperCase();
            } else if (len == 1) {
                h = "0" + h.toUpperCase();
            } else {
                h = h.toUpperCase();
            }
            hex = hex + h;
        }
        return hex;
    }

    /**
     * The result stays within 0..0xFF because each byte is masked before the XOR; an empty array
     * gives 0.
     */
    public static char xorChecksum(byte[] values) {
        char cLrc = 0;
        for (byte b : values) {
            cLrc ^= (b & 0xFF);
        }

        return cLrc;
    }

    public static boolean checkLrc(String data) {
        int length = data.length();
        if (length < 3) {
            return false;
        }

        String dataStr = data.substring(0, length - 1);
        String lrcStr = data.substring(length - 1, length);
        char[] arrayStr = dataStr.toCharArray();
        char cLrc = 0;
        for (int i = 0; i < length - 2; ++i) {
            cLrc = (char) (cLrc ^ arrayStr[i]);
        }

        if (lrcStr.charAt(0) == cLrc) {
            return true;
        }

        return false;
    }

    public static ArrayList<ApduResponse> parseTlvList(final byte[] arrBytes) {
        try {
            // 解析tlv
            int size = arrBytes.length;
            int curIndex = 0;
            // 单字节标签时沿用上一个第二标签字节
            char t2 = 0;
            ArrayList<ApduResponse> tlvList = new ArrayList<>();
            while (curIndex < size) {
                char tLen = 1;
                char t = (char) (arrBytes[curIndex++] & 0xFF);
                // Tags starting with '_' (0x5F), 0x9F or 0xDF take a second tag byte, so 9F 02 05
                // ... reads as tag 9F02 with length 5.
                if ((t == '_') || (t == '\u009F') || (t == '\u00DF')) {
                    tLen = 2;
                    t2 = (char) (arrBytes[curIndex++] & 0xFF);
                }
                // At least one length byte must follow the tag, or parsing stops with null.
                if (curIndex >= size) {
                    logError("AFCharUtils", "strLen::" + size + ">>>curIndex::" + curIndex);
                    return null;
                }
                char lb = (char) (arrBytes[curIndex++] & 0xFF);
                int len;
                // 0x81 means one following length byte and 0x82 two big-endian bytes, e.g. 82 01
                // 04 gives 260; reading past the end here throws, and the catch below returns
                // null.
                if (lb == '\u0081') {
                    len = (char) (arrBytes[curIndex++] & 0xFF);
                } else if (lb == 0x82) {
                    char h = (char) (arrBytes[curIndex++] & 0xFF);
                    char l = (char) (arrBytes[curIndex++] & 0xFF);
                    len = (h << 8) + l;
                } else {
                    len = lb;
                }
                logDebug("AFCharUtils", "t::" + Integer.toHexString(t) + ">>>l::" + len);
                // A value running past the end of the input discards every item parsed so far and
                // returns null.
                if (curIndex + len > size) {
                    logError("AFCharUtils", "strLen::" + size + ">>>curIndex::" + curIndex + ">>>len::" + len);
                    return null;
                }
                byte[] v = new byte[len];
                System.arraycopy(arrBytes, curIndex, v, 0, len);
                String sV = bytesToHex(v);

                curIndex += len;
                logDebug("AFCharUtils", "v::" + sV);
                ApduResponse item = new ApduResponse();
                item.tagSize = tLen;
                item.tag = t;
                item.tag2 = t2;
                item.length = len;
                item.value = sV;
                tlvList.add(item);
            }
            return tlvList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Left-pads the integer part to 10 digits and appends two decimal digits: "12.5" gives
     * "000000001250" and "7" gives "000000000700". Extra decimals are cut to two, an integer part
     * over 10 digits is not padded, and more than one '.' returns "".
     */
    public static String formatAmount(String amt) {
        StringBuffer sb = new StringBuffer();
        String splitAmt = "";
        String[] spliAfter = amt.split("\\.");
        String dec;
        if (spliAfter.length == 1) {
            int len = 10 - spliAfter[0].length();
            for (int i = 0; i < len; i++) {
                sb.append("0");
            }
            sb.append(spliAfter[0]);
            if (sb.toString().length() < 12) {
                sb.append("00");
            }
            splitAmt = sb.toString();
        } else if (spliAfter.length == 2) {
            int len = 10 - spliAfter[0].length();
            for (int i = 0; i < len; i++) {
                sb.append("0");
            }
            sb.append(spliAfter[0]);
            dec = "";
            int lenDec = spliAfter[1].length();
            if (lenDec > 2) {
                dec = spliAfter[1].substring(0, 2);
            } else if (lenDec == 1) {
                dec = spliAfter[1] + "0";
            } else if (lenDec == 2) {
                dec = spliAfter[1];
            }
            sb.append(dec);
            splitAmt = sb.toString();
        }
        return splitAmt;
    }

    public static Map<String, String> buildTlvMap(ArrayList<ApduResponse> tlvLst) {
        if (tlvLst == null) {
            return null; // 失败
        }
        Map<String, String> map = new HashMap<>();
        int size = tlvLst.size();
        for (int i = 0; i < size; i++) {
            ApduResponse apduRes = tlvLst.get(i);
            int tLen = apduRes.tagSize;
            char t = apduRes.tag;
            char t2 = apduRes.tag2;
            int length = apduRes.length;
            String v = apduRes.value;

            logDebug("AFCharUtils", "tLen::" + tLen + ">>>T::" + Integer.toHexString(t) + ">>>T2::" + Integer.toHexString(t2) + ">>>L::" + length + ">>>V::" + v);
            // Keys are the hex of the tag bytes, e.g. "01" or "9F02"; a repeated tag overwrites
            // the earlier value.
            if (tLen == 1) {
                map.put(bytesToHex(ProtocolUtils.toBytes(String.valueOf(t))), v);
            } else if (tLen == 2) {
                map.put(bytesToHex(ProtocolUtils.toBytes(String.valueOf(t) + String.valueOf(t2))), v);
            }
        }
        return map; // 成功
    }

    /**
     * A null list means no filter, so any non-empty value matches; otherwise one entry appearing
     * as a substring is enough.
     */
    public static boolean containsAnyOf(String value, List<String> list) {
        if (value == null || value.length() == 0) {
            return false;
        }
        if (list == null) {
            return true;
        }

        boolean flag = false;
        for (int i = 0; i < list.size(); i++) {
            if (value.indexOf(list.get(i)) != -1) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public static boolean containsAddress(String address, List<DeviceInfo> devices) {
        for (DeviceInfo info : devices) {
            if (address.equalsIgnoreCase(info.address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each pair of uppercase hex digits becomes one byte, and the bytes are decoded with the
     * platform default charset; an odd trailing digit is ignored.
     */
    public static String hexToString(String val) {
        String sHex = "0123456789ABCDEF";
        char[] hex = val.toCharArray();
        byte[] buffer = new byte[val.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) ((sHex.indexOf(hex[i << 1]) << 4) + (sHex.indexOf(hex[(i << 1) + 1])));
        }
        return new String(buffer);
    }
}
