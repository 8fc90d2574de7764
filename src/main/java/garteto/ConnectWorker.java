/*
 * Runs a single connect attempt, choosing the transport from the manager's mode. Classic mode
 * delegates to ClassicConnection and reports state 1 or 0 through the manager's callback. BLE mode
 * stores the address on BleDevice and opens a GATT connection on the bound BluetoothLeService.
 * That path makes no callback here; its outcome arrives later through leService.gattCallback. An
 * exception in either path becomes state 0.
 */
package garteto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import com.anfu.pos.library.bluetooth4.BluetoothLeService;

/**
 * Runs one connection attempt to address, over classic Bluetooth or BLE depending on the manager's
 * mode. Any exception, for example IllegalArgumentException from getRemoteDevice for a malformed
 * address, is printed and reported as a failed connection.
 */
public final class ConnectWorker implements Runnable
{
    private String address;
    /**
     * Passed unchanged to ClassicConnection.connect; the BLE path does not use it.
     */
    private long timeout;
    private PosBluetoothManager manager;

    public ConnectWorker(PosBluetoothManager manager,String address,long timeout){
        this.manager = manager;
        this.address = address;
        this.timeout = timeout;
    }

    @Override
    public void run()
    {
        try
        {
            if (!PosBluetoothManager.isUseLe(manager))
            {
                ClassicConnection connection = PosBluetoothManager.getClassicConnection(manager);
                connection.connect(address, timeout);
                // Success is read from the socket's state after connect returns, not from a return
                // value of connect.
                connection.success = connection.socket.connected;
                if (connection.success)
                {
                    ProtocolUtils.logDebug("BlueManager", "connect success:" + address);
                    DeviceInfo connectedDevice = null;
                    if (connection.socket.connected)
                    {
                        connectedDevice = new DeviceInfo(
                                connection.socket.connected ? connection.socket.device.getName() : null,
                                connection.socket.connected ? connection.socket.device.getAddress() : null,
                                null);
                    }
                    // On success the current device carries the socket device's name and address,
                    // with extra left null.
                    PosBluetoothManager.setCurrentDevice(manager, connectedDevice);
                    PosBluetoothManager.getCallback(manager).onConnectionChanged(1,PosBluetoothManager.getCurrentDevice(manager));
                }
                else
                {
                    ProtocolUtils.logDebug("BlueManager", "connect failed:" + address);
                    // The failure report passes whatever device is current, which may be null or
                    // an earlier device.
                    PosBluetoothManager.getCallback(manager).onConnectionChanged(0,PosBluetoothManager.getCurrentDevice(manager));
                }
            }
            else
            {
                ProtocolUtils.logDebug("BlueManager", "BLE connect >>> ");
                BleDevice leConnection = PosBluetoothManager.getLeConnection(manager);
                // The address is stored on BleDevice first and then read back below as
                // deviceAddress.
                leConnection.address = address;
                // leService is null until the bind started in BleDevice completes, and again after
                // onServiceDisconnected; in that case the attempt ends with only a log and no
                // callback.
                if (leConnection.leService == null)
                {
                    Log.e("BleDevice", "connect(), mBluetoothLeService is null");
                    return;
                }
                Log.d("BleDevice", "before mBluetoothLeService.connect(mAddress) " + address);
                BluetoothLeService leService = leConnection.leService;
                String deviceAddress = leConnection.address;
                BluetoothAdapter adapter = leService.bluetoothAdapter;
                boolean result;
                if (adapter != null && deviceAddress != null)
                {
                    BluetoothDevice remoteDevice = adapter.getRemoteDevice(deviceAddress);
                    if (remoteDevice == null)
                    {
                        Log.w(BluetoothLeService.TAG, "Device not found.  Unable to connect.");
                        // With no remote device, currentDevice is reset to empty strings rather
                        // than keeping an earlier device.
                        leService.currentDevice = new DeviceInfo("", "", "");
                        result = false;
                    }
                    else
                    {
                        leService.currentDevice = new DeviceInfo(remoteDevice.getName(), remoteDevice.getAddress(), "");
                        // Chooses the connectGatt overload by API level: 8.0+ also passes the 1M
                        // PHY mask, 6.0+ passes TRANSPORT_LE to force an LE link on dual-mode
                        // devices, and older versions use the three-argument form. In every case
                        // autoConnect is false.
                        int sdkInt = Build.VERSION.SDK_INT;
                        // autoConnect is false, so this is a direct attempt.
                        if (sdkInt >= Build.VERSION_CODES.O)
                        {
                            ProtocolUtils.logDebug(BluetoothLeService.TAG, "android 8.0+");
                            leService.bluetoothGatt = remoteDevice.connectGatt(leService, false, leService.gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
                        }
                        else if (sdkInt >= Build.VERSION_CODES.M)
                        {
                            ProtocolUtils.logDebug(BluetoothLeService.TAG, "android 6.0+");
                            leService.bluetoothGatt = remoteDevice.connectGatt(leService, false, leService.gattCallback, BluetoothDevice.TRANSPORT_LE);
                        }
                        else
                        {
                            ProtocolUtils.logDebug(BluetoothLeService.TAG, "android 4.3+");
                            leService.bluetoothGatt = remoteDevice.connectGatt(leService, false, leService.gattCallback);
                        }
                        Log.d(BluetoothLeService.TAG, "Trying to create a new connection.");
                        leService.deviceAddress = deviceAddress;
                        // connectionState is set to 1 as soon as connectGatt returns, before any
                        // GATT callback has confirmed the link.
                        leService.connectionState = 1;
                        // true here only means the request was issued; the value is logged and not
                        // reported to the callback.
                        result = true;
                    }
                }
                else
                {
                    Log.w(BluetoothLeService.TAG, "BluetoothAdapter not initialized or unspecified address.");
                    result = false;
                }
                Log.d("BleDevice", "mBluetoothLeService.connect(mAddress) result=" + result);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            PosBluetoothManager.getCallback(manager).onConnectionChanged(0,PosBluetoothManager.getCurrentDevice(manager));
        }
    }
}
