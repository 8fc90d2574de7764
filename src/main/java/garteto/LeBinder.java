/*
 * Binder holding one final service reference set at construction; a bound client reads service to
 * reach that instance.
 */
package garteto;

import android.os.Binder;

import com.anfu.pos.library.bluetooth4.BluetoothLeService;

/**
 * What BluetoothLeService hands to its bound clients.
 */
public final class LeBinder extends Binder {
    public final BluetoothLeService service;

    public LeBinder(BluetoothLeService service) {
        this.service = service;
    }
}
