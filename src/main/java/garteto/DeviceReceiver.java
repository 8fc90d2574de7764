/*
 * Handles system Bluetooth broadcasts for classic discovery on behalf of PosBluetoothManager. A
 * found device passes through a series of checks: known addresses are skipped, a UUID match is
 * required when a whitelist is set, and a missing name is replaced by the address without colons.
 * The device is then added only if its name passes ProtocolUtils.containsAnyOf against
 * getTargetAddresses, followed by onDeviceListChanged(1). When discovery finishes, list state 0 is
 * reported. An ACL disconnect reports connection state 2 if a device is current. Bond, scan-mode,
 * adapter-state and pairing broadcasts are only logged.
 */
package garteto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

public final class DeviceReceiver extends BroadcastReceiver
{
    /**
     * Overwritten on each found or bond-state broadcast; nothing relies on it across calls.
     */
    private BluetoothDevice device;
    private PosBluetoothManager manager;

    public DeviceReceiver(PosBluetoothManager manager)
    {
        this.manager = manager;
    }

    /**
     * Handles Bluetooth discovery, connection, bonding and pairing broadcasts.
     * Discovered devices are filtered by the UUID whitelist and by name before
     * they are added to the device list and the callback is notified.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        Log.e("actionOnReceive",action);
        // This check is not part of the else-if chain below, so it runs independently of it.
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        {
            // 停止扫描...更改界面显示
            PosBluetoothManager.getCallback(manager).onDeviceListChanged(0);
        }

        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Already-listed addresses are dropped before any logging, so repeated found
            // broadcasts for one device return quietly.
            if (ProtocolUtils.containsAddress(device.getAddress(),PosBluetoothManager.getDevices(manager))) {
                return;
            }

            ProtocolUtils.logDebug("BlueManager", "Found Device>>>" + "Name::" + device.getName() + ">>>" + "Address::" + "getAddress::" + device.getAddress());

            // With no whitelist every device passes the UUID stage; with a whitelist a match must
            // be found below.
            boolean fFilterMatch = (PosBluetoothManager.getWhitelist(manager) == null);
            if (PosBluetoothManager.getWhitelist(manager) != null)
            {
                // 按UUID过滤
                ParcelUuid[] arrayParcelUuid = device.getUuids();
                // getUuids returns null when the device has no cached UUIDs, so such devices are
                // rejected whenever a whitelist is set.
                if (arrayParcelUuid == null)
                {
                    return;
                }
                for (int i = 0; i < arrayParcelUuid.length; i++) {
                    ProtocolUtils.logDebug("BlueManager",  "i::" + i + ">>>" + "Uuid::" + arrayParcelUuid[i]);
                }

                // Compares each UUID string of the device, ignoring case, with each whitelist
                // entry. The inner break leaves the whitelist loop, and the outer break stops at
                // the first device UUID that matched.
                for (int i = 0; i < arrayParcelUuid.length; i++)
                {
                    String reqUUID = arrayParcelUuid[i].toString();
                    for (String id : PosBluetoothManager.getWhitelist(manager))
                    {
                        if (reqUUID.equalsIgnoreCase(id))
                        {
                            fFilterMatch = true;
                            break;
                        }
                    }
                    if (fFilterMatch)
                    {
                        break;
                    }
                }
            }

            ProtocolUtils.logDebug("BlueManager", "fFilterMatch::"+fFilterMatch);
            if (!fFilterMatch)
            {
                return;
            }

            if (ProtocolUtils.containsAddress(device.getAddress(),PosBluetoothManager.getDevices(manager)))
            {
                return;
            }

            ProtocolUtils.logDebug("BlueManager", "onDeviceDiscovered...");
            String devName = device.getName();
            if(devName == null){
                ProtocolUtils.logError("BlueManager", "设备名称为空...地址::"+device.getAddress());
                // Removing the colons turns the 17-character MAC string into 12 hex characters,
                // which then serves as the display name.
                devName = device.getAddress().replace(":", "");
                ProtocolUtils.logDebug("BlueManager", "获得设备名称::"+devName);
            }

            DeviceInfo dev = new DeviceInfo(devName, device.getAddress(), "");

            // The name filter runs after the UUID filter. A device that fails it is not added, so
            // a later found broadcast for the same address is evaluated again.
            boolean isFlag = ProtocolUtils.containsAnyOf(dev.name, PosBluetoothManager.getTargetAddresses(manager));
            if (isFlag){
                PosBluetoothManager.getDevices(manager).add(dev);
                PosBluetoothManager.getCallback(manager).onDeviceListChanged(1);
            }
        }
        else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            ProtocolUtils.logDebug("BlueManager", "蓝牙连接断开");
            // A disconnect is reported as state 2 only while a current device is set; otherwise it
            // is only logged.
            if(PosBluetoothManager.getCurrentDevice(manager) != null){
                PosBluetoothManager.getCallback(manager).onConnectionChanged(2,PosBluetoothManager.getCurrentDevice(manager));
            }
        }
        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))// 状态改变的广播
        {
            ProtocolUtils.logDebug("BlueManager", "ACTION_BOND_STATE_CHANGED。。。");
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond-state changes are only logged; nothing is connected or reported from here.
            switch (device.getBondState())
            {
                case BluetoothDevice.BOND_BONDING:
                    Log.i("BlueToothTestActivity", "正在配对......");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.i("BlueToothTestActivity", "完成配对");
                    Log.i("BlueToothTestActivity", "完成配对---连接设备----");
                    break;
                case BluetoothDevice.BOND_NONE:
                    Log.i("BlueToothTestActivity", "取消配对");
                default:
                    break;
            }
        }
        else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
        {
            ProtocolUtils.logDebug("BlueManager", "ACTION_SCAN_MODE_CHANGED");
        }
        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))// 状态改变的广播
        {
            int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            ProtocolUtils.logDebug("BlueManager", "ACTION_STATE_CHANGED>>>" + "bleState::" + bleState);
        }
        else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            ProtocolUtils.logDebug("BlueManager", "PAIRING_REQUEST...");
            // The pairing variant and key are only logged; this receiver neither confirms pairing
            // nor sets a key.
            int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
            Log.e("BlueManager", "type:" + type);
            int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, BluetoothDevice.ERROR);
            Log.e("BlueManager", "pairingKey:" + pairingKey);
        }

    }
}
