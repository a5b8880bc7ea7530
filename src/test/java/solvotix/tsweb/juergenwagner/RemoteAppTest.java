package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.rail.RailChannel;

/**
 * The RemoteApp start ([MS-RDPERP] 1.3.2.1): a Windows server opens the rail channel with its
 * handshake, and the client answers with its handshake, status, system parameters and the exec
 * of the program. Debian's xrdp waits for the client's exec before its own handshake, so the
 * server's handshake is handed to RailChannel here the way ChannelMux hands on a channel PDU, and
 * the orders the client sends are read off its connection.
 */
public class RemoteAppTest
{
    private static List<Integer> orders(byte[] sent, List<byte[]> bodies)
    {
        List<Integer> types = new ArrayList<Integer>();
        // each packet: TPKT, X.224, MCS send data request (15 bytes), channel PDU header (8 bytes)
        for (int at = 0; at < sent.length; at += ((sent[at + 2] & 0xff) << 8) | (sent[at + 3] & 0xff))
        {
            int end = at + (((sent[at + 2] & 0xff) << 8) | (sent[at + 3] & 0xff));
            byte[] order = Arrays.copyOfRange(sent, at + 23, end);
            types.add((order[0] & 0xff) | ((order[1] & 0xff) << 8));
            bodies.add(order);
        }
        return types;
    }

    @Test
    public void serverHandshakeGetsTheClientSettingsAndOneExec() throws Exception
    {
        RdpSession rdp = new RdpSession();
        rdp.channelId = 0;
        ChannelMux mux = new ChannelMux(null, rdp);
        rdp.inputHandler = mux;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        mux.connection = new RdpConnection(rdp);
        mux.connection.output = new DataOutputStream(sent);
        // as Rdesktop sets them: program, working folder, arguments
        rdp.host = "xlogo";
        rdp.user = "/tmp";
        rdp.password = "-fg red";
        RailChannel rail = new RailChannel(rdp);
        rail.setSequence(1007);
        rail.parse(new ByteStream(new byte[] { 0x05, 0x00, 0x08, 0x00, (byte) 0xb0, 0x1d, 0x00, 0x00 }));

        List<byte[]> bodies = new ArrayList<byte[]>();
        // handshake, client status, handshake ex, six system parameters, exec
        assertEquals(Arrays.asList(0x05, 0x0b, 0x0d, 3, 3, 3, 3, 3, 3, 0x01), orders(sent.toByteArray(), bodies));
        byte[] exec = bodies.get(9);
        byte[] program = "xlogo\0".getBytes(StandardCharsets.UTF_16LE);
        byte[] folder = "/tmp\0".getBytes(StandardCharsets.UTF_16LE);
        byte[] arguments = "-fg red\0".getBytes(StandardCharsets.UTF_16LE);
        // flags: a file (not a "||" alias), then the three lengths and strings
        assertArrayEquals(new byte[] { 0x04, 0x00, (byte) program.length, 0x00, (byte) folder.length, 0x00, (byte) arguments.length, 0x00 },
            Arrays.copyOfRange(exec, 4, 12));
        assertArrayEquals(program, Arrays.copyOfRange(exec, 12, 12 + program.length));
        assertArrayEquals(arguments, Arrays.copyOfRange(exec, exec.length - arguments.length, exec.length));

        // a later handshake gets the settings again, but no second exec
        sent.reset();
        rail.parse(new ByteStream(new byte[] { 0x05, 0x00, 0x08, 0x00, (byte) 0xb0, 0x1d, 0x00, 0x00 }));
        assertEquals(Arrays.asList(0x05, 0x0b, 0x0d, 3, 3, 3, 3, 3, 3), orders(sent.toByteArray(), new ArrayList<byte[]>()));
    }
}
