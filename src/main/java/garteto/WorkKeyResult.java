package garteto;

/**
 * Result of PosController.loadWorkKey: the check data the reader returns.
 */
public final class WorkKeyResult {
    public CommState.CommResult commResult;
    public byte[] data;
    public int length;
}
