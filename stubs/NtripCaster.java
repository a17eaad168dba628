/*
 * Accepts each loopback connection on its own thread. It checks the GET line and Basic
 * credentials, replies ICY 200 OK, and logs every step to events for tests to poll.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for an NTRIP caster, for trying and testing the SDK without the commercial caster.
 * It serves one mountpoint on loopback to one account, and relays the bytes of a file as its
 * corrections after each GGA sentence that a client sends.
 *
 * Run: java stubs/NtripCaster.java PORT MOUNTPOINT USER PASSWORD FILE
 */
public class NtripCaster extends Thread {

    public final ServerSocket server;
    public final String mountPoint;
    public final String authorization;
    public final byte[] corrections;
    // What the clients did, in order: "login", "401" or "404" for each request, each GGA line,
    // and "closed" when a connection ends
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public NtripCaster(int port, String mountPoint, String user, String password, byte[] corrections)
            throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.mountPoint = mountPoint;
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.corrections = corrections;
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        NtripCaster caster = new NtripCaster(Integer.parseInt(args[0]), args[1], args[2], args[3],
                Files.readAllBytes(Paths.get(args[4])));
        System.out.println("NTRIP caster on port " + caster.server.getLocalPort() + ", mountpoint " + args[1]);
        caster.run();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            System.out.println("caster stopped: " + e.getMessage());
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String request = in.readLine();
            String auth = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Authorization:", 0, 14)) {
                    auth = line.substring(14).trim();
                }
            }
            // Any other path gets 404 in this stub, including GET /, where a real NTRIP caster
            // answers with its sourcetable.
            if (request == null || !request.startsWith("GET /" + mountPoint + " ")) {
                reply(out, "HTTP/1.0 404 Not Found", "404");
                return;
            }
            if (!authorization.equals(auth)) {
                reply(out, "HTTP/1.0 401 Unauthorized", "401");
                return;
            }
            reply(out, "ICY 200 OK", "login");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.matches("\\$..GGA,.*")) continue;
                System.out.println(line);
                events.add(line);
                // This stub sends the whole buffer once per GGA line, while a real caster streams
                // a mountpoint's corrections continuously.
                out.write(corrections);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("client failed: " + e.getMessage());
        } finally {
            events.add("closed");
        }
    }

    private void reply(OutputStream out, String status, String event) throws IOException {
        out.write((status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        events.add(event);
    }
}
