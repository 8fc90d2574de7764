/*
 * Converts bytes to uppercase hex text and builds a BER-TLV style byte stream from a map of
 * hex-string tags to hex-string values. encodeTlvMap walks the map twice. The first pass totals
 * the output size in hex characters. The second decodes each key and value through
 * hexStringToBytes and writes tag, length header and value at a running offset. The buffer is
 * sized from the first pass, so both passes must pick the same header size for each entry.
 */
package garteto;

import android.util.Log;

import java.util.Map;

public final class CodecUtils {
    public static String toHexStringUpper(byte[] b) {
        String hexString = "0123456789abcdef";
        char[] hex = hexString.toCharArray();
        // Each input byte splits into two nibble values (0 to 15) that index the digit table, so
        // the output has twice as many characters as there are bytes.
        byte[] data = new byte[2 * b.length];
        for (int i = 0; i < b.length; i++) {
            data[(2 * i)] = ((byte) (b[i] >> 4 & 0xF));
            data[(2 * i + 1)] = ((byte) (b[i] & 0xF));
        }
        StringBuffer hexData = new StringBuffer();
        for (int j = 0; j < data.length; j++) {
            hexData.append(hex[data[j]]);
        }
        return hexData.toString().toUpperCase();
    }

    /**
     * Expects an even-length hex string; integer division drops a trailing odd character.
     */
    private static byte[] hexStringToBytes(String hexString) {
        hexString = hexString.toUpperCase();
        byte[] bs = new byte[hexString.length() / 2];
        char[] hexChars = hexString.toCharArray();
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) ("0123456789ABCDEF".indexOf(hexChars[(i * 2)]) << 4 | "0123456789ABCDEF".indexOf(hexChars[(i * 2 + 1)]));
        }
        return bs;
    }

    public static byte[] encodeTlvMap(Map<String, String> map) {
        // Counted in hex characters (two per output byte), halved when the buffer is allocated.
        int preSize = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            preSize += entry.getKey().length();
            if (entry.getValue() != null) {
                int length = entry.getValue().length() / 2;
                // Header sizes here mirror the second pass: 2 characters for a one-byte length, 4
                // for 0x81 plus a length byte, and 6 for 0x82 plus two length bytes. An empty,
                // non-null value lands in the 4-character case.
                if ((length < 127) && (length > 0)) {
                    preSize += 2;
                } else if (length < 255) {
                    preSize += 4;
                } else if (length < 65535) {
                    preSize += 6;
                } else {
                    Log.e("", "长度超出");
                }
                preSize += entry.getValue().length();
            } else {
                Log.e("", "值为空");
                // A null value still reserves one byte, for the zero length written below.
                preSize += 2;
            }
        }
        byte[] tmpByte = new byte[preSize / 2];
        int offSet = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            byte[] data = hexStringToBytes(entry.getKey());
            System.arraycopy(data, 0, tmpByte, offSet, data.length);
            offSet += data.length;
            if (entry.getValue() != null) {
                data = hexStringToBytes(entry.getValue());
                int length = data.length;
                // For example, key "9F02" with value "000000000100" (6 bytes) becomes 9F 02 06 00
                // 00 00 00 01 00, nine bytes from a pre-size of 4 + 2 + 12 = 18.
                if ((length < 127) && (length > 0)) {
                    tmpByte[(offSet++)] = ((byte) data.length);
                } else if (length < 255) {
                    // -127 is 0x81, meaning one length byte follows; an empty value is written as
                    // 0x81 0x00.
                    tmpByte[(offSet++)] = -127;
                    tmpByte[(offSet++)] = ((byte) data.length);
                } else if (length < 65535) {
                    // -126 is 0x82, meaning a two-byte big-endian length follows.
                    tmpByte[(offSet++)] = -126;
                    tmpByte[(offSet++)] = ((byte) (255 & length >> 8));
                    tmpByte[(offSet++)] = ((byte) (255 & length));
                } else {
                    Log.e("", "长度超出");
                    // The tag has already been written, but neither length nor value is written
                    // for this entry.
                    continue;
                }
                System.arraycopy(data, 0, tmpByte, offSet, data.length);
                offSet += data.length;
            } else {
                tmpByte[(offSet++)] = 0;
            }
        }
        return tmpByte;
    }



}
