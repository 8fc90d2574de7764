/*
 * Links BleDevice to the bound BluetoothLeService. On connect it takes the service from the binder
 * and fills in the service's BluetoothManager and adapter if they are missing. Only when both are
 * available does it hand over BleDevice's callback. On disconnect it clears leService, which makes
 * ConnectWorker's BLE path return early.
 */
package garteto;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.anfu.pos.library.bluetooth4.BluetoothLeService;

public final class LeServiceConnection implements ServiceConnection
{
    public final BleDevice manager;

    public LeServiceConnection(BleDevice manager)
    {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        Log.e("BleDevice","onServiceConnected");
        // The binder is cast to LeBinder; a binder of any other type throws ClassCastException
        // here.
        manager.leService = ((LeBinder) service).service;
        if (manager.leService == null) {
            Log.e("BleDevice", "error. mBluetoothLeService == null");
            return;
        }

        // 初始化蓝牙管理器与适配器
        boolean initialized = true;
        BluetoothLeService leService = manager.leService;
        if (leService.bluetoothManager == null)
        {
            leService.bluetoothManager = (BluetoothManager) leService.getSystemService(Context.BLUETOOTH_SERVICE);
            if (leService.bluetoothManager == null)
            {
                Log.e(BluetoothLeService.TAG, "Unable to initialize BluetoothManager.");
                initialized = false;
            }
        }
        // The adapter step is skipped when the manager could not be obtained, which avoids
        // dereferencing a null manager.
        if (initialized && leService.bluetoothAdapter == null)
        {
            leService.bluetoothAdapter = leService.bluetoothManager.getAdapter();
            if (leService.bluetoothAdapter == null)
            {
                Log.e(BluetoothLeService.TAG, "Unable to obtain a BluetoothAdapter.");
                initialized = false;
            }
        }

        // On failure leService stays assigned but the callback is not copied, so the service has
        // no callback to report through.
        if(!initialized)
        {
            Log.e("BleDevice", "Unable to initialize Bluetooth");
            return;
        }
        Log.e("BleDevice","onServiceConnected::mBluetoothLeService initialize success");
        manager.leService.callback = manager.callback;

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.e("BleDevice","onServiceDisconnected");
        // Clearing leService makes later BLE connect attempts log and return without a callback.
        manager.leService = null;
    }


}
