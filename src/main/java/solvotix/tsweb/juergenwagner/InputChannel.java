package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.codec.Base64Codec;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.NSIOServer;

import java.awt.Cursor;
import java.awt.image.IndexColorModel;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import solvotix.tsweb.juergenwagner.channel.ChannelList;
import solvotix.tsweb.juergenwagner.channel.OrderDecoder;
import solvotix.tsweb.juergenwagner.disk.files.DiskFileSystem;
import solvotix.tsweb.juergenwagner.disk.files.PrinterChannel;
import solvotix.tsweb.juergenwagner.channel.marker.ChannelMarker;
import solvotix.tsweb.juergenwagner.errors.OrderException;
import solvotix.tsweb.juergenwagner.errors.PacketFlags;
import solvotix.tsweb.juergenwagner.errors.RdpCipher;
import solvotix.tsweb.juergenwagner.transport.TransportException;

/**
 * the RDP layer: logon, capability exchange, incoming pdus and input events
 */
public class InputChannel {

    /**
     * packets queued until the input is active
     */
    private ArrayList queuedPackets = new ArrayList();

    /**
     * input events deferred until the input is active
     */
    private ArrayList deferredInput = new ArrayList();

    /**
     * frameMarkerActive is set when the server announces frame marker support
     * pointerFlag is the pointer flag announced by the server
     * persistentCacheSize is the size negotiated with the server (default 16256)
     */
    private boolean frameMarkerActive = false;
    private boolean pointerFlag = false;
    /**
     * This value only grows, through set 26 from the server. A value above 16256 adds set 0x1a to
     * the capabilities and sets the cache size of rdpChannel.
     */
    private int persistentCacheSize = 16256;

    /**
     * the flags of the logon packet
     */
    private static int maximizeShellFlag=32, railFlag=0x8000, noFlag=0, sessionFlag = 0x01;

    /**
     * client identification string
     */
    private static final byte[] clientSignature = new byte[] {'M','S','T','S','C',0};

    /**
     * the multiplexed channel used to send and receive the RDP packets
     */
    protected ChannelMux transport = null;

    /**
     * the session settings holding the screen canvas
     */
    private SessionSettings sessionConfig = null;

    /**
     * the RDP screen buffer to handle the incoming updates
     */
    private ScreenCanvas surface = null;

    /**
     * the processor of the drawing orders
     */
    protected InputChannel2 inputChannel = null;

    /**
     * the cursors currently used for display
     */
    private GraphicsCache pointerManager = null;

    /**
     * the blank cursor
     */
    private Cursor blankCursor = null;

    /**
     * the position of the next pdu in the current packet
     */
    private int updateOffset = 0;
    /**
     * the id of the connected rdp session
     */
    private int sessionId = 0;
    /**
     * is the rdp session connected
     */
    private volatile boolean connected = false;
    /**
     * the packet that is currently read
     */
    private ByteStream currentPacket = null;
    /**
     * the device redirection channel
     */
    private PrinterChannel virtualChannels = null;
    /**
     * the owner of the channel
     */
    public  RdpSession owner = null;

    /**
     * the data of capability set 12
     */
    private static byte[] clientInfoFlags = new byte[] { 0x01,0x00,0x00,0x00 };
    /**
     * the data of capability set 14
     */
    private static byte[] serverInfoFlags = new byte[] { 0x01,0x00,0x00,0x00 };
    /**
     * the data of capability set 16
     */
    private static byte[] defaultCapabilities = new byte[] { (byte)0xFE,0x00,0x04,0x00,(byte)0xFE,0x00,0x04,0x00,(byte)0xFE,0x00,0x08,0x00,(byte)0xFE,0x00,0x08,0x00,(byte)0xFE,0x00,0x10,0x00,(byte)0xFE,0x00,0x20,0x00,(byte)0xFE,0x00,0x40,0x00,(byte)0xFE,0x00,(byte)0x80,0x00,(byte)0xFE,0x00,0x00,0x01,0x40,0x00,0x00,0x08,0x00,0x01,0x00,0x01,0x02,0x00,0x00,0x00 };

    /**
     * the remote address of the client
     */
    private String clientAddress = "";

    static {
        // unused capability template
        byte[] unusedCapabilities = {1, 0, 0, 0, 9, 4, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * resize the current screen to the new dimension
     * @param {int} width - the new desired screen width
     * @param {int} height - the new desired screen height
     * @param {RdpSession} conn - the rdp session to apply the new size to
     * @param {boolean} keepSize - store the new size also as the saved size
     */
    public static void resizeScreen(int width, int height, RdpSession conn, boolean keepSize) {
        // If resize2 refuses, the current size is kept. On an exception the requested size is
        // stored anyway.
        if (conn.rdpSender != null) {
            try {
                if (!conn.rdpSender.resize2(width,height)) {
                    width = conn.clipboard.screenWidth;
                    height = conn.clipboard.screenHeight;
                    System.out.println("Screen size change failed!");

                } else {
                    System.out.println(new StringBuilder("Screen size changed from ")
                    .append(conn.clipboard.screenWidth).append("x").append(conn.clipboard.screenHeight).append(" to ")
                    .append(width).append("x").append(height).toString());

                }
            } catch (Exception ex) {

            }

        }
        conn.clipboard.screenWidth = width;
        conn.clipboard.screenHeight = height;
        conn.rdpSender.width = width;
        conn.rdpSender.height = height;
        // keepSize also replaces the saved size that the first connection set.
        if (keepSize) {
            conn.clipboard.savedWidth = width;
            conn.clipboard.savedHeight = height;
        }
    }

    /**
     * read a selected number of capability sets
     * @param {ByteStream} stream - the data stream which contains the capability sets
     * @param {int} maxLength - the maximum allowed length of the capability sets
     */
    private void handleRdp5Pdus(ByteStream stream, int maxLength) {
        int startPosition=stream.position();
        int pduCount = stream.getShortLe();
        int subType;
        int length;
        int nextPosition;
        stream.skip(2); /* pad */

        // maxLength bounds the sets by bytes as well as by pduCount. A set starting past
        // startPosition+maxLength ends the loop, while one starting exactly at that end is still
        // read.
        for (int i = 0; i < pduCount; i++) {
            // check if the stream position is allowed
            if (stream.position() > startPosition + maxLength) {

                break;
            }
            // type of the set
            subType = stream.getShortLe(); // type
            // length of the set
            length = stream.getShortLe(); // length
            // the end position of the set
            nextPosition=stream.position()+length-4; // next pdu
            // process the subtype, some sets are not processed
            switch (subType) {

                // Set 20 goes to processExtraPdu, which does nothing unless a subclass overrides
                // it.
                case 20:

                    processExtraPdu(stream,length);
                    break;

                // Rail stays on only when the server sets bit 0 and host holds a program.
                case 23:
                    // rail support flags
                    if ((stream.getIntLe()&0x01)==0) {
                        this.owner.pendingAck=false;
                    }
                    if (this.owner.pendingAck && this.owner.host.length()<=0) {
                        this.owner.pendingAck=false;
                    }
                    break;

                // The values are read and ignored. The position is reset after the switch anyway.
                case 24:
                    stream.getIntLe();
                    stream.getByte();
                    stream.getShortLe();
                    break;

                case 25:
                    stream.getShortLe();
                    break;

                case 26:
                    int negotiated = stream.getIntLe();
                    // persistentCacheSize only grows, and only with acceptHighColor. A value above
                    // 16256 later adds set 0x1a.
                    if (negotiated > persistentCacheSize && this.owner.clipboard.acceptHighColor) {
                        persistentCacheSize = negotiated;
                    }
                    break;

                // pointerFlag changes the size and content of the pointer sets in
                // sendCapabilities.
                case 27:
                    // remember the pointer flag announced by the server
                    pointerFlag = (stream.getShortLe()&0x01)!=0;
                    break;

                case 1: {
                    // check if the server supports the rdp5 protocol
                    RdpSession  conn= this.owner;
                    ByteStream  data= stream;
                    data.skip(2);
                    data.skip(2);
                    data.skip(2);
                    data.skip(2);
                    data.skip(2);
                    // A zero here turns rdp5 off, which changes the logon layout, the synchronize
                    // events and the capability sets sent.
                    int old42=data.getShortLe();
                    if (old42==0) {
                        System.out.println("Server does not support rdp5 protocol!");
                        conn.clipboard.rdp5Supported=false;

                    }
                    data.skip(2);
                    data.getShortLe();
                    data.skip(2);
                    data.skip(2);
                    data.skip(2);
                    data.getByte();
                    data.getByte();
                }
                break;

                case 2: {
                    // colour depth and desktop size of the server
                    RdpSession conn = this.owner;
                    int colorDepth = stream.getShortLe();
                    stream.skip(6);
                    int desktopWidth = stream.getShortLe();
                    int desktopHeight = stream.getShortLe();
                    stream.skip(2);
                    stream.getShortLe();
                    stream.getShortLe();
                    stream.skip(1);
                    stream.getByte();
                    // A new depth is stored and sent to the browser as W.setBpp.
                    if (conn.clipboard.colorDepth != colorDepth) {
                        System.out.println(new StringBuilder("Color depth changed from ").append(conn.clipboard.colorDepth)
                        .append(" to ").append(colorDepth).toString());
                        conn.clipboard.setColorDepth(colorDepth, conn);
                        if (conn.socket != null) {
                            conn.socket.sendScript(new StringBuilder("W.setBpp(").append(colorDepth).append(");").toString(), false);
                        }
                    }
                    System.out.println(new StringBuilder("Server supported color depth: ").append(colorDepth).toString());
                    // selectedIndex -1 marks the first connection. Its size and modifier states
                    // become the saved ones that disconnectSession restores.
                    if (conn.selectedIndex == -1) {
                        // remember the size and the modifier states of the first connection
                        conn.clipboard.savedWidth = desktopWidth;
                        conn.clipboard.savedHeight = desktopHeight;
                        conn.selectedIndex = 0;
                        conn.pduReader.capsOnAlt = conn.pduReader.capsOn;
                        conn.pduReader.numOnAlt = conn.pduReader.numOn;
                        conn.pduReader.scrollOnAlt = conn.pduReader.scrollOn;
                    }
                    if (conn.clipboard.screenWidth != desktopWidth || conn.clipboard.screenHeight != desktopHeight) {
                        resizeScreen(desktopWidth, desktopHeight, conn, false);
                    }
                    // rdpSender gets the server size even when resizeScreen kept another one.
                    conn.rdpSender.width = desktopWidth;
                    conn.rdpSender.height = desktopHeight;
                    conn.wantsUpdates = true;
                    // resizeWaiting is tested again under resizeLock, so only one notify is sent
                    // and the flag is cleared under the lock.
                    if (conn.resizeWaiting) {
                        try {
                            synchronized (conn.resizeLock) {
                                if (conn.resizeWaiting) {
                                    // wake up the thread waiting for the desktop size
                                    conn.resizeLock.notify();
                                    conn.resizeWaiting = false;
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
                break;

                case 13: {
                    // the input level of the server
                    int in=stream.getShortLe();
                    String islow;
                    // Bit 0x08 or 0x20 turns on fast path input (fastPathInput=true), with 0x08 tested
                    // first. forceSlowpath always overrides both.
                    if ((in&0x08)!=0) {
                        islow="Fastpath v1";
                        this.owner.fastPathInput=true;
                    } else if ((in&0x20)!=0) {
                        islow="Fastpath v2";
                        this.owner.fastPathInput=true;
                    } else {
                        islow="Slowpath";
                        this.owner.fastPathInput=false;
                    }
                    if (this.owner.clipboard.forceSlowpath) {
                        this.owner.fastPathInput=false;
                        islow="Slowpath forced";
                    }
                    System.out.println("Server input level: "+islow);
                }
                break;

                case 3: {
                    // frame marker support of the server
                    stream.skip(16);
                    stream.skip(4);
                    stream.skip(2);
                    stream.skip(2);
                    stream.skip(2);
                    stream.skip(2);
                    stream.skip(2);
                    int orderFlags=stream.getShortLe();
                    stream.skip(32);
                    stream.skip(2);
                    int auxflag=stream.getShortLe();
                    stream.skip(4);
                    stream.skip(4);
                    stream.skip(2);
                    stream.skip(2);
                    stream.skip(2);
                    stream.skip(2);
                    // Frame markers need order flag bit 128, auxflag bit 4 and
                    // frameMarkersDisabled to be false.
                    if ((orderFlags & 128)!=0) {
                        if (!NSIOServer.frameMarkersDisabled) {
                            if ((auxflag&4)!=0) {
                                System.out.println("Activating frame marker support!");

                                this.frameMarkerActive=true;

                            }

                        }
                    }
                }
                break;
                default:
                    break;

            } // end switch

            // Every set is left at position + length - 4, because length includes the 4-byte
            // header already read, whatever its case consumed. A 24-byte set whose body starts at
            // 104 leaves the stream at 124.
            stream.seek(nextPosition);

        } // end for

    }

    /**
     * this method can be overwritten in a subclass to support extra PDU commands
     * @param {ByteStream} stream - the stream containing the PDU
     * @param {int} length - the length of the PDU
     */
    protected void processExtraPdu(ByteStream stream, int length) {

    }

    /**
     * reset the RDP channel and all related objects
     * @param {ChannelList} channelList - the list of channels to recreate along with the RDP channel
     */
    public final void resetChannels(ChannelList channelList) {
        // The old transport, cursor cache and order processor are closed before new ones are made.
        // owner.transport and owner.cache are then pointed at the new ones.
        if (transport!=null) {
            // close the previous channel
            transport.close();
        }
        // reset the RDP channel
        transport = new ChannelMux(channelList, this.owner);
        this.owner.inputHandler=this.transport;
        if (pointerManager!=null) {
            // close the previous cursor manager
            pointerManager.release();
        }
        if (inputChannel!=null) {
            // close the order processor
            inputChannel.close();
        }
        // create a new cursor manager
        pointerManager = new GraphicsCache(this.owner);
        this.owner.cache=pointerManager;
        inputChannel = new InputChannel2(this.owner);
        inputChannel.cache=pointerManager;
        // This needs sessionConfig from attachSurface, because the new order processor draws on
        // its canvas.
        inputChannel.setSurface(this.sessionConfig.canvas);
        synchronized (this.owner.inputLock) {
            // stopped=false queues input until the next login info.
            this.owner.stopped=false;
        }

        // clear everything that is not reusable
        this.blankCursor = null;
        // With these cleared, the next read starts on a fresh packet and share PDUs carry share id
        // 0 until an activation.
        this.updateOffset = 0;
        this.sessionId = 0;
        this.connected = false;
        this.currentPacket = null;
        // find the device channel and associate it to the current connection
        for (int i=0; i<channelList.getCount(); i++) {
            if (channelList.getChannel(i) instanceof ChannelMarker) {
                continue;
            }
            if (channelList.getChannel(i) instanceof PrinterChannel) {
                virtualChannels = (PrinterChannel)channelList.getChannel(i);
            }
        }
        System.out.println("Channels resetted!");
    }

    /**
     * create a new RDP channel with the given settings
     * @param {ChannelList} chans - a list of channels attached to the RDP channel
     * @param {RdpSession} ownRdp - the RDP session to associate to the connection
     */
    public InputChannel(ChannelList chans, RdpSession ownRdp) {
        // With a null argument it only logs and returns, leaving owner, transport and the caches
        // null.
        if (ownRdp==null || chans==null) {
            System.out.println(new StringBuilder("Rdp init null chans: ").append(chans).append(" com:").append(ownRdp).toString());
            return;
        }
        this.owner = ownRdp;
        this.transport = new ChannelMux(chans, ownRdp);
        ownRdp.inputHandler=this.transport;
        this.pointerManager = new GraphicsCache(this.owner);
        this.owner.cache=this.pointerManager;
        this.inputChannel = new InputChannel2(this.owner);
        this.inputChannel.cache=this.pointerManager;

        for (int i=0; i<chans.getCount(); i++) {
            if (chans.getChannel(i) instanceof ChannelMarker) {
                continue;
            }
            if (chans.getChannel(i) instanceof PrinterChannel) {
                this.virtualChannels = (PrinterChannel)chans.getChannel(i);
            }
        }
    }
    /**
     * create a new RDP packet with room for an 18 byte header
     * @param {int} length - the length of the packet
     */
    private ByteStream newPacket(int length) {
        // The allocation adds the 18 header bytes. The caller writes length bytes after them, and
        // sendSharePdu fills in the header.
        ByteStream packet = transport.allocate(this.owner.channelId, 18 + length);
        packet.reserveHeader(18);
        return packet;
    }

    /**
     * send a packet directly, or queue it until the input is active
     * @param {ByteStream} packet - the channel packet to send to the server
     */
    protected final void sendPacket(ByteStream packet)
    {
        // A false stopped means the input is not active yet, so the packet is queued here and
        // flushPendingPackets sends it later. That method sets stopped to true while holding
        // inputLock. Reading the flag again under the same lock means a packet can never be queued
        // after the flush has drained the list.
        if (!this.owner.stopped) {
            synchronized (this.owner.inputLock) {
                if (!this.owner.stopped) {
                    // wait until the input is active
                    queuedPackets.add(packet);
                    return;
                }
            }
        }
        try
        {
            this.transport.send(packet, this.owner.channelId,0,true);
        }
        catch (Exception ex) {
            if (connected) {
                this.owner.desktop.reportError(ex,this.owner.rdpChannel, this.owner.sessionMonitor,true,"Send direct input 2 not connected!");
            } else {
                this.owner.sendCommand("Send direct input 2 not connected!");
            }
            return;
        }
    }
    /**
     * send the packet if the input is active, otherwise drop it
     * @param {ByteStream} packet - the PDU packet to send to the server
     */
    protected final void sendPacketNow(ByteStream packet)
    {
        // Unlike sendPacket, a packet offered before the input is active is dropped, not queued,
        // and the caller gets no sign of it.
        if (!this.owner.stopped) {
            synchronized (this.owner.inputLock) {
                if (!this.owner.stopped) {
                    return;
                }
            }
        }
        try
        {
            this.transport.send(packet, this.owner.channelId, 0,true);
        }
        catch (Exception ex) {
            if (connected) {
                this.owner.desktop.reportError(ex,this.owner.rdpChannel, this.owner.sessionMonitor,true,"Send direct input 2 not connected!");
            } else {
                this.owner.sendCommand("Send direct input 2 not connected!");
            }
            return;
        }
    }
    /**
     * add the share headers to the packet and send it
     * @param {ByteStream} packet - the packet to add the header to
     * @param {int} type - the PDU type
     */
    private void sendSharePdu(ByteStream packet,int type)
    throws IOException,
    TransportException
    {
        // This fills the 18 bytes that newPacket reserved: a 6-byte share control header and a
        // 12-byte share data header. length runs from the header start to the end. A packet with 8
        // data bytes gives length 26 and writes 12 as the second length.
        packet.seek(packet.getHeaderStart());
        int length = packet.getLength()-packet.position();
        packet.putShortLe(length);
        packet.putShortLe(7 | 0x10);
        // rdp channel id
        packet.putShortLe(1001+this.transport.getChannelIndex());
        // This is the share id of the last activation. It stays 0 until one is seen, and
        // resetChannels clears it.
        packet.putIntLe(this.sessionId);
        packet.putByte(0);
        packet.putByte(1);
        packet.putShortLe(length-14);
        packet.putByte(type);
        packet.putByte(0);
        packet.putShortLe(0);
        this.transport.send(packet, this.owner.channelId,RdpConstants.SEND_FLAGS,false);
    }

    /**
     * send the pdu of type 31 for the channel 1002
     * @throws IOException - if the socket send does not work
     * @throws TransportException - if the sending fails
     */
    private void sendControlRequest() throws IOException, TransportException
    {
        // The payload is the values 1 and 1002. A type 31 PDU from the server gets the same reply
        // in handleDataPdu.
        ByteStream packet = newPacket(4);
        packet.putShortLe(1);
        packet.putShortLe(1002);
        packet.markEnd();
        sendSharePdu(packet,31);
    }

    /**
     * send a control pdu with the given action
     * @param action
     * @throws IOException
     * @throws TransportException
     */
    private void sendControlAction(int action)
    throws IOException,TransportException
    {
        // The action word is followed by a 16-bit 0 and a 32-bit 0, giving the 8 bytes that
        // newPacket(8) reserves.
        ByteStream packet = newPacket(8);
        packet.putShortLe(action); // action
        packet.putShortLe(0);
        packet.putIntLe(0);
        packet.markEnd();
        sendSharePdu(packet,20);
    }

    /**
     * send the pdu of type 39 with the given value
     */
    private void sendSynchronizeEvent(int toggleButtons)
    throws IOException,TransportException
    {
        // The payload is two 0 words, the value and 50: four 16-bit fields, matching newPacket(8).
        ByteStream packet = newPacket(8);
        packet.putShortLe(0);
        packet.putShortLe(0);
        packet.putShortLe(toggleButtons);

        packet.putShortLe(50);
        packet.markEnd();
        sendSharePdu(packet,39);
    }

    /**
     * connect and send the logon settings to the server
     * @param username - the user login
     * @param ipAddress - the address of the server
     * @param flags - the logon flags
     * @param domain - the logon domain
     * @param password - the password to use for logging in
     * @param shell - the shell application config data
     * @param directory - the directory to use to start the shell app
     * @throws UnknownHostException - if the target address is not found
     * @throws ConnectionFailedException - if the connection fails
     */
    public final void sendLogonRequest(String username, InetAddress ipAddress, int flags, String domain, String password, String shell, String directory)
    throws UnknownHostException, ConnectionFailedException
    {
        // Screen updates stay off until set 2 of the next activation turns wantsUpdates back on.
        this.connected = false;
        if (this.owner!=null) {
            this.owner.wantsUpdates=false;
        }
        PacketFlags sendFlags = owner.compressionType;
        owner.cipher = new RdpCipher();
        if (NSIOServer.rdpCompressionDisabled) {
            System.out.println("MMPC/NCrush disabled!");
            this.owner.useMppc=false;
        } else {
            // Only useMppc is cleared here. The compression bits are still added to flags below.
            if (NSIOServer.browserCompressionDisabled) {
                System.out.println("MMPC/NCrush disabled for browser only!");
                this.owner.useMppc=false;

            }
            // 0x80 plus the compression type shifted up to bit 9. For example, type 1 gives 0x280.
            flags = flags|0x80|sendFlags.getCompressionType()<<9;
        }
        try
        {
            // stopped=false, so any input sent during logon is queued until login info arrives.
            if (this.owner!=null) {
                synchronized (this.owner.inputLock) {
                    this.owner.stopped=false;
                }
            }
            transport.connect(ipAddress);
            this.connected = true;


            // This fallback is kept when the browser address cannot be read. Any failure reading
            // it is ignored.
            this.clientAddress="127.0.0.1";
            int additionalData = 0;
            if (this.owner!=null && this.owner.socket!=null) {
                try {
                    this.clientAddress = ((InetSocketAddress)this.owner.socket.getWriteContext().getChannel().getRemoteAddress()).getAddress().getHostAddress();
                } catch (Exception ex) {

                }

            }
            // All string lengths are in UTF-16 bytes, two per character, so a 4-character name
            // gives 8.
            int addressLen = this.clientAddress.length() * 2;
            // 29 is the character count of the dll path written below.
            int dirLen = 29 * 2;
            // The same value is given to allocate and to sendSecure, as startSize is in
            // sendCapabilities. Bit 0 is set only when the cookie is appended.
            int packetLength = this.owner.clipboard.largeHeader?72:64;
            int domainLength = domain.length() * 2;
            int usernameLength = username.length() * 2;
            int passwordLength = password.length() * 2;
            int shellLength = shell.length() * 2;
            int directoryLength = directory.length() * 2;
            if (this.owner.clipboard.maximizeShell) {
                flags|=maximizeShellFlag;
                System.out.println("Maximize-shell activated.");

            }
            // Rail is requested only when host holds a program. With an empty host, pendingAck is
            // turned off instead.
            if (this.owner.pendingAck) {
                if (this.owner.host.length()<=0) {
                    this.owner.pendingAck=false;
                    System.out.println("Rail support deactivated due empty program.");

                } else {
                    flags|=railFlag;
                    System.out.println("Rail support activated.");
                }
            }
            // Only a failed cookie copy repeats the loop, at most 100 times. Every other path
            // returns on its first pass.
            for (int currentRetries=0; currentRetries<100; ) {
                if (this.owner.clipboard.rdp5Supported && 1!=this.owner.clipboard.legacyMode) {
                    /* Client Info */
                    flags |= 0x100;
                    int cookieSize = this.owner.authenticated ? 64 : 0;
                    // The size must cover every field written below. An empty domain, shell or
                    // directory still takes 2 bytes for a single 0.
                    ByteStream packet = transport.allocate(packetLength,12
                                                 + ((flags & 8)!=0 ? 2 : 0)
                                                 + ((flags & 0x100)!=0 ? 2 : 0)
                                                 + 2 + 2
                                                 + (domainLength > 0 ? domainLength : 2)
                                                 + usernameLength
                                                 + ((flags & 8)!=0 ? passwordLength : 0)
                                                 + (((flags & 0x100)!=0 && (flags & 8)==0) ? 2 : 0)
                                                 + (shellLength > 0 ? shellLength : 2)
                                                 + (directoryLength > 0 ? directoryLength : 2)
                                                 + 2
                                                 + 2 + addressLen
                                                 + 2 + dirLen
                                                 + 2 + 2 + 64
                                                 + 2 + 64
                                                 + 32 + 50
                                                 + cookieSize
                                                 + additionalData);

                    /* codepage */
                    packet.putIntLe(0);
                    packet.putIntLe(flags);
                    packet.putShortLe(domainLength);
                    packet.putShortLe(usernameLength);
                    if ((flags & 8)!=0) {
                        packet.putShortLe(passwordLength);
                    }
                    if (((flags&0x100)!=0) && (flags&8)==0) {
                        packet.putShortLe(0);
                    }
                    packet.putShortLe(shellLength);
                    packet.putShortLe(directoryLength);
                    if (domainLength > 0) {
                        packet.outUnicodeString(domain,domainLength);
                    } else {
                        packet.putShortLe(0);
                    }
                    packet.outUnicodeString(username,usernameLength);
                    if ((flags & 8)!=0) {
                        packet.outUnicodeString(password,passwordLength);
                    }
                    if (((flags&0x100)!=0) && (flags&8)==0) {
                        packet.putShortLe(0);
                    }
                    if (shellLength > 0) {
                        packet.outUnicodeString(shell,shellLength);
                    } else {
                        packet.putShortLe(0);
                    }
                    if (directoryLength > 0) {
                        packet.outUnicodeString(directory,directoryLength);
                    } else {
                        packet.putShortLe(0);
                    }
                    // Client address block: the value 2, then the address length plus 2 for a
                    // terminator.
                    packet.putShortLe(2);
                    packet.putShortLe(addressLen + 2);
                    packet.outUnicodeString(this.clientAddress,addressLen);
                    packet.putShortLe(dirLen + 2);
                    packet.outUnicodeString("C:\\WINNT\\System32\\mstscax.dll",dirLen);
                    // tzStandard starts from owner.domain and tzDaylight from owner.workingDir. If
                    // either is empty, both are replaced from extraArgs or by the GMT names.
                    String tzStandard = this.owner.domain;
                    String tzDaylight = this.owner.workingDir;
                    // -1 is replaced by 0, and the 0 is stored back into the owner.
                    if (this.owner.timezoneBias==-1) {
                        this.owner.timezoneBias=0;
                    }
                    packet.putIntLe(this.owner.timezoneBias);
                    if (tzStandard.length()<=0 || tzDaylight.length()<=0) {
                        if (this.owner.extraArgs==null) {
                            tzStandard="GMT Standard Time";
                            tzDaylight="GMT Daylight Time";
                        } else {
                            tzStandard=this.owner.extraArgs[0];
                            tzDaylight=this.owner.extraArgs[1];

                        }
                    }
                    // Names are cut to 31 characters so that each one plus a 2-byte terminator
                    // fits the 64-byte field.
                    if (tzStandard.length()>31) {
                        tzStandard=tzStandard.substring(0,31);
                    }
                    if (tzDaylight.length()>31) {
                        tzDaylight=tzDaylight.substring(0,31);
                    }
                    System.out.println(new StringBuilder("Computed locale: ").append(tzStandard).append(" and ").append(tzDaylight).toString());
                    packet.outUnicodeString(tzStandard,tzStandard.length()*2);
                    // Pads to the 64-byte field. "GMT Standard Time" has 17 characters, writes 34
                    // bytes and skips 64-36=28. A 31-character name gets no padding.
                    if (tzStandard.length()<31) {
                        packet.skip(64-((tzStandard.length()+1)*2));
                    }
                    packet.putIntLe(0x000a0000);
                    packet.putIntLe(0x00050000);
                    packet.putIntLe(0x00000003);
                    packet.putIntLe(0x00000000);
                    packet.putIntLe(0x00000000);
                    packet.outUnicodeString(tzDaylight,tzDaylight.length()*2);
                    if (tzDaylight.length()<31) {
                        packet.skip(64-((tzDaylight.length()+1)*2));
                    }
                    packet.putIntLe(0x00030000);
                    packet.putIntLe(0x00050000);
                    packet.putIntLe(0x00000002);
                    packet.putIntLe(0x00000000);
                    packet.putIntLe(0xFFFFFFC4);
                    packet.putIntLe(-2);

                    packet.putIntLe(this.owner.clipboard.performanceFlags);

                    // With authenticated set, the cookie from the last session info PDU is
                    // appended. Without it, only a 0 length is written.
                    if (this.owner.authenticated) {
                        packetLength|=0x00000001;
                        if (this.owner.sessionKey==null) {
                            this.owner.sessionKey = new byte[32];
                            byte[] key = this.owner.sessionKey;
                            for (int x=0; x<32; x++) {
                                key[x]=0;
                            }
                        }
                        // append the reconnection cookie
                        byte[] packetData = ChannelMux.buildCookie(this.owner.iv,this.owner.sessionKey);
                        // Cookie header: the length 0x1c written twice (as 16 and 32 bits),
                        // version 1 and the logon id, followed by the bytes from buildCookie.
                        packet.putShortLe(0x001c);
                        packet.putIntLe(0x001c);
                        packet.putIntLe(0x0001);
                        packet.putIntLe(this.owner.sequence);
                        try {
                            packet.putBytes(packetData, 0, packet.position(), packetData.length);
                            packet.skip(packetData.length);
                        } catch (Exception ex) {
                            // retry with a larger packet
                            System.out.println(new StringBuilder("Reconnection cookie ")
                            .append(packetData.length).append(" exhaust packet size position: ")
                            .append(packet.position()).append(" of size").append(packet.getLength()).toString());
                            additionalData+=packet.getLength()-(packet.position()+packetData.length);
                            currentRetries++;
                            continue;

                        }

                    } else {
                        packet.putShortLe(0);
                    }
                    packet.markEnd();
                    // The rdp5 layout is sent here, and the method returns right after it.
                    transport.sendSecure(packet,packetLength);
                    return;

                }

                int codepage = 0;

                ByteStream packet = transport.allocate(packetLength,domainLength
                                                + 18
                                                + usernameLength
                                                + passwordLength
                                                + shellLength
                                                + directoryLength
                                                + 10 + 58
                                                + (this.owner.authenticated ? 64 : 0)
                                                + additionalData);
                packet.putIntLe(codepage); /* codepage */
                packet.putIntLe(flags);

                packet.putShortLe(domainLength);
                packet.putShortLe(usernameLength);
                packet.putShortLe(passwordLength);
                packet.putShortLe(shellLength);
                packet.putShortLe(directoryLength);

                packet.outUnicodeString(domain,domainLength);
                packet.outUnicodeString(username,usernameLength);
                packet.outUnicodeString(password,passwordLength);
                packet.outUnicodeString(shell,shellLength);
                packet.outUnicodeString(directory,directoryLength);
                packet.markEnd();
                transport.sendSecure(packet,packetLength);
                return;
            }
        }
        catch (UnknownHostException ex) {
            // Each failure is rethrown as UnknownHostException or ConnectionFailedException with a
            // message meant for the user. Only the IOException case prints its stack trace.
            throw new UnknownHostException(new StringBuilder("Could not resolve host name: ")
            .append(ipAddress).append("\r\n")
            .append(ex.getMessage()).toString());
        }
        catch (ConnectException ex) {
            throw new ConnectionFailedException(new StringBuilder("Connection refused when trying to connect to ")
            .append(ipAddress).append(" on port ")
            .append(this.owner.clipboard.serverPort).toString());
        }
        catch (NoRouteToHostException ex) {
            throw new ConnectionFailedException(new StringBuilder("Connection timed out when attempting to connect to ").append(ipAddress).toString());
        }
        catch (IOException ex)
        {
            ex.printStackTrace(System.out);
            throw new ConnectionFailedException("Connection Failed");
        }
        catch (DecodeException ex)
        {
            throw new ConnectionFailedException(ex.getMessage());
        }
        catch (ProtocolException ex)
        {
            throw new ConnectionFailedException(ex.getMessage());
        }
        catch (TransportException ex)
        {
            throw new ConnectionFailedException(ex.getMessage());
        }
    }
    /**
     * disconnect the socket which contains the RDP channel from the server
     * @param {boolean} retry - passed to the transport disconnect
     * @return {int} the result of the transport disconnect
     */
    public final int disconnectSession(boolean retry)
    {
        // stopped=false makes any input after this wait in the queue until the next login info.
        this.connected = false;
        if (this.owner!=null) {
            synchronized (this.owner.inputLock) {
                this.owner.stopped=false;
            }
        }
        try {
            // disable the screen updates for this moment
            synchronized (this.owner.cacheLock) {
                this.owner.wantsUpdates=false;
                this.owner.ready=false;
                this.owner.inited=false;
                this.owner.counter++;
                try {
                    // restore the saved states of the modifier keys
                    this.owner.selectedIndex=0;
                    this.owner.pduReader.capsOn=this.owner.pduReader.capsOnAlt;
                    this.owner.pduReader.numOn=this.owner.pduReader.numOnAlt;
                    this.owner.pduReader.scrollOn=this.owner.pduReader.scrollOnAlt;

                    try {
                        if (this.owner.socket!=null) {
                            this.owner.socket.sendScript("W.shD(0);",false);
                        }

                    } catch (Exception ex) {

                    }
                } catch (Exception aex) {

                }
            }
        } catch (Exception ex) {

        }

        // The transport is disconnected even when the steps above failed, since their errors are
        // ignored.
        return this.transport.disconnect(retry);
    }
    /**
     * is the channel currently connected to the server
     * @return {boolean} connected - is the connection still up
     */
    public final boolean isConnected() {
        // connected is volatile, so other threads read the current value without a lock.
        return this.connected;
    }
    /**
     * read a packet from the rdp channel
     * @param {int[]} packetTypeOut - the packet type which is returned as integer
     * @return {ByteStream} the current packet, or null if no packet was received
     * @throws IOException if the RDP connection was disconnected
     * @throws DecodeException
     * @throws ProtocolException
     * @throws TransportException
     */
    private ByteStream readPacket(int[] packetTypeOut)
    throws IOException,
    DecodeException,
    ProtocolException,
    TransportException {
        // read incoming packets for the current channel
        if ((currentPacket!=null) && updateOffset<currentPacket.getLength()) {
            // More PDUs remain in the current packet. updateOffset points at the next one, having
            // been advanced by the size of the previous PDU.
            currentPacket.seek(updateOffset);

        }
        else {
            // The packet is used up and is closed before the next one is received. A null from
            // receive makes the main loop end.
            if (currentPacket!=null) {
                currentPacket.release();
            }
            // get the next packet
            currentPacket = this.transport.receive();

            if (currentPacket==null) {
                return null;
            }
            // updateOffset starts at the first PDU of the new packet.
            updateOffset = currentPacket.position();
        }
        int size = currentPacket.getShortLe();
        // A size word of 0x8000 marks an 8-byte PDU with no type word. It is reported as type 0,
        // which the main loop ignores.
        if (((size&0xFFFF)==0x8000)) {
            updateOffset+=8;
            // reset the packet type
            packetTypeOut[0] = 0;
        } else {
            // read the packet type
            packetTypeOut[0] = currentPacket.getShortLe()&0x0f;
            // move on 2 additional bytes
            if (currentPacket.position()!=currentPacket.getLength()) currentPacket.skip(2);
            // size counts the whole PDU from its first byte, including the header read here. A PDU
            // at offset 40 with size 30 therefore moves updateOffset to 70, where the next read
            // starts.
            updateOffset+=size;
        }
        // return the channel buffer
        return currentPacket;
    } // end function

    /**
     * read incoming packets and process them
     * This is the main loop of the RDP incoming data
     * @throws IOException
     * @throws DecodeException
     * @throws ProtocolException
     * @throws TransportException
     */

    public final void runMainLoop(boolean[] exitFlag, int[] exitReasonOut)
    throws IOException,
    DecodeException,
    ProtocolException,
    TransportException
    {
        int packetType[]=new int[1];
        boolean readFinished=false;
        // The loop ends on end of stream, socket errors, read timeouts and TLS errors, on a null
        // packet, or when a data PDU asks to end the session. Any other read error is logged and
        // skipped unless stopOnError is set.
        for (;;) {
            ByteStream localPacket;
            try {
                // read a packet from the RDP socket
                localPacket = readPacket(packetType);
                if (localPacket == null) {
                    break;
                }
            } catch (EOFException ex) {
                break;
            } catch (SocketException ex) {
                break;
            } catch (SocketTimeoutException ex) {
                break;
            } catch (SSLException ex) {
                break;
            } catch (Exception ex) {
                System.out.println(new StringBuilder("Error rdp: ").append(ex.getMessage()).append(":").append(this.owner.desktop.stopOnError).toString());
                ex.printStackTrace(System.out);
                if (this.owner.desktop.stopOnError) {
                    break;
                }
                continue;
            }
            // Type 0 is the 0x8000 marker, 1 starts the capability exchange, 6 ends the current
            // activation and 7 carries data PDUs. Any other type throws and leaves the loop.
            switch (packetType[0]) {
                case 0:
                    break;

                case 1: {
                    // A negative updateOffset is moved to the packet size. Once that is at or past
                    // the end, the next read fetches a new packet.
                    if (updateOffset<0) {
                        updateOffset=localPacket.getLength();
                        continue;
                    }
                    boolean sessionError=false;
                    try {
                        // If the share id cannot be read, no reply is sent and the browser gets
                        // "Session inactive error".
                        this.sessionId = localPacket.getIntLe(); /* session id */
                    } catch (Exception ex) {
                        sessionError=true;
                    }
                    if (!sessionError) {
                        int dataReadSize1;
                        int dataReadSize2;
                        try {
                            // These two lengths are the source descriptor length and the combined
                            // capability length. A failed read leaves -1, which skips the matching
                            // step.
                            dataReadSize1=localPacket.getShortLe();
                        } catch (Exception ex) {
                            dataReadSize1=-1;

                        }
                        try {
                            dataReadSize2=localPacket.getShortLe();
                        } catch (Exception ex) {
                            dataReadSize2=-1;

                        }
                        try {
                            if (dataReadSize1!=-1) {
                                localPacket.skip(dataReadSize1);
                            }
                        } catch (Exception ex) {

                        }
                        try {
                            if (dataReadSize2!=-1) {
                                // Errors while parsing the capability sets are swallowed so the
                                // reply sequence below is still sent.
                                handleRdp5Pdus(localPacket,dataReadSize2);

                            }
                        } catch (Exception ex) {

                        }
                        if (this.owner!=null) {
                            this.owner.scrollOffset=0;
                        }

                        InputChannel win=this;
                        int t1[]=new int[1];

                        // send capabilities
                        win.sendCapabilities();
                        win.sendControlRequest();
                        win.sendControlAction(4);
                        win.sendControlAction(1);
                        // These three packets are consumed without processing, so they never reach
                        // handleDataPdu.
                        win.readPacket(t1);
                        win.readPacket(t1);
                        win.readPacket(t1);
                        // The rdp5 path sends the value 3 in one event. That is 1|2, which the
                        // other path sends as two separate events.
                        if (win.owner.clipboard.rdp5Supported) {
                            win.sendSynchronizeEvent(3);
                        } else {
                            win.sendSynchronizeEvent(1);
                            win.sendSynchronizeEvent(2);
                        }
                        // One more packet is consumed unprocessed before the order processor is
                        // reset for the new activation.
                        win.readPacket(t1);
                        InputChannel2 inp = win.inputChannel;
                        inp.transport.reset();
                        inp.transport.setMode(1);
                        inp.lastX = 0;
                        inp.lastY = 0;
                        try {
                            win.owner.rdpSender.sendReset();
                        } catch (Exception ex) {
                            ex.printStackTrace(System.out);

                        }

                        // mark the session as active
                        if (win.owner.desktop!=null) {
                            // sessionStarted is written under inputLock, the same lock that guards
                            // stopped.
                            synchronized (win.owner.inputLock) {
                                win.owner.desktop.sessionStarted=true;
                            }
                        }
                        // The modifier states are sent last, after the session is marked as
                        // started.
                        win.sendKeyboardState(false);
                    } else {
                        System.out.println("Session inactive error");
                        this.owner.desktop.sendCommandError("Session inactive error");
                    }
                    exitFlag[0]=false;
                    break;
                }

                case 6:
                    exitFlag[0]=true;
                    // Dropping currentPacket makes the next readPacket receive a new packet
                    // instead of continuing in this one. The dropped packet is not closed here.
                    currentPacket=null;
                    break;

                case 7:
                    // handleDataPdu returns true only for a type 47 PDU that should end the
                    // session.
                    readFinished=this.handleDataPdu(localPacket,exitReasonOut);
                    break;

                default:
                    // report an unsupported packet type
                    throw new DecodeException("Unimplemented type in main loop :"+packetType[0]);

            } // end switch
            if (readFinished) break;
        } // end for
    } // end readLoop

    /**
     * send the keyboard modifier key states to the server, update the local flags as well
     * @param {boolean} forceFlag - set after a login
     */
    private void sendKeyboardState(boolean forceFlag) {
        // set the keys that remember the user choice
        boolean cap=false,num=false,scr=false;
        // cap holds num lock and num holds caps lock. Each state that is off is taken from
        // running, paused or connecting respectively and stored back.
        try {
            cap=this.owner.pduReader.numOn;
            if (!cap) {
                cap=this.owner.running;
                this.owner.pduReader.numOn=cap;

            }
            num=this.owner.pduReader.capsOn;
            if (!num) {
                num=this.owner.paused;
                this.owner.pduReader.capsOn=num;
            }
            scr=this.owner.pduReader.scrollOn;
            if (!scr) {
                scr=this.owner.connecting;
                this.owner.pduReader.scrollOn=scr;

            }

        } catch (Exception ex) {

        }
        // After a login in full screen with num lock off, the browser is told to turn num lock on,
        // and the local state follows.
        if (forceFlag) {
            if (this.owner.fullScreen && !cap) {
                try {
                    this.owner.rdpSender.sendScript("W.numlInp(1);",false);
                    cap=true;
                    this.owner.running=true;
                    this.owner.pduReader.numOn=true;
                } catch (Exception ex) {

                }

            }
        }
        // build the flags state value
        int r=0;
        // Bits: 2 for num lock, 4 for caps lock and 1 for scroll lock. Num lock and scroll lock on
        // gives 3.
        if (cap) { r=2;}
        if (num) { r|=4;}
        if (scr) { r|=1;}
        int fullLock=0;

        if (this.owner.pduReader!=null) {
            // The event time field carries the next request id of pduReader, or 0 without one.
            fullLock=this.owner.pduReader.nextRequestId();
        }
        // When set 13 chose fast path input (fastPathInput), the states go out at once as a fast path
        // packet.
        if (this.owner.fastPathInput) {
            this.sendInputFlags(r,true);
            return;

        }
        InputChannel self=this;
        int ip=0;
        int ix=0;
        ByteStream data;
        try
        {
            data = self.newPacket(16);
        }
        catch (DecodeException ex)
        {
            if (self.connected) {
                this.owner.desktop.reportError(ex,this.owner.rdpChannel, this.owner.sessionMonitor,true,"Send input 1 not connected!");
                ex.printStackTrace(System.out);
            } else {
                this.owner.sendCommand("Send input 1 connected!");
            }
            return;
        }
        // A single slow path input event of type 0 with the flags in its third field, sent as
        // share data type 28.
        data.putShortLe(1); /*input count*/
        data.putShortLe(0);
        data.putIntLe(fullLock);
        data.putShortLe(ip);
        data.putShortLe(ix);
        data.putShortLe(r);
        data.putShortLe(0);
        data.markEnd();
        try
        {
            self.sendSharePdu(data,28);
        }
        catch (Exception ex) {
            if (self.connected) {
                this.owner.desktop.reportError(ex,this.owner.rdpChannel, this.owner.sessionMonitor,true,"Send input 2 not connected!");
            } else {
                this.owner.sendCommand("Send input 2 not connected!");
            }
            return;
        }
    }
    /**
     * process a data pdu from the incoming stream
     * @param {ByteStream} stream - current packet read stream
     * @param {int[]} exitFlag - the reason to exit out of the loop
     * @return {boolean} closeSession - the reason for exit from the session loop
     * @throws ProtocolException
     * @throws DecodeException
     */
    private boolean handleDataPdu(ByteStream stream, int[] exitFlag)
    throws ProtocolException,
    DecodeException {
        // skip to the uncompressed length
        stream.skip(6);
        // The 6 skipped bytes are the share id, pad and stream id. The 16-bit value read here, the
        // uncompressed length, is discarded.
        stream.getShortLe();
        int pduType2 = stream.getByte();
        int compressedType = stream.getByte();
        int compressedLength = stream.getShortLe();

        // 18 is the header size that newPacket reserves on the sending side. For example, 118
        // becomes 100 before it is handed to decompressUpdate.
        compressedLength -= 18;

        // The checks below treat a non-null first entry as set while decompressing this PDU.
        // Clearing it here keeps a value from an earlier PDU from being reused.
        this.owner.rdpChannel.getParams()[0]=null;
        boolean isCompressed=false;
        ByteStream compressedBitmap=null;
        // Bit 0x20 marks compressed data. A null result keeps the original stream, with
        // isCompressed left false. An OrderException drops only this PDU, and the main loop goes
        // on.
        if ((compressedType & 0x20) != 0) {
            // the data packet is compressed
            try {
                compressedBitmap = this.owner.rdpChannel.decompressUpdate(stream, compressedLength, compressedType, pduType2);
                if (compressedBitmap != null) {
                    isCompressed=true;
                    stream=compressedBitmap;
                }
            } catch (OrderException ex) {
                // data packet skipped
                return false;
            }
        } // end pdu packet compressed
        switch (pduType2) {
            case 2: {
                // updates
                boolean localCompress=isCompressed;
                ByteStream packet = stream;
                InputChannel channel = this;
                int updateType = packet.getShortLe();
                OrderDecoder rdpCalc = channel.owner.rdpChannel;
                switch (updateType) {
                    case 0: {
                        // drawing orders
                        packet.skip(2); /* pad */
                        int nbrOrders=packet.getShortLe();
                        packet.skip(2); /* pad */
                        // Browser sessions, meaning useBitmapCache with a socket, forward orders
                        // and bitmaps to the browser. Without those, the data is decoded and drawn
                        // locally.
                        if (channel.owner.clipboard.useBitmapCache && channel.owner.socket!=null) {
                            // The cached path needs mppc, a compressed PDU and a bitmap parameter
                            // set during decompression. Otherwise the orders go to sendRdpUpdate.
                            if (channel.owner.useMppc && localCompress && rdpCalc.getParams()[0]!=null) {
                                // updateOffset was set by readPacket to the end of this PDU, so
                                // the difference counts the bytes left in it.
                                int remainingLength=this.updateOffset-packet.position();
                                Object[] bitmapParams=rdpCalc.getParams();
                                Object[] cachedBitmaps=rdpCalc.getPayloads();
                                String[] scrupdate=rdpCalc.getCommandNames();
                                int offs=0;

                                if (localCompress && bitmapParams[0]!=null) {
                                    byte[] storedBitmaps=(byte[]) bitmapParams[offs+1];
                                    scrupdate[0]=new StringBuilder("W.N_RNCO4(")
                                        .append(((int[])bitmapParams[offs+2])[0])
                                        .append(");").toString();
                                    cachedBitmaps[0]=storedBitmaps;
                                }
                                else if (remainingLength>0) {
                                    byte[] updateData = new byte[remainingLength];
                                    packet.getBytes(updateData,0,packet.position(),remainingLength);
                                    scrupdate[0]="W.N_RdpU();";
                                    cachedBitmaps[0]=updateData;
                                }
                                rdpCalc.sendFirstPayload();
                            }
                            else {
                                // send the data to the browser
                                RdpSession.sendRdpOrder(localCompress,channel.owner,channel.updateOffset-packet.position(),packet,nbrOrders,rdpCalc.getParams());
                            }
                        }
                        else {
                            // process the orders locally
                            channel.inputChannel.processOrders(packet, nbrOrders);
                        }
                    }
                    break;

                    case 1: {
                        // bitmaps
                        if (channel.owner.clipboard.useBitmapCache && channel.owner.socket!=null) {
                            // The same three conditions as for drawing orders choose between the
                            // cached bitmap path and sendBitmapUpdate.
                            if (channel.owner.useMppc && localCompress && rdpCalc.getParams()[0]!=null) {
                                RdpSession.unpackRdpBlock(localCompress,channel.updateOffset-packet.position(),packet,rdpCalc.getParams(),rdpCalc.getPayloads(),rdpCalc.getCommandNames(),0);
                                rdpCalc.sendFirstPayload();
                            } else {
                                RdpSession.sendRdpUpdate(localCompress,channel.owner,channel.updateOffset-packet.position(),packet,rdpCalc.getParams());
                            }
                        } else {
                            // draw the bitmaps locally
                            channel.drawBitmapUpdate(packet);
                        }
                    }
                    break;

                    case 2: {
                        // palette
                        if (localCompress) {
                            packet.position();
                            rdpCalc.flushPending(packet);
                        }
                        // read the new color settings
                        try {
                            // Errors while reading the palette are ignored, and the old color
                            // model stays in place.
                            channel.setPalette(packet);
                        } catch (Exception ex) {

                        }
                    }
                    break;

                    case 3:
                    default: {

                        if (localCompress) {
                            packet.position();
                            rdpCalc.flushPending(packet);
                        }
                        // Type 3 is accepted silently. Any other unknown type is only logged.
                        if (updateType==3) {
                            // do nothing
                        } else {
                            System.out.println(new StringBuilder("Unimplemented Update type ")
                            .append(updateType).toString());
                        }
                    }
                }
            }
            break;

            // Types 20 and 34 are accepted without any processing.
            case 20:
            case 34:
                break;

            case 27:
                // pointer operations
                try {
                    ByteStream packet = stream;
                    InputChannel channel = this;
                    int messageType = packet.getShortLe(); /* message type */
                    packet.skip(2); /* pad */
                    switch (messageType) {
                        case 1:
                            // With its end set to 0, this stream has no more to read. If it is the
                            // packet readPacket holds, the next read starts on a new packet.
                            packet.setLength(0);
                            channel.surface.listener.setCursor(-1);
                            break;
                        case 3:
                            packet.getShortLe();
                            packet.getShortLe();
                            // A position past the end means the two values were not in the packet,
                            // and the surface is not flushed.
                            if (packet.position() > packet.getLength()) {

                                break;
                            }
                            channel.surface.flush();
                            break;
                        case 6:
                            // read the new pointer settings
                            channel.readCursorShape(packet,-1);
                            break;
                        case 7:
                            // cursor was remembered
                            channel.setCursorIndex(packet);
                            break;
                        case 8:
                            // For type 8 the first 16-bit field is read first and passed on as
                            // setActiveCursor, which selects a bitmap cursor.
                            channel.handlePointerMessage(packet);
                            break;

                        default:
                            break;
                    }
                } catch (Exception ex) {
                    // Any error in a pointer update is ignored, and only this PDU is skipped.
                    break;
                }
                break;

            case 31:

                try {
                    // A type 31 PDU from the server is answered with the same control request sent
                    // during activation.
                    this.sendControlRequest();
                } catch (Exception ex) {

                }
                break;

            case 38: { // session information
                int infoType = stream.getIntLe();
                // Type 3 carries extended session info. Types 0 and 1 carry login info, and only
                // they activate the input below.
                if (infoType == 3) {
                    stream.skip(2);
                    // the presence of the information fields
                    int infoFields = stream.getIntLe();
                    // Bit 1 announces an auto reconnect cookie. Only a cookie with length 0x1c and
                    // version 1 is taken.
                    if ((infoFields & 1) != 0) {
                        stream.skip(4);
                        int cookieLength1 = stream.getIntLe();
                        if ((cookieLength1 == 0x1c) && (stream.getIntLe() == 1)) {
                            /* auto reconnect cookie */
                            this.owner.sequence = stream.getIntLe();

                            // The logon id is kept in sequence and the 16 bytes after it in iv.
                            // Setting authenticated makes the next logon request append both as
                            // its reconnection cookie.
                            stream.getBytes(this.owner.iv, 0, stream.position(), 16);

                            stream.skip(16);
                            this.owner.authenticated = true;

                            this.owner.rdpSender.setCursorEditSuffix("W.disOncone();");
                            this.owner.rdpSender.bufferScript("W.disOncone();");
                            // The modifier states are sent again with forceFlag set.
                            this.sendKeyboardState(true);
                        }
                    } else {
                        // This branch runs only when bit 1 is clear. With bit 2 set, three 32-bit
                        // values are read and ignored.
                        if ((infoFields & 2) != 0) {

                            try {
                                stream.getIntLe();
                                stream.getIntLe();
                                stream.getIntLe();
                            } catch (Exception ps) {

                            }
                        } else if (this.owner.rdpSender != null) {
                            this.owner.rdpSender.setCursorEditSuffix("W.disOnresize();");
                            this.owner.rdpSender.bufferScript("W.disOnresize();");
                        }
                        this.sendKeyboardState(true);
                    }
                } else {
                    if (infoType == 0) {
                        this.readLoginInfo(stream);
                    } else if (infoType == 1) {
                        this.readExtendedLoginInfo(stream);
                    }

                    try {
                        this.owner.rdpSender.bufferScript("W.onRdpLogin(true);");
                    } catch (Exception runc) {

                    }
                    // Order matters: the disk roots are ensured before the queued packets and
                    // input go out and stopped becomes true.
                    this.flushChannelData();
                    this.flushPendingPackets();
                }
                // Every session info PDU marks the session as logged in, whatever its type.
                // loggedIn decides how type 47 is handled.
                this.owner.scrollOffset=0;
                this.owner.busy=true;
                this.owner.desktop.loggedIn=true;

            }
            break;

            case 41:
                // states of the modifier keys
                if (stream.getLength() - stream.position() > 3) {
                    stream.getShortLe();
                    // Flag bits: 1 is scroll lock, 2 is num lock and 4 is caps lock, the same bits
                    // sendKeyboardState builds.
                    int flags = stream.getShortLe();
                    // With selectedIndex 1 the states go to the saved fields, otherwise to the
                    // live ones. In both cases the browser is sent the caps and num lock states.
                    if (this.owner.selectedIndex==1) {
                        if ((1&flags)!=0) {
                            this.owner.pduReader.scrollOnAlt=true;
                        } else {
                            this.owner.pduReader.scrollOnAlt=false;
                        }

                        if ((2&flags)!=0) {
                            this.owner.pduReader.numOnAlt=true;
                        } else {
                            this.owner.pduReader.numOnAlt=false;
                        }

                        if ((4&flags)!=0) {
                            this.owner.pduReader.capsOnAlt=true;
                        } else {
                            this.owner.pduReader.capsOnAlt=false;
                        }
                        if (this.owner.pduReader.capsOnAlt) {
                            this.owner.rdpSender.bufferScript("W.resetCapsNumModifiers();W.capsInp(1);");
                        } else {
                            this.owner.rdpSender.bufferScript("W.resetCapsNumModifiers();W.capsInp(0);");
                        }
                        if (this.owner.pduReader.numOnAlt) {
                            this.owner.rdpSender.bufferScript("W.resetCapsNumModifiers();W.numlInp(1);");
                        } else {
                            this.owner.rdpSender.bufferScript("W.resetCapsNumModifiers();W.numlInp(0);");
                        }
                    } else {
                        if ((1&flags)!=0) {
                            this.owner.pduReader.scrollOn=true;
                        } else {
                            this.owner.pduReader.scrollOn=false;
                        }

                        if ((2&flags)!=0) {
                            this.owner.pduReader.numOn=true;
                        } else {
                            this.owner.pduReader.numOn=false;
                        }

                        if ((4&flags)!=0) {
                            this.owner.pduReader.capsOn=true;
                        } else {
                            this.owner.pduReader.capsOn=false;
                        }
                        if (this.owner.pduReader.capsOn) {
                            this.owner.rdpSender.bufferScript("W.resetCapsNumModifiers();W.capsInp(1);");
                        } else {
                            this.owner.rdpSender.bufferScript("W.resetCapsNumModifiers();W.capsInp(0);");
                        }
                        if (this.owner.pduReader.numOn) {
                            this.owner.rdpSender.bufferScript("W.resetCapsNumModifiers();W.numlInp(1);");
                        } else {
                            this.owner.rdpSender.bufferScript("W.resetCapsNumModifiers();W.numlInp(0);");
                        }
                    }
                }

                break;

            case 47: {
                // The error code is also returned to the caller through exitFlag, which is the
                // main loop's exitReasonOut.
                exitFlag[0]=stream.getIntLe();
                // Before login, a code of 0 or less is ignored. Any code after login, and a
                // positive code before it, ends the main loop.
                if (!this.owner.desktop.loggedIn && exitFlag[0]<=0) {
                    break;
                }
                return true;
            }

            case 50:
                // Only the flag is set here, and the loop goes on.
                this.owner.reconnectFailed = true;
                System.out.println("Automatic reconnect using cookie, failed.\n");
                break;

            default:
                System.out.println(new StringBuilder("Unimplemented Data PDU type ").append(pduType2).toString());
                break;
        } // end switch
        return false;
    }

    /**
     * create the capabilities packet that contains information
     * on the locally supported capabilities
     */
    private void sendCapabilities() throws IOException, TransportException {
        if (!this.owner.clipboard.bitmapCaching) {
            owner.clipboard.persistentCache=false;
        }
        // size must equal the bytes written below after the lengthCombinedCapabilities field, and
        // numberCapabilities must equal the sets written. The base 340 is the 4-byte count and pad
        // plus the 11 fixed sets: 1(24), 2(28), 3(88), 10(8), 7(12), 5(12), 9(8), 13(88), 12(8),
        // 14(8) and 16(52). Together with the two branch sets that makes 13.
        int numberCapabilities = 13;
        int size = 340;
        // rdp5 adds set 19 (40 bytes) and set 8 (10 bytes, or 8 without pointerFlag). The legacy
        // path adds set 4 (40) and set 8 (8).
        if (owner.clipboard.rdp5Supported) {
            size+=40;
            size+=10;
            if (!pointerFlag) {
                size-=2;
            }
        } else {
            size+=40;
            size+=8;
        }
        // Set 0x1b takes 6 bytes. Any new set must change size and numberCapabilities together, or
        // the declared lengths stop matching the data.
        if (pointerFlag) {
            size+=6;
            numberCapabilities+=1;
        }
        // Only a size raised by set 26 from the server adds set 0x1a (8 bytes).
        if (persistentCacheSize > 16256) {
            size+=8;
            numberCapabilities+=1;
        }
        if (NSIOServer.offscreenCacheDisabled) {
            owner.clipboard.persistentCache=false;
        }
        if (owner.clipboard.persistentCache) {
            size+=12;
            numberCapabilities+=1;
        }
        if (owner.clipboard.extraOption) {
            size+=8;
            numberCapabilities+=1;
        }
        // Rail adds two sets: 23 with 8 bytes and 24 with 11 bytes, 19 in all.
        if (this.owner.pendingAck) {
            size+=19;
            numberCapabilities+=2;
        }
        // logonPacketSize is written as lengthCombinedCapabilities. totalLength adds 22 to it: 16
        // header bytes up to and including that field, plus the 6-byte signature. The allocation
        // leaves 4 bytes spare beyond that.
        int logonPacketSize = size;
        int startSize = this.owner.clipboard.largeHeader?56:48;
        ByteStream packet = transport.allocate(startSize,size + 20 + 6);
        packet.putShortLe(size + 16 + 6); /* totalLength */
        // The pduType word has 3 in its low bits and 0x10 as version bits, like 7|0x10 in
        // sendSharePdu.
        packet.putShortLe(0x0013);
        // send the user channel
        packet.putShortLe(owner.sessionHandler.getIndex() + 1001);
        packet.putIntLe(sessionId);
        packet.putShortLe(1002);
        packet.putShortLe(6);
        packet.putShortLe(logonPacketSize);
        // clientSignature is 6 bytes, including its terminating 0.
        packet.putBytes(clientSignature, 0, packet.position(), 6);
        packet.skip(6);
        // the number of the capability sets
        packet.putShortLe(numberCapabilities);
        packet.skip(2);
        /* set 1 */
        packet.putShortLe(1);
        packet.putShortLe(24);
        packet.putShortLe(1);
        packet.putShortLe(3);
        packet.putShortLe(0x200);
        packet.putShortLe(0);
        packet.putShortLe(0);
        packet.putShortLe(owner.clipboard.rdp5Supported ? 0x040d : 0);
        packet.putShortLe(0);
        packet.putShortLe(0);
        packet.putShortLe(0);
        packet.putShortLe(0);
        /* set 2 */
        packet.putShortLe(2);
        packet.putShortLe(28);
        packet.putShortLe(owner.clipboard.colorDepth);
        packet.putShortLe(1);
        packet.putShortLe(1);
        packet.putShortLe(1);
        packet.putShortLe(owner.clipboard.screenWidth);
        packet.putShortLe(owner.clipboard.screenHeight);
        packet.putShortLe(0);
        packet.putShortLe(owner.shell.length() > 0 ? 0 : 1);
        packet.putShortLe(owner.clipboard.unicodeInput ? 1 : 0);
        packet.putByte(0);
        packet.putByte(0x9);
        packet.putShortLe(1);
        packet.putShortLe(0);
        /* set 3 */
        int orderSupportFlags = 42;
        int orderSupportExFlags = 0;
        // Both order flag words are raised only when set 3 from the server announced frame
        // markers. Nothing in this class clears frameMarkerActive again.
        if (this.frameMarkerActive) {
            orderSupportFlags = 170;
            orderSupportExFlags = 4;
        }
        // check the drawing settings
        byte[] orderFlags = new byte[32];
        orderFlags[0]=(byte)(owner.clipboard.compressionEnabled?1:0);
        orderFlags[1]=(byte)(owner.clipboard.patBlt?1:0);
        orderFlags[2]=(byte)(owner.clipboard.desktopComposition?1:0);
        orderFlags[3]=(byte)(owner.clipboard.disableThemes?1:0);
        orderFlags[4]=(byte)(owner.clipboard.wallpaper?1:0);
        orderFlags[8]=(byte)(owner.clipboard.fullWindowDrag?1:0);
        orderFlags[10]=(byte)(owner.clipboard.menuAnimations?1:0);
        orderFlags[11]=(byte)(owner.clipboard.highColor?1:0);
        orderFlags[13]=(byte)(owner.clipboard.disableThemes?1:0);
        orderFlags[14]=(byte)(owner.clipboard.wallpaper?1:0);
        orderFlags[18]=(byte)(owner.clipboard.fontSmoothing?1:0);
        orderFlags[19]=(byte)((owner.clipboard.underlineBitmap&&owner.clipboard.bitmapCaching)?1:0);
        orderFlags[20]=0;
        orderFlags[21]=0;
        orderFlags[22]=(byte)(owner.clipboard.bitmapCache?1:0);
        orderFlags[24]=(byte)((owner.clipboard.smoothFonts&&owner.clipboard.bitmapCaching&&owner.clipboard.cursorShadow)?1:0);
        orderFlags[25]=0;
        orderFlags[26]=0;
        orderFlags[27]=(byte)(owner.clipboard.bitmapCaching?1:0);
        packet.putShortLe(3);
        packet.putShortLe(0x58); /* length */
        // Set 3 is 88 bytes: a 4-byte header, 20 skipped bytes, six 16-bit fields, 32 order flags,
        // two 16-bit fields, 4 skipped bytes and three 32-bit values.
        packet.skip(20);
        packet.putShortLe(1);
        packet.putShortLe(20);
        packet.putShortLe(0);
        packet.putShortLe(1);
        packet.putShortLe(0x147);
        packet.putShortLe(orderSupportFlags);
        // put the order flags into the packet stream
        packet.putBytes(orderFlags, 0, packet.position(), orderFlags.length);
        packet.skip(orderFlags.length);
        packet.putShortLe(0x6a1);
        packet.putShortLe(orderSupportExFlags);
        packet.skip(4);
        packet.putIntLe(owner.clipboard.highColor?230400:0);
        packet.putIntLe(0);
        packet.putIntLe(1252);
        if (owner.clipboard.rdp5Supported) {
            packet.putShortLe(19);
            packet.putShortLe(40);
            // generalFlags: 2 comes from cacheWaitingList and 1 from sendAudio.
            int generalFlags = this.owner.cacheWaitingList ? 2 : 0;
            if (owner.clipboard.sendAudio) {
                generalFlags |= 1;
            }
            packet.putShortLe(generalFlags);
            packet.putShortBe(3);
            packet.putIntLe(pointerManager.pageCount(0));
            packet.putIntLe(pointerManager.pageCount(1));
            if (owner.cacheSettings.isEnabled(2, owner)) {
                packet.putIntLe(-2147481098);
            } else {
                packet.putIntLe(pointerManager.pageCount(2));
            }
            packet.skip(20);
            packet.putShortLe(8);
            packet.putShortLe(pointerFlag ? 10 : 8);
            packet.putShortLe(1);
            packet.putShortLe(20);

            // The third field of set 8 is written only with pointerFlag. These are the 2 bytes
            // that size drops without it.
            if (pointerFlag) {
                packet.putShortLe(20);
            }

        } else {
            packet.putShortLe(4);
            packet.putShortLe(40);
            // Bytes per pixel, rounded up: 8 bits gives 1, 15 or 16 gives 2, 24 gives 3 and 32
            // gives 4. The cache cell sizes scale with it, for example 256*2=512 at 16 bits.
            int limitedSize = (owner.clipboard.colorDepth + 7) / 8;
            packet.skip(24);
            packet.putShortLe(0x0258/*600*/);
            packet.putShortLe(256 * limitedSize);
            packet.putShortLe(0x012c/*300*/);
            packet.putShortLe(1024 * limitedSize);
            packet.putShortLe(0x0106/*262*/);
            packet.putShortLe(4096 * limitedSize);
            packet.putShortLe(8);
            packet.putShortLe(8);
            packet.putShortLe(0);
            packet.putShortLe(20);
        }
        // Four fixed sets follow: 10 (8 bytes), 7 (12), 5 (12) and 9 (8).
        packet.putShortLe(10);
        packet.putShortLe(8);
        packet.putShortLe(6);
        packet.putShortLe(0);
        packet.putShortLe(7);
        packet.putShortLe(12);
        packet.putShortLe(0);
        packet.putShortLe(0);
        packet.putShortLe(0);
        packet.putShortLe(0);
        packet.putShortLe(5);
        packet.putShortLe(12);
        packet.putShortLe(0);
        packet.putShortLe(0);
        packet.putShortLe(2);
        packet.putShortLe(2);
        packet.putShortLe(9);
        packet.putShortLe(8);
        packet.putShortLe(0);
        packet.putShortLe(0);
        // This must stay in step with the extraOption branch of the size count.
        if (this.owner.clipboard.extraOption) {
            packet.putShortLe(0x0F);
            packet.putShortLe(8);
            packet.putIntLe(1);
        }
        /* Input capability */
        packet.putShortLe(13); /* capset type */
        packet.putShortLe(88); /* length */
        int keyboardFlags = 277;
        if (owner.clipboard.rdp5Supported) {
            keyboardFlags = 317;
        }
        packet.putShortLe(keyboardFlags);
        packet.putShortLe(0); /* pad2octets */
        packet.putIntLe(owner.clipboard.keyboardLayout); /* keyboard layout */
        packet.putIntLe(owner.keyboardTypes[0]); /* keyboard type */
        packet.putIntLe(owner.keyboardTypes[1]); /* keyboard subtype */
        packet.putIntLe(0x0c);
        packet.skip(64);
        // Sets 12 and 14 copy 4 bytes each. Set 16 copies 48, the whole defaultCapabilities array.
        writeSizedBlock(packet,12,8,clientInfoFlags);

        writeSizedBlock(packet,14,8,serverInfoFlags);
        // A copy is changed so the static template stays the same for later calls.
        byte[] privsent = new byte[defaultCapabilities.length];
        for (int i=0; i<privsent.length; i++) {
            privsent[i]=defaultCapabilities[i];

        }

        // Both tests write the same byte. When bitmapCaching is off the second test wins, even
        // with cursorShadow set.
        if (owner.clipboard.cursorShadow) {
            privsent[privsent.length-4]=3;
        }
        if (!owner.clipboard.bitmapCaching) {
            privsent[privsent.length-4]=0;
        }
        writeSizedBlock(packet,16,52,privsent);
        if (owner.clipboard.persistentCache) {
            packet.putShortLe(17); /* capset type */
            packet.putShortLe(12); /* length */
            packet.putIntLe(1);

            packet.putShortLe(0x1e00);
            packet.putShortLe(100);
        }
        if (persistentCacheSize > 16256) {
            packet.putShortLe(0x001a); /* capset type */
            packet.putShortLe(8); /* length */
            packet.putIntLe(persistentCacheSize);
            // The negotiated size is also handed to rdpChannel so the decoder uses the size the
            // server was offered.
            owner.rdpChannel.setFragmentBufferSize(persistentCacheSize);
        }
        if (pointerFlag) {
            int pointerValue=pointerFlag?1:0;
            packet.putShortLe(0x1b); /* capset type */
            packet.putShortLe(6); /* length */
            packet.putShortLe(pointerValue); /* pointer value */

        }
        if (owner.pendingAck) {
            // Rail information
            packet.putShortLe(23); /* capset type */
            packet.putShortLe(8); /* length */
            int flagsRailSupported=owner.railHandshake?3:1;
            packet.putIntLe(flagsRailSupported);

            packet.putShortLe(24);
            packet.putShortLe(11); /* length */
            packet.putIntLe(2);  // flags
            packet.putByte(owner.clientSignatureText);
            packet.putShortLe(owner.extraJs);
        }
        packet.markEnd();
        transport.sendSecure(packet,startSize);
    }

    /**
     * function to write a block to the RDP packet
     * @param {ByteStream} data - the stream to write the data to
     * @param {int} header - the header of the data block
     * @param {int} dimension - the dimension of the block to write
     * @param {byte[]} value - the data to write to the stream
     */
    private static void writeSizedBlock(ByteStream data, int header, int dimension, byte[] value) {
        // dimension includes the 4-byte header, so value must hold at least dimension-4 bytes. For
        // example, 52 copies 48.
        data.putShortLe(header);
        data.putShortLe(dimension);
        data.putBytes(value, 0, data.position(), dimension-4);
        data.skip(dimension-4);
    }

    /**
     * send an input event to the server
     * @param {int} flag - the first value of the event
     * @param {int} code - the type of the event
     * @param {int} scanCode - the second value of the event
     * @param {int} extra - the third value of the event
     * @param {int} extra2 - the fourth value of the event
     */
    public final void sendKeyEvent(int flag, int code, int scanCode, int extra, int extra2)
    {
        ByteStream data;
        try
        {
            data = newPacket(16);
        }
        catch (DecodeException ex)
        {
            if (this.connected) {
                this.owner.desktop.reportError(ex,this.owner.rdpChannel, this.owner.sessionMonitor,true,"Send input 1 not connected!");
                ex.printStackTrace(System.out);
            } else {
                this.owner.sendCommand("Send input 1 connected!");
            }
            return;
        }
        data.putShortLe(1); /*input count*/
        data.putShortLe(0);
        data.putIntLe(flag);
        data.putShortLe(code);
        data.putShortLe(scanCode);
        data.putShortLe(extra);
        data.putShortLe(extra2);
        data.markEnd();
        // Before the input is active the event is deferred, except mouse sync events, which are
        // dropped. The packet was already built above, so a deferred event is sent later exactly
        // as built now.
        if (!this.owner.stopped) {
            synchronized (this.owner.inputLock) {
                if (!this.owner.stopped) {
                    if (code!=TunnelHandler.INPUT_EVENT_MOUSE) {
                        deferredInput.add(data);
                    }
                    return;
                }
            }
        }
        try
        {
            sendSharePdu(data,28);
        }
        catch (Exception ex) {
            if (this.connected) {
                this.owner.desktop.reportError(ex,this.owner.rdpChannel, this.owner.sessionMonitor,true,"Send input 2 not connected!");
            } else {
                this.owner.sendCommand("Send input 2 not connected!");
            }
        }
    }

    /**
     * send a unicode key event to the server
     * @param {int} flag - the first value of the event
     * @param {int} code - the code of the key involved
     * @param {boolean} keyDown - true for the key press, false for its release
     */
    public final void sendUnicodeKey(int flag, int code, boolean keyDown) {
        ByteStream data;
        try
        {
            data = newPacket(16);
        }
        catch (DecodeException ex)
        {
            this.owner.desktop.reportInputError(ex,this,
                this.sessionConfig,false,
                new StringBuilder("Send unicode input 1 isConnected: ").append(connected).toString());
            return;
        }
        data.putShortLe(1); /*input count*/
        data.putShortLe(0);
        data.putIntLe(flag);
        data.putShortLe(TunnelHandler.INPUT_EVENT_UNICODE);
        data.putShortLe(keyDown?0:TunnelHandler.UNICODE_KEYUP_FLAG);
        data.putShortLe(code);
        data.putShortLe(0);
        data.markEnd();
        // Deferred the same way as in sendKeyEvent, but with no event type excluded.
        if (!this.owner.stopped) {
            synchronized (this.owner.inputLock) {
                if (!this.owner.stopped) {
                    deferredInput.add(data);
                    return;
                }
            }
        }
        try
        {
            sendSharePdu(data,28);
        }
        catch (Exception ex) {
            if (this.connected) {
                this.owner.desktop.reportError(ex,this.owner.rdpChannel, this.owner.sessionMonitor,true,"Send unicode input 2 connected!");
            } else {
                this.owner.sendCommand("Send unicode input 2 not connected!");
            }
        }
    }
    /**
     * read a new pointer whose first field selects the cursor format
     * @param {ByteStream} packet - the incoming packet
     */
    public final void handlePointerMessage(ByteStream packet) {
        int buttons = packet.getShortLe();
        readCursorShape(packet,buttons);
    }

    /**
     * read an incoming packet that contains bitmaps of the screen
     * and draw them on the local image canvas
     * @param {ByteStream} stream - the stream containing the screen data
     * @throws DecodeException - if the decoding fails
     */
    protected final void drawBitmapUpdate(ByteStream stream) throws DecodeException {
        // min starts at the screen size and max at 0, so the first rectangle sets both. The union
        // of all rectangles is refreshed once at the end.
        int minx=owner.rdpSender.width,miny=owner.rdpSender.height,maxx=0,maxy=0;
        int width=minx;
        int height=miny;
        int updateCount=stream.getShortLe();
        for (int i=0; i<updateCount; i++) {
            int destLeft=stream.getShortLe();
            int destTop=stream.getShortLe();
            int destRight=stream.getShortLe();
            int destBottom=stream.getShortLe();
            int sugWidth=stream.getShortLe();
            int sugHeight=stream.getShortLe();
            int bpp=stream.getShortLe();
            int Bpp=(bpp+7)/8;
            int flags=stream.getShortLe();
            int size=stream.getShortLe();
            // The right and bottom edges are inclusive, so 100..109 is 10 pixels.
            int boundingWidth=destRight-destLeft+1;
            int boundingHeight=destBottom-destTop+1;
            // The refreshed area grows by 2 pixels on each side, clamped to the screen. Left 100
            // with width 10 becomes left 98 with width 12 on a wide enough screen. A left of 0 or
            // 1 is clamped to 0.
            int left=destLeft,top=destTop;
            int areaWidth=boundingWidth,areaHeight=boundingHeight;
            // extend the updated area by two pixels
            if (left>1) left-=2;
            else left=0;
            if (top>1) top-=2;
            else top=0;
            if (areaWidth+1+left<width) areaWidth+=2;
            else areaWidth=width-left;
            if (areaHeight+1+top<height) areaHeight+=2;
            else areaHeight=height-top;
            if (left<minx) minx=left;
            if (top<miny) miny=top;
            if (maxx<left+areaWidth) maxx=left+areaWidth;
            if (maxy<top+areaHeight) maxy=top+areaHeight;
            // Another supported depth switches colorDepth for the session. Any other depth aborts
            // the whole update, including the tile refresh.
            if (this.owner.clipboard.colorDepth!=bpp) {
                if (bpp==8||bpp==32||bpp==24||bpp==15||bpp==16)  {
                    System.out.println(new StringBuilder("Server limited colour depth to ").append(bpp).append(" bits").toString());
                    this.owner.clipboard.setColorDepth(bpp,this.owner);
                } else {
                    System.out.println(new StringBuilder("Error bpp update: ").append(bpp).toString());
                    return;
                }
            }
            int[] bmpdata=null;
            if (flags==0) { // uncompressed bitmap
                // The product is computed as a long so large sizes cannot overflow past the check.
                if (!hasRemaining(stream, (long)Bpp * sugWidth * sugHeight)) {
                    System.out.println(new StringBuilder("Error bitmap size: ").append(sugWidth).append("x").append(sugHeight).toString());
                    return;
                }
                byte[] scanLine = new byte[Bpp * sugWidth];
                int line=0;
                byte[] bitmapData = new byte[scanLine.length*sugHeight];
                for(int r = 0; r < sugHeight; r++) {
                    // Rows arrive bottom-up. Row r goes to line height-r-1, so the first row read
                    // ends up last.
                    line=(sugHeight - r - 1)*scanLine.length;
                    stream.getBytes(scanLine,0,stream.position(),scanLine.length);
                    stream.skip(scanLine.length);
                    System.arraycopy(scanLine, 0, bitmapData, line, scanLine.length);

                }
                bmpdata=ThrottledPipeline.convertPixels(bitmapData,Bpp,owner,bpp);
                surface.drawPixelArray(bmpdata,sugWidth,destLeft,destTop,boundingWidth,boundingHeight);
            } else {
                // the bitmap data is compressed
                int end;
                // With flag 0x400 there is no 8-byte compression header and size is the data
                // length. Otherwise the length is read from that header.
                if ((flags & 0x400) != 0)	{
                    end=size;
                }
                else {
                    stream.skip(2);
                    end= stream.getShortLe();
                    stream.skip(4);
                }
                // 8-bit data goes through the RLE reader and pixel conversion. Deeper data is
                // decoded in one step and may come back null, in which case nothing is drawn.
                if ((Bpp == 1) ) {
                    byte[] interpolatedData = ThrottledPipeline.readRleBitmap(sugWidth, sugHeight, end, stream);
                    bmpdata=ThrottledPipeline.convertPixels(interpolatedData,Bpp,owner,bpp);
                    surface.drawPixelArray(bmpdata,sugWidth,destLeft,destTop,boundingWidth,boundingHeight);
                } else { // end if
                    bmpdata = ThrottledPipeline.decodeBitmap(sugWidth, sugHeight, end, stream, Bpp,owner, bpp);
                    if (bmpdata!=null) {
                        surface.drawPixelArray(bmpdata,sugWidth,destLeft,destTop,boundingWidth,boundingHeight);
                        // adjust the slow counter depending on the shape of the updated area
                        RdpWebSession localSurface=surface.listener;
                        int destHeight=areaHeight;
                        int destWidth=areaWidth;
                        // slowCount stays between 0 and 11. It rises in mode 1 for thin strips:
                        // width 5 to 14 with height above 13 times the width (10x200, for
                        // example), or the same shape turned on its side. Any other area lowers it
                        // in mode 0.
                        if (destWidth<15 && destWidth>4) {
                            if (destWidth*13<destHeight) {
                                if (localSurface.keyState.leftButtonDown==1 && localSurface.slowCount<11) {
                                    localSurface.slowCount++;
                                }
                            } else {
                                if (localSurface.keyState.leftButtonDown==0 && localSurface.slowCount>0) {
                                    localSurface.slowCount--;
                                }
                            }
                        } else
                        if (destHeight<15 && destHeight>4) {
                            if (destHeight*13<destWidth) {
                                if (localSurface.keyState.leftButtonDown==1 && localSurface.slowCount<11) {
                                    localSurface.slowCount++;
                                }
                            } else {
                                if (localSurface.keyState.leftButtonDown==0 && localSurface.slowCount>0) {
                                    localSurface.slowCount--;
                                }
                            }
                        } else
                        if (localSurface.keyState.leftButtonDown==0 && localSurface.slowCount>0) {
                            localSurface.slowCount--;

                        }// end else
                    }
                }
            }
        }
        // update the changed part of the canvas
        surface.listener.updateTiles(minx,miny,maxx-minx,maxy-miny);
    }

    /**
     * set the color palette contained in the given packet
     * @param {ByteStream} packet - the stream containing the palette data
     */
    protected final void setPalette(ByteStream packet) {
        packet.skip(2);// pad

        // Entries are 3 bytes each (red, green, blue). The count is checked against the remaining
        // bytes before any array is made.
        int ncolors = packet.getShortLe();
        packet.skip(2);// pad
        if (!hasRemaining(packet, (long)ncolors * 3)) {
            return;
        }

        byte[] paletteData = new byte[ncolors * 3];
        byte[] oller = new byte[ncolors];
        byte[] mula = new byte[ncolors];
        byte[] car = new byte[ncolors];
        packet.getBytes(paletteData,0,packet.position(),paletteData.length);
        packet.skip(paletteData.length);
        // process the color components
        for (int i=0,j=0;j<ncolors;j++,i+=3) {
            oller[j]=paletteData[i];
            mula[j]=paletteData[i+1];
            car[j]=paletteData[i+2];

        }
        // set the new palette
        IndexColorModel colors =new IndexColorModel(8, ncolors, oller, mula, car);

        this.surface.setColorModel(colors);
    }

    /**
     * attach a screen to the current channel
     * @param {SessionSettings} sessionConfig - the settings holding the screen canvas
     */
    public final void attachSurface(SessionSettings sessionConfig) {
        // This must be called before bitmaps, palettes or cursors are handled, because surface is
        // null until then.
        this.sessionConfig=sessionConfig;
        this.surface = sessionConfig.canvas;
        this.inputChannel.setSurface(this.surface);
    }

    /**
     * send the packets and input events queued until the input is active
     * and mark the input as active
     */
    private void flushPendingPackets() {
        // Both lists are swapped for new ones and stopped is set to true while inputLock is held.
        // A sender that checks the flag under that lock has either queued before the swap or sends
        // directly afterwards, so no packet is left in a list nobody drains.
        if ((owner!=null) && (!owner.stopped)) {
            synchronized (owner.inputLock) {
                if (!owner.stopped) {
                    ArrayList packets=queuedPackets;
                    ArrayList inputPackets=deferredInput;
                    queuedPackets=new ArrayList();
                    deferredInput=new ArrayList();
                    int channel=owner.channelId;
                    // push delayed messages to channel
                    while (packets.size()>0) {
                        try {
                            this.transport.send((ByteStream)packets.remove(0),channel,0,true);
                        }
                        catch (Exception dummy) {

                        }
                    }
                    // push input messages to channel
                    while (inputPackets.size()>0) {
                        try	{
                            this.sendSharePdu((ByteStream)inputPackets.remove(0),28);
                        }
                        catch (Exception dummy) {

                        }
                    }
                    // From here on stopped is true, which every sender in this class takes as
                    // "input active" and sends directly.
                    this.owner.stopped=true;
                }
            }
        }
    }

    /**
     * display a blank cursor
     */
    protected final void showBlankCursor() {
        flushPendingPackets();
        // The blank cursor is made once and kept. The listener is given -1 on every call, as for
        // pointer type 1.
        if (this.blankCursor==null) {
            byte ip[]=new byte[1];
            ip[0]=(byte)0x80;
            byte ipx[]=new byte[24];
            // create an empty cursor
            this.blankCursor=surface.createColorCursor(0, 0, 1, 1, ip, ipx, 0xffffffff);
        }
        surface.listener.setCursor(-1);
    }

    /**
     * display the default cursor
     */
    protected final void showDefaultCursor() {
        flushPendingPackets();
        // -2 selects the default cursor.
        surface.listener.setCursor(-2);
    }

    /**
     * read a new cursor shape from the update position
     * @param {ByteStream} data - the incoming packet containing cursor data updates
     * @param {int} setActiveCursor - -1 for a color cursor, else passed to the bitmap cursor
     */
    protected final void readCursorShape(ByteStream data, int setActiveCursor) {
        // Any pointer update first sends the queued input and marks the input active.
        flushPendingPackets();
        int cacheIndex=data.getShortLe();
        int hotX=data.getShortLe();
        if (hotX<0) hotX=0;
        int hotY=data.getShortLe();
        if (hotY<0) hotY=0;
        int cursorWidth = data.getShortLe(), cursorHeight = data.getShortLe();
        int andmaskLength=data.getShortLe();
        int xormaskLength=data.getShortLe();
        // Both mask lengths are checked together as a long before allocating.
        if (!hasRemaining(data, (long)andmaskLength + xormaskLength)) {
            return;
        }
        byte andmask[]=new byte[andmaskLength];
        byte xormask[]=new byte[xormaskLength];
        // The hot spot is kept inside the cursor, so 40 on a 32-wide cursor becomes 31.
        hotX=Math.min(hotX, cursorWidth-1);
        hotY=Math.min(hotY, cursorHeight-1);
        // The xor mask comes first in the stream, then the and mask.
        data.getBytes(xormask, 0, data.position(), xormaskLength);
        data.skip(xormaskLength);
        data.getBytes(andmask, 0, data.position(), andmaskLength);
        data.skip(andmaskLength);
        Cursor cursor;
        // -1 asks for a color cursor. Any other value, such as the first field of a type 8
        // pointer, goes to createBitmapCursor.
        if (setActiveCursor==-1) {
            cursor = surface.createColorCursor(
                hotX, hotY,
                cursorWidth, cursorHeight, andmask, xormask,
                cacheIndex);

        } else {
            cursor = surface.createBitmapCursor(
                hotX, hotY,
                cursorWidth, cursorHeight, andmask, xormask,
                cacheIndex,setActiveCursor);

        }
        // The cursor is stored under cacheIndex.
        this.pointerManager.setCursor(cacheIndex,cursor);
    }



    /**
     * display the cursor with the index read from the stream
     * @param {ByteStream} data - the stream to read the cursor index from
     */
    protected final void setCursorIndex(ByteStream data) {
        int cacheIndex=data.getShortLe();
        surface.listener.setCursor(cacheIndex);
    }

    /**
     * check that the stream holds the given number of bytes after its position
     * @param {ByteStream} stream - the stream to check
     * @param {long} length - the number of bytes to be read
     * @return {boolean} true if the bytes are available
     */
    private static boolean hasRemaining(ByteStream stream, long length) {
        // Negative lengths fail, so callers can pass len-2 when len is 0 or 1. The long sum avoids
        // int overflow.
        return length >= 0 && length <= (long)stream.getLength() - stream.position();
    }

    /**
     * read the user name from a login info pdu
     * @param {ByteStream} stream - the RDP packet containing the login info
     */
    private void readLoginInfo(ByteStream stream) {
        try {
            // Each length includes a 2-byte terminator that is not copied. A length below 2 or
            // past the data ends the read with no change, and any exception is ignored.
            int unknown = stream.getIntLe();
            if (!hasRemaining(stream, (long)unknown-2)) {
                return;
            }
            byte[] unknownblob = new byte[unknown-2];
            stream.getBytes(unknownblob,0,stream.position(),unknown-2);
            stream.skip(52);
            int len = stream.getIntLe();
            if (!hasRemaining(stream, (long)len - 2)) {
                return;
            }
            byte[] username = new byte[len - 2];
            stream.getBytes(username,0,stream.position(),len - 2);
            stream.skip(512);
            stream.getIntLe();
            // The name is decoded as UTF-16LE.
            changeUserLogin(new String(username, "UTF-16LE"));
            return;
        } catch (Exception ex) {

        }
    }

    /**
     * read the user name from a long login info pdu
     * @param {ByteStream} stream - the stream containing the login data
     */
    private void readExtendedLoginInfo(ByteStream stream) {
        try {
        stream.getShortLe();
        stream.getIntLe();
        stream.getIntLe();
        int len = stream.getIntLe();
        int len2 = stream.getIntLe();
        // 558 fixed bytes come before the domain. len covers the domain with its terminator, and
        // len2 the user name with its terminator.
        stream.skip(558);
        if (!hasRemaining(stream, (long)len - 2)) {
            return;
        }
        stream.getBytes(new byte[len - 2],0,stream.position(),len - 2);
        stream.skip(len);
        // the session user name
        if (!hasRemaining(stream, (long)len2 - 2)) {
            return;
        }
        byte[] username = new byte[len2 - 2];
        stream.getBytes(username,0,stream.position(),len2 - 2);
        stream.skip(len2);
        changeUserLogin(new String(username, "UTF-16LE"));
        return;
      } catch (Exception ex) {

      }
    }
    /**
     * make sure the root directories of the redirected disks exist
     */
    public final void flushChannelData() {
        // This is called after login info, before the queued input is flushed.
        if (this.virtualChannels!=null) {
            for (int i=0; i<this.virtualChannels.deviceCount; i++) {
                if (this.virtualChannels.devices[i] instanceof DiskFileSystem) {
                    DiskFileSystem disk = (DiskFileSystem)this.virtualChannels.devices[i];
                    disk.ensureRootDir();
                }
            }
        }
    }
    /**
     * change the destination directory for file saves
     * @param {String} username - the new name of the user
     */
    private void changeUserLogin(String username) {
        try {
            if (this.owner==null) {
                return;
            }
            RdpSession conn=this.owner;
            Rdesktop owner=this.owner.desktop;
            if (owner==null) {
                return;
            }
            PrinterChannel manager=this.virtualChannels;

            // block two accesses at a time to this function
            synchronized (owner.scriptLock) {
                // do not continue if there is nothing to change
                if (owner.scriptDisabled ||conn.socket==null
                    || conn.clipboard==null || manager==null
                    || conn.clipboard.userLogin.equals(username)
                    || owner.domainPrefix.length()<=0
                    || owner.userSuffix.length()<=0) {
                    return;
                }
                // A login that already ends in a backslash plus this name is left alone.
                String currentLogin=conn.clipboard.userLogin;
                // do not continue if there is nothing to change
                if (currentLogin.endsWith(new StringBuilder("\\").append(username).toString())) {
                    return;
                }
                    // If encoding fails, the raw name goes into the script.
                    String scriptblob = username;
                    try {
                        // encode the user name
                        scriptblob=Base64Codec.encode(scriptblob.getBytes("UTF-8"));
                    } catch (Exception ex) {

                    }
                    scriptblob=new StringBuilder("W.setUser('").append(scriptblob).append("');").toString();
                    // check if the script has already been sent
                    if (scriptblob.equals(owner.lastUserScript)) {
                        return;
                    }
                    // userName holds the result of toSafeName, while userLogin keeps the name as
                    // received.
                    owner.userName=ChannelUtil.toSafeName(username);
                    conn.clipboard.userLogin=username;
                    owner.lastUserScript=scriptblob;
                // now construct the disk directories
                String newRoot=new StringBuilder(
                    new StringBuilder(owner.domainPrefix).append(owner.userName).append("_").toString())
                    .append(owner.userSuffix).toString();
                // Root directory: domainPrefix, then userName, "_" and userSuffix. For example,
                // "p", "u1" and "x" give "pu1_x".
                owner.userDirectory=newRoot;
                newRoot=owner.userDirectory;
                owner.userKey=new StringBuilder(owner.userName).append(owner.userSuffix).toString();
                // uniqueId and every DiskFileSystem root follow the new user before the browser is
                // told.
                manager.uniqueId=owner.userKey;
                for (int i=0; i<manager.deviceCount; i++) {
                    if (!(manager.devices[i] instanceof DiskFileSystem)) {
                        continue;
                    }
                    DiskFileSystem disk = (DiskFileSystem)manager.devices[i];
                    disk.setRootPath(newRoot);
                } // end for
                // push the user change to the browser
                conn.socket.sendScript(scriptblob,false);
                System.out.println(new StringBuilder("User changed: ").append(currentLogin).append(" > ").append(username).toString());
            } // end sync
        } catch (Exception ex) {
            // Any error is only logged, and the user change may be left partly applied.
            System.out.println(new StringBuilder("changeLogin error: ").append(ex.getMessage()).toString());

        }

    }

    /**
     * send the states of the modifier keys in a fast path packet
     * @param {int} r - the states of the modifier keys
     * @param {boolean} now - send without waiting for the input to be active
     */
    public final void sendInputFlags(int r, boolean now)
    {
        ByteStream newPacket;
        // The small header is a flag byte plus a total length of 3. The large header is 12 bytes:
        // a flag byte, a big-endian 16-bit value and 8 skipped bytes.
        if (!this.owner.clipboard.largeHeader) {
            newPacket = new ByteStream(3);
            newPacket.putByte(TunnelHandler.PACKET_FLAG);
            newPacket.putByte(3);

        } else {
            newPacket = new ByteStream(12);
            newPacket.putByte(TunnelHandler.PACKET_FLAG_B|TunnelHandler.PACKET_FLAG);
            newPacket.putShortBe(32780);
            newPacket.skip(8);

        }
        newPacket.putByte(TunnelHandler.PACKET_KEY_BASE|r);
        newPacket.markEnd();
        // With now set the queue is bypassed. Otherwise the packet waits in queuedPackets, like
        // those of sendPacket, until the input is active.
        if (!now) {
            if (!this.owner.stopped) {
                synchronized (this.owner.inputLock) {
                    if (!this.owner.stopped) {
                        queuedPackets.add(newPacket);
                        return;
                    }
                }
            }
        }
        try
        {
            this.transport.send(newPacket,this.owner.channelId,0,true);

        }
        catch (Exception ex)
        {
            if (this.connected) {
                this.owner.desktop.reportError(ex,this.owner.rdpChannel, this.owner.sessionMonitor,true,"Send direct input 3 not connected!");
            } else {
                this.owner.sendCommand("Send direct input 3 not connected!");
            }

        }

    }
}
