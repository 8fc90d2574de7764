/*
 * Applies the same filter as LegacyScanCallback to results from the BluetoothLeScanner API.
 * Nameless and already-listed devices are skipped, and a device whose name passes containsAnyOf
 * against filterNames is appended to devices and reported with onDeviceListChanged(1). Batch
 * results and scan failures are only logged.
 */
package garteto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

public final class ScanResultCallback extends ScanCallback
{
    public final BleDevice manager;

    public ScanResultCallback(BleDevice manager)
    {
        super();
        this.manager = manager;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        String address = device.getAddress();

        Log.d("BleDevice", "onScanResult() find device. name = "+name + " address = "+address);
        if(name == null)
        {
            Log.e("BleDevice", "return because name is null.");
            return;
        }

        // The shared devices list is also filled by LegacyScanCallback, so this address check
        // stops duplicates across both callbacks.
        if (ProtocolUtils.containsAddress(address,manager.devices)) {
            return;
        }

        DeviceInfo dev = new DeviceInfo(name, address, "");

        boolean isFlag = ProtocolUtils.containsAnyOf(dev.name, manager.filterNames);
        if(isFlag){
            manager.devices.add(dev);
            manager.callback.onDeviceListChanged(1);
        }
    }

    /**
     * Batched results are only logged; none of them are added to devices or reported.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results)
    {
        Log.e("BleDevice", "onBatchScanResults");
    }

    @Override
    public void onScanFailed(int errorCode)
    {
        // The error code is only logged; the callback is not told that the scan failed.
        Log.e("BleDevice", "onScanFailed->errorCode:"+errorCode);
    }


}
