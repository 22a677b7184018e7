// Stands in for the UDT library's session socket: the session is carried by one TCP connection.
package udt;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public class UDTSocket {

    private static AtomicLong lastID = new AtomicLong(0);
    private Socket socket = null;
    private long socketID = lastID.incrementAndGet();

    UDTSocket(Socket socket) {
        this.socket = socket;
    }

    public UDTInputStream getInputStream() throws IOException {
        return new UDTInputStream(this.socket);
    }

    public Socket getEndpoint() {
        return this.socket;
    }

    public UDTSocket getSession() {
        return this;
    }

    public long getSocketID() {
        return this.socketID;
    }
}
