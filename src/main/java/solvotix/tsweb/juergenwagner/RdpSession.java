/*
 * Holds one remote desktop session's settings and runtime flags, together with references to its
 * channel, sender, cache and input objects. Static helpers pick the bytes of an update block
 * either from a cached Object triple or from the incoming ByteStream. The unpack helpers store
 * those bytes in an output slot along with a matching script message. The send helpers deliver
 * them as one frame through rdpSender, deflating them first when compressionLevel is non-zero. Two
 * Deflaters with 100 KiB scratch buffers hold the compression state, and releaseResources detaches
 * the attached objects and ends both deflaters.
 */
package solvotix.tsweb.juergenwagner;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import com.selranex.socketjw.ClientSession;
import solvotix.tsweb.juergenwagner.channel.ChannelHandler2;
import solvotix.tsweb.juergenwagner.channel.OrderDecoder;
import solvotix.tsweb.juergenwagner.errors.Cipher;
import solvotix.tsweb.juergenwagner.errors.CompressionType;

public final class RdpSession
{
    public long timestamp = 0;
    public boolean pendingAck = false;
    public String host = "";
    public String user = "";
    public String password = "";
    public boolean enabled = true;

    public int retryCount = 3;
    public int timeoutSeconds = 12;
    public boolean autoReconnect = true;
    public int flags = 0;
    public boolean fullScreen = false;
    public boolean keyboardEnabled = true;
    public int mouseDownDelay = 0;
    public int mouseUpDelay = 0;
    public Object outputLock = new Object();

    public Object inputLock = new Object();

    public volatile String status = "";

    public boolean fastPathInput = false;

    public boolean loggedIn = false;

    public boolean resized = false;

    public int bitmapCacheMode = 2;

    public int glyphCacheSize = 8;

    public int brushCacheSize = 8;

    public boolean compressed = false;

    public boolean sendKeys = true;
    public boolean sendMouse = true;

    public String[] commandLineArgs = null;
    public boolean sound = false;

    public boolean redirectDrives = false;

    public boolean redirectPrinters = false;

    public int[] screenSize = new int[2];

    public String shell = "";

    public String[] pathList = null;

    public String[] dirList = null;

    public String domain = "";

    public String workingDir = "";

    public String[] extraArgs = null;

    public long startTime = 0;

    public int timeout = 20;

    public volatile boolean running = false;

    public volatile boolean paused = false;

    public volatile boolean connecting = false;

    public boolean encrypted = false;

    public boolean reservedFlag = false;

    public int lastError = -1000;

    public boolean debug = true;

    public Object cookie = null;

    public boolean ready = false;

    public boolean inited = false;

    public int counter = 0;

    public int errorCount = 0;

    /* the browser's desktop follows its window size, and the screen is shown scaled */
    public boolean dynamicSize = false;
    public boolean scaled = false;
    public int screenCounter = 0;

    public boolean wantsUpdates = false;

    public Object cacheLock = new Object();

    public boolean busy = false;

    public Object[] pendingOrders = null;

    public volatile boolean stopped = false;

    public Cipher cipher = null;

    public CompressionType compressionType = CompressionType.MPPC61;

    public boolean useMppc = false;

    public Object sendLock = new Object();

    public volatile boolean receiving = false;

    public boolean useBitmaps = true;


    public boolean useFonts = true;

    public int maxPacketSize = 1600;

    public String language = "";

    public int compressionLevel = 0;

    public int channelId = -1;

    public boolean useClipboard = true;

    public String title = "";

    public String keyboardLayout = "";

    public boolean resizable = false;

    public boolean minimized = false;

    public boolean grabKeyboard = true;

    public boolean hasLicense = false;

    public boolean acceptCerts = true;

    public String certPath = "";

    public boolean usesTls = false;

    public ChannelHandler2 transport = null;

    public boolean inBrowser = false;

    public boolean authenticated = false;

    public byte[] sessionKey = null;

    public int sequence = 0;

    public byte[] iv = new byte[16];

    public Map properties = new HashMap();

    public boolean useBitmapCache = true;
    /**
     * printer and drive redirection (disk.files): the printer settings blobs are also stored per
     * server for all users (adminMode); direct prints and written files are handed to the browser
     * as downloads, not through the direct store (socketBufferSize)
     */
    public boolean adminMode = false;
    public boolean socketBufferSize = false;

    public int selectedIndex = -1;

    public int scrollOffset = 0;

    public boolean showCursor = true;

    public solvotix.tsweb.juergenwagner.handlers.RdpClipboard channelState = null;

    public String clientName = "";

    public String locale = "en_us";

    public boolean loadingDone = false;

    public ClientSession socket = null;
    public MouseInput pduReader = null;
    public RdpWebSession rdpSender = null;
    public OrderDecoder rdpChannel;
    public ChannelMux inputHandler = null;

    public SessionHandler sessionHandler;
    public SessionMonitor sessionMonitor;
    public Rdesktop desktop;

    /**
     * keyboard type and subtype sent in the client core data and the input capability set
     */
    public int[] keyboardTypes = new int[] { 4, 0 };

    /**
     * the bias of the client time zone in minutes; -1 is sent as 0
     */
    public int timezoneBias = 0;

    /**
     * a resize waits on resizeLock until the server confirms the new desktop size
     */
    public Object resizeLock = new Object();
    public volatile boolean resizeWaiting = false;

    /**
     * the server refused the auto-reconnect cookie
     */
    public boolean reconnectFailed = false;

    /**
     * capability settings: the waiting list flag of bitmap cache rev. 2, the rail handshake
     * support, and the two values of the window list capability set
     */
    public boolean cacheWaitingList = false;
    public boolean railHandshake = false;
    public int clientSignatureText = 3;
    public int extraJs = 12;

    /**
     * keyboard and mouse input (TunnelHandler, MouseInput): lock changes sent as key events
     * instead of a synchronize event; num lock kept on; lock states taken from the server;
     * caps lock synchronized from the case of typed letters; characters sent through the script
     * channel (transport) or as unicode events; characters mapped to scan codes by the keyboard
     * layouts; the old key handling; mouse keep-alives; the browser's modifier settings asked for
     */
    public boolean lockKeyEvents = false;
    public boolean forceNumLock = false;
    public boolean newLockHandling = false;
    public boolean autoNumLock = false;
    public boolean capsLockSync = false;
    public boolean unicodeScript = false;
    public boolean unicodeDirect = false;
    public boolean unicodeConversion = true;
    public boolean legacyKeyHandling = false;
    public boolean mouseKeepAlive = true;
    public boolean modifierSettingsDisabled = false;
    public StatusPanel panel = null;

    public boolean smallCache = false;
    public Clipboard clipboard;
    public ConnectListener keyboard;
    public GraphicsCache cache;

    /**
     * the bulk decompressor (MPPC) of compressed updates, with its history
     */
    public solvotix.tsweb.juergenwagner.compression.BulkDecompressor bulkDecompressor = new solvotix.tsweb.juergenwagner.compression.BulkDecompressor();

    /**
     * send the forwarded orders of one update joined in one frame
     */
    public boolean batchOrders = false;

    /**
     * which bitmap cache cells are announced persistent
     */
    public CacheSettings cacheSettings = new CacheSettings();

    /**
     * cap the visible cursor box at 32x32
     */
    public boolean smallCursors = false;

    /**
     * These take the values of ThrottledPipeline's static fields at construction; reassigning
     * those statics later does not change these fields.
     */
    public PipelineState primaryState = ThrottledPipeline.defaultState;

    public PipelineState secondaryState = ThrottledPipeline.defaultState;

    public PipelineMode defaultMode = ThrottledPipeline.defaultMode;


    /**
     * Tears the session down, with each risky call in its own try so that one failing step does
     * not stop the rest. The input worker is shut down, the transport connection loses its client
     * link and has its input closed, and the order channel frees its buffers and drops its owner
     * link. Then the graphics cache is cleared and both deflaters are ended, which releases their
     * native zlib memory.
     */
    public final void releaseResources()
    {
        if (inputHandler != null)
        {

            try
            {
                if (inputHandler.worker != null)
                    inputHandler.worker.shutdown();
            }
            catch (Exception e)
            {

            }
        }

        // The chain is checked link by link because the channel, its transport or the connection
        // may each already be null.
        if ((rdpChannel != null) && (rdpChannel.transport != null) && (rdpChannel.transport.connection != null))
        {
            rdpChannel.transport.connection.client = null;
            try
            {
                rdpChannel.transport.connection.input.close();
            }
            catch (Exception e)
            {
            }
            rdpChannel.transport.connection.input = null;
        }

        this.channelState = null;
        this.socket = null;
        this.pduReader = null;
        this.rdpSender = null;

        if (rdpChannel != null)
        {
            try
            {
                rdpChannel.freeBuffers();
            }
            catch (Exception e)
            {
            }
            // Clearing owner removes the channel's link back to this session before the session
            // lets go of the channel.
            rdpChannel.owner = null;
            rdpChannel = null;
        }
        this.inputHandler = null;
        this.sessionHandler = null;
        this.sessionMonitor = null;
        this.desktop = null;
        this.clipboard = null;
        this.keyboard = null;
        this.cookie = null;
        this.properties = null;

        if (cache != null)
        {
            try
            {
                cache.clear();
            }
            catch (Exception e)
            {

            }

            cache = null;
        }

        // After end the deflater cannot compress again, so the field is nulled and any later
        // compression needs a new Deflater.
        if (deflater != null)
        {
            try
            {
                deflater.end();
            }
            catch (Exception e)
            {
            }

            deflater = null;
        }

        if (compressor != null)
        {
            try
            {
                compressor.end();
            }
            catch (Exception e)
            {
            }

            compressor = null;
        }
        deflateOutBuffer = null;
        compressBuffer = null;
        this.cipher = null;
    }


    /**
     * Only the clipboard and the keyboard listener are created here; channel, sender, cache,
     * desktop and the session deflater stay null until they are assigned.
     */
    public RdpSession()
    {
        clipboard = new Clipboard();
        keyboard = new ConnectListener();
    }


    /**
     * Passes a text command to the desktop together with the order channel; any exception on the
     * way is dropped.
     */
    public final void sendCommand(String str)
    {
        try
        {
            this.desktop.handleCommand(this.rdpChannel, str);
        }
        catch (Exception e)
        {
        }
    }


    /**
     * With useCache set and rdpBlocks[0] non-null, the bytes are the array in rdpBlocks[1], and
     * the message is the first int of rdpBlocks[2], a comma and the length, such as 7,120.
     * Otherwise len bytes are copied from rec, with its current position as the source offset,
     * into a new array, and the message is -1 and the length, such as -1,120. Returns 1 when
     * outBlocks[blockID] was filled. Returns 0 when there is no cache hit and len is zero or
     * negative, and both output slots are then left untouched.
     */
    public static int unpackRncBlock(boolean useCache, int len, ByteStream rec, Object[] rdpBlocks,
                                      Object[] outBlocks, String[] messages, int blockID)
    {
        byte[] srcBuff;
        Object[] data;

        if (useCache && (rdpBlocks[0] != null))
        {
            data = rdpBlocks;
            srcBuff = (byte[]) data [1];
            messages[blockID] = ((int [])data[2])[0] +
                    "," + srcBuff.length;
        }
        else
        {
            if (len <= 0)
                return 0;

            srcBuff = new byte[len];
            rec.getBytes(srcBuff, 0, rec.position(),
                    len);

            messages [blockID] = "-1," + srcBuff.length;
        }

        outBlocks[blockID] = srcBuff;
        return 1;
    }


    /**
     * The body matches unpackRncBlock, so the same cache rule, message format and return values
     * apply.
     */
    public static int unpackRleBlock(boolean useCache, int len, ByteStream rec, Object[] rdpBlocks,
                                      Object[] outBlocks, String[] messages, int blockID)
    {
        byte[] srcBuff;
        Object[] data;

        if (useCache && (rdpBlocks[0] != null))
        {
            data = rdpBlocks;
            srcBuff = (byte[]) data[1];
            messages [blockID] = ((int [])data[2])[0] +
                    "," + srcBuff.length;
        }
        else
        {
            if (len <= 0)
                return 0;

            srcBuff = new byte[len];
            rec.getBytes(srcBuff, 0, rec.position(),
                    len);

            messages [blockID] = "-1," + srcBuff.length;
        }

        outBlocks[blockID] = srcBuff;
        return 1;
    }


    /**
     * Follows the unpackRncBlock contract, but a cache hit records W.N_RNCU(id); with id taken
     * from rdpBlocks[2][0], and a stream read records W.N_RdpU();.
     */
    public static int unpackRdpBlock(boolean useCache, int len, ByteStream     rec, Object[] rdpBlocks,
                                      Object[] outBlocks, String[] messages, int blockID)
    {
        byte[] srcBuff;
        Object[] data;

        if (useCache && (rdpBlocks[0] != null))
        {
            data = rdpBlocks;
            srcBuff = (byte[]) data[1];

            messages [blockID] = "W.N_RNCU(" + ((int[]) data[2])[0] + ");";
        }
        else
        {
            // the first two bytes are skipped and not copied
            len += -2;

            // The length check comes before skip, so for len 2 or less the method returns 0 and
            // rec is left alone; for len 10, two bytes are skipped and eight are copied.
            if (len <= 0)
                return 0;

            srcBuff = new byte[len];
            rec.skip(2);
            rec.getBytes(srcBuff, 0, rec.position(),
                    len);

            messages [blockID] = "W.N_RdpU();";
        }

        outBlocks[blockID] = srcBuff;
        return 1;
    }


    /**
     * Handles only the cached case: a non-null dataBlock[0] makes dataBlock[1] the output bytes
     * and W.N_RNCA(id); the message. Otherwise it returns 0 and writes nothing.
     */
    public static int unpackRncSend(Object[] dataBlock, Object[] outBlocks, String[] messages, int blockID)
    {
        byte[] srcBuff;
        if (dataBlock[0] != null)
        {
            srcBuff = (byte[]) dataBlock[1];
            messages [blockID] = "W.N_RNCA(" + ((int[]) dataBlock[2])[0] + ");";

            outBlocks[blockID] = srcBuff;
            return 1;
        }

        return 0;
    }




    /**
     * Sends one order, tagged W.N_RdpO(rectID);, as a single frame through the session's
     * rdpSender. The bytes come from the cached triple when useCache is set and dataBlock[0] is
     * non-null, and otherwise len bytes are read from rec. A non-zero compressionLevel deflates
     * them before sending.
     */
    public static void sendRdpOrder(boolean useCache, RdpSession session, int len,
                                    ByteStream rec, int rectID, Object[] dataBlock)
    {
        byte[] orderBuffer;

        String orderMsg = "W.N_RdpO(" + rectID + ");";
        byte[] srcBuff;

        if (useCache && (dataBlock[0] != null))
        {
            // take the trailing part of the cached block, starting len bytes before its end
            srcBuff = (byte[]) dataBlock[0];
            // For example, with dataBlock[1] 100 bytes long and len 30, the offset is 70; then
            // with blockInfo[1] at 100 and blockInfo[2] at 8, the copy takes 30 bytes from
            // dataBlock[0] starting at index 78.
            int offset = ((byte[]) dataBlock[1]).length -
                    len;
            int[] blockInfo = (int[]) dataBlock [2];

            orderBuffer = new byte[blockInfo[1] - offset];
            System.arraycopy(srcBuff, offset + blockInfo[2], orderBuffer, 0, orderBuffer.length);
        }
        else
        {
            // Without a cache hit, nothing is sent for a length of zero or less.
            if (len <= 0)
                return;

            orderBuffer = new byte[len];
            rec.getBytes(orderBuffer, 0, rec.position(),
                    len);
        }

        try
        {
            if (session.compressionLevel != 0)
            {
                orderBuffer = compressWithSession(orderBuffer, session);
            }

            session.rdpSender.sendFrame(orderBuffer, orderMsg, 1);
        }
        catch (Exception error)
        {
        }
    }


    /**
     * Uses the same byte selection and compression as sendRdpOrder, but every frame carries the
     * fixed message W.N_RdpU(); and no rectangle ID.
     */
    public static void sendRdpUpdate(boolean useCache, RdpSession session, int len, ByteStream rec, Object[] dataBlock)
    {
        byte[] updMsg;

        String updateMsg = "W.N_RdpU();";
        byte[] srcBuff;

        if (useCache && (dataBlock[0] != null))
        {
            srcBuff = (byte[]) dataBlock[0];
            // The arithmetic matches sendRdpOrder: the copy length is blockInfo[1] minus the
            // distance of len from the end of dataBlock[1], and the copy starts that offset plus
            // blockInfo[2] into dataBlock[0].
            int offset = ((byte[]) dataBlock[1]).length -
                    len;
            int[] blockInfo = (int[]) dataBlock [2];

            updMsg = new byte[blockInfo[1] - offset];
            System.arraycopy(srcBuff, offset + blockInfo[2], updMsg, 0, updMsg.length);
        }
        else
        {
            if (len <= 0)
                return;

            updMsg = new byte[len];
            rec.getBytes(updMsg, 0, rec.position(),
                    len);
        }

        try
        {
            if (session.compressionLevel != 0)
            {
                updMsg = compressWithSession(updMsg, session);
            }

            session.rdpSender.sendFrame(updMsg, updateMsg, 1);
        }
        catch (Exception error)
        {
        }
    }

    /**
     * Every compressWithSession call on this session writes into this scratch buffer and the
     * session deflater, so such calls must not overlap on one session.
     */
    private byte[] deflateOutBuffer = new byte[100 * 1024];
    /**
     * Starts as null; compressWithSession uses it whenever compressionLevel is non-zero, so it has
     * to be assigned before that.
     */
    Deflater deflater = null;

    /**
     * finish marks all input as final, deflate drains the output into the stream in chunks of up
     * to 100 KiB, and reset readies the same Deflater for the next message. Each call's output is
     * therefore a complete stream that shares no dictionary with earlier calls. If a step throws,
     * the deflater is reset and the input is returned unchanged.
     */
    public static byte[] compressWithSession(byte[] data, RdpSession session)
    {


        try
        {
            session.deflater.setInput(data);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

            session.deflater.finish();
            byte[] buffer = session.deflateOutBuffer;
            while (!session.deflater.finished())
            {
                int byteCount = session.deflater.deflate(buffer);
                outputStream.write(buffer, 0, byteCount);
            }

            outputStream.close();
            session.deflater.reset();
            return outputStream.toByteArray();
        }
        catch (Exception e)
        {
            session.deflater.reset();
            return data;
        }
    }

    /**
     * Level 4 Deflater used only by compress; constructed this way, it writes zlib-wrapped output.
     */
    private Deflater compressor = new Deflater(4);
    private byte[] compressBuffer = new byte[100 * 1024];

    /**
     * Works like compressWithSession, but on this object's own deflater and buffer, so the session
     * deflater's state is left alone; two calls running at once on one object would share both.
     */
    public final byte[] compress(byte[] data)
    {


        try
        {
            this.compressor.setInput(data);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

            this.compressor.finish();
            byte[] buffer = this.compressBuffer;
            while (!this.compressor.finished())
            {
                int byteCount = this.compressor.deflate(buffer);
                outputStream.write(buffer, 0, byteCount);
            }

            outputStream.close();
            this.compressor.reset();
            return outputStream.toByteArray();
        }
        catch (Exception e)
        {
            this.compressor.reset();
            return data;
        }
    }

}
