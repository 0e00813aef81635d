/*
 * Accepts a single connection on the server socket it is given, reads and discards everything the
 * peer sends until the peer closes its side, then closes both sockets. Each instance is meant to
 * run on its own thread, and the byte counts of reads are logged at debug level.
 */
package experiment;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPListener implements Runnable {

    private static Logger LOGGER = LoggerFactory.getLogger(TCPListener.class);

    private static final int BUFFER_SIZE = 1024;

    private ServerSocket serverSocket;

    /**
     * Reused for every read and never inspected, so only the count returned by read matters.
     */
    private byte[] bytes = new byte[BUFFER_SIZE];

    public TCPListener(ServerSocket serverSocket) {
        LOGGER.info("Listen on {}", serverSocket.getLocalPort());
        this.serverSocket = serverSocket;
    }

    @Override
    public void run() {
        Socket socket = null;
        try {
            LOGGER.info("Working on {}", serverSocket.getLocalPort());
            // Blocks until one client connects; no further accept is made, so only this one
            // connection is served.
            socket = serverSocket.accept();
            LOGGER.info("Connected to {}", socket.getLocalPort());
            InputStream input = socket.getInputStream();
            int size;
            // read returns -1 only once the peer closes its output; a 1500-byte send may arrive as
            // reads of 1024 and 476 bytes.
            while ((size = input.read(bytes)) != -1) {
                LOGGER.debug("Received {} bytes on {}", size, socket.getLocalPort());
            }
            LOGGER.info("Complete {}", socket.getLocalPort());
        } catch (IOException ex) {
            LOGGER.error("Cannot listen on port {} : {}",
                    serverSocket.getLocalPort(), ex.getLocalizedMessage());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    LOGGER.error("Socker close failed : {}", ex.getLocalizedMessage());
                }
            }
            // The server socket is closed here even if accept failed, so the port stops listening
            // after one session.
            try {
                serverSocket.close();
            } catch (IOException ex) {
                LOGGER.error("Server socket close failed : {}", ex.getLocalizedMessage());
            }
        }
    }

}
