/*
 * Relays Bluetooth manager events into the SwipeController it was built with and keeps no state of
 * its own. On a device-list change it copies the manager's classic or LE device list into the
 * controller. On a connection change it stores the device, sets the ready flag and posts a message
 * code to the controller's handler. Messages are skipped when the handler is null.
 */
package garteto;

import java.util.List;

public final class ControllerListener implements ResultCallback {

    public final SwipeController controller;

    public ControllerListener(SwipeController controller){
        this.controller = controller;
    }

    @Override
    public final void onDeviceListChanged(int deviceState) {

        ProtocolUtils.logDebug("CAFSwipeController", "state::" + deviceState);
        // State 1 rebuilds the list, state 0 only posts 1064, and any other value does nothing.
        if (deviceState == 1) {
            // Clearing first makes the controller's list a copy of the current scan, so devices
            // from earlier scans don't pile up.
            this.controller.devices.clear();
            PosBluetoothManager manager = this.controller.blueManager;
            List<DeviceInfo> tempDevices;
            // The LE flag is read from the static instance, while the list comes from the
            // controller's own blueManager.
            if (!PosBluetoothManager.instance.useLe) {
                tempDevices = manager.devices;
            } else {
                tempDevices = manager.leConnection.devices;
            }
            for (DeviceInfo info : tempDevices) {
                ProtocolUtils.logError(
                        "CAFSwipeController",
                        "address::"
                                + info.address);
                this.controller.devices.add(info);
            }
            if (this.controller.handler != null) {
                this.controller.handler.sendEmptyMessage(1063);
            }
        }
        else if (deviceState == 0) {
            if (this.controller.handler != null) {
                this.controller.handler.sendEmptyMessage(1064);
            }

        }
    }

    @Override
    public final void onConnectionChanged(int connectionState, DeviceInfo deviceInfo) {

        // deviceInfo is null after a failed first connect, when no device was ever stored.
        ProtocolUtils.logDebug("CAFSwipeController", "state::" + connectionState + "device:" + deviceInfo);
        this.controller.device = deviceInfo;

        // Created here if getDeviceInfo has not run yet, so the log always holds the latest
        // device.
        if (this.controller.deviceInfo == null) {
            this.controller.deviceInfo = new DeviceInfoLog(this.controller);
        }
        this.controller.deviceInfo.deviceInfo = this.controller.device;

        // ready is true only for state 1 (message 1001); state 0 posts 1002 and any other value
        // posts 1004.
        if (connectionState == 0) {
            this.controller.ready = false;
            if (this.controller.handler != null) {
                this.controller.handler.sendEmptyMessage(1002);
            }
        } else if (connectionState == 1) {
            this.controller.ready = true;
            if (this.controller.handler != null) {
                this.controller.handler.sendEmptyMessage(1001);
            }
        } else {
            this.controller.ready = false;
            if (this.controller.handler != null) {
                this.controller.handler.sendEmptyMessage(1004);
            }
        }
    }


}
