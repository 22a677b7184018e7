// Stands in for the UDT library's input stream: it reads the session's TCP connection.
package udt;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class UDTInputStream {

    private InputStream in = null;

    UDTInputStream(Socket socket) throws IOException {
        socket.setSoTimeout(100);
        this.in = socket.getInputStream();
    }

    // 0 when nothing came within the wait, -1 at the end, else fills buf while data keeps coming
    public int read(byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length) {
            try {
                int c = this.in.read(buf, n, buf.length - n);
                if (c < 0) {
                    return n > 0 ? n : -1;
                }
                n += c;
            } catch (SocketTimeoutException e) {
                break;
            }
        }
        return n;
    }
}
