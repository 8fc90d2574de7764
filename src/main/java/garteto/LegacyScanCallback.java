/*
 * Handles results from the pre-Lollipop BluetoothAdapter LE scan for BleDevice. Nameless and
 * already-listed devices are skipped. A new device is appended to devices and reported with
 * onDeviceListChanged(1) only when its name passes containsAnyOf against filterNames.
 */
package garteto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

public final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback
{
    public final BleDevice manager;

    public LegacyScanCallback(final BleDevice manager)
    {
        this.manager = manager;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        String name = device.getName();
        String address = device.getAddress();

        Log.d("BleDevice", "onLeScan() find device. name = "+name + " address = "+address);
        // Nameless devices are dropped here, whereas classic discovery substitutes the address for
        // a missing name.
        if(name == null)
        {
            Log.e("BleDevice", "return because name is null.");
            return;
        }

        // A scan reports the same device repeatedly, so the address check keeps each device once
        // in the shared list.
        if (ProtocolUtils.containsAddress(address,manager.devices)) {
            return;
        }

        DeviceInfo dev = new DeviceInfo(name, address, "");

        boolean isFlag = ProtocolUtils.containsAnyOf(dev.name, manager.filterNames);
        if(isFlag)
        {
            manager.devices.add(dev);
            manager.callback.onDeviceListChanged(1);
        }
    }
}
