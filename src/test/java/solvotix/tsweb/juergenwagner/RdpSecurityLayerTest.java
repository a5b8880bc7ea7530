package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static com.selranex.socketjw.TestSupport.hex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.channel.ChannelBase;
import solvotix.tsweb.juergenwagner.channel.ChannelList;
import solvotix.tsweb.juergenwagner.errors.Cipher;
import solvotix.tsweb.juergenwagner.errors.RdpCipher;

/**
 * The rules the RDP connection rests on: MCS/GCC encoding ([MS-RDPBCGR] 2.2.1.3, 4.1.3), the keys
 * of standard RDP security (5.3.5) and the client side of licensing ([MS-RDPELE]). The expected
 * values were computed apart from this code, from the specifications' formulas (a separate
 * Python MD5/SHA-1/RC4 computation), with ClientRandom 00..1f and ServerRandom a0..bf.
 */
public class RdpSecurityLayerTest
{
    private static final byte[] CLIENT_RANDOM = new byte[32], SERVER_RANDOM = new byte[32];
    static
    {
        for (int i = 0; i < 32; i++)
        {
            CLIENT_RANDOM[i] = (byte) i;
            SERVER_RANDOM[i] = (byte) (0xa0 + i);
        }
    }

    static final class Named extends ChannelBase
    {
        public String getName() { return "cliprdr"; }
        public int getFlags() { return 0xc0a00000; }
        public void reset() { }
        public void close() { }
        public void handle(PacketReader packet) { }
    }

    @Test
    public void berAndPerLengthsAndDomainParameters()
    {
        assertArrayEquals(hex("05"), ChannelMux.berLength(5));
        assertArrayEquals(hex("82 01 a0"), ChannelMux.berLength(0x1a0));
        assertArrayEquals(hex("7f"), ChannelMux.perLength(0x7f));
        assertArrayEquals(hex("81 1c"), ChannelMux.perLength(0x11c));
        // targetParameters and minimumParameters of the Connect Initial (BER INTEGERs in a SEQUENCE)
        assertArrayEquals(hex("30 1a 02 01 22 02 01 02 02 01 00 02 01 01 02 01 00 02 01 01 02 03 00 ff ff 02 01 02"),
            ChannelMux.berDomainParameters(34, 2, 0, 1, 0, 1, 65535, 2));
        assertArrayEquals(hex("30 19 02 01 01 02 01 01 02 01 01 02 01 01 02 01 00 02 01 01 02 02 04 20 02 01 02"),
            ChannelMux.berDomainParameters(1, 1, 1, 1, 0, 1, 1056, 2));
    }

    @Test
    public void gccConferenceCreateRequestAndResponse() throws Exception
    {
        RdpSession rdp = new RdpSession();
        rdp.clipboard.screenWidth = 800;
        rdp.clipboard.screenHeight = 600;
        rdp.clipboard.clientName = "PC1";
        ChannelList channels = new ChannelList();
        Named clip = new Named();
        channels.add(clip);
        ChannelMux mux = new ChannelMux(channels, rdp);
        byte[] gcc = mux.buildConferenceCreateRequest();
        int blocks = 216 + 12 + 12 + 20 + 8;
        // T.124 object id, PER length of the rest, conference create request with "Duca", PER length of the blocks
        assertArrayEquals(hex("00 05 00 14 7c 00 01 81 1a 00 08 00 10 00 01 c0 00 44 75 63 61 81 0c"), Arrays.copyOf(gcc, 23));
        assertEquals(23 + blocks, gcc.length);
        // CS_CORE: type, length, RDP 5+, 800x600, the client name in UTF-16LE
        assertArrayEquals(hex("01 c0 d8 00 04 00 08 00 20 03 58 02"), Arrays.copyOfRange(gcc, 23, 35));
        assertEquals("PC1", new String(gcc, 23 + 24, 6, StandardCharsets.UTF_16LE));
        // early capabilities: error info, network auto-detect and a valid connection type, which is auto-detect
        assertArrayEquals(hex("a1 00"), Arrays.copyOfRange(gcc, 23 + 144, 23 + 146));
        assertEquals(7, gcc[23 + 210]);
        // CS_SECURITY with standard RDP security: 40, 128 and 56 bit; CS_NET: one channel
        assertArrayEquals(hex("02 c0 0c 00 0b 00 00 00"), Arrays.copyOfRange(gcc, 23 + 228, 23 + 236));
        assertArrayEquals(hex("03 c0 14 00 01 00 00 00 63 6c 69 70 72 64 72 00 00 00 a0 c0"), Arrays.copyOfRange(gcc, 23 + 240, 23 + 260));
        // CS_MCS_MSGCHANNEL: asks for the message channel the auto-detect requests come on
        assertArrayEquals(hex("06 c0 08 00 00 00 00 00"), Arrays.copyOfRange(gcc, 23 + 260, gcc.length));

        // the response: SC_CORE, SC_NET giving the channel id 1004, SC_MCS_MSGCHANNEL
        byte[] response = hex("00 05 00 14 7c 00 01 2a 14 76 0a 01 01 00 01 c0 00 4d 63 44 6e 20"
            + "01 0c 0c 00 04 00 08 00 00 00 00 00" + "03 0c 0c 00 eb 03 01 00 ec 03 00 00" + "04 0c 06 00 f0 03");
        mux.parseConferenceCreateResponse(response);
        assertEquals(1004, clip.getSequence());
    }

    @Test
    public void standardSecurityKeysMacAndKeyUpdate() throws Exception
    {
        String[][] expected = {
            {"1", "3c7383bc42a39aa6", "21ae2de498dc2aed983b86832c3d309c", "4b6e0b7ec08f37e7084bfdb61df80b7c", "36543d4aaaa7ded9023378b8ad6a3004"},
            {"2", "db2aefd78c56ceb1", "34fdccd62da43b0ed8a0a1b5d4e384bc", "0a5761e56cc5d9b37cbf46ee598a1ba0", "01847afeed79b62910f705bdb0be443a"},
            {"8", "303ec0cd1a20002c", "94e73479c5c785c6e6547831de0b5ccc", "8261ef3fb20d4e887c6ffc8b72d3be38", "c6fd9f28b7a334e08fc9b64e325b510c"}};
        byte[] data = "hello rdp world!".getBytes(StandardCharsets.US_ASCII);
        for (String[] e : expected)
        {
            RdpCipher cipher = new RdpCipher();
            cipher.generateKeys(CLIENT_RANDOM, SERVER_RANDOM, Integer.parseInt(e[0]));
            assertArrayEquals(e[0], hex(e[1]), cipher.sign(data, 0, data.length, false));
            byte[] encrypted = data.clone();
            cipher.encrypt(encrypted, 0, encrypted.length);
            assertArrayEquals(e[0], hex(e[2]), encrypted);
            // the 4097th packet is encrypted with the updated key
            for (int i = 0; i < 4095; i++)
            {
                cipher.encrypt(new byte[4], 0, 4);
            }
            encrypted = data.clone();
            cipher.encrypt(encrypted, 0, encrypted.length);
            assertArrayEquals(e[0], hex(e[3]), encrypted);
            // the salted MAC counts every packet encrypted, not those since the key update: 4097
            java.lang.reflect.Field macKey = Cipher.class.getDeclaredField("macKey");
            macKey.setAccessible(true);
            assertArrayEquals(e[0], Arrays.copyOf(Cipher.macData((byte[]) macKey.get(cipher), data, 0, data.length, new byte[] {1, 0x10, 0, 0}), 8),
                cipher.sign(data, 0, data.length, true));
            byte[] decrypted = data.clone();
            cipher.decrypt(decrypted, 0, decrypted.length);
            assertArrayEquals(e[0], hex(e[4]), decrypted);
        }
        // the client random as the security exchange sends it: raw RSA, little-endian
        byte[] modulus = new byte[64];
        for (int i = 0; i < 64; i++)
        {
            modulus[i] = (byte) (0x81 + i * 7);
        }
        modulus[63] |= (byte) 0x80;
        assertArrayEquals(hex("e8eb32b0c2e842334a5b1ea6667d83059f193a436c6b6183feadc736ceeb57b9c7eec927f96840d2c3a39b3d0e9c9c6f69e67203a29fb82ff3706c5bf283f68b"),
            RdpCipher.rsaEncrypt(CLIENT_RANDOM, modulus, new byte[] {1, 0, 1, 0}));
    }

    @Test
    public void licensingKeysMacAndErrorAlerts() throws Exception
    {
        ChannelMux mux = new ChannelMux(null, new RdpSession());
        byte[] preMasterSecret = new byte[48];
        for (int i = 0; i < 48; i++)
        {
            preMasterSecret[i] = (byte) (0x30 + i);
        }
        mux.generateLicenseKeys(preMasterSecret, CLIENT_RANDOM, SERVER_RANDOM);
        assertArrayEquals(hex("2d1550aa35389198000a3068767744e8"), mux.licenseMac("challenge-data".getBytes(StandardCharsets.US_ASCII)));
        java.lang.reflect.Field key = ChannelMux.class.getDeclaredField("licenseEncryptionKey");
        key.setAccessible(true);
        assertArrayEquals(hex("0ff3ff4406f2d71a3e14466684c0cc03"), (byte[]) key.get(mux));
        // ERROR_ALERT STATUS_VALID_CLIENT (what most servers send) ends licensing
        mux.processLicense(new ByteStream(hex("ff 03 10 00 07 00 00 00 02 00 00 00 00 00 00 00")));
        java.lang.reflect.Field licensed = ChannelMux.class.getDeclaredField("licensed");
        licensed.setAccessible(true);
        assertEquals(true, licensed.get(mux));
        try
        {
            // ERROR_ALERT with ST_TOTAL_ABORT ends the connection
            mux.processLicense(new ByteStream(hex("ff 03 10 00 06 00 00 00 01 00 00 00 00 00 00 00")));
            fail();
        }
        catch (ProtocolException expected)
        {
        }
    }

    @Test
    public void autoDetectRequestsAreAnswered() throws Exception
    {
        RdpSession rdp = new RdpSession();
        ChannelMux mux = new ChannelMux(null, rdp);
        rdp.inputHandler = mux;
        java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
        mux.connection = new RdpConnection(rdp);
        mux.connection.output = new java.io.DataOutputStream(sent);
        solvotix.tsweb.juergenwagner.protocol.ChannelRequestHandler handler = new solvotix.tsweb.juergenwagner.protocol.ChannelRequestHandler(rdp);
        handler.setSessionId(1008);
        // connect-time RTT request, sequence 5: the response echoes it on the message channel
        handler.handleMessage(new ByteStream(hex("06 00 05 00 01 10")));
        byte[] rtt = sent.toByteArray();
        assertEquals(1008, ((rtt[10] & 0xff) << 8) | (rtt[11] & 0xff));
        assertArrayEquals(hex("00 20 00 00 06 01 05 00 00 00"), Arrays.copyOfRange(rtt, 15, rtt.length));
        // connect-time bandwidth: start, a payload of 1000 bytes, stop with 500 more
        sent.reset();
        handler.handleMessage(new ByteStream(hex("06 00 06 00 14 10")));
        handler.handleMessage(new ByteStream(hex("08 00 07 00 02 00 e8 03")));
        handler.handleMessage(new ByteStream(hex("08 00 08 00 2b 00 f4 01")));
        byte[] results = sent.toByteArray();
        assertArrayEquals(hex("0e 01 08 00 03 00"), Arrays.copyOfRange(results, 19, 25));
        assertArrayEquals(hex("dc 05 00 00"), Arrays.copyOfRange(results, 29, 33));
    }
}
