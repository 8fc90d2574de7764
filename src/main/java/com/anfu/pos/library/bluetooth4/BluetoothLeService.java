/*
 * Holds one BLE GATT link to the reader for a bound client and turns it into a blocking request
 * and reply call. send clears the receive buffer and hands the frame to writeData, which writes
 * the first chunk and parks the rest in pendingData for the GATT callback to send; send then waits
 * on received. broadcastUpdate, called from the GATT callback, appends each notification of the
 * notify characteristic and wakes send once the length bytes are satisfied. The static accessors
 * let GattEventCallback read and set the service's private link state.
 */
package com.anfu.pos.library.bluetooth4;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import garteto.DeviceInfo;
import garteto.GattEventCallback;
import garteto.LeBinder;
import garteto.ResultCallback;

/**
 * The bound service that holds the BLE link to the reader. send writes a frame to the write
 * characteristic in chunks (GattEventCallback.onCharacteristicWrite sends the rest) and gathers
 * the notified bytes until a whole reply frame is in.
 */
public class BluetoothLeService extends Service {
    public static final String TAG = "BluetoothLeService";
    /** The most bytes that one characteristic write carries. */
    private static final int CHUNK = 20;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public ResultCallback callback;
    public DeviceInfo currentDevice;
    public BluetoothGatt bluetoothGatt;
    public final GattEventCallback gattCallback = new GattEventCallback(this);
    public String deviceAddress;
    /** 0 disconnected, 1 connecting. */
    public int connectionState = 0;

    private boolean matched = false;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private byte[] pendingData;
    /**
     * Notified bytes of the reply under way. It is also the monitor that send waits on and
     * broadcastUpdate notifies, so every use of it and of reply is synchronized on it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * The whole frame once complete; null while send still waits.
     */
    private byte[] reply;

    @Override
    public IBinder onBind(Intent intent) {
        return new LeBinder(this);
    }

    public static String getTag() {
        return TAG;
    }

    public static BluetoothGatt getGatt(BluetoothLeService service) {
        return service.bluetoothGatt;
    }

    public static ResultCallback getCallback(BluetoothLeService service) {
        return service.callback;
    }

    public static DeviceInfo getDevice(BluetoothLeService service) {
        return service.currentDevice;
    }

    public static void setMatched(BluetoothLeService service, boolean matched) {
        service.matched = matched;
    }

    public static boolean isMatched(BluetoothLeService service) {
        return service.matched;
    }

    public static void setNotifyCharacteristic(BluetoothLeService service, BluetoothGattCharacteristic characteristic) {
        service.notifyCharacteristic = characteristic;
    }

    public static void setWriteCharacteristic(BluetoothLeService service, BluetoothGattCharacteristic characteristic) {
        service.writeCharacteristic = characteristic;
    }

    public static byte[] getPendingData(BluetoothLeService service) {
        return service.pendingData;
    }

    /**
     * Writes the first chunk of data and keeps the rest pending.
     */
    public static void writeData(BluetoothLeService service, byte[] data) {
        // Example: a 45-byte frame writes bytes 0 to 19 now and leaves 25 in pendingData; a frame
        // of 20 bytes or fewer leaves an empty array.
        int n = Math.min(CHUNK, data.length);
        service.pendingData = Arrays.copyOfRange(data, n, data.length);
        service.writeCharacteristic.setValue(Arrays.copyOf(data, n));
        service.bluetoothGatt.writeCharacteristic(service.writeCharacteristic);
    }

    /**
     * Tells the app's receivers of the action; notified bytes of the data characteristic are
     * gathered into the reply that send waits for.
     */
    public static void broadcastUpdate(BluetoothLeService service, String action, BluetoothGattCharacteristic characteristic) {
        if (characteristic == service.notifyCharacteristic && characteristic.getValue() != null) {
            synchronized (service.received) {
                byte[] value = characteristic.getValue();
                service.received.write(value, 0, value.length);
                byte[] all = service.received.toByteArray();
                // The frame is complete once its length field plus 6 bytes are in: for length
                // bytes 0x00 0x09 that is 15 bytes. Extra bytes after it stay in the array that
                // becomes reply.
                if (all.length >= 4 && all.length >= ((all[2] & 0xFF) << 8) + (all[3] & 0xFF) + 6) {
                    service.reply = all;
                    service.received.notifyAll();
                }
            }
        }
        // The broadcast goes out for every action and characteristic, limited to this app's
        // package.
        service.sendBroadcast(new Intent(action).setPackage(service.getPackageName()));
    }

    /**
     * Returns the reply frame, the two bytes "07" when none came in time, or null when the link
     * is not set up.
     */
    public byte[] send(byte[] data, int timeoutSec) {
        // After close, or before the write characteristic has been set, there is nothing to write
        // to.
        if (bluetoothGatt == null || writeCharacteristic == null) {
            return null;
        }
        // Clearing before the write means bytes left from an earlier reply can't complete this
        // one.
        synchronized (received) {
            received.reset();
            reply = null;
        }
        writeData(this, data);
        // The long multiply keeps large timeouts from overflowing int.
        long end = System.currentTimeMillis() + timeoutSec * 1000L;
        synchronized (received) {
            long left;
            // The loop rechecks the deadline, so a spurious wakeup keeps waiting for the time
            // left; an interrupt ends the wait early.
            while (reply == null && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return reply != null ? reply : new byte[] {48, 55};
        }
    }

    public void close() {
        // The field is cleared before closing, so a send started afterwards returns null instead
        // of writing to a closed link.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        connectionState = 0;
        if (gatt != null) {
            gatt.close();
        }
    }
}
