/*
 * Checks the Bluetooth side of WHandDevice against ConnectedDevice. It covers JSON notifications
 * parsed into WHandInfo or a name, malformed input ignored, commands written in call order,
 * disconnect closing the link, and WHandInfo surviving a Parcel. Notifications run synchronously,
 * so reading assertions follow each notify directly. Writes are awaited with nextWrite.
 */
package ble.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Parcel;

import com.lanlanix.whand.WHandInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WHandDeviceTest {
    /**
     * One full reading. GCC feeds six motion values, NEMA the position, STA power, laser distance
     * and accelerationLaser, and LOC gpsNum and the two accuracy values, as asserted below.
     */
    private static final String READING = "{\"GCC\":\"1,2,3,4,5,6\",\"NEMA\":\"" + ConnectedDevice.GGA
            + "\",\"STA\":\"80,1234,1\",\"LOC\":\"20,15,30\"}";

    /**
     * JUnit builds a new test instance per method, so each test gets its own device and shadow
     * connection.
     */
    private final ConnectedDevice link = new ConnectedDevice();

    @Test
    public void readingsReachTheListener() {
        link.notify(READING);
        assertEquals(1, link.readings.size());
        WHandInfo info = link.readings.get(0);
        // 31 + 13.5/60 = 31.225 and 121 + 28.2/60 = 121.47.
        assertEquals(31.225, info.latitude, 1e-9);
        assertEquals(121.47, info.longitude, 1e-9);
        assertEquals(4, info.rtkType);
        assertEquals(12.5, info.altitude, 0);
        // The GGA geoid separation, 8.3, lands in altitudeErr.
        assertEquals(8.3, info.altitudeErr, 0);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), Arrays.asList(info.accelerationX,
                info.accelerationY, info.accelerationZ, info.spinX, info.spinY, info.spinZ));
        assertEquals(Arrays.asList(80, 1234, 1, 20, 15, 30), Arrays.asList(info.power, info.laserDistance,
                info.accelerationLaser, info.gpsNum, info.accuracyFlat, info.accuracyAlt));

        // no fix
        link.notify("{\"NEMA\":\"$GNGGA,023046.00,,,,,0,00,99.99,,,,,,*7A\"}");
        // The same WHandInfo object is updated in place, so the reference taken earlier sees the
        // new values.
        assertEquals(2, link.readings.size());
        // Fix quality 0 maps to -1, and empty coordinates become 0.
        assertEquals(-1, info.rtkType);
        assertEquals(0, info.latitude, 0);
        assertEquals(0, info.longitude, 0);

        // no position sentence
        link.notify("{\"STA\":\"70,900,0\"}");
        assertEquals(3, link.readings.size());
        // A notification without NEMA still fires a reading; only the STA fields are checked.
        assertEquals(70, info.power);
    }

    @Test
    public void malformedNotificationsMakeNoCall() {
        link.notify("not json");
        // Two GCC values instead of six rejects the whole notification, GGA included.
        link.notify("{\"GCC\":\"1,2\",\"NEMA\":\"" + ConnectedDevice.GGA + "\"}");
        assertTrue(link.readings.isEmpty());
    }

    @Test
    public void nameReachesTheListener() {
        link.notify("{\"btid\":\"WH-01\"}");
        // A pswd reply produces neither a name nor a reading.
        link.notify("{\"pswd\":\"1234\"}");
        assertEquals(Collections.singletonList("WH-01"), link.names);
        assertTrue(link.readings.isEmpty());
    }

    @Test
    public void commandsReachTheCharacteristicInOrder() throws Exception {
        // The constructor's connect chain reported only STATE_CONNECTED and has already written
        // the enable value into the 2902 descriptor.
        assertEquals(Collections.singletonList(BluetoothProfile.STATE_CONNECTED), link.states);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                link.characteristic.getDescriptor(DeviceSession.CLIENT_CONFIG).getValue());

        link.device.showLaser(true);
        link.device.showLaser(false);
        link.device.sendBluetoothName("WH-01");
        link.device.setAngle(15);
        link.device.setInterval(1000);
        link.device.setInterval(200);
        assertEquals("$C,L,1\n", link.nextWrite());
        assertEquals("$C,L,0\n", link.nextWrite());
        assertEquals("$C,B,WH-01\n", link.nextWrite());
        // setAngle(15) becomes a UBX frame with its checksum appended; 15 is the last payload
        // byte, 0F, just before 7E E7.
        assertEquals("$D,B562068A090000010000A40011200F7EE7\n", link.nextWrite());
        // 1000 = 0x03E8, sent little-endian as E8 03.
        assertEquals("$D,B562068A0A000001000001002130E803D8C4\n", link.nextWrite());
        String last = link.nextWrite();
        // 200 = 0x00C8, sent as C8 00. Each setInterval call gets its own write; the later call
        // does not replace the earlier one.
        assertEquals("$D,B562068A0A000001000001002130C800B581\n", last);
        // Nothing beyond the six commands is written within 300 ms.
        assertNull(link.writes.poll(300, TimeUnit.MILLISECONDS));
        // The last command also reached the shadow GATT as a real write, not only as setValue.
        assertArrayEquals(last.getBytes(), shadowOf(link.gatt).getLatestWrittenBytes());
    }

    @Test
    public void disconnectEndsTheLink() throws Exception {
        // queued while the writer waits its first second
        link.device.showLaser(true);
        // The shadow reports the disconnect synchronously, so states and isClosed can be checked
        // right away.
        link.device.disconnect();
        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED),
                link.states);
        assertTrue(shadowOf(link.gatt).isClosed());
        link.device.showLaser(false);
        // Neither the command queued before disconnect nor the one sent after it is written within
        // 1.5 s.
        assertNull(link.writes.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void infoSurvivesParcel() {
        link.notify(READING);
        Parcel parcel = Parcel.obtain();
        // The info is written, rewound to position 0, read back through CREATOR and compared by
        // toString.
        link.device.info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(link.device.info.toString(), WHandInfo.CREATOR.createFromParcel(parcel).toString());
    }
}
