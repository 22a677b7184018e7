/*
 * Demo receiver whose main listens on the port given as the first argument until a byte arrives on
 * standard input, then closes, printing each delivery.
 */
package DDS_Transfer;

import BrivoTro.UdtProtocol;

public class Example implements IRecMsg {

    public void SaveInstance(UdtProtocol protocol) {
    }

    public void RecData(String address, byte[] data) {
        String text = data == null ? "" : new String(data);
        // Null data prints as 0 bytes with empty text, and a 100-character text shows only its
        // first 64 characters.
        System.out.println(address + " " + (data == null ? 0 : data.length) + " bytes: " + text.substring(0, Math.min(64, text.length())));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        UdtProtocol protocol = new UdtProtocol(port, new Example());
        protocol.start();
        System.out.println("listening on port " + port + "; Enter stops");
        System.in.read();
        protocol.close();
    }
}
