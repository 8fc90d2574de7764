/*
 * Field holder; success starts false and checkValue null until set.
 */
package garteto;

/**
 * Result of PosController.loadDukptKey.
 */
public final class DukptResult {
    public boolean success;
    public byte[] checkValue;
}
