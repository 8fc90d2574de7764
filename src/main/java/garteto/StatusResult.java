/*
 * Field holder; ready starts false and commResult null until set.
 */
package garteto;

/**
 * Result of PosController.queryStatus.
 */
public final class StatusResult {
    public CommState.CommResult commResult;
    public boolean ready;
}
