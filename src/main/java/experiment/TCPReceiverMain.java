/*
 * Command-line entry point that starts one TCPListener thread for each port given with -p/--ports
 * and then waits for every started thread to end. JCommander fills the ports field before execute
 * runs. A port whose server socket cannot be created is logged and skipped, so listeners on the
 * remaining ports still run.
 */
package experiment;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TCPReceiverMain {

    private static Logger LOGGER = LoggerFactory.getLogger(TCPReceiverMain.class);

    private ServerSocketFactory serverSocketFactory = ServerSocketFactory.getDefault();

    /**
     * Marked required, so JCommander rejects the arguments during parse when no ports are given.
     */
    @Parameter(names = {"-p", "--ports"}, required = true, description = "List fo ports")
    private List<Integer> ports;

    private TCPReceiverMain() {

    }

    public static void main(String[] args) throws InterruptedException {
        TCPReceiverMain receiver = new TCPReceiverMain();
        JCommander.newBuilder()
                .addObject(receiver)
                .build()
                .parse(args);
        receiver.execute();
    }

    private void execute() {
        LOGGER.info("Starting ...");
        List<Thread> listeners = new ArrayList<>();
        for (Integer port : ports) {
            try {
                // The server socket is bound here on the main thread, so a port already in use
                // lands in the catch below instead of inside the listener.
                Thread t = new Thread(new TCPListener(serverSocketFactory.createServerSocket(port)));
                listeners.add(t);
                t.start();
            } catch (IOException e) {
                LOGGER.error("Cannot listen to port {} : {}", port, e.getLocalizedMessage());
            }
        }
        LOGGER.info("Listening ...");
        // Waits on threads in start order; a thread that ends early is simply found dead when its
        // turn comes.
        for (Thread t : listeners) {
            try {
                // a terminating thread notifies waiters on its own monitor
                synchronized (t) {
                    // The alive check inside the monitor keeps the loop from waiting forever on a
                    // thread that ended before the lock was taken.
                    if (t.isAlive()) {
                        t.wait();
                    }
                }
            } catch (InterruptedException e) {
                // An interruption only stops waiting for this thread; the loop goes on to the next
                // one.
                LOGGER.error("Thread terminated by interruption {}", e.getLocalizedMessage());
            }
        }
        LOGGER.info("Done.");
    }

}
