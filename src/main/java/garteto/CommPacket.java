/*
 * Builds one command: the puts append in order to an in-memory buffer, and toFrame splits cmd into
 * type and code and wraps the bytes with PackageOrderBuilder.
 */
package garteto;

import java.io.ByteArrayOutputStream;

/**
 * One command of the reader API. The high byte of cmd is the frame's command type and the low
 * byte its command code; the puts append to the frame's data.
 */
public final class CommPacket {
    final int cmd;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public CommPacket(int cmd) {
        this.cmd = cmd;
    }

    public final void putByte(byte b) {
        data.write(b);
    }

    /** Big-endian. */
    public final void putShort(short s) {
        // write(int) keeps only the low 8 bits, so 0x1234 writes 0x12 then 0x34.
        data.write(s >> 8);
        data.write(s);
    }

    public final void putBytes(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    /** GBK bytes, no length. */
    public final void putString(String s) {
        putBytes(ByteUtils.toGbk(s));
    }

    /** Bytes already packed as BCD. */
    public final void putBcd(byte[] bcd) {
        putBytes(bcd);
    }

    /** Two BCD length bytes, then the GBK bytes. */
    public final void putLvString(String s) {
        putBytes(HexUtils.packLlvar(s));
    }

    /** Two BCD length bytes, then the bytes; null gives length 0. */
    public final void putLvBytes(byte[] bytes) {
        putBytes(HexUtils.packLllvar(bytes, bytes == null ? 0 : bytes.length));
    }

    /**
     * toFrame reads the data without clearing it, so the same packet can be framed again with a
     * new sequence.
     */
    final byte[] toFrame(char sequence) {
        // The shift binds before &, so 0x1d08 gives type 0x1D and code 0x08; bits above the low 16
        // are dropped.
        return PackageOrderBuilder.buildPackage((char) (cmd >> 8 & 0xFF), (char) (cmd & 0xFF), sequence, data.toByteArray());
    }
}
