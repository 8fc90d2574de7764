/*
 * Formats a device report from the controller's device address and name, a firmware version and a
 * fixed SDK version string.
 */
package garteto;

import java.io.Serializable;

public final class DeviceInfoLog
        implements Serializable {
    public DeviceInfo deviceInfo;
    public String firmwareVersion;
    /**
     * Supplies the device and the fallback version; it is fixed at construction.
     */
    public final SwipeController controller;

    public DeviceInfoLog(SwipeController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final String toString() {
        // A blank firmware version is replaced by the controller's signature tag and kept in the
        // field, so later calls reuse it.
        if (("".equals(this.firmwareVersion)) || (this.firmwareVersion == null)) {
            this.firmwareVersion = this.controller.signatureTag;
        }
        // The SDK version is a fixed string. logStatus calls this only while controller.device is set.
        return DebugLog.builder(
                "\n\t\t\n -----------------------------------------------------\n \t\t\t\tDeviceInformationLog\t\t\t\t\n DeviceAddress:\t")
                .append(this.controller.device.address).append("\n DeviceName:\t").append(this.controller.device.name)
                .append("\n FirmwareVersion:\t").append(this.firmwareVersion).append("\n SDKVersion:\t").append("202111151603")
                .append("\n ").append("-----------------------------------------------------").toString();
    }
}
