/*
 * Keeps the BLE scanning and connection state for one application context. The constructor gets
 * the adapter, binds BluetoothLeService through serviceConnection, registers gattReceiver for four
 * GATT action strings and then takes the LE scanner. LeServiceConnection fills leService once the
 * bind completes, so leService is null until then. The scan callbacks append matching entries to
 * devices and report through callback. All fields are public and shared with the receiver,
 * service-connection and scan-callback objects, each of which holds this instance.
 */
package garteto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.anfu.pos.library.bluetooth4.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

public final class BleDevice
{
    public BluetoothAdapter adapter = null;
    public BluetoothLeService leService = null;
    public ResultCallback callback = null;
    public BluetoothLeScanner scanner = null;
    public List<String> filterNames = null;
    public List<DeviceInfo> devices = new ArrayList<>();
    public Handler handler = new Handler();
    public Context context = null;
    public String address = null;

    public BleDevice()
    {

    }

    public BleDevice(Context context,ResultCallback callback)
    {
        // Storing the application context ties the bindService and registerReceiver calls below to
        // the application rather than to whatever context the caller passed in.
        this.context = context.getApplicationContext();
        this.callback = callback;

        final BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.

        if (adapter == null) {
            Log.e("BleDevice", "Unable to initialize mBluetoothAdapter");
            // Without an adapter the constructor stops here: the service is not bound, the
            // receiver is not registered and scanner stays null.
            return;
        }

        Intent gattServiceIntent = new Intent(this.context, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed, but the bind completes asynchronously:
        // leService is set later in LeServiceConnection.onServiceConnected, not by this call.
        boolean result = this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.e("BleDevice", "bindService(BluetoothLeService) result = " + result);
        IntentFilter gattActions = new IntentFilter();
        gattActions.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        gattActions.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        gattActions.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        gattActions.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        // From Android 13 (TIRAMISU) a receiver for non-system broadcasts must state whether it is
        // exported; RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(gattReceiver, gattActions, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(gattReceiver, gattActions);
        }
        // getBluetoothLeScanner returns null while Bluetooth is turned off, so scanner can be null
        // even when an adapter exists.
        scanner = adapter.getBluetoothLeScanner();
        if(scanner == null)
        {
            Log.e("BleDevice", "bleScanner is null");
        }
    }

    /**
     * Java runs instance field initializers before the constructor body, so gattReceiver and
     * serviceConnection already exist when the constructor registers and binds them.
     */
    public final BroadcastReceiver gattReceiver = new GattActionReceiver(this);

    public final ServiceConnection serviceConnection = new LeServiceConnection(this);


    // 蓝牙扫描回调
    public ScanCallback scanCallback = new ScanResultCallback(this);

    // 旧版蓝牙扫描回调
    public BluetoothAdapter.LeScanCallback leScanCallback = new LegacyScanCallback(this);

    /**
     * Sends list state 0 to the callback, then stops the scan that was started with this same
     * scanCallback instance; scanner must be non-null here.
     */
    public void stopLeScan()
    {
        callback.onDeviceListChanged(0);
        scanner.stopScan(scanCallback);
    }
}
