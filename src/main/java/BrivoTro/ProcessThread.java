/*
 * Reads one message from a UDT socket and passes it to an IRecMsg receiver. Each session counts
 * itself in a shared counter and reads fixed-size chunks into a growing byte array. Reading stops
 * on a short read, end of stream, a read error or a 20-second timeout. Empty reads back off with
 * sleeps that grow up to a cap. When more than MaxThreadNum sessions are active, run hands the
 * thread object to a shared five-thread pool instead of processing it on its own thread.
 */
package BrivoTro;

import DDS_Transfer.IRecMsg;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import udt.UDTInputStream;
import udt.UDTSocket;

public class ProcessThread extends Thread {

    public boolean serverRunning = true;
    /**
     * Counts the sessions currently inside processUdtData across all instances; run compares it
     * with MaxThreadNum.
     */
    public static AtomicInteger counter_integer = new AtomicInteger(0);
    public volatile static int ThreadName = 0;
    public final static int MaxThreadNum = 5000;
    private static ExecutorService executorService = Executors.newFixedThreadPool(5);
    private UDTSocket socket = null;
    private UdtProtocol curProtocol = null;
    private IRecMsg rec = null;
    /**
     * Current sleep in milliseconds after an empty read; it grows by 10 after each empty read.
     */
    private int waitZeroNum = 50;
    /**
     * True until the first non-empty read, which recalculates the cap once.
     */
    private volatile boolean isRecZero = true;
    private int maxZeroTime = 150000;
    private int recBuffersize = 16348;
    private int TIMEOUT = 20000;
    /**
     * Set when this object is queued on the pool, so the pooled run processes it directly without
     * checking the counter again.
     */
    private boolean isAdd = false;

    public ProcessThread(UDTSocket socket, IRecMsg outRec, UdtProtocol protocol) {
        this.socket = socket;
        this.rec = outRec;
        this.curProtocol = protocol;
        this.setName("udtSession+" + (ThreadName++));
    }

    /**
     * After data has arrived, a wait already past the cap drops back to half the cap before
     * growing. Returns false once the grown wait exceeds the cap.
     */
    private boolean checkZeroFail() {
        if (!this.isRecZero && this.waitZeroNum > this.maxZeroTime) {
            this.waitZeroNum = this.maxZeroTime / 2;
        }

        this.waitZeroNum += 10;
        if (this.waitZeroNum > maxZeroTime) {
            return false;
        }
        return true;
    }

    private boolean checkTimeout(long start) {
        boolean to = System.currentTimeMillis() - start > TIMEOUT;
        if (to) {
            System.out.println("TIMEOUT");
        }

        return to;
    }

    private void callData(IRecMsg rec, byte[] data, String address) {
        rec.SaveInstance(curProtocol);
        rec.RecData(address, data);
    }

    /**
     * A null side counts as empty: null plus a 3-byte array gives a new 3-byte copy, and two nulls
     * give null.
     */
    private byte[] catBytes(byte[] src1, byte[] src2) {
        byte[] result = null;

        if (src1 == null && src2 == null) {
            return null;
        }

        int len = 0;
        int index = 0;

        if (src1 != null) {
            len += src1.length;
        }

        if (src2 != null) {
            len += src2.length;
        }

        result = new byte[len];

        if (src1 != null) {
            System.arraycopy(src1, 0, result, 0, src1.length);
            index = src1.length;
        }

        if (src2 != null) {
            System.arraycopy(src2, 0, result, index, src2.length);
        }

        return result;
    }

    private void processUdtData() {
        long start = System.currentTimeMillis();
        counter_integer.incrementAndGet();
        UDTInputStream is = null;
        try {
            is = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            serverRunning = false;
        }

        int c = 0;
        byte[] buf = new byte[recBuffersize];
        byte[] message = null;
        while (serverRunning) {
            // The timeout is measured from the start of the session, not from the last read.
            if (checkTimeout(start)) {
                break;
            }
            c = 0;
            if (curProtocol != null) {
                // Lets the owning protocol stop the loop by clearing its own flag.
                serverRunning = curProtocol.serverRunning;
            }

            try {
                c = is.read(buf);
            } catch (IOException e) {
                e.printStackTrace();
                // the message is lost: stop without delivering it
                serverRunning = false;
                break;
            }
            if (c < 0) {
                System.out.println("客户端接收c<0");
                break;
            } else if (c == 0) {

                try {
                    Thread.sleep(this.waitZeroNum);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On false, the empty read falls through to the short-read branch, which appends
                // nothing and ends the loop.
                if (checkZeroFail()) {
                    continue;
                }

            } else if (this.isRecZero) {
                System.out.println("最大时间：" + this.waitZeroNum);
                // sum of the sleep intervals (20, 30, ... waitZeroNum) waited before data arrived
                int sn = (((this.waitZeroNum + 20) * ((this.waitZeroNum - 20) / 10 + 1)) / 2);
                System.out.println("总时间：" + sn);
                // For example, waitZeroNum 60 gives (80 × 5) / 2 = 200, so the cap becomes 400 ms.
                this.maxZeroTime = sn * 2;
                this.isRecZero = false;
            }

            // A full buffer means more data may follow, so it is appended and reading goes on; a
            // shorter read is taken as the end of the message.
            if (c == buf.length) {
                System.out.println("客户端拷贝跳出接收c=" + c);
                message = catBytes(message, buf);
                Thread.yield();
                continue;
            } else {
                System.out.println("客户端跳出接收c=" + c);
                byte[] cur = new byte[c];
                System.arraycopy(buf, 0, cur, 0, c);
                message = catBytes(message, cur);
                break;
            }
        }
        // Delivery is skipped if a read error or the protocol flag stopped the session; message is
        // null if no bytes were read.
        if (this.serverRunning) {
            String address = socket.getEndpoint().getLocalAddress().getHostAddress() + ":" + socket.getEndpoint().getLocalPort();
            callData(this.rec, message, address);
        }

        counter_integer.decrementAndGet();
        if (curProtocol != null) {
            // Runs after the loop ends, whether or not the message was delivered.
            curProtocol.sessions.remove(socket.getSession().getSocketID());
        }
    }

    @Override
    public void run() {
        if (this.isAdd) {
            processUdtData();
        } else {
            // too many sessions running: hand this one to the fixed pool
            if (counter_integer.get() > ProcessThread.MaxThreadNum) {
                this.isAdd = true;
                executorService.execute(this);
            } else {
                processUdtData();
            }
        }
    }

}
