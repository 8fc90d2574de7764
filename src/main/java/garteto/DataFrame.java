/*
 * Holds one frame: a four-byte header, a type, and a payload that setData copies from a buffer
 * slice.
 */
package garteto;

public final class DataFrame {

    public byte[] header = new byte[4];

    public int type;

    public int length;

    public byte[] data;

    public final void setData(byte[] buf, int pos, int len) {
        this.length = len;
        this.data = new byte[len];
        HexUtils.copyRange(this.data,0, buf, pos, len);
    }
}
