/*
 * Card kinds whose ordinals 0 to 2 sit one below the reader's codes.
 */
package garteto;

/**
 * The card kinds in the reader's code order: 1 magnetic, 2 IC, 3 contactless.
 */
public enum CardType {
    MAGNETIC_CARD,
    IC_CARD,
    RF_CARD
}
