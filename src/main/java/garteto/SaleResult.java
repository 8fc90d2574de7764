/*
 * Field holder; amount stays null and status 0 until assigned.
 */
package garteto;

/**
 * Reply to the amount entry of PosController.transact.
 */
public final class SaleResult {
    public CommState.CommResult commResult;
    public int status;
    public String amount;
}
