/*
 * Plain field holder; the byte arrays are null and pinLen 0 until set.
 */
package garteto;

/**
 * Result of PosController.inputPin.
 */
public final class PinInputResult {
    public CommState.CommResult commResult;
    public CommState.PinResult pinResult;
    public int pinLen;
    public byte[] pinBlock;
    public byte[] ksn;
}
