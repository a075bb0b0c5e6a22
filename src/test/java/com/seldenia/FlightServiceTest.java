/*
 * Checks that the flight service manager finds a host device from a UDP notice and then sends it
 * text and broadcast messages over one TCP connection. The test binds the flight service through
 * Host, waits for the manager to connect, and sends the notice to the local UDP port. It then
 * points the static listener port at a throwaway server socket and reads what the manager writes
 * there. `read` collects those bytes until the expected text appears.
 */
package com.seldenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldenia.flightControl.FlightServiceManager;
import com.seldenia.flightControl.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FlightServiceTest {

    /**
     * Appends 64-byte chunks until the text contains `until` or the stream ends. It returns
     * everything read, so any extra bytes that arrive in the same read make the caller's equality
     * check fail.
     */
    private static String read(InputStream in, String until) throws Exception {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[64];
        while (!text.toString().contains(until)) {
            int n = in.read(buffer);
            if (n < 0) {
                break;
            }
            text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @Test
    public void aHostDeviceIsDiscoveredAndReceivesTextAndBroadcasts() throws Exception {
        // The service's binder has to be registered before any manager calls bindService.
        Host.flightService();
        FlightServiceManager starting = new FlightServiceManager(RuntimeEnvironment.getApplication());
        starting.StartDeviceManager();
        // before the service has connected: no devices yet, and a selection is ignored
        assertTrue(starting.getDevList().isEmpty());
        starting.SelectHostDev("Box@localhost");

        // The connection only completes once `waitFor` runs the main looper.
        FlightServiceManager manager = FlightServiceManager.getInstance(RuntimeEnvironment.getApplication());
        manager.StartDeviceManager();
        assertTrue(Host.waitFor(3000, manager::IsConnectedService));

        byte[] notify = "HOST_DEVICE_NOTIFY".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket host = new DatagramSocket()) {
            host.send(new DatagramPacket(notify, notify.length, InetAddress.getLoopbackAddress(), NetUtils.UPD_LOCAL_PORT));
        }
        assertTrue(Host.waitFor(3000, () -> manager.getDevList().contains("Box@localhost")));

        // Port 0 takes a free port, and a backlog of 1 is enough for the single connection. Both
        // the accept and the reads time out after 5000 ms, so a missing message fails the test
        // instead of hanging it.
        try (ServerSocket hostDevice = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            hostDevice.setSoTimeout(5000);
            // This field is static and shared, so the `finally` block sets it back to 80 for later
            // tests.
            NetUtils.SOCKET_LISENER_PORT = hostDevice.getLocalPort();
            manager.SelectHostDev("Box@localhost");
            assertEquals("Box@localhost", manager.GetSelectedHostDevName());
            manager.SendDataToHostDevice("takeoff");
            try (Socket connection = hostDevice.accept()) {
                connection.setSoTimeout(5000);
                assertEquals("takeoff", read(connection.getInputStream(), "takeoff"));
                NetUtils.BroadcastMsg(RuntimeEnvironment.getApplication(), "land");
                // Running the main looper delivers the broadcast, and only then can "land" reach
                // the socket.
                Host.idle();
                assertEquals("land", read(connection.getInputStream(), "land"));
            }
        } finally {
            NetUtils.SOCKET_LISENER_PORT = 80;
        }
    }
}
