/*
 * Starts the caster on a free loopback port and a ConnectedDevice whose client is pointed at it
 * with setNtripConfig. Each test feeds GGA notifications, then checks the caster's event queue and
 * the device's write record. The caster answers a forwarded GGA with 150 correction bytes, which
 * must arrive as two "$D," commands of 100 and 50 bytes. Waits are bounded poll timeouts, and a
 * null poll shows that nothing more happened within that time.
 */
package ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import rtk.sdk.core.util.DebugLog;
import stubs.NtripCaster;

/** The SDK against the caster stand-in, GGA sentences arriving as device notifications. */
@RunWith(RobolectricTestRunner.class)
public class NtripCorrectionsTest {
    private static final String MOUNT = "RTCM32_GGB";

    /**
     * 150 bytes is more than one 100-byte command, so the relay has to split them.
     */
    private final byte[] corrections = new byte[150];
    private final StringBuilder hex = new StringBuilder();
    private NtripCaster caster;
    private ConnectedDevice link;
    private int port;
    private int logins;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < corrections.length; i++) {
            // Counts from 0x80 and wraps past 0xFF: i=128 gives 0x100, stored as 0x00. The data
            // therefore holds high bytes, zero and control bytes.
            corrections[i] = (byte) (0x80 + i);
        }
        // correction bytes that read as a status code
        System.arraycopy("401".getBytes(), 0, corrections, 10, 3);
        // %02X on a negative byte adds 256, so 0x80 prints as 80, not FFFFFF80.
        for (byte b : corrections) {
            hex.append(String.format("%02X", b));
        }
        // Port 0 lets the system pick a free port, which is read back below.
        caster = new NtripCaster(0, MOUNT, "user", "secret", corrections);
        caster.start();
        port = caster.server.getLocalPort();
        link = new ConnectedDevice();
    }

    @After
    public void tearDown() throws Exception {
        link.device.disconnect();
        // Closing the server socket ends the caster's accept loop. Connections already accepted
        // keep running on their own threads.
        caster.server.close();
    }

    private void gga(int times) {
        for (int i = 0; i < times; i++) {
            // The GGA is wrapped in the device's JSON under the NEMA key, as a notification would
            // carry it.
            link.notify("{\"NEMA\":\"" + ConnectedDevice.GGA + "\"}");
        }
    }

    private String event(long millis) throws InterruptedException {
        return caster.events.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits until the client has read the caster's reply to the latest login, as a GGA comes later. */
    private void awaitReply() throws InterruptedException {
        // Each call waits for one more "socketData:OK" log line than before, for at most 500 × 10
        // ms = 5 s. On timeout it returns silently and leaves the failure to the next assertion.
        logins++;
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(DebugLog.TAG).stream()
                .filter(item -> item.msg.equals("socketData:OK")).count() < logins; i++) {
            Thread.sleep(10);
        }
    }

    /** Starts the client with a GGA and waits until it has logged in. */
    private void login() throws InterruptedException {
        gga(1);
        // The caster records login only after the Authorization header matched and it replied ICY
        // 200 OK.
        assertEquals("login", event(5000));
        awaitReply();
    }

    /** Sends the fifth GGA after the login and checks the relayed corrections. */
    private void receiveCorrections() throws InterruptedException {
        // Of these five, only one GGA may reach the caster. The null polls that follow in the
        // tests show that no other line arrives.
        gga(5);
        assertEquals(ConnectedDevice.GGA, event(5000));
        // 100 bytes make 200 hex characters; the remaining 50 bytes follow as a second command of
        // 100 characters.
        assertEquals("$D," + hex.substring(0, 200) + "\n", link.nextWrite());
        assertEquals("$D," + hex.substring(200) + "\n", link.nextWrite());
    }

    @Test
    public void correctionsReachTheDevice() throws Exception {
        link.device.setNtripConfig("localhost", port, MOUNT, "user", "secret");
        login();
        receiveCorrections();
        assertNull(event(300));
    }

    @Test
    public void refusedLoginReportsErrorOnce() throws Exception {
        link.device.setNtripConfig("localhost", port, MOUNT, "user", "wrong");
        gga(1);
        // A wrong password gets a 401 reply, which the client must surface as an error naming 401
        // before it closes the connection.
        assertEquals("401", event(5000));
        assertTrue(link.errors.poll(5, TimeUnit.SECONDS).getMessage().contains("401"));
        assertEquals("closed", event(5000));
        // No retry follows a refused login, unlike the unreachable caster below, which is tried
        // three times.
        assertNull(event(500));
    }

    @Test
    public void newAccountLogsInAgain() throws Exception {
        link.device.setNtripConfig("localhost", port, MOUNT, "user", "wrong");
        gga(1);
        assertNotNull(link.errors.poll(5, TimeUnit.SECONDS));
        link.device.setAccount("user", "secret");
        // The 401 event was queued before the error was raised, so a zero wait is enough.
        assertEquals("401", event(0));
        assertEquals("closed", event(5000));
        // With the new account, the next GGA must log in on a fresh connection.
        login();
        receiveCorrections();
        assertTrue(link.errors.isEmpty());
    }

    @Test
    public void restartMakesOneNewConnection() throws Exception {
        link.device.setNtripConfig("localhost", port, MOUNT, "user", "secret");
        login();
        link.device.reStartSocket();
        // The old connection's close and the new login can arrive in either order, so they are
        // compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("closed", "login")),
                new HashSet<>(Arrays.asList(event(5000), event(5000))));
        // logins is now 2, so this waits for the second OK line.
        awaitReply();
        receiveCorrections();
        assertNull(event(300));
        assertTrue(link.errors.isEmpty());
    }

    @Test
    public void connectionClosedByTheCasterIsMadeAgain() throws Exception {
        // A plain server socket plays the caster here, so the test controls when the connection
        // ends.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            link.device.setNtripConfig("localhost", server.getLocalPort(), MOUNT, "user", "secret");
            gga(1);
            try (Socket first = server.accept()) {
                // Accepts any request, and shutdownOutput then sends end-of-stream to the client.
                first.getOutputStream().write("ICY 200 OK\r\n\r\n".getBytes());
                first.shutdownOutput();
                // until the client closes its end
                first.setSoTimeout(5000);
                InputStream in = first.getInputStream();
                // Drains until the client closes its side. A 5 s read timeout throws and fails the
                // test.
                while (in.read() != -1) {
                }
            }
            // A second accept within the 5 s socket timeout shows the client reconnected;
            // otherwise accept throws.
            server.accept().close();
        }
    }

    @Test
    public void disconnectEndsTheConnection() throws Exception {
        link.device.setNtripConfig("localhost", port, MOUNT, "user", "secret");
        login();
        link.device.disconnect();
        assertEquals("closed", event(5000));
        // No reconnect follows an explicit disconnect.
        assertNull(event(500));
    }

    @Test
    public void unreachableCasterIsTriedThreeTimes() throws Exception {
        // With the server closed, every connect attempt is refused.
        caster.server.close();
        link.device.setNtripConfig("localhost", port, MOUNT, "user", "secret");
        gga(1);
        // Each failed attempt gives one error. Three arrive and none within 500 ms after, so the
        // client stops after three tries.
        for (int i = 0; i < 3; i++) {
            assertNotNull(link.errors.poll(5, TimeUnit.SECONDS));
        }
        assertNull(link.errors.poll(500, TimeUnit.MILLISECONDS));
    }
}
