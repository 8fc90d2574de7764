/*
 * Field holder with no logic; the enum fields start null and newVersion false.
 */
package garteto;

/**
 * Result of PosController.readPosInfo.
 */
public final class PosInfo {
    public CommState.CommResult commResult;
    public String serialNumber;
    public CommState.KeyLoadType keyLoadType;
    public int keyState;
    public String version;
    public String firmwareInfo;
    public String extraInfo;
    public boolean newVersion;
}
