/*
 * Receives the four GATT action broadcasts that BleDevice registers for and only logs which one
 * arrived.
 */
package garteto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class GattActionReceiver extends BroadcastReceiver
{
    public final BleDevice manager;

    public GattActionReceiver(final BleDevice manager)
    {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Each comparison uses the same literal strings as BleDevice's IntentFilter; renaming an
        // action requires changing both places, or the broadcast is no longer delivered here.
        final String action = intent.getAction();
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
        {
            Log.e("BleDevice", "ACTION_GATT_CONNECTED");
        }
        else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
        {
            Log.e("BleDevice", "ACTION_GATT_DISCONNECTED");
        }
        else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
        {
            Log.e("BleDevice", "ACTION_GATT_SERVICES_DISCOVERED");
        }
        else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
        {
            Log.e("BleDevice", "ACTION_DATA_AVAILABLE");
        }
    }
}
