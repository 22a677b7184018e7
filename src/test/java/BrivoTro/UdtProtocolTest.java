/*
 * Drives a UdtProtocol on loopback ports with plain TCP sockets, with this class as the receiver
 * queuing every callback. The tests cover whole-session delivery, null for empty sessions, a
 * twenty-second idle limit, silence after close, and the pool fallback under load.
 */
package BrivoTro;

import static org.junit.Assert.*;

import DDS_Transfer.IRecMsg;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UdtProtocolTest implements IRecMsg {

    /**
     * Each entry holds address, data, the protocol saved at delivery time and the delivering
     * thread's name, in that index order.
     */
    private LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
    /**
     * Written and read on worker threads rather than the JUnit thread.
     */
    private volatile UdtProtocol saved = null;

    public void SaveInstance(UdtProtocol protocol) {
        this.saved = protocol;
    }

    public void RecData(String address, byte[] data) {
        // Capturing saved now lets expect check that SaveInstance ran before this delivery.
        this.received.add(new Object[] {address, data, this.saved, Thread.currentThread().getName()});
    }

    private UdtProtocol start(int port) throws Exception {
        UdtProtocol protocol = new UdtProtocol(port, this);
        protocol.start();
        return protocol;
    }

    private Socket send(int port, byte[] data) throws Exception {
        Socket peer = new Socket("127.0.0.1", port);
        peer.getOutputStream().write(data);
        return peer;
    }

    private Object[] expect(UdtProtocol protocol, int port, byte[] data, int seconds) throws Exception {
        // On timeout poll returns null, so the next line fails with a NullPointerException instead
        // of an assertion.
        Object[] got = this.received.poll(seconds, TimeUnit.SECONDS);
        assertEquals("127.0.0.1:" + port, got[0]);
        assertArrayEquals(data, (byte[]) got[1]);
        assertSame(protocol, got[2]);
        return got;
    }

    @Test
    public void receivesEachSessionWholeAndNullWhenClosedEmpty() throws Exception {
        UdtProtocol protocol = start(9101);
        byte[] big = new byte[40000];
        new Random(1).nextBytes(big);
        try (Socket a = send(9101, "hello".getBytes())) {
            expect(protocol, 9101, "hello".getBytes(), 5);
        }
        try (Socket b = send(9101, big)) {
            expect(protocol, 9101, big, 5);
        }
        // A connection closed without sending any bytes is expected to deliver null data.
        send(9101, new byte[0]).close();
        expect(protocol, 9101, null, 5);
        // Gives the worker time to drop the finished session before the map is checked.
        Thread.sleep(200);
        assertTrue(protocol.sessions.isEmpty());
        Socket reset = new Socket("127.0.0.1", 9101);
        // Linger on with a zero timeout makes close send a reset, after which no callback and no
        // leftover session are expected.
        reset.setSoLinger(true, 0);
        reset.close();
        Thread.sleep(1000);
        assertTrue(protocol.sessions.isEmpty());
        // Without a timeout poll returns at once, null only if nothing extra was delivered.
        assertNull(this.received.poll());
        protocol.close();
    }

    @Test
    public void givesUpAnIdleSessionAfterTwentySeconds() throws Exception {
        UdtProtocol protocol = start(9102);
        long start = System.currentTimeMillis();
        // Kept open but silent, this session is expected to yield null no sooner than 20000 ms,
        // inside the 25-second poll.
        try (Socket idle = send(9102, new byte[0])) {
            expect(protocol, 9102, null, 25);
            assertTrue(System.currentTimeMillis() - start >= 20000);
        }
        protocol.close();
    }

    @Test
    public void deliversNothingAfterCloseAndRefusesConnections() throws Exception {
        UdtProtocol protocol = start(9103);
        try (Socket early = new Socket("127.0.0.1", 9103)) {
            // Waits until the accept loop has registered early, so close happens with a live
            // session.
            while (protocol.sessions.isEmpty()) {
                Thread.sleep(10);
            }
            protocol.close();
            Thread.sleep(300);
            // Data written on an already-accepted connection after close is expected not to arrive
            // within one second.
            early.getOutputStream().write("late".getBytes());
            assertNull(this.received.poll(1, TimeUnit.SECONDS));
        }
        try {
            // With the server socket closed the connect should be refused, so succeeding fails the
            // test.
            new Socket("127.0.0.1", 9103).close();
            fail("port still open");
        } catch (ConnectException e) {
        }
    }

    @Test
    public void overloadedSessionRunsInThePool() throws Exception {
        UdtProtocol protocol = start(9104);
        // Pushes the shared static counter past MaxThreadNum; the delivery is then expected on a
        // thread named with a pool- prefix.
        ProcessThread.counter_integer.addAndGet(ProcessThread.MaxThreadNum + 1);
        try (Socket peer = send(9104, "pooled".getBytes())) {
            Object[] got = expect(protocol, 9104, "pooled".getBytes(), 5);
            assertTrue(((String) got[3]).startsWith("pool-"));
        } finally {
            // Restored in finally so later tests in the same JVM see the original count.
            ProcessThread.counter_integer.addAndGet(-(ProcessThread.MaxThreadNum + 1));
            protocol.close();
        }
    }
}
