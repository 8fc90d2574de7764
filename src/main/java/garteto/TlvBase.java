/*
 * Non-final, so result types can extend it; commResult starts null and status 0.
 */
package garteto;

/**
 * What every reply of the reader API carries: the transport result and the reader's status.
 */
public class TlvBase {
    public CommState.CommResult commResult;
    public int status;
}
