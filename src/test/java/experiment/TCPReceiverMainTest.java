/*
 * Tests TCPReceiverMain.main by running it on a background thread with a -p list of ports,
 * connecting plain sockets to those ports and checking when the thread ends and what it wrote to
 * standard error. Each test swaps System.err for an in-memory buffer first and restores it
 * afterwards, so log checks see only that test's output. Ports come from briefly binding an
 * ephemeral server socket, and connect retries until the listener accepts.
 */
package experiment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.ParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TCPReceiverMainTest {

    /**
     * Upper bound for waiting on a connect, a log line or main's thread to finish.
     */
    private static final long TIMEOUT_MS = 5000;

    /**
     * Collects everything written to System.err during one test; logged searches it as UTF-8 text.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private PrintStream stderr;

    @BeforeEach
    void captureLog() {
        // Keep the real stream so restoreLog can put it back; otherwise later output would keep
        // going into this test's buffer.
        stderr = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreLog() {
        System.setErr(stderr);
    }

    @Test
    void receivesOnEveryPortAndReturnsOnceAllPeersClose() throws Exception {
        int p1 = freePort();
        int p2 = freePort();
        Thread main = startMain("-p", p1 + "," + p2);
        Socket s1 = connect(p1);
        Socket s2 = connect(p2);
        s1.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
        s2.getOutputStream().write(new byte[3000]);
        s1.close();
        // Short join: with p2's peer still open, main is expected to be running after 500 ms.
        main.join(500);
        assertTrue(main.isAlive());
        s2.close();
        main.join(TIMEOUT_MS);
        assertFalse(main.isAlive());
        assertTrue(logged("Received 5 bytes on " + p1));
    }

    @Test
    void skipsPortInUseAndServesTheOthers() throws Exception {
        // Keeping this port bound for the whole test makes main's bind on it fail, so the error
        // should be logged while the free port is still served.
        try (ServerSocket held = new ServerSocket(0)) {
            int free = freePort();
            Thread main = startMain("-p", held.getLocalPort() + "," + free);
            Socket peer = connect(free);
            main.join(500);
            assertTrue(main.isAlive());
            peer.close();
            main.join(TIMEOUT_MS);
            assertFalse(main.isAlive());
            assertTrue(logged("Cannot listen to port " + held.getLocalPort()));
        }
    }

    @Test
    void rejectsMissingPorts() {
        assertThrows(ParameterException.class, () -> TCPReceiverMain.main(new String[0]));
    }

    @Test
    void resetPeerEndsItsListenerThroughTheErrorPath() throws Exception {
        int port = freePort();
        Thread main = startMain("-p", String.valueOf(port));
        Socket peer = connect(port);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // Polls the log so the reset happens only after main reports the connection, not before it
        // is accepted.
        while (!logged("Connected to " + port) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Linger on with a zero timeout makes close send a reset instead of a normal shutdown, so
        // the receiver's read fails with Connection reset.
        peer.setSoLinger(true, 0);
        peer.close();
        main.join(TIMEOUT_MS);
        assertFalse(main.isAlive());
        assertTrue(logged("Cannot listen on port " + port + " : Connection reset"));
    }

    private boolean logged(String line) {
        return log.toString(StandardCharsets.UTF_8).contains(line);
    }

    /**
     * Binding port 0 lets the system pick a free port; closing it straight away leaves that number
     * for main to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Thread startMain(String... args) {
        Thread main = new Thread(() -> {
            try {
                TCPReceiverMain.main(args);
            } catch (InterruptedException e) {
                // The lambda cannot throw the checked InterruptedException, so the interrupt flag
                // is set again instead.
                Thread.currentThread().interrupt();
            }
        });
        main.start();
        return main;
    }

    /** Retries briefly until the listener is bound. */
    private static Socket connect(int port) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                // After TIMEOUT_MS the last connect failure, such as a refusal while main has not
                // bound yet, is rethrown.
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }
}
