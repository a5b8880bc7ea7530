package solvotix.tsweb.juergenwagner;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The pieces in front of and around the RDP connection that are not RDP itself: the pre-connection
 * PDU naming the target (a Hyper-V virtual machine) and the connector running Network Level
 * Authentication (CredSSP) on the socket.
 */
public final class Mark
{
    /**
     * runs CredSSP on a connected socket
     */
    public interface Connector
    {
        /**
         * @return the socket to go on with, its DataInputStream and its DataOutputStream
         */
        Object connect(RdpSession session, Socket socket, String host, String user, String password,
                       String domain, String shell) throws Exception;
    }

    /**
     * the CredSSP implementation: NTLM over TLS ([MS-CSSP])
     */
    public static Connector connector = new CredSsp();

    private Mark()
    {
    }

    /**
     * the version 2 pre-connection PDU carrying the given blob ([MS-RDPEPS] 2.2.1.2)
     * @param blob - the pre-connection blob, for Hyper-V the id of the virtual machine
     */
    public static byte[] encode(String blob)
    {
        byte[] text = (blob + "\0").getBytes(StandardCharsets.UTF_16LE);
        int size = 18 + text.length;
        ByteStream pdu = new ByteStream(size);
        pdu.putIntLe(size);
        pdu.putIntLe(0); // flags
        pdu.putIntLe(2); // version
        pdu.putIntLe(0); // id
        pdu.putShortLe(text.length / 2);
        pdu.putBytes(text, 0, pdu.position(), text.length);
        byte[] bytes = new byte[size];
        pdu.getBytes(bytes, 0, 0, size);
        return bytes;
    }
}
