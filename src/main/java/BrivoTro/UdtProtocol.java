/*
 * Runs an accept loop on its own thread, registering each session in sessions under its socket ID
 * and handing it, with the receiver and this protocol, to a new ProcessThread; close ends the
 * loop.
 */
package BrivoTro;

import DDS_Transfer.IRecMsg;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import udt.UDTServerSocket;
import udt.UDTSocket;

public class UdtProtocol extends Thread {

    /**
     * Set by close on another thread and read by the accept loop, so it must be volatile.
     */
    public volatile boolean serverRunning = true;
    public Map<Long, UDTSocket> sessions = new ConcurrentHashMap<Long, UDTSocket>();
    private UDTServerSocket server = null;
    private IRecMsg rec = null;

    public UdtProtocol(int port, IRecMsg rec) throws IOException {
        this.server = new UDTServerSocket(port);
        this.rec = rec;
    }

    @Override
    public void run() {
        while (this.serverRunning) {
            try {
                UDTSocket socket = this.server.accept();
                this.sessions.put(socket.getSession().getSocketID(), socket);
                new ProcessThread(socket, this.rec, this).start();
            } catch (IOException e) {
                if (this.serverRunning) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() throws IOException {
        // The flag is cleared before the server closes so the exception thrown out of the blocked
        // accept is not printed.
        this.serverRunning = false;
        this.server.close();
    }
}
