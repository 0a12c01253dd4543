package velrerix.hotline;

import java.io.IOException;
import java.util.Enumeration;

import velrerix.utils.DebuggerOutput;

/**
 * HLServerMonitor - a thread invoked by the server that once a minute
 * broadcasts to the trackers, disconnects ghost clients, changes connected
 * clients' idle state, expires the transfer queue, and disconnects ghost
 * file transfer connections.
 * @see HLServer
 */
class HLServerMonitor extends Thread {

    HLServer hls;

    /**
     * Fields and name are set before start() so run() sees them. The thread runs as soon as it is
     * constructed.
     */
    HLServerMonitor(HLServer h) {
        this.hls = h;
        setName("HLServerMonitor " + h);
        start();
    }

    /**
     * Synchronized so wait() can be called. A notify on this monitor starts the next pass early,
     * and an interrupt during wait() ends the loop.
     */
    public synchronized void run() {
        DebuggerOutput.debug("HLServerMonitor starting ...");
        try {
            // The interrupt flag is only checked between passes.
            while (!this.isInterrupted()) {
                hls.getTrackerList().broadcast();

                idleUsersAndDisconnectGhosts();

                hls.getTransferQueue().expire();

                // Held while enumerating and removing, including during join().
                synchronized (hls.transferServer.transferThreads) {
                    for (Enumeration en = hls.transferServer.transferThreads.elements(); en.hasMoreElements(); ) {
                        TransferThread t = (TransferThread)en.nextElement();
                        // A ghost is a transfer thread whose isAlive field is false and that was
                        // created more than 60 s ago.
                        if (!t.isAlive && System.currentTimeMillis() - t.creationTime > 60000) {
                            hls.log(t.client.getInetAddress(), "Disconnecting ghost file transfer connection.");
                            try {
                                // Streams, then socket, then interrupt and join. The streams are
                                // shut down, not closed, since closing one closes the socket. The
                                // entry is removed even if a close throws.
                                t.client.shutdownInput();
                                t.client.shutdownOutput();
                                t.client.close();
                                t.interrupt();
                                t.join();
                            } catch (IOException e) {
                                if (DebuggerOutput.on) e.printStackTrace();
                            } catch (InterruptedException e) {
                                if (DebuggerOutput.on) e.printStackTrace();
                            }
                            hls.transferServer.transferThreads.removeElement(t);
                        }
                    }
                }
                // One pass every 60 s unless notified.
                wait(60000);
            }
        } catch (InterruptedException e) {
            DebuggerOutput.stackTrace(e);
        }

        DebuggerOutput.debug("HLServerMonitor exiting");
    }

    void idleUsersAndDisconnectGhosts() {
        HLServerDispatcher[] clients = hls.getClients();
        for (int i = 0; i < clients.length; i++) {
            // A client's state is checked and changed under its own lock.
            synchronized (clients[i].userStateLock) {
                // monitor disconnected client threads
                if (clients[i].sock == -1) {
                    DebuggerOutput.debug("ghost last tranmission = " + clients[i].lastTransmissionTime +
                                    ", current = " + System.currentTimeMillis() + ", delta = " +
                            (System.currentTimeMillis() - clients[i].lastTransmissionTime));
                    if (System.currentTimeMillis() - clients[i].lastTransmissionTime > 60000) {
                        clients[i].disconnect();
                        hls.log(clients[i].client.getInetAddress(), "Disconnected ghost client.");
                    }
                } else {
                    // monitor clients against idle timeout
                    if ((clients[i].color & 0x0001) != 0x0001) {
                        long deltaTime = System.currentTimeMillis() - clients[i].lastTransmissionTime;
                        // 600000 ms is 10 minutes without a transmission.
                        if (deltaTime > 600000) {
                            // user has been idle too long
                            hls.changeUser(clients[i], clients[i].sock, clients[i].nick, clients[i].icon, (short) (clients[i].color | 0x0001));
                        }
                    }
                }
            }
        }
    }

}
