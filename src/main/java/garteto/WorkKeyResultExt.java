package garteto;

/**
 * Result of PosController.loadWorkKeyExt: the check data the reader returns.
 */
public final class WorkKeyResultExt {
    public CommState.CommResult commResult;
    public byte[] data;
    public int length;
}
