package solvotix.tsweb.juergenwagner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import solvotix.tsweb.juergenwagner.channel.ChannelBase;
import solvotix.tsweb.juergenwagner.channel.ChannelList;
import solvotix.tsweb.juergenwagner.channel.Decompressor;
import solvotix.tsweb.juergenwagner.channel.marker.ChannelMarker;
import solvotix.tsweb.juergenwagner.errors.Cipher;
import solvotix.tsweb.juergenwagner.errors.RdpCipher;
import solvotix.tsweb.juergenwagner.protocol.ChannelRequestHandler;
import solvotix.tsweb.juergenwagner.rdp.RdpException;
import solvotix.tsweb.juergenwagner.transport.TransportException;

/**
 * The layers between the RDP PDUs and the X.224 connection: MCS with the GCC conference
 * ([T.125], [MS-RDPBCGR] 2.2.1.3-2.2.1.9), standard RDP security (security exchange, RC4 and MAC,
 * [MS-RDPBCGR] 5.3), and the client side of licensing ([MS-RDPELE]). Received static channel
 * data goes to the channels of the list, auto-detect requests to requestHandler.
 */
public final class ChannelMux
{
    /* security header flags */
    public static final int SEC_EXCHANGE_PKT = 0x0001;
    public static final int SEC_TRANSPORT_REQ = 0x0002;
    public static final int SEC_ENCRYPT = 0x0008;
    public static final int SEC_RESET_SEQNO = 0x0010;
    public static final int SEC_IGNORE_SEQNO = 0x0020;
    public static final int SEC_INFO_PKT = 0x0040;
    public static final int SEC_LICENSE_PKT = 0x0080;
    public static final int SEC_LICENSE_ENCRYPT_CS = 0x0200;
    public static final int SEC_REDIRECTION_PKT = 0x0400;
    public static final int SEC_SECURE_CHECKSUM = 0x0800;
    public static final int SEC_AUTODETECT_REQ = 0x1000;
    public static final int SEC_AUTODETECT_RSP = 0x2000;

    /* the MCS channel numbers */
    private static final int MCS_USERCHANNEL_BASE = 1001;
    private static final int MCS_GLOBAL_CHANNEL = 1003;

    /* the MCS domain PDU types (the choice in the first byte, shifted right by 2) */
    private static final int MCS_EDRQ = 1;
    private static final int MCS_DPUM = 8;
    private static final int MCS_AURQ = 10;
    private static final int MCS_AUCF = 11;
    private static final int MCS_CJRQ = 14;
    private static final int MCS_CJCF = 15;
    private static final int MCS_SDRQ = 25;
    private static final int MCS_SDIN = 26;

    /* the BER tags of the connect PDUs */
    private static final int BER_TAG_CONNECT_INITIAL = 0x7f65;
    private static final int BER_TAG_CONNECT_RESPONSE = 0x7f66;

    /* licensing message types */
    private static final int LICENSE_REQUEST = 0x01;
    private static final int PLATFORM_CHALLENGE = 0x02;
    private static final int NEW_LICENSE = 0x03;
    private static final int UPGRADE_LICENSE = 0x04;
    private static final int NEW_LICENSE_REQUEST = 0x13;
    private static final int PLATFORM_CHALLENGE_RESPONSE = 0x15;
    private static final int ERROR_ALERT = 0xff;
    private static final int STATUS_VALID_CLIENT = 0x07;
    private static final int ST_TOTAL_ABORT = 0x01;
    private static final int PREAMBLE_VERSION_3_0 = 0x03;
    private static final int BB_RANDOM_BLOB = 0x0002;
    private static final int BB_ENCRYPTED_DATA_BLOB = 0x0009;
    private static final int BB_CLIENT_USER_NAME_BLOB = 0x000f;
    private static final int BB_CLIENT_MACHINE_NAME_BLOB = 0x0010;
    private static final int KEY_EXCHANGE_ALG_RSA = 1;
    private static final int LICENSE_PLATFORM_ID = 0x04010000;

    /**
     * header bytes in front of the security header: TPKT and X.224 (7) plus the MCS send data
     * request (8)
     */
    private static final int MCS_HEADER_END = 15;

    /**
     * runs the static channel handlers in the order the data arrives
     */
    public ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * answers the auto-detect requests of the message channel
     */
    public ChannelRequestHandler requestHandler = null;

    private final ChannelList channels;
    private final RdpSession owner;
    RdpConnection connection = null;

    private int userId = 0;
    private int messageChannel = 0;
    private int serverVersion = 0;
    private int selectedProtocol = 0;

    /* standard RDP security */
    private boolean encrypting = false;
    private int encryptionMethod = 0;
    private byte[] serverRandom = null;
    private byte[] clientRandom = null;
    private byte[][] serverPublicKey = null;

    /* licensing */
    private volatile boolean licensed = false;
    private byte[] licenseClientRandom = null;
    private byte[] licenseServerRandom = null;
    private byte[] licenseMacKey = null;
    private byte[] licenseEncryptionKey = null;
    private byte[] licenseData = null;

    private final SecureRandom random = new SecureRandom();

    public ChannelMux(ChannelList channels, RdpSession owner)
    {
        this.channels = channels;
        this.owner = owner;
    }

    /**
     * a packet with room for the X.224, MCS and security headers in front of length data bytes
     * @param secFlags - the security flags the packet will be sent with
     * @param length - the number of data bytes
     * @return the packet, positioned at the start of the data
     */
    public ByteStream allocate(int secFlags, int length)
    {
        int header = MCS_HEADER_END + securityHeaderLength(secFlags);
        ByteStream packet = new ByteStream(header + length);
        packet.seek(header);
        return packet;
    }

    /**
     * the security verifier of the auto-reconnect cookie: HMAC-MD5 of the client random keyed with
     * the random bits of the server's auto-reconnect cookie ([MS-RDPBCGR] 5.5)
     * @param arcRandomBits - the 16 random bits from the server cookie
     * @param clientRandom - the client random of the connection (zeros without RDP security)
     */
    public static byte[] buildCookie(byte[] arcRandomBits, byte[] clientRandom)
    {
        try
        {
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(arcRandomBits, "HmacMD5"));
            return hmac.doFinal(clientRandom);
        }
        catch (GeneralSecurityException ex)
        {
            throw new DecodeException("Cannot build the reconnection cookie: " + ex.getMessage());
        }
    }

    /**
     * connect to the server at the port of the session settings and run the MCS connection
     * sequence and the security exchange
     */
    public void connect(InetAddress address) throws IOException, ProtocolException, TransportException
    {
        if (connection != null)
        {
            connection.disconnect(false);
        }
        licensed = false;
        encrypting = false;
        clientRandom = null;
        serverRandom = null;
        serverPublicKey = null;

        connection = new RdpConnection(owner);
        if (owner.sessionHandler != null)
        {
            owner.sessionHandler.transfer = connection;
        }
        int[] negotiated = new int[1];
        try
        {
            connection.connect(address, owner.clipboard.serverPort, negotiated);
        }
        catch (RdpException ex)
        {
            throw new TransportException(ex.getMessage());
        }
        selectedProtocol = negotiated[0];

        sendConnectInitial();
        receiveConnectResponse();

        ByteStream erect = SocketConnection.newPacket(5);
        erect.putByte(MCS_EDRQ << 2);
        erect.putByte(1);
        erect.putByte(0);
        erect.putByte(1);
        erect.putByte(0);
        erect.markEnd();
        connection.sendDataPacket(erect);

        ByteStream attach = SocketConnection.newPacket(1);
        attach.putByte(MCS_AURQ << 2);
        attach.markEnd();
        connection.sendDataPacket(attach);
        ByteStream confirm = receiveMcs();
        int type = confirm.getByte();
        if ((type >> 2) != MCS_AUCF)
        {
            throw new ProtocolException("Expected attach user confirm, got " + (type >> 2));
        }
        int result = confirm.getByte();
        if (result != 0)
        {
            throw new ProtocolException("Attach user refused: " + result);
        }
        userId = confirm.getShortBe() & 0xffff;
        if (owner.sessionHandler != null)
        {
            owner.sessionHandler.setIndex(userId);
        }

        joinChannel(MCS_USERCHANNEL_BASE + userId);
        joinChannel(MCS_GLOBAL_CHANNEL);
        if (channels != null)
        {
            for (int i = 0; i < channels.getCount(); i++)
            {
                ChannelBase channel = channels.getChannel(i);
                if (channel instanceof ChannelMarker || channel.getSequence() == 0)
                {
                    continue;
                }
                joinChannel(channel.getSequence());
            }
        }
        if (messageChannel != 0)
        {
            joinChannel(messageChannel);
            requestHandler = new ChannelRequestHandler(owner);
            requestHandler.setSessionId(messageChannel);
        }

        if (encrypting)
        {
            sendSecurityExchange();
        }
        else
        {
            // without RDP security the reconnect cookie is computed over a zero client random
            owner.sessionKey = new byte[32];
        }
        owner.clipboard.largeHeader = encrypting;
        owner.channelId = encrypting ? SEC_ENCRYPT : 0;
    }

    /**
     * the MCS user id, as an offset from channel 1001
     */
    public int getChannelIndex()
    {
        return userId;
    }

    /**
     * send a packet made by allocate
     * @param packet - the packet, its end marked
     * @param secFlags - the security flags
     * @param channel - the MCS channel, 0 for the global I/O channel
     * @param fastPath - the packet is a complete fast-path input PDU, sent as it is
     */
    public void send(ByteStream packet, int secFlags, int channel, boolean fastPath) throws IOException, TransportException
    {
        RdpConnection conn = connection;
        if (conn == null)
        {
            throw new TransportException("Not connected");
        }
        synchronized (owner.sendLock)
        {
            try
            {
                if (fastPath)
                {
                    packet.seek(0);
                    int action = packet.getByte();
                    if ((action & 0x80) != 0 && encrypting)
                    {
                        int first = packet.getByte();
                        int macStart = (first & 0x80) != 0 ? 3 : 2;
                        signAndEncrypt(packet, macStart, macStart + 8);
                    }
                    conn.sendRawPacket(packet);
                    return;
                }
                int flags = effectiveFlags(secFlags);
                int securityLength = securityHeaderLength(secFlags);
                int end = packet.getLength();
                packet.seek(7);
                packet.putByte(MCS_SDRQ << 2);
                packet.putShortBe(userId);
                packet.putShortBe(channel == 0 ? MCS_GLOBAL_CHANNEL : channel);
                packet.putByte(0x70);
                packet.putShortBe(0x8000 | (end - MCS_HEADER_END));
                if (securityLength > 0)
                {
                    packet.putShortLe(flags);
                    packet.putShortLe(0);
                    if (securityLength == 12)
                    {
                        signAndEncrypt(packet, MCS_HEADER_END + 4, MCS_HEADER_END + 12);
                    }
                }
                conn.sendDataPacket(packet);
            }
            catch (GeneralSecurityException ex)
            {
                throw new TransportException("Encryption failed: " + ex.getMessage());
            }
        }
    }

    /**
     * send a packet made by allocate on the global I/O channel
     */
    public void sendSecure(ByteStream packet, int secFlags) throws IOException, TransportException
    {
        send(packet, secFlags, 0, false);
    }

    /**
     * the next PDU of the I/O channel: licensing, auto-detect and static channel data are handled
     * on the way
     * @return the packet positioned at the share control header, or null when the server ended
     *         the connection
     */
    public ByteStream receive() throws IOException, ProtocolException, TransportException
    {
        if (encrypting)
        {
            Decompressor.bind(owner.cipher);
        }
        while (true)
        {
            RdpConnection conn = connection;
            if (conn == null)
            {
                return null;
            }
            ByteStream packet;
            try
            {
                packet = conn.receivePacket();
            }
            catch (RdpException ex)
            {
                throw new TransportException(ex.getMessage());
            }
            if (packet == null)
            {
                return null;
            }
            int type = packet.getByte() >> 2;
            if (type == MCS_DPUM)
            {
                System.out.println("MCS disconnect provider ultimatum received");
                return null;
            }
            if (type != MCS_SDIN)
            {
                throw new ProtocolException("Expected MCS data indication, got " + type);
            }
            packet.skip(2); // initiator
            int channel = packet.getShortBe() & 0xffff;
            packet.skip(1); // priority and segmentation
            int length = packet.getByte();
            if ((length & 0x80) != 0)
            {
                length = ((length & 0x3f) << 8) | packet.getByte();
            }

            int flags = 0;
            if (encrypting || !licensed || channel == messageChannel)
            {
                flags = packet.getShortLe() & 0xffff;
                packet.skip(2);
                if ((flags & SEC_ENCRYPT) != 0)
                {
                    packet.skip(8);
                    decryptRest(packet);
                }
            }

            if ((flags & SEC_LICENSE_PKT) != 0)
            {
                processLicense(packet);
                continue;
            }
            if ((flags & SEC_AUTODETECT_REQ) != 0 || (channel == messageChannel && messageChannel != 0))
            {
                if (requestHandler != null)
                {
                    requestHandler.handleMessage(packet);
                }
                continue;
            }
            if (channel == MCS_GLOBAL_CHANNEL)
            {
                // without licensing PDUs (some servers skip them) the first PDU ends the phase
                licensed = true;
                return packet;
            }
            dispatchChannel(channel, packet);
        }
    }

    /**
     * end the connection
     * @param restart - passed on to the socket disconnect
     * @return the result of the socket disconnect, -10 without a socket
     */
    public int disconnect(boolean restart)
    {
        RdpConnection conn = connection;
        if (conn == null)
        {
            return -10;
        }
        synchronized (owner.sendLock)
        {
            try
            {
                ByteStream ultimatum = SocketConnection.newPacket(2);
                ultimatum.putByte((MCS_DPUM << 2) | 1);
                ultimatum.putByte(0x80); // reason: user requested
                ultimatum.markEnd();
                conn.sendDataPacket(ultimatum);
            }
            catch (Exception ex)
            {
            }
        }
        return conn.disconnect(restart);
    }

    /**
     * close the connection and stop the channel worker
     */
    public void close()
    {
        disconnect(false);
        connection = null;
        if (requestHandler != null)
        {
            requestHandler.close();
        }
        worker.shutdown();
    }

    /* ---------------------------------------------------------------- MCS and GCC */

    private void sendConnectInitial() throws IOException
    {
        byte[] userData = buildConferenceCreateRequest();
        byte[] body = concat(
            berOctets(new byte[] { 1 }),
            berOctets(new byte[] { 1 }),
            new byte[] { 0x01, 0x01, (byte) 0xff },
            berDomainParameters(34, 2, 0, 1, 0, 1, 65535, 2),
            berDomainParameters(1, 1, 1, 1, 0, 1, 1056, 2),
            berDomainParameters(65535, 64535, 65535, 1, 0, 1, 65535, 2),
            berOctets(userData));
        byte[] pdu = concat(new byte[] { 0x7f, 0x65 }, berLength(body.length), body);
        ByteStream packet = SocketConnection.newPacket(pdu.length);
        packet.putBytes(pdu, 0, packet.position(), pdu.length);
        packet.skip(pdu.length);
        packet.markEnd();
        connection.sendDataPacket(packet);
    }

    /**
     * the GCC conference create request with the client data blocks
     */
    byte[] buildConferenceCreateRequest()
    {
        Clipboard settings = owner.clipboard;
        ByteStream core = new ByteStream(216);
        core.putShortLe(0xc001);
        core.putShortLe(216);
        core.putIntLe(0x00080004);
        core.putShortLe(settings.screenWidth);
        core.putShortLe(settings.screenHeight);
        core.putShortLe(0xca01);
        core.putShortLe(0xaa03);
        core.putIntLe(settings.keyboardLayout);
        core.putIntLe(2600);
        String name = settings.clientName.length() > 0 ? settings.clientName : owner.clientName;
        if (name.length() > 15)
        {
            name = name.substring(0, 15);
        }
        byte[] nameBytes = name.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        core.putBytes(nameBytes, 0, core.position(), nameBytes.length);
        core.skip(32);
        core.putIntLe(owner.keyboardTypes[0]);
        core.putIntLe(owner.keyboardTypes[1]);
        core.putIntLe(12);
        core.skip(64);
        core.putShortLe(0xca01);
        core.putShortLe(1);
        core.putIntLe(0);
        int depth = settings.colorDepth;
        core.putShortLe(depth == 32 ? 24 : depth);
        core.putShortLe(0x000f);
        // early capabilities: error info (and 32-bit colour), network auto-detect, a valid connection type
        core.putShortLe((depth == 32 ? 0x0003 : 0x0001) | 0x00a0);
        core.skip(64);
        // the connection type: auto-detect, answered by requestHandler
        core.putByte(7);
        core.putByte(0);
        core.putIntLe(selectedProtocol);

        ByteStream cluster = new ByteStream(12);
        cluster.putShortLe(0xc004);
        cluster.putShortLe(12);
        cluster.putIntLe(0x0d);
        cluster.putIntLe(0);

        ByteStream security = new ByteStream(12);
        security.putShortLe(0xc002);
        security.putShortLe(12);
        security.putIntLe(selectedProtocol == 0
            ? Cipher.ENCRYPTION_METHOD_40BIT | Cipher.ENCRYPTION_METHOD_128BIT | Cipher.ENCRYPTION_METHOD_56BIT : 0);
        security.putIntLe(0);

        int count = 0;
        if (channels != null)
        {
            for (int i = 0; i < channels.getCount(); i++)
            {
                if (!(channels.getChannel(i) instanceof ChannelMarker))
                {
                    count++;
                }
            }
        }
        byte[] net = new byte[0];
        if (count > 0)
        {
            ByteStream block = new ByteStream(8 + 12 * count);
            block.putShortLe(0xc003);
            block.putShortLe(8 + 12 * count);
            block.putIntLe(count);
            for (int i = 0; i < channels.getCount(); i++)
            {
                ChannelBase channel = channels.getChannel(i);
                if (channel instanceof ChannelMarker)
                {
                    continue;
                }
                String channelName = channel.getName();
                for (int c = 0; c < 8; c++)
                {
                    block.putByte(c < 7 && c < channelName.length() ? channelName.charAt(c) : 0);
                }
                block.putIntLe(channel.getFlags());
            }
            net = toArray(block, 8 + 12 * count);
        }

        // CS_MCS_MSGCHANNEL: the server opens the message channel for the auto-detect requests
        ByteStream message = new ByteStream(8);
        message.putShortLe(0xc006);
        message.putShortLe(8);
        message.putIntLe(0);
        byte[] blocks = concat(toArray(core, 216), toArray(cluster, 12), toArray(security, 12), net, toArray(message, 8));
        byte[] head = new byte[] { 0x00, 0x05, 0x00, 0x14, 0x7c, 0x00, 0x01 };
        byte[] create = new byte[] { 0x00, 0x08, 0x00, 0x10, 0x00, 0x01, (byte) 0xc0, 0x00, 0x44, 0x75, 0x63, 0x61 };
        return concat(head, perLength(create.length + 2 + blocks.length), create, perLength(blocks.length), blocks);
    }

    private void receiveConnectResponse() throws IOException, ProtocolException, TransportException
    {
        ByteStream packet = receiveMcs();
        int tag = (packet.getByte() << 8) | packet.getByte();
        if (tag != BER_TAG_CONNECT_RESPONSE)
        {
            throw new ProtocolException("Expected MCS connect response, got " + Integer.toHexString(tag));
        }
        readBerLength(packet);
        expectTag(packet, 0x0a); // result
        int length = readBerLength(packet);
        int result = packet.getByte();
        packet.skip(length - 1);
        if (result != 0)
        {
            throw new TransportException("MCS connect refused: " + result);
        }
        expectTag(packet, 0x02); // called connect id
        packet.skip(readBerLength(packet));
        expectTag(packet, 0x30); // domain parameters
        packet.skip(readBerLength(packet));
        expectTag(packet, 0x04); // user data
        length = readBerLength(packet);
        byte[] userData = new byte[length];
        packet.getBytes(userData, 0, packet.position(), length);
        parseConferenceCreateResponse(userData);
    }

    /**
     * read the server data blocks that follow the "McDn" key of the GCC conference create response
     */
    void parseConferenceCreateResponse(byte[] userData) throws ProtocolException
    {
        int offset = -1;
        for (int i = 0; i + 4 <= userData.length; i++)
        {
            if (userData[i] == 'M' && userData[i + 1] == 'c' && userData[i + 2] == 'D' && userData[i + 3] == 'n')
            {
                offset = i + 4;
                break;
            }
        }
        if (offset < 0)
        {
            throw new ProtocolException("No server data in the conference create response");
        }
        int length = userData[offset++] & 0xff;
        if ((length & 0x80) != 0)
        {
            length = ((length & 0x7f) << 8) | (userData[offset++] & 0xff);
        }
        ByteStream blocks = new ByteStream(userData);
        blocks.seek(offset);
        int end = Math.min(offset + length, userData.length);
        while (blocks.position() + 4 <= end)
        {
            int start = blocks.position();
            int type = blocks.getShortLe() & 0xffff;
            int blockLength = blocks.getShortLe() & 0xffff;
            if (blockLength < 4)
            {
                break;
            }
            switch (type)
            {
                case 0x0c01: // SC_CORE
                    serverVersion = blocks.getIntLe();
                    break;
                case 0x0c02: // SC_SECURITY
                    encryptionMethod = blocks.getIntLe();
                    int encryptionLevel = blocks.getIntLe();
                    if (encryptionMethod != 0 || encryptionLevel != 0)
                    {
                        int randomLength = blocks.getIntLe();
                        int certificateLength = blocks.getIntLe();
                        serverRandom = new byte[randomLength];
                        blocks.getBytes(serverRandom, 0, blocks.position(), randomLength);
                        blocks.skip(randomLength);
                        byte[] certificate = new byte[certificateLength];
                        blocks.getBytes(certificate, 0, blocks.position(), certificateLength);
                        serverPublicKey = readServerCertificate(certificate);
                    }
                    encrypting = encryptionMethod != 0 && serverRandom != null;
                    break;
                case 0x0c03: // SC_NET
                    blocks.getShortLe(); // the I/O channel, always 1003
                    int count = blocks.getShortLe() & 0xffff;
                    int index = 0;
                    for (int i = 0; channels != null && i < count; i++)
                    {
                        int id = blocks.getShortLe() & 0xffff;
                        while (index < channels.getCount() && channels.getChannel(index) instanceof ChannelMarker)
                        {
                            index++;
                        }
                        if (index < channels.getCount())
                        {
                            channels.getChannel(index++).setSequence(id);
                        }
                    }
                    break;
                case 0x0c04: // SC_MCS_MSGCHANNEL
                    messageChannel = blocks.getShortLe() & 0xffff;
                    break;
                default:
                    break;
            }
            blocks.seek(start + blockLength);
        }
    }

    private void joinChannel(int channel) throws IOException, ProtocolException, TransportException
    {
        ByteStream request = SocketConnection.newPacket(5);
        request.putByte(MCS_CJRQ << 2);
        request.putShortBe(userId);
        request.putShortBe(channel);
        request.markEnd();
        connection.sendDataPacket(request);
        ByteStream confirm = receiveMcs();
        int type = confirm.getByte() >> 2;
        if (type != MCS_CJCF)
        {
            throw new ProtocolException("Expected channel join confirm, got " + type);
        }
        int result = confirm.getByte();
        if (result != 0)
        {
            throw new TransportException("Channel join refused for " + channel + ": " + result);
        }
    }

    private ByteStream receiveMcs() throws IOException, ProtocolException, TransportException
    {
        try
        {
            ByteStream packet = connection.receivePacket();
            if (packet == null)
            {
                throw new TransportException("Connection closed during the MCS connection");
            }
            return packet;
        }
        catch (RdpException ex)
        {
            throw new TransportException(ex.getMessage());
        }
    }

    /* ---------------------------------------------------------------- RDP security */

    private void sendSecurityExchange() throws IOException, TransportException
    {
        if (serverPublicKey == null)
        {
            throw new TransportException("No server public key for the security exchange");
        }
        clientRandom = new byte[32];
        random.nextBytes(clientRandom);
        byte[] encrypted = RdpCipher.rsaEncrypt(clientRandom, serverPublicKey[0], serverPublicKey[1]);
        ByteStream packet = allocate(SEC_EXCHANGE_PKT, 4 + encrypted.length + 8);
        packet.putIntLe(encrypted.length + 8);
        packet.putBytes(encrypted, 0, packet.position(), encrypted.length);
        packet.skip(encrypted.length + 8);
        packet.markEnd();
        send(packet, SEC_EXCHANGE_PKT, 0, false);
        try
        {
            if (owner.cipher == null)
            {
                owner.cipher = new RdpCipher();
            }
            owner.cipher.generateKeys(clientRandom, serverRandom, encryptionMethod);
        }
        catch (GeneralSecurityException ex)
        {
            throw new TransportException("Cannot derive the session keys: " + ex.getMessage());
        }
        owner.sessionKey = clientRandom;
        Decompressor.bind(owner.cipher);
    }

    /**
     * write the MAC of the data from dataStart to the end of the packet at macStart, and encrypt
     * that data in place
     */
    private void signAndEncrypt(ByteStream packet, int macStart, int dataStart) throws GeneralSecurityException
    {
        byte[] data = new byte[packet.getLength() - dataStart];
        packet.getBytes(data, 0, dataStart, data.length);
        byte[] mac = owner.cipher.sign(data, 0, data.length, false);
        owner.cipher.encrypt(data, 0, data.length);
        packet.putBytes(mac, 0, macStart, 8);
        packet.putBytes(data, 0, dataStart, data.length);
    }

    private void decryptRest(ByteStream packet) throws TransportException
    {
        int start = packet.position();
        byte[] data = new byte[packet.getLength() - start];
        packet.getBytes(data, 0, start, data.length);
        try
        {
            owner.cipher.decrypt(data, 0, data.length);
        }
        catch (GeneralSecurityException ex)
        {
            throw new TransportException("Decryption failed: " + ex.getMessage());
        }
        packet.putBytes(data, 0, start, data.length);
    }

    /**
     * the flags written to the security header; 0 when no header is sent
     */
    int effectiveFlags(int secFlags)
    {
        if (encrypting)
        {
            return secFlags;
        }
        int flags = secFlags & ~SEC_ENCRYPT;
        if ((flags & (SEC_EXCHANGE_PKT | SEC_INFO_PKT | SEC_LICENSE_PKT | SEC_AUTODETECT_RSP)) == 0)
        {
            return 0;
        }
        return flags;
    }

    int securityHeaderLength(int secFlags)
    {
        if (encrypting)
        {
            return (secFlags & SEC_ENCRYPT) != 0 ? 12 : 4;
        }
        return effectiveFlags(secFlags) != 0 ? 4 : 0;
    }

    /**
     * the RSA key of a server certificate, proprietary or X.509 chain
     * @return modulus and exponent, little-endian
     */
    static byte[][] readServerCertificate(byte[] certificate) throws ProtocolException
    {
        if (certificate.length < 4)
        {
            return null;
        }
        ByteStream cert = new ByteStream(certificate);
        int version = cert.getIntLe() & 0x7fffffff;
        if (version == 1)
        {
            cert.skip(8); // signature and key algorithm
            cert.skip(4); // blob type and length
            int magic = cert.getIntLe();
            if (magic != 0x31415352)
            {
                throw new ProtocolException("Bad RSA key magic in the server certificate");
            }
            int keyLength = cert.getIntLe();
            int bitLength = cert.getIntLe();
            cert.skip(4); // data length
            byte[] exponent = new byte[4];
            cert.getBytes(exponent, 0, cert.position(), 4);
            cert.skip(4);
            int modulusLength = Math.min(keyLength, bitLength / 8);
            byte[] modulus = new byte[modulusLength];
            cert.getBytes(modulus, 0, cert.position(), modulusLength);
            return new byte[][] { modulus, exponent };
        }
        if (version == 2)
        {
            int count = cert.getIntLe();
            byte[] last = null;
            for (int i = 0; i < count; i++)
            {
                int length = cert.getIntLe();
                last = new byte[length];
                cert.getBytes(last, 0, cert.position(), length);
                cert.skip(length);
            }
            if (last == null)
            {
                throw new ProtocolException("Empty server certificate chain");
            }
            try
            {
                PublicKey key = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(last)).getPublicKey();
                RSAPublicKey rsa = (RSAPublicKey) key;
                int modulusLength = (rsa.getModulus().bitLength() + 7) / 8;
                return new byte[][] { RdpCipher.toLittleEndian(rsa.getModulus(), modulusLength),
                    RdpCipher.toLittleEndian(rsa.getPublicExponent(), 4) };
            }
            catch (Exception ex)
            {
                throw new ProtocolException("Cannot read the server certificate: " + ex.getMessage());
            }
        }
        throw new ProtocolException("Unknown server certificate version " + version);
    }

    /* ---------------------------------------------------------------- licensing */

    /**
     * answer a licensing PDU of the server ([MS-RDPELE] 3.3.5)
     */
    void processLicense(ByteStream packet) throws IOException, ProtocolException, TransportException
    {
        int type = packet.getByte();
        packet.getByte(); // flags
        packet.getShortLe(); // size
        try
        {
            switch (type)
            {
                case LICENSE_REQUEST:
                    processLicenseRequest(packet);
                    break;
                case PLATFORM_CHALLENGE:
                    processPlatformChallenge(packet);
                    break;
                case NEW_LICENSE:
                case UPGRADE_LICENSE:
                    processNewLicense(packet);
                    licensed = true;
                    break;
                case ERROR_ALERT:
                    int code = packet.getIntLe();
                    int transition = packet.getIntLe();
                    if (code == STATUS_VALID_CLIENT)
                    {
                        licensed = true;
                    }
                    else if (transition == ST_TOTAL_ABORT)
                    {
                        throw new ProtocolException("Licensing failed with error " + code);
                    }
                    else
                    {
                        System.out.println("Licensing error " + code + ", state transition " + transition);
                        licensed = true;
                    }
                    break;
                default:
                    System.out.println("Unknown licensing message " + type);
                    break;
            }
        }
        catch (GeneralSecurityException ex)
        {
            throw new ProtocolException("Licensing crypto failed: " + ex.getMessage());
        }
    }

    private void processLicenseRequest(ByteStream packet) throws IOException, ProtocolException, TransportException, GeneralSecurityException
    {
        licenseServerRandom = new byte[32];
        packet.getBytes(licenseServerRandom, 0, packet.position(), 32);
        packet.skip(32);
        packet.skip(4); // product version
        packet.skip(packet.getIntLe()); // company name
        packet.skip(packet.getIntLe()); // product id
        packet.skip(2); // key exchange list
        packet.skip(packet.getShortLe() & 0xffff);
        packet.skip(2); // server certificate
        int certificateLength = packet.getShortLe() & 0xffff;
        byte[][] key = serverPublicKey;
        if (certificateLength > 0)
        {
            byte[] certificate = new byte[certificateLength];
            packet.getBytes(certificate, 0, packet.position(), certificateLength);
            key = readServerCertificate(certificate);
        }
        if (key == null)
        {
            throw new ProtocolException("No server key for licensing");
        }

        licenseClientRandom = new byte[32];
        random.nextBytes(licenseClientRandom);
        byte[] preMasterSecret = new byte[48];
        random.nextBytes(preMasterSecret);
        generateLicenseKeys(preMasterSecret, licenseClientRandom, licenseServerRandom);

        byte[] encryptedSecret = RdpCipher.concat(RdpCipher.rsaEncrypt(preMasterSecret, key[0], key[1]), new byte[8]);
        byte[] user = asciiz(owner.clipboard.username);
        String machine = owner.clipboard.clientName.length() > 0 ? owner.clipboard.clientName : owner.clientName;
        byte[] host = asciiz(machine);

        int length = 4 + 4 + 4 + 32 + 4 + encryptedSecret.length + 4 + user.length + 4 + host.length;
        ByteStream reply = allocate(SEC_LICENSE_PKT, length);
        reply.putByte(NEW_LICENSE_REQUEST);
        reply.putByte(PREAMBLE_VERSION_3_0);
        reply.putShortLe(length);
        reply.putIntLe(KEY_EXCHANGE_ALG_RSA);
        reply.putIntLe(LICENSE_PLATFORM_ID);
        putRaw(reply, licenseClientRandom);
        putBlob(reply, BB_RANDOM_BLOB, encryptedSecret);
        putBlob(reply, BB_CLIENT_USER_NAME_BLOB, user);
        putBlob(reply, BB_CLIENT_MACHINE_NAME_BLOB, host);
        reply.markEnd();
        send(reply, SEC_LICENSE_PKT, 0, false);
    }

    /**
     * the licensing MAC salt key and encryption key ([MS-RDPELE] 5.1.3)
     */
    void generateLicenseKeys(byte[] preMasterSecret, byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException
    {
        byte[] masterSecret = RdpCipher.concat(
            RdpCipher.saltedHash(preMasterSecret, "A", clientRandom, serverRandom),
            RdpCipher.saltedHash(preMasterSecret, "BB", clientRandom, serverRandom),
            RdpCipher.saltedHash(preMasterSecret, "CCC", clientRandom, serverRandom));
        byte[] sessionKeyBlob = RdpCipher.concat(
            RdpCipher.saltedHash(masterSecret, "A", serverRandom, clientRandom),
            RdpCipher.saltedHash(masterSecret, "BB", serverRandom, clientRandom),
            RdpCipher.saltedHash(masterSecret, "CCC", serverRandom, clientRandom));
        licenseMacKey = RdpCipher.slice(sessionKeyBlob, 0, 16);
        licenseEncryptionKey = RdpCipher.finalHash(RdpCipher.slice(sessionKeyBlob, 16, 16), clientRandom, serverRandom);
    }

    private void processPlatformChallenge(ByteStream packet) throws IOException, TransportException, GeneralSecurityException
    {
        packet.skip(4); // connect flags
        packet.skip(2); // blob type
        int length = packet.getShortLe() & 0xffff;
        byte[] challenge = new byte[length];
        packet.getBytes(challenge, 0, packet.position(), length);
        challenge = Cipher.rc4(licenseEncryptionKey).update(challenge);

        ByteStream response = new ByteStream(8 + challenge.length);
        response.putShortLe(0x0100); // version
        response.putShortLe(0x0100); // client type: Win32
        response.putShortLe(0x0003); // license detail level
        response.putShortLe(challenge.length);
        putRaw(response, challenge);
        byte[] responseData = toArray(response, 8 + challenge.length);

        byte[] hardwareId = new byte[20];
        System.arraycopy(Cipher.littleEndian32(LICENSE_PLATFORM_ID), 0, hardwareId, 0, 4);
        byte[] machine = MessageDigest.getInstance("MD5").digest(asciiz(owner.clipboard.clientName + owner.clientName));
        System.arraycopy(machine, 0, hardwareId, 4, 16);

        byte[] mac = licenseMac(RdpCipher.concat(responseData, hardwareId));
        byte[] encryptedResponse = Cipher.rc4(licenseEncryptionKey).update(responseData);
        byte[] encryptedHardwareId = Cipher.rc4(licenseEncryptionKey).update(hardwareId);

        int size = 4 + 4 + encryptedResponse.length + 4 + encryptedHardwareId.length + 16;
        ByteStream reply = allocate(SEC_LICENSE_PKT, size);
        reply.putByte(PLATFORM_CHALLENGE_RESPONSE);
        reply.putByte(PREAMBLE_VERSION_3_0);
        reply.putShortLe(size);
        putBlob(reply, BB_ENCRYPTED_DATA_BLOB, encryptedResponse);
        putBlob(reply, BB_ENCRYPTED_DATA_BLOB, encryptedHardwareId);
        putRaw(reply, mac);
        reply.markEnd();
        send(reply, SEC_LICENSE_PKT, 0, false);
    }

    private void processNewLicense(ByteStream packet) throws GeneralSecurityException
    {
        packet.skip(2); // blob type
        int length = packet.getShortLe() & 0xffff;
        byte[] encrypted = new byte[length];
        packet.getBytes(encrypted, 0, packet.position(), length);
        // the licence is kept for this connection only
        licenseData = Cipher.rc4(licenseEncryptionKey).update(encrypted);
    }

    /**
     * the 16-byte licensing MAC: MD5(key + pad2 + SHA1(key + pad1 + length + data))
     */
    byte[] licenseMac(byte[] data) throws GeneralSecurityException
    {
        return Cipher.macData(licenseMacKey, data, 0, data.length, null);
    }

    /* ---------------------------------------------------------------- static channels */

    private void dispatchChannel(int id, final ByteStream packet)
    {
        if (channels == null)
        {
            return;
        }
        for (int i = 0; i < channels.getCount(); i++)
        {
            final ChannelBase channel = channels.getChannel(i);
            if (channel instanceof ChannelMarker || channel.getSequence() != id)
            {
                continue;
            }
            worker.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        channel.receive(packet);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace(System.out);
                    }
                }
            });
            return;
        }
    }

    /* ---------------------------------------------------------------- helpers */

    private static int readBerLength(ByteStream packet)
    {
        int length = packet.getByte();
        if ((length & 0x80) != 0)
        {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++)
            {
                length = (length << 8) | packet.getByte();
            }
        }
        return length;
    }

    private static void expectTag(ByteStream packet, int tag) throws ProtocolException
    {
        int found = packet.getByte();
        if (found != tag)
        {
            throw new ProtocolException("Expected BER tag " + tag + ", got " + found);
        }
    }

    static byte[] berLength(int length)
    {
        if (length < 0x80)
        {
            return new byte[] { (byte) length };
        }
        return new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };
    }

    static byte[] perLength(int length)
    {
        if (length < 0x80)
        {
            return new byte[] { (byte) length };
        }
        return new byte[] { (byte) (0x80 | (length >> 8)), (byte) length };
    }

    private static byte[] berOctets(byte[] value)
    {
        return concat(new byte[] { 0x04 }, berLength(value.length), value);
    }

    private static byte[] berInteger(int value)
    {
        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        return concat(new byte[] { 0x02 }, berLength(bytes.length), bytes);
    }

    static byte[] berDomainParameters(int... values)
    {
        byte[] body = new byte[0];
        for (int value : values)
        {
            body = concat(body, berInteger(value));
        }
        return concat(new byte[] { 0x30 }, berLength(body.length), body);
    }

    private static byte[] concat(byte[]... parts)
    {
        return RdpCipher.concat(parts);
    }

    private static byte[] toArray(ByteStream stream, int length)
    {
        byte[] bytes = new byte[length];
        stream.getBytes(bytes, 0, 0, length);
        return bytes;
    }

    private static byte[] asciiz(String text)
    {
        byte[] bytes = new byte[text.length() + 1];
        for (int i = 0; i < text.length(); i++)
        {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    private static void putRaw(ByteStream packet, byte[] data)
    {
        packet.putBytes(data, 0, packet.position(), data.length);
        packet.skip(data.length);
    }

    private static void putBlob(ByteStream packet, int type, byte[] data)
    {
        packet.putShortLe(type);
        packet.putShortLe(data.length);
        putRaw(packet, data);
    }
}
