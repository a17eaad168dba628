/*
 * Builds the whole link in the constructor. The descriptor, service and notification permission
 * must all be registered before notifyConnection starts the session's connect, MTU and discovery
 * chain. Tests then push device messages with notify and read commands with nextWrite. The
 * listener callbacks collect names, readings, errors and connection states for assertions.
 */
package ble.gatt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.lanlanix.whand.WHandInfo;
import com.lanlanix.whand.listener.OnConnectListener;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A WHandDevice joined by connectGatt to Robolectric's shadow GATT, which plays the device: one
 * service whose characteristic notifies and is writable. Records what reaches the app and the
 * device.
 */
class ConnectedDevice implements OnConnectListener {
    /**
     * A fix of quality 4 at 3113.5000 N and 12128.2000 E. This is 31 + 13.5/60 = 31.225 and 121 +
     * 28.2/60 = 121.47 degrees, the values WHandDeviceTest expects.
     */
    static final String GGA = "$GNGGA,023045.00,3113.5000,N,12128.2000,E,4,20,0.6,12.5,M,8.3,M,1.0,0000*5C";

    final WHandDevice device = new WHandDevice();
    final List<WHandInfo> readings = new ArrayList<>();
    final List<String> names = new ArrayList<>();
    /**
     * A blocking queue rather than a list, so tests can wait for errors raised on the client's own
     * threads.
     */
    final BlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
    final List<Integer> states = new ArrayList<>();
    // each value written to the characteristic, in order
    final BlockingQueue<String> writes = new LinkedBlockingQueue<>();
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE) {
        // Only the byte-array overload is overridden. This is how tests see each command value the
        // app sets, in the order it was set.
        @Override
        public boolean setValue(byte[] value) {
            writes.add(new String(value));
            return super.setValue(value);
        }
    };
    final BluetoothGatt gatt;

    ConnectedDevice() {
        characteristic.addDescriptor(new BluetoothGattDescriptor(DeviceSession.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        device.setOnConnectListener(this);
        device.setOnConnectionStateChangeListener((status, newState) -> states.add(newState));

        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // autoConnect is false and the session is the callback, so the shadow's connection events
        // drive the session directly.
        gatt = remote.connectGatt(RuntimeEnvironment.getApplication(), false, device.session);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // This must come last. It fires onConnectionStateChange, and the chain that follows needs
        // the service and notification permission already in place.
        shadowOf(gatt).notifyConnection(remote.getAddress());
    }

    /** Passes a notification to the session as the Bluetooth stack does. */
    void notify(String message) {
        // setValue(String) leaves the write record alone
        characteristic.setValue(message);
        // The callback is invoked directly on the test thread, so listeners have run by the time
        // notify returns. Tests assert on readings right after it.
        device.session.onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    String nextWrite() throws InterruptedException {
        // Gives null after five seconds without a write, so a comparison fails instead of the test
        // hanging.
        return writes.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void onError(Exception e) {
        errors.add(e);
    }

    @Override
    public void onNameChanged(String name) {
        names.add(name);
    }

    @Override
    public void onDeviceChanged(WHandInfo info) {
        readings.add(info);
    }
}
