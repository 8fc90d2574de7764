/*
 * Static helpers for hex and BCD text conversion, bounded byte copying and comparison, GBK text
 * handling, length-prefixed field packing, and BER-TLV tag and length parsing into a DataFrame.
 * Several methods catch their own exceptions and return a clamped count, zero, an empty string or
 * a zeroed array instead of throwing. The packing methods use lengthToBcd, which runs a decimal
 * length through hexDecode so its digits land as packed BCD; unpackLlvar reverses this. The public
 * charset field drives stringToGbk, so changing it changes the output of padTo12 and packLlvar.
 */
package garteto;

import android.annotation.SuppressLint;
import android.media.SoundPool;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public final class HexUtils {

    private static String logTag = "pub.misc";
    public static String charset = "GBK";
    private static int seqCounter = 0;
    private static int retryCount = 0;
    private static SoundPool soundPool = null;

    /**
     * Prepends padText until the GBK byte length reaches at least 12, counting padText's bytes per
     * step. For example, "123" padded with "0" becomes "000000000123". Both arguments must be
     * non-empty, since stringToGbk returns null for empty text.
     */
    public static String padTo12(String str, String padText) {
        String ret = str;
        int strlen = stringToGbk(ret).length;
        int padlen = stringToGbk(padText).length;
        while (strlen < 12) {
            ret = padText + ret;
            strlen += padlen;
        }
        return ret;
    }

    public static int copyAll(byte[] dst, byte[] src, int sz) {
        return copyRange(dst, 0, src, 0, sz);
    }

    /**
     * Clamps sz to the room left in both dst and src and returns the clamped count. For example, a
     * 4-byte dst with doff 2 and sz 5 copies 2 bytes and returns 2.
     */
    public static int copyRange(byte[] dst, int doff, byte[] src, int soff, int sz) {
        int i = 0;
        try {
            if (sz > dst.length - doff) {
                sz = dst.length - doff;
            }
            if (sz > src.length - soff) {
                sz = src.length - soff;
            }
            for (i = 0; i < sz; i++) {
                dst[(doff + i)] = src[(soff + i)];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sz;
    }

    public static int compareBytes(byte[] d1, byte[] d2, int len) {
        return compareRange(d1, d2, len);
    }

    /**
     * Compares bytes as signed values, so 0x80 (-128) ranks below 0x01. If an array is shorter
     * than len, the exception is caught and 0 is returned unless a difference came first.
     */
    private static int compareRange(byte[] d1, byte[] d2, int len) {
        try {
            for (int i = 0; i < len; i++) {
                if (d1[i] > d2[i]) {
                    return 1;
                }
                if (d1[i] < d2[i]) {
                    return -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String bytesToHex(byte[] src) {
        String ret = "";
        if (src == null) {
            return ret;
        }
        ret = bytesToHexLen(src, src.length * 2);
        return ret;
    }

    /**
     * len counts hex digits: (len + 1) / 2 bytes are converted, then the text is cut to len. For
     * example, {0x12, 0x34} with len 3 gives "123".
     */
    public static String bytesToHexLen(byte[] src, int len) {
        String ret = "";
        int countLen = (len + 1) / 2;
        for (int i = 0; i < countLen; i++) {
            String s = Integer.toHexString(src[i] & 0xff).toUpperCase();
            if (s.length() == 1)
                ret = ret + "0" + s;
            else
                ret = ret + s;
        }
        ret = substringSafe(ret, 0, len);
        return ret;
    }

    public static byte[] hexToBytesRange(String src, int offset, int sz) {
        src = substringSafe(src, offset, offset + sz);
        return hexDecode(src, sz, 0);
    }

    public static byte[] hexToBytes(String src) {
        int len = src.length();
        return hexDecode(src, len, 0);
    }

    /**
     * An odd length is padded with '0' on the left when paddingSide is 1, otherwise on the right,
     * so "ABC" becomes AB C0. A pair that fails to parse is logged and its byte stays 0.
     */
    private static byte[] hexDecode(String src, int len, int paddingSide) {
        if (len % 2 == 1) {
            if (paddingSide == 1)
                src = "0" + src;
            else
                src = src + "0";
        }
        byte[] b = new byte[(len + 1) / 2];
        for (int i = 0; i < src.length(); i += 2) {
            try {
                String s = substringSafe(src, i, i + 2);
                b[(i / 2)] = (Integer.decode("0x" + s)).byteValue();
            } catch (Exception e) {
                Log.v("error", "asc2hex error");
            }
        }
        return b;
    }

    /**
     * Zero-pads the decimal length to four digits and reads them as hex, giving two BCD bytes; 37
     * becomes 00 37. This covers lengths 0 to 9999.
     */
    private static byte[] lengthToBcd(int len) {
        String s = String.valueOf(len);
        if (s.length() < 4)
            s = String.format(Locale.US, "%04d", len);
        return hexDecode(s, 4, 1);
    }

    public static void logHex(String tag, String comment, byte[] sbuf, int len) {
        String buffer = comment + " ";
        for (int i = 0; i < len; i++) {
            int n;
            // Maps a negative signed byte to 128..255 so each byte prints as two uppercase hex
            // digits.
            if (sbuf[i] >= 0)
                n = sbuf[i];
            else
                n = sbuf[i] + 256;
            String s = Integer.toHexString(n).toUpperCase();
            if (n < 16)
                s = "0" + s;
            buffer = buffer + s;
        }
        if (buffer != null)
            Log.i(tag, buffer);
    }

    /**
     * Any bytes src cannot supply are left as zero, because copyRange clamps the count.
     */
    public static byte[] subBytes(byte[] src, int srcOff, int sz) {
        byte[] ret = new byte[sz];
        copyRange(ret, 0, src, srcOff, sz);
        return ret;
    }

    /**
     * Returns "" for a non-positive len or an unsupported charset.
     */
    private static String bytesToString(byte[] src, int len, String charset) {
        String ret = "";
        if (len <= 0) {
            return ret;
        }
        byte[] sR = subBytes(src, 0, len);
        try {
            ret = new String(sR, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String bytesToGbkString(byte[] src, int len) {
        return bytesToString(src, len, "GBK");
    }

    /**
     * For example, -1 becomes 255.
     */
    public static int unsignedByte(byte b) {
        int ret = b;
        if (ret < 0) {
            ret += 256;
        }
        return ret;
    }

    public static void sleepMs(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private static byte[] stringToGbk(String str) {
        byte[] bytes = null;
        if (str.length() > 0) {
            try {
                bytes = str.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * A first byte whose low five bits are all set (for example 0x9F) marks a two-byte tag;
     * otherwise, as with 0x5A, the tag is one byte. Copies that many bytes into dr.header and
     * returns the count.
     */
    public static int readTlvTag(DataFrame dr, byte[] sData, int offset) {
        if ((sData[offset] & 0x1F) == 31) {
            dr.type = 2;
        } else {
            dr.type = 1;
        }
        copyRange(dr.header, 0, sData, offset, dr.type);
        return dr.type;
    }

    /**
     * Returns how many bytes the length field took, stores the decoded length in dr.length, and
     * passes the value bytes after the field to dr.setData. 0x81, 0x82 and 0x83 announce one, two
     * or three big-endian length bytes; for example, 82 01 00 gives 256 and returns 3. A zero
     * first byte, 0x80 or 0x84 and above returns 0, with dr unchanged.
     */
    public static int readTlvLength(DataFrame dr, byte[] recv, int offset) {
        if (0 == recv[offset]) {
            return 0;
        }
        if (128 > (recv[offset] & 0xFF)) {
            dr.length = recv[offset];
            dr.setData(recv, offset + 1, dr.length);
            return 1;
        }
        if (129 == (recv[offset] & 0xFF)) {
            dr.length = recv[(offset + 1)] & 0xFF;
            dr.setData(recv, offset + 2, dr.length);

            return 2;
        }
        if (130 == (recv[offset] & 0xFF)) {
            dr.length = ((recv[(offset + 1)] & 0xFF) << 8) + (recv[(offset + 2)] & 0xFF);
            dr.setData(recv, offset + 3, dr.length);
            return 3;
        }
        if (131 == (recv[offset] & 0xFF)) {
            dr.length = ((recv[(offset + 1)] & 0xFF) << 16) + ((recv[(offset + 2)] & 0xFF) << 8) + (recv[(offset + 3)] & 0xFF);
            dr.setData(recv, offset + 4, dr.length);
            return 4;
        }
        return 0;
    }

    /**
     * The third argument is used as an end index, and a negative value takes the rest of the
     * string; any failure yields "".
     */
    private static String substringSafe(String src, int offset, int count) {
        String ret = "";
        try {
            if (count >= 0)
                ret = src.substring(offset, count);
            else
                ret = src.substring(offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Prefixes the GBK bytes of src with a two-byte BCD length, so "AB" becomes 00 02 41 42. Empty
     * text yields just 00 00.
     */
    public static byte[] packLlvar(String src) {
        byte[] bcdLength;
        byte[] command;
        byte[] data = stringToGbk(src);
        if (data != null) {
            bcdLength = lengthToBcd(data.length);
            command = new byte[2 + data.length];
            copyAll(command, bcdLength, 2);
            copyRange(command, 2, data, 0, data.length);
        } else {
            bcdLength = lengthToBcd(0);
            command = new byte[2];
            copyAll(command, bcdLength, 2);
        }
        return command;
    }

    /**
     * The caller supplies len. With null data, the result is the length prefix followed by len
     * zero bytes.
     */
    public static byte[] packLllvar(byte[] data, int len) {
        byte[] bcdLength = lengthToBcd(len);
        byte[] command = new byte[2 + len];
        copyAll(command, bcdLength, 2);
        if (data != null) {
            copyRange(command, 2, data, 0, len);
        }
        return command;
    }

    public static byte[] unpackLlvar(byte[] data, int stepLen) {
        byte[] ret = new byte[0];
        if (data == null) {
            return ret;
        }
        if (data.length < 2 + stepLen) {
            return ret;
        }
        // The two bytes at stepLen are printed as hex digits and parsed as decimal, which decodes
        // BCD: 00 37 becomes "0037", or 37. A byte with a nibble above 9 makes the parse fail, and
        // an empty array is returned.
        String s = String.format("%02x%02x", data[stepLen], data[(stepLen + 1)]);

        try {
            int retLen = Integer.parseInt(s);
            ret = new byte[retLen];
            copyRange(ret, 0, data, stepLen + 2, retLen);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

}
