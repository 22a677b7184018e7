// Stands in for the UDT library's server socket: it accepts each session as a TCP connection on loopback.
package udt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class UDTServerSocket {

    private ServerSocket server = null;

    public UDTServerSocket(int port) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public UDTSocket accept() throws IOException {
        return new UDTSocket(this.server.accept());
    }

    public void close() throws IOException {
        this.server.close();
    }
}
