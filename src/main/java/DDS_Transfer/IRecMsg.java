/*
 * Callbacks a UdtProtocol is built with: the protocol instance, then each delivery's address and
 * bytes.
 */
package DDS_Transfer;

import BrivoTro.UdtProtocol;

public interface IRecMsg {

    void SaveInstance(UdtProtocol protocol);

    void RecData(String address, byte[] data);
}
