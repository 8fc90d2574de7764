/*
 * Field holder only; commResult stays null and status 0 until assigned.
 */
package garteto;

/**
 * Reply to the date/time packet of PosController.connectPos.
 */
public final class DateTimeResult {
    public CommState.CommResult commResult;
    public int status;
}
