/*
 * Looks up byte-keyed tag values in a map and converts them to ints, flags, strings or hex. A
 * missing tag gives 0, false or null.
 */
package garteto;

import java.util.HashMap;

public class TlvResult extends TlvBase {
    HashMap<Byte, byte[]> tags = new HashMap<>();

    /**
     * Reads len bytes as an unsigned big-endian number: {0x01, 0x02} gives 0x0102 = 258. More than
     * four bytes overflow int, and null data gives 0.
     */
    static int bytesToInt(byte[] data, int off, int len) {
        int result = 0;
        if (data != null)
            for (int i = 0; i < len; i++) {
                result = result * 0x100 + (0x000000FF & data[off + i]);
            }
        return result;
    }

    public final byte[] getTagValue(byte tag) {
        return this.tags.containsKey(tag) ? this.tags.get(tag) : null;
    }

    private int getTagInt(byte tag) {
        byte[] tagValue = this.getTagValue(tag);
        if (tagValue != null) {
            return bytesToInt(tagValue, 0, tagValue.length);
        } else {
            return 0;
        }

    }

    public final int getIntField(TransResult.Tag tag) {
        return this.getTagInt(tag.value);
    }

    /**
     * Only a value of exactly 1 counts as set; 0, 2 or a missing tag give false.
     */
    public final boolean isFlagSet(TransResult.Tag tag) {
        int tagValue = this.getTagInt(tag.value);
        return tagValue == 1;
    }

    public final String getStringField(TransResult.Tag tag) {
        byte[] tagValue = this.getTagValue(tag.value);
        return tagValue != null ? new String(tagValue) : null;
    }

    public final String getHexField(TransResult.Tag tag) {
        byte[] tagValue = this.getTagValue(tag.value);
        return tagValue != null ? HexUtils.bytesToHexLen(tagValue, tagValue.length * 2) : null;
    }
}
