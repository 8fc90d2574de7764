/*
 * Two callbacks carrying int state codes; onConnectionChanged also passes a DeviceInfo.
 */
package garteto;

/**
 * What the Bluetooth side reports to its owner: the found-device list changed (1) or the scan is
 * over (0), and the link went up (1), failed (0) or dropped (2).
 */
public interface ResultCallback {
    void onDeviceListChanged(int state);

    void onConnectionChanged(int state, DeviceInfo device);
}
