/*
 * Drives one GATT connection until it is ready to use. On connect it requests the largest MTU.
 * When the MTU reply arrives it discovers services. It then takes the first characteristic that
 * both notifies and accepts writes, turns on its notifications and starts a WriteThread. The
 * public fields gatt, characteristic, ready and queue are shared with that writer thread. On
 * disconnect the session clears ready, offers an empty array to the queue, closes the GATT and
 * drops it. Incoming notifications are turned into strings for dataListener.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.lanlanix.whand.listener.OnConnectionStateChangeListener;
import com.lanlanix.whand.listener.OnDataChangeListener;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙会话，作为 connectGatt 的回调
 */
public class DeviceSession extends BluetoothGattCallback {

    // 通知开关描述符
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Android 允许的最大 MTU，写入包最长 204 字节
    public static final int MTU = 517;

    public BluetoothGatt gatt;
    //可通知且可写的特征
    public BluetoothGattCharacteristic characteristic;
    /**
     * Becomes true only once a matching characteristic is found, and false again on disconnect. It
     * is volatile because GATT callbacks set it while the writer thread reads it.
     */
    public volatile boolean ready;
    //待写入的数据
    public final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    public OnConnectionStateChangeListener stateListener;
    public OnDataChangeListener dataListener;

    public void setDataListener(OnDataChangeListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.gatt = gatt;
            // Service discovery starts only from onMtuChanged, so the MTU exchange always comes
            // before discovery.
            gatt.requestMtu(MTU);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ready = false;
            //唤醒写入线程
            queue.offer(new byte[0]);
            // After close the field is set to null, so a null gatt marks a session that has been
            // torn down.
            gatt.close();
            this.gatt = null;
        }
        if (stateListener != null) {
            stateListener.onConnectionStateChange(status, newState);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Status and the granted MTU are ignored, so discovery runs even when the MTU request
        // failed.
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int properties = c.getProperties();
                // Skips a characteristic that lacks notify or lacks both write kinds; either
                // PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE is enough.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 || (properties & write) == 0) {
                    continue;
                }
                characteristic = c;
                gatt.setCharacteristicNotification(c, true);
                BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // setCharacteristicNotification only routes notifications on the phone side;
                    // writing ENABLE_NOTIFICATION_VALUE to the 2902 descriptor is what asks the
                    // device to send them.
                    gatt.writeDescriptor(descriptor);
                }
                ready = true;
                new WriteThread(this).start();
                // Only the first match is used. If nothing matches, no writer starts and ready
                // stays false.
                return;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (dataListener != null) {
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            dataListener.onDataChange(new String(characteristic.getValue()));
        }
    }
}
