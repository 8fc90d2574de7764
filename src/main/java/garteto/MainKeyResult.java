/*
 * Field holder; success starts false and commResult null until assigned.
 */
package garteto;

/**
 * Result of PosController.loadMainKey.
 */
public final class MainKeyResult {
    public CommState.CommResult commResult;
    public boolean success;
}
