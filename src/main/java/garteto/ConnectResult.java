/*
 * Plain holder with no logic; message and audioStatus stay null and connected false until set.
 */
package garteto;

/**
 * Result of PosController.connectPos; audioStatus is filled on every audio attempt.
 */
public final class ConnectResult {
    public String message;
    public boolean connected;
    public String audioStatus;
}
