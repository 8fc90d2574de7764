/*
 * Drives the BLE link after connectGatt. A connected state triggers service discovery. Discovery
 * looks up a fixed data service and its notify characteristic, enables notifications locally and
 * on the device through the configuration descriptor, then records the write characteristic and
 * sets the matched flag. onDescriptorWrite turns that flag and the write status into connection
 * state 1 or 0 on the service's callback, and a disconnect closes the service and reports 2. Read
 * results and notifications are rebroadcast as ACTION_DATA_AVAILABLE, and each completed write
 * sends any pending data.
 */
package garteto;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.anfu.pos.library.bluetooth4.BluetoothLeService;

import java.util.UUID;

public final class GattEventCallback extends BluetoothGattCallback
{
    public final BluetoothLeService service;

    public GattEventCallback(final BluetoothLeService service)
    {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        // status is only logged; the branching below depends on newState alone, so a failed status
        // with STATE_DISCONNECTED still leads to close and state 2.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Log.d(BluetoothLeService.getTag(), "onConnectionStateChange:status\u00a0--->\u00a0success");
        }
        else
        {
            Log.d(BluetoothLeService.getTag(), "onConnectionStateChange:status\u00a0--->\u00a0failed");
        }

        Log.e(BluetoothLeService.getTag(), "*****onConnectionStateChange *****");
        Log.e(BluetoothLeService.getTag(), "BluetoothGattCallback::onConnectionStateChange enter...");
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e(BluetoothLeService.getTag(), "newState == BluetoothProfile.STATE_CONNECTED");
            // Attempts to discover services after successful connection.
            boolean ret = BluetoothLeService.getGatt(service).discoverServices(); //确认连接后，获取服务列表
            Log.e(BluetoothLeService.getTag(), "Attempting to start service discovery:" + ret);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.e(BluetoothLeService.getTag(), "newState == BluetoothProfile.STATE_DISCONNECTED");
            Log.e(BluetoothLeService.getTag(), "Disconnected from GATT server.");
            // close runs before the callback reports state 2 with the service's device.
            service.close();
            BluetoothLeService.getCallback(service).onConnectionChanged(2,BluetoothLeService.getDevice(service));
        }
    }

    @Override	//获取数据服务列表
    public void onServicesDiscovered(BluetoothGatt servicegatt, int status) {

        Log.i(BluetoothLeService.getTag(), "onServicesDiscovered");
        // matched is cleared at the start of each discovery. Every early return below leaves it
        // false and issues no descriptor write from here.
        BluetoothLeService.setMatched(service,false);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            //寻找服务data，如果找到则打开属性与通道
            BluetoothGattService dataService = servicegatt.getService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"));
            if(dataService == null) {
                return;
            }

            BluetoothGattCharacteristic dataCharacter = dataService.getCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"));
            if(dataCharacter == null)
            {
                return;
            }

            BluetoothLeService.setNotifyCharacteristic(service,dataCharacter);
            // setCharacteristicNotification only enables local delivery; the device also needs the
            // descriptor write below before it sends notifications.
            boolean notificationResult = servicegatt.setCharacteristicNotification(dataCharacter, true);
            Log.d(BluetoothLeService.getTag(), "setnotification = " + notificationResult);

            if (notificationResult)
            {
                // 启用通知描述符
                BluetoothGattDescriptor clientConfig = dataCharacter
                        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                if (clientConfig != null)
                {
                    // 0x01 0x00 is the little-endian notification-enable value for the GATT client
                    // characteristic configuration descriptor (0x2902).
                    byte[] value = new byte[2];
                    value[0] = (byte) 0x01;
                    value[1] = (byte) 0x00;
                    clientConfig.setValue(value);
                    // 写config
                    boolean descriptorSetResult = servicegatt.writeDescriptor(clientConfig);
                    Log.d(BluetoothLeService.getTag(), "writing enabledescriptor:" + descriptorSetResult);
                    // true only means the write was queued; the device's answer comes in
                    // onDescriptorWrite, which reads the matched flag set below to choose between
                    // states 1 and 0.
                    if (descriptorSetResult)
                    {
                        //寻找framewriter
                        BluetoothGattCharacteristic writeCharacter = dataService
                                .getCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"));

                        if (writeCharacter != null)
                        {
                            Log.d(BluetoothLeService.getTag(), "getCharacteristic(WRITE_UUID) is true");
                            // 打开framewriter
                            BluetoothLeService.setWriteCharacteristic(service,writeCharacter);
                            BluetoothLeService.setMatched(service,true);// 打开上所有标志位
                        }
                        else
                        {
                            Log.e(BluetoothLeService.getTag(), "writeCharacteristic is null");
                            // Without the write characteristic, matched stays false, so the
                            // pending descriptor write ends in state 0.
                            BluetoothLeService.setMatched(service,false);
                        }
                    }
                }
            }
        } else {
            Log.w(BluetoothLeService.getTag(), "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(BluetoothLeService.getTag(), "onCharacteristicRead.status = " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only successful reads are rebroadcast; failed reads are dropped after logging.
            BluetoothLeService.broadcastUpdate(service, "com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Log.e(BluetoothLeService.getTag(), "BluetoothGattCallback::onCharacteristicWrite enter...");

        // write data, remaining some of cache. continue to write.
        if(BluetoothLeService.getPendingData(service) != null && BluetoothLeService.getPendingData(service).length > 0)
        {
            BluetoothLeService.writeData(service, BluetoothLeService.getPendingData(service));
        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(BluetoothLeService.getTag(), "onCharacteristicChanged.characteristic = " + characteristic);
        // Notifications arrive here once the configuration descriptor write has taken effect, and
        // they are rebroadcast with the same action as reads.
        BluetoothLeService.broadcastUpdate(service, "com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        Log.i(BluetoothLeService.getTag(), "onDescriptorWrite.descriptor = " + descriptor + ", status = " + status+", bMatched = "+ BluetoothLeService.isMatched(service));
        // Example: matched true with GATT_SUCCESS gives state 1; a failed descriptor write, or a
        // missing write characteristic with any status, gives state 0.
        if(BluetoothLeService.isMatched(service) && status == BluetoothGatt.GATT_SUCCESS)
        {
            BluetoothLeService.getCallback(service).onConnectionChanged(1, BluetoothLeService.getDevice(service));
        }
        else
        {
            BluetoothLeService.getCallback(service).onConnectionChanged(0, BluetoothLeService.getDevice(service));
        }
    }
}
