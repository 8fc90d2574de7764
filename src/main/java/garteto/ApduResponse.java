/*
 * Plain holder of one parsed TLV entry, with public fields and no behavior.
 */
package garteto;

/**
 * One TLV entry as ProtocolUtils.parseTlvList reads it; value is the hex of the value bytes.
 */
public final class ApduResponse {
    public int tagSize;
    public char tag;
    public char tag2;
    public int length;
    public String value;
}
