/*
 * Streams a remote desktop screen to a browser as JavaScript commands, optionally with binary tile
 * data. The constructor splits the screen into a tile grid, picks script, binary or native mode
 * from the session settings and starts a processor thread. The static tile loops take that
 * processor and send each changed tile as a client-cache reference, a cache-store command or plain
 * data. updateTiles records dirty tiles as ':n,' tokens in pendingFrames, while cursor, resize and
 * refresh code queue scripts in pendingCommands, which go out ahead of each batch. Threads meet
 * through flag-and-monitor pairs whose notifiers clear the flag after waking the waiter.
 */
package solvotix.tsweb.juergenwagner;

import imaging.codec.ImageStreamEncoder;

import com.selranex.socketjw.codec.Base64Codec;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.CursorEncoder;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.SocketSession2;
import com.selranex.socketjw.WebSocketServerHandler;
import com.seldario.Option;
import com.seldario.OptionParser;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Inherits connection, settings, renderBuffer and listener from its superclass chain, since none
 * of them is declared here. The constructor sets connection from settings.socket and points
 * listener and settings.rdpSender at this instance.
 */
public class RdpWebSession extends ScreenCanvas
{
    /**
     * Gives atomic add and swap on the volatile int field h without wrapping it in an
     * AtomicInteger. The counter grows by the count passed to sendFrame and sendBuffer and changes
     * by whatever value onAck receives. It is zeroed on resize, refresh, close and drains that
     * stall.
     */
    private static final AtomicIntegerFieldUpdater<RdpWebSession> pendingCountUpdater;
    // number of frames sent but not yet acknowledged; looked up by name through the updater
    protected volatile int h = 0;

    /**
     * Set by resize2 in native mode to whether the client was told to update all dimensions.
     * finishResize clears it and, in native mode, zeroes the unacknowledged-frame counter.
     */
    private volatile boolean resizePending = false;
    /**
     * Paired with writerLock: waitForDrain sets it while blocked on too many unacknowledged
     * frames. onAck, or an idle pass of runQueueLoop, notifies the lock and clears it.
     */
    private volatile boolean writerWaiting = false;
    private Object writerLock = new Object();

    /**
     * Scripts collected by addScript, each kept once, appended near the end of every setup script
     * that sendSetupScript builds.
     */
    private String extraScript = "";

    /**
     * Raised by requestCacheClear from any thread. The tile loops check it at the top of each pass
     * and run clearCache on their own thread.
     */
    private volatile boolean clearCachePending = false;
    /**
     * Set by the rate check in the flush methods when output ran more than 5% above maxSpeed.
     * While it holds, new tiles are sent as plain data without counting toward the client cache.
     */
    private volatile boolean throttled = false;
    /**
     * Byte-rate ceiling per second for the rate check, measured on takeBytes totals (script
     * characters plus packet bytes). The constructor replaces it with the value in maxspeed.bin
     * when that file holds an integer above 5000.
     */
    private double maxSpeed = 130000;
    /**
     * Length in milliseconds of the window over which the flush methods measure the output rate.
     */
    private long speedCheckInterval = 1000;
    /**
     * True while pixelAt is writing. The sending loops do not move on while it is set, and pixelAt
     * wakes sendLock waiters when it clears it.
     */
    public volatile boolean sending = false;

    /**
     * Script text inserted into every setup script right after the page script that is passed to
     * sendSetupScript.
     */
    public String extraJs = "";
    private volatile boolean flushed = false;
    /**
     * Index into WebSocketServerHandler.workers, taken once in the constructor; each tile loop
     * copies it and encodes every tile with that worker.
     */
    private int encoderIndex = 0;
    /**
     * Mode flags fixed by the constructor. binaryMode and nativeMode come from the clipboard
     * settings and are turned off for resized sessions, SocketSession2 connections and flashsocket
     * requests. rdpNativeMode becomes true only when binary and native mode both remain on.
     */
    private boolean binaryMode = false;
    private boolean nativeMode = false;
    private boolean rdpNativeMode = false;

    /**
     * Keyboard and mouse state read by sendSetupScript and updateTilesSlow. It starts null and
     * must be assigned from outside before either of them runs.
     */
    public MouseInput keyState = null;
    /**
     * the virtual channel PDUs waiting to be parsed (ChannelHandler2, ChannelManager, RailChannel, RdpClipboard)
     */
    public final solvotix.tsweb.juergenwagner.channel.ChannelQueue queue = new solvotix.tsweb.juergenwagner.channel.ChannelQueue();
    /**
     * Created in the constructor for the chosen mode and run on its own thread. sendFrame,
     * sendBuffer and runQueueLoop share its queue, and updateTiles and flushPending hand it
     * pending frames.
     */
    private RdpProcessor processor = null;
    public GraphicsCache imageCache = new GraphicsCache();
    /**
     * Paired with imageLock: a sending loop sets it while idle and waiting for dirty tiles or
     * commands. updateTiles, flushPendingLocked, waitForDrain and the notify helpers notify the
     * lock and clear the flag.
     */
    private volatile boolean imageWaiting = false;
    private Object imageLock = new Object();
    /**
     * Above 5, it makes every batch pause 450 ms and lets a throttled flush still report true.
     * updateTilesSlow lowers it by one per call while the left mouse button is up.
     */
    public int slowCount = 0;

    /**
     * Concatenation of every non-null entry of cursorScripts followed by editSuffix. It is rebuilt
     * under cursorLock whenever a cursor or the suffix changes, and sendSetupScript and
     * resetCursor replay it.
     */
    private String cursorScript = "";
    private Object cursorLock = new Object();
    /**
     * A one-element array, so the string inside can be replaced while the array itself stays a
     * fixed lock object. The appends, takes and rebuilds done after construction synchronize on
     * this array.
     */
    private volatile String[] pendingCommands = new String[] {""};
    /**
     * Parallel lists indexed by cursor number, holding the edit flag and the Kset/Oset script last
     * built for that cursor. Both are padded to cursorCapacity with false and empty entries, so
     * set and get work for any index below it.
     */
    private ArrayList cursorEditFlags;
    private ArrayList cursorScripts;

    private volatile boolean pollWaiting = false;

    private volatile boolean sendWaiting = false;

    private volatile boolean initialized = false;
    /**
     * Four ints per tile: x, y, width and height. Entry 0 (offsets 0 to 3) covers the whole screen
     * and tile n sits at offsets 4n to 4n+3, so the loops turn a tile number into an offset with n
     * << 2.
     */
    private int[] tileBounds;

    /**
     * Cursor number last selected. setCursor(-2) builds the default cursor, and setCursorImage
     * stores -1 for index -1. The value is replayed in the W.Xset call of every setup script.
     */
    private int currentCursor = -2;
    private Object sendLock = new Object();
    private Object pollLock = new Object();

    /**
     * Maps a tile hash to the id it got when an Eset told the client to keep it. A positive entry
     * makes later copies of that tile go out as a Jset reference. clearCache and sendSetupScript
     * empty it.
     */
    private ConcurrentHashMap<String, Integer> cacheIds = new ConcurrentHashMap<String, Integer>();
    /**
     * Maps a hash to the number of times that tile content has been sent plainly. When the count
     * has reached 7, the next send becomes an Eset and the entry is removed. flushPending empties
     * the whole map once it exceeds 3000 entries.
     */
    private ConcurrentHashMap<String, Integer> cacheCounts = new ConcurrentHashMap<String, Integer>();
    /**
     * Maps a tile key to a queue of packet bytes, filled by flushBatchCached for tiles sent with
     * Eset. getBytes polls it for names that start with two underscores.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedQueue> cacheQueues = new ConcurrentHashMap<String, ConcurrentLinkedQueue>();
    /**
     * Maps a tile key ('_x_y', or '_1_1' for the full screen) to the bytes runRdpLoop last encoded
     * for it; getBytes falls back to this map.
     */
    private ConcurrentHashMap<String, byte[]> cacheBytes = new ConcurrentHashMap<String, byte[]>();
    /**
     * Maps a cursor key ('_' plus the cursor number) to a two-slot array with the encoded image
     * and the icon bytes. putCursor writes it and getImageBytes reads it, both under the array's
     * own lock.
     */
    private ConcurrentHashMap<String, Object[]> cursorCache = new ConcurrentHashMap<String, Object[]>();

    /**
     * Set by shutdown. The wait loops check it so that their threads stop waiting and return.
     */
    private volatile boolean closing = false;
    /**
     * Dirty tile tokens in the form ':n,' (e.g. ':4,:9,'), where ':0,' means the whole screen. It
     * is read and replaced through getPendingFrames, setPendingFrames and tryAppendFrames, and
     * checked directly for length.
     */
    private volatile String pendingFrames = "";
    /**
     * Start of the current rate window and the bytes counted in it. takeBytes adds to the count,
     * and a flush method reads and resets it once the window is longer than speedCheckInterval.
     */
    private volatile long lastCheckTime = System.currentTimeMillis();
    private volatile int bytesAccumulated = 0;

    /**
     * Current screen size in pixels used for the tile grid; resize2 replaces both values.
     */
    public int width2 = 800;
    public int height2 = 600;
    /**
     * Side length of a square tile. The constructor moves it in steps of 2 from 100 to bring the
     * tile count into range, so it stays even. resize2 reuses it unchanged.
     */
    private int tileSize = 100;
    /**
     * tileCount is the number of tiles and tilesPerRow the number of columns; tile number = row *
     * tilesPerRow + column + 1.
     */
    private int tileCount = 0;
    private int tilesPerRow = 0;
    /**
     * Last hash sent for each tile number; index 0 is unused. A computed hash always ends in
     * digits, so an empty string never matches, and clearing the array makes every tile count as
     * changed on its next encode.
     */
    private String[] tileHashes;
    private RdpWebSession self;

    /**
     * True while a resize or page refresh is in progress; sendFrame, sendBuffer and runQueueLoop
     * drop queued output while it holds. It is read and written under resizeLock.
     */
    private volatile boolean resizing = false;
    /**
     * Next id handed to a tile stored in the client cache. It starts at 1 and only grows, so a
     * stored id is positive and cachedId > 0 means the tile is cached.
     */
    private int nextId = 1;
    /**
     * Milliseconds of rate overrun beyond the 1000 ms that one check can add. Each calm check
     * reduces it by 1000 and then caps it at 5000, and throttled stays set until the penalty is
     * used up.
     */
    private volatile int throttlePenalty = 0;
    private boolean canvasFlash = false;
    private boolean polling = false;
    /**
     * Public and not written in this class. When set, new tiles skip the client-cache counting and
     * every batch pauses 120 ms, unless slowCount is above 5.
     */
    public volatile boolean slowLink = false;

    /**
     * True while updateTiles or updateTilesSlow runs. The loops then do not flush pending frames
     * and poll every 100 ms instead, and flushPendingLocked does nothing.
     */
    private volatile boolean busy = false;
    private boolean cursorEditable = false;
    /**
     * Script appended after all cursor scripts; setCursorEditSuffix sets it.
     */
    private String editSuffix = "";
    /**
     * Timestamp in milliseconds that a tile loop waits behind after each batch, until 20 s past
     * it. -1 means none; setPendingTime(-1) or shutdown ends the wait.
     */
    private volatile long pendingTime = -1;

    /**
     * The last open channel on which getBytes returned data. runRdpLoop holds back the next batch
     * while this channel is not writable and forgets it once it is closed.
     */
    private volatile Channel channel = null;
    private Object channelLock = new Object();
    /**
     * Size that both cursor lists are padded to; setCursorImage grows it by 100 when an index
     * reaches it.
     */
    private volatile int cursorCapacity = 100;
    /**
     * Script for the default cursor, built once by setCursor(-2) and put at the front of every
     * setup script and resetCursor script.
     */
    private String cursorInit = null;
    /**
     * Page script from the last refresh, reused when refreshPage receives an empty url.
     */
    private String pageUrl = "";
    private Object cursorStateLock = new Object();
    /**
     * 0 after getPendingFrames reads the frames, 1 after setPendingFrames replaces them.
     * tryAppendFrames writes only while it is still 0, so a replacement between the read and the
     * write is detected.
     */
    private volatile int cursorState = 0;
    private Object resizeLock = new Object();
    /**
     * Path prefix of the preload entries named in the native init script.
     */
    private static String imageDir = "html5/imgs/";


    static
    {
        // Fails at class initialization if h is renamed, made non-volatile or changed from int,
        // because the updater looks the field up by name.
        pendingCountUpdater = AtomicIntegerFieldUpdater.newUpdater(RdpWebSession.class, "h");
    }

    /**
     * Adds arg to the counter atomically and returns the new value.
     */
    private int addPending(int arg) { return RdpWebSession.pendingCountUpdater.addAndGet(this, arg); }

    private void resetPending() { RdpWebSession.pendingCountUpdater.getAndSet(this, 0); }

    /**
     * Clears resizePending if it is set and, in native mode, also zeroes the unacknowledged-frame
     * counter.
     */
    public final void finishResize() {
        if(resizePending) {
            resizePending = false;
            if(nativeMode)
                resetPending();
        }
    }

    public final boolean isCursorEditable() { return cursorEditable; }

    /**
     * Forgets a stored tile by its hash and returns its id, or null if it was not stored. A later
     * copy of the same tile then goes through the send-count path again.
     */
    public final Object removeCacheId(String cacheItemId) {
        return cacheIds.remove(cacheItemId);
    }

    /**
     * Synchronized on this session. A positive value makes the tile loops wait after their next
     * batch. -1 also wakes a loop already blocked on sendLock.
     */
    public final synchronized void setPendingTime(long l) {
        pendingTime = l;
        if(l == -1 && sendWaiting) {
            synchronized(sendLock) { if(sendWaiting) {
                try { sendLock.notifyAll(); } catch(Exception ex) { }
                sendWaiting = false;
            } }
        }
    }

    /**
     * Two uses in one synchronized method. A positive count is added to the byte tally and 0 is
     * returned; zero or a negative count returns the tally and resets it. E.g. takeBytes(300),
     * then takeBytes(200), then takeBytes(0) returns 500, and a second takeBytes(0) returns 0.
     */
    private synchronized int takeBytes(int count) {
        if(count <= 0) {
            count = bytesAccumulated;
            bytesAccumulated = 0;
            return count;
        }
        else {
            bytesAccumulated += count;
            return 0;
        }
    }

    /**
     * Synchronized on this session, like takeBytes and nextImageId.
     */
    private synchronized void incrementId() { nextId++; }

    /**
     * Sends one data block outside the tile flow, then blocks until the connection accepts writes
     * again. In non-native mode the first length bytes go base64 encoded inside a W.soundPlay
     * call. In native mode they are copied, compressed with settings.compress and wrapped with a
     * W.N_RdpS script. Nothing is written when the connection is inactive or closing, but the wait
     * and the wake-up still run.
     */
    public final void pixelAt(byte[] data, int length, int id)
    {
        // The sending loops wait while this is true, so they do not go on to their next batch
        // until this block has been handed over.
        sending = true;
        if(connection.isActive() && !closing) {
            if(!rdpNativeMode) {
                String encoded = Base64Codec.encodeRange(data, length);
                sendScript("W.soundPlay('" + encoded + "', '" + id + "');", false);
            }
            else {
                // The copy trims the buffer to length, because compress takes a whole array and
                // data may be longer.
                byte[] chunk = new byte[length];
                System.arraycopy(data, 0, chunk, 0, length);
                byte[] compressed = settings.compress(chunk);
                ChannelBuffer buf = connection.wrapBytes(compressed, "W.N_RdpS('" + id + "');");
                connection.write(buf);
            }
        }

        // Waits in 500 ms slices on pollLock; notifyAllWaiters can wake it early, and closing ends
        // the wait.
        while(!connection.canWrite() && !closing)
            synchronized(pollLock) {
                pollWaiting = true;

                try {
                    pollLock.wait(500);
                }
                catch(Exception ex) {
                }

                pollWaiting = false;
            }

        sending = false;
        // Wakes a loop that waits on sendLock for sending to drop. The flag is checked again under
        // the lock, so a waiter that has already left is not notified.
        if(sendWaiting) {
            synchronized(sendLock) {
                if(sendWaiting) {
                    try {
                        sendLock.notifyAll();
                    }
                    catch(Exception ex) {}

                    sendWaiting = false;
                }
            }
        }

    }

    /**
     * Queues one packet with its script on the processor queue and applies flow control. During a
     * resize it instead empties the queue and zeroes the counter, so nothing built at the old size
     * is sent. Otherwise count is added to the unacknowledged counter, and waitForDrain allows 50
     * + count - 1 outstanding: 50 for a single frame, 59 for a batch of 10.
     */
    public final void sendFrame(byte[] packet, String pdu_data, int count)
    {
        if(isResizing()) {
            processor.queue.clear();
            resetPending();
            return;
        }

        if(connection.isActive()) {
            ChannelBuffer buf = connection.wrapBytes(packet, pdu_data);
            processor.submit(buf);
            addPending(count);
            waitForDrain(count - 1);
        }
    }

    /**
     * Same flow as sendFrame, for a buffer that is already built, e.g. by buildBuffer or
     * buildBatchBuffer.
     */
    public final void sendBuffer(ChannelBuffer buf, int count)
    {
        if(isResizing()) {
            processor.queue.clear();
            resetPending();
            return;
        }

        if(connection.isActive()) {
            processor.submit(buf);
            addPending(count);
            waitForDrain(count - 1);
        }
    }

    /**
     * Adds the given value to the unacknowledged counter. While the result is 51 or more the
     * writer stays blocked; otherwise a writer waiting in waitForDrain is woken. A negative result
     * is brought back to zero by adding its negation, e.g. -2 plus 2.
     */
    public final void onAck(int acknowledgedCount) {
        int pending = addPending(acknowledgedCount);
        if((pending >= 51))
            return;
        if(writerWaiting) {
            synchronized(this.writerLock) {
                if(this.writerWaiting) {
                    try {
                        this.writerLock.notifyAll();
                    }
                    catch(Exception ex) {}

                    writerWaiting = false;
                }
            }
        }

        if(pending < 0) {
            addPending(-pending);
        }

    }

    /**
     * Blocks the caller until the unacknowledged counter is at most 50 + overflow. It first wakes
     * an idle sending loop, so queued output keeps moving while the caller waits.
     */
    private void waitForDrain(int overflow)
    {
        if(!closing && imageWaiting) {
            synchronized(imageLock) {
                if(imageWaiting) {
                    try {
                        imageLock.notifyAll();
                    }
                    catch(Exception ex) {}

                    imageWaiting = false;
                }
            }
        }

        // Worked limit: overflow 0 allows 50 outstanding frames. The check repeats after each 100
        // ms wait on writerLock.
        int limit = 50 + overflow;
        int idleCount = 0;
        while(h > limit) {
            synchronized(writerLock) {
                writerWaiting = true;

                try {
                    writerLock.wait(100);
                }
                catch(Exception ex) {}

                writerWaiting = false;
            }
            // Leaves without further checks once the session closes or the connection goes
            // inactive.
            if(closing || !connection.isActive()) return;
            // idleCount is not reset within the call, so it counts every slice that found the
            // processor queue empty. After more than 55 such slices (about 5.5 s), with the
            // connection writable, the counter is zeroed, which ends the wait even when no
            // acknowledgements arrive.
            if(processor.queue.isEmpty()) idleCount++;
            if((idleCount > 55) && connection.canWrite()) {
                addPending(-h);
            }
        }
    }

    /**
     * Sending loop for output that reaches the processor queue as ready-built buffers. Each pass
     * sends buffered commands first, joins everything queued into one buffer and writes it, then
     * waits until the connection takes writes and pixelAt is not sending. With nothing queued it
     * sleeps on imageLock in 100 ms slices until work arrives. It returns when the session closes
     * or when an imageLock wait is interrupted.
     */
    public static void runQueueLoop(RdpProcessor processor, RdpWebSession self) {
        outer:
        for(; ; ) {
            if(self.pendingCommands[0].length() > 0) {
                self.sendScript(self.bufferScript(null), false);
            }
            ChannelBuffer accum = null;
            // Joins the queued buffers with ChannelBuffers.wrappedBuffer, which builds a composite
            // view without copying, so one write carries them all in queue order.
            while(!processor.queue.isEmpty()) {
                ChannelBuffer item;
                // poll can come back empty even after isEmpty reported items, e.g. when another
                // thread took them; the loop then stops if the queue is now empty.
                if((item = processor.queue.poll()) != null) {
                    if(accum == null) {
                        accum = item;
                    }
                    else {
                        accum = ChannelBuffers.wrappedBuffer(accum, item);
                    }
                }
                else if(processor.queue.isEmpty()) { break; }
            }
            // Checked after draining, so buffers taken during a resize are dropped instead of
            // written at the old size.
            if(self.isResizing()) {
                processor.queue.clear();
                self.resetPending();
                accum = null;
            }
            if(accum != null) {
                if(self.connection != null) {
                    self.connection.write(accum);
                }
                // Holds the loop in 100 ms slices on sendLock while the connection is not writable
                // or pixelAt is writing.
                while((!self.connection.canWrite() || self.sending) && !self.closing) {
                    synchronized(self.sendLock) {
                        self.sendWaiting = true;

                        try { self.sendLock.wait(100); }
                        catch(Exception ex) { }

                        self.sendWaiting = false;
                    }
                }
            }
            // On close, empties the queue and zeroes the counter before returning, which ends the
            // loop.
            if(self.closing) {
                try {
                    processor.queue.clear();
                    self.resetPending();
                }
                catch(Exception ex) {
                    return;
                }
                return;
            }
            if(self.connection.isActive()) {
                // Idle, with nothing queued and no buffered commands: it releases any writer
                // blocked in waitForDrain, then waits for work.
                if(processor.queue.isEmpty() && self.pendingCommands[0].length() <= 0) {
                    if(self.writerWaiting) {
                        synchronized(self.writerLock) {
                            if(self.writerWaiting) {
                                try { self.writerLock.notifyAll(); }
                                catch(Exception ex) { }
                                self.writerWaiting = false;
                            }
                        }
                    }
                    // Re-checks the queue and the commands under imageLock before each 100 ms
                    // wait, so work added just before the wait does not sit for a full slice.
                    while(true) {
                        synchronized(self.imageLock) {
                            if(!processor.queue.isEmpty() || self.pendingCommands[0].length() > 0) break;
                            self.imageWaiting = true;
                            try { self.imageLock.wait(100); }
                            catch(Exception ex) { return; }
                            self.imageWaiting = false;
                        }
                        if((!processor.queue.isEmpty() || self.pendingCommands[0].length() > 0)) break;
                        if(self.closing) return;
                    }
                }
                continue;
            }
            // Connection inactive: it polls every 100 ms and goes back to the top once work
            // appears; closing ends the loop.
            do {
                synchronized(self.imageLock) {
                    self.imageWaiting = true;
                    try {
                        self.imageLock.wait(100);
                    }
                    catch(Exception ex) {
                        return;
                    }
                    self.imageWaiting = false;
                }
                if((!processor.queue.isEmpty() || self.pendingCommands[0].length() > 0)) continue outer;
            } while(!self.closing);
            return;
        }
    }

    /**
     * Client command to draw the image stored under 'a' plus the hash at the given rectangle.
     */
    private static String jsetScript(String hash, int offsetX, int offsetY, int width, int height) {
        return "W.Jset("+offsetX+","+offsetY+","+width+","+height+",'a"+hash+"');";
    }

    /**
     * Client command that carries the tile bytes inline as base64.
     */
    private static String csetScript(byte[] data, int offsetX, int offsetY, int width, int height, String tag) {
        String encoded = Base64Codec.encode(data);
        return "W.Cset("+offsetX+","+offsetY+","+width+","+height+",'"+encoded+"','"+tag+"');";
    }

    /**
     * Records the current nextId under the hash before building the command, then advances it, so
     * later copies of the same tile become Jset references. E.g. with nextId 5 the hash maps to 5
     * and nextId becomes 6. The data slot stays empty because the bytes travel separately.
     */
    private String esetScript(String hash, String tag, int offsetX, int offsetY, int width, int height) {
        cacheIds.put(hash, nextId);
        String script = "W.Eset("+offsetX+","+offsetY+","+width+","+height+",'"+tag+"','a"+hash+"','');";
        incrementId();
        return script;
    }

    /**
     * Cset with an empty data slot, used by the binary and native tile loops, whose tile bytes do
     * not travel inside the script.
     */
    private static String csetCursorScript(int offsetX, int offsetY, int width, int height, String tag)
    {
        return "W.Cset("+offsetX+","+offsetY+","+width+","+height+",'','"+tag+"');";
    }

    /**
     * Sends a batch and applies rate control; the result tells the caller whether to use the
     * normal delay table. With resendLimit > 0, the script, the packets, the first resendLimit
     * indexes in hashValues and the per-tile scripts go to enqueueArrays; otherwise only the
     * script is sent.
     */
    private boolean flushBatch(int[] bytesCounter, String allPduData, boolean writeStart, Object[] packets, int[] hashValues, String[] tileKeys, int resendLimit)
    {
        if(connection != null) {
            if(resendLimit > 0)
                connection.enqueueArrays(packets, hashValues, tileKeys, resendLimit, allPduData, false);
            else
                connection.send(allPduData, false);
            long timeNow = System.currentTimeMillis();
            long timeDiff = timeNow - lastCheckTime;
            // Measures the rate once per window. E.g. 200000 bytes in 1000 ms is 200000 per
            // second; the 70000 above the 130000 ceiling gives extra = 70000 / 130000 * 1000,
            // about 538, which the calling loop uses as a 538 ms pause.
            if(timeDiff > speedCheckInterval) {
                lastCheckTime = timeNow;
                int bytes = takeBytes(0);
                double rate = (double)bytes / (double)timeDiff * 1000;
                if(rate > maxSpeed) {
                    double max1 = maxSpeed;
                    rate = rate - max1;
                    double extra = rate / max1 * 1000;
                    // extra above 50 means more than 5% over the ceiling; an overrun between 0 and
                    // 5% changes nothing. Any extra beyond 1000 moves into throttlePenalty, and
                    // the pause is capped at 1000 ms.
                    if(extra > 50) {
                        throttled = true;
                        try {
                            if(extra > 1000) {
                                throttlePenalty = (int)(throttlePenalty + (extra - 1000));
                                extra = 1000;
                            }
                            bytesCounter[0] += (int)extra;
                        }
                        catch(Exception ex) { }
                        // A throttled batch returns false unless slowCount is above 5. The caller
                        // then keeps delay 0 and pauses for the throttle amount alone.
                        if(slowCount > 5) return true; else return false;
                    }
                }
                else if(throttled && throttlePenalty > 0) {
                    throttlePenalty -= 1000;
                    if(throttlePenalty > 5000) throttlePenalty = 5000;
                }
                else
                {
                    throttled = false;
                    throttlePenalty = 0;
                }
            }

        }
        // Also returns true when there is no connection, even though nothing was sent.
        return true;
    }

    /**
     * Returns bytes for a tile name and remembers the requesting channel when something was found.
     * A name starting with two underscores loses one, so '__200_100' becomes '_200_100'; the
     * oldest queued Eset packet for that key is taken first, then the latest bytes in cacheBytes.
     * Any other name is looked up in cacheBytes as it is. Returns null when nothing is stored or
     * after shutdown has dropped the maps.
     */
    public final byte[] getBytes(String name, Channel requestChannel) {
        byte[] result = null;
        if(name.startsWith("__")) {
            String key = name.substring(1);
            ConcurrentHashMap queues;
            if((queues = cacheQueues) != null) {
                try {
                    ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)queues.get(key);
                    if(queue != null && !queue.isEmpty()) {
                        result = ((byte[])queue.poll());
                    }
                }
                catch(NullPointerException ex) {
                    result = null;
                }
            }

            ConcurrentHashMap bytesMap;
            if(result == null && (bytesMap = cacheBytes) != null) {
                result = (byte[])bytesMap.get(key);
            }
        }
        else {
            ConcurrentHashMap bytesMap;
            if((bytesMap = cacheBytes) != null) {
                result = (byte[])bytesMap.get(name);
            }
        }

        // Records only an open channel that received data; runRdpLoop then paces its batches on
        // that channel's writability.
        if(result != null && requestChannel.isOpen()) {
            synchronized(channelLock) {
                channel = requestChannel;
            }
        }

        return result;
    }

    /**
     * Returns the encoded image (cursorFormat false) or the icon bytes (true) that putCursor
     * stored under name, e.g. '_3' for cursor 3. Returns null if nothing is stored or after
     * shutdown.
     */
    public final byte[] getImageBytes(String name, boolean cursorFormat) {
        ConcurrentHashMap map;
        if((map = cursorCache) == null) {
            return null;
        }
        else {
            Object[] entry = null;
            try {
                entry = (Object[])map.get(name);
            }
            catch(NullPointerException ex) { return null; }
            if(entry == null) return null;
            synchronized(entry) {
                if(!cursorFormat) return (byte[])entry[0]; else return (byte[])entry[1];
            }
        }
    }

    /**
     * Advances and returns the counter kept in settings; the lock taken is this session's monitor.
     */
    private synchronized long nextImageId()
    {
        return settings.counter += 1;
    }

    /**
     * Stores both encodings of a cursor under '_' plus the index, e.g. '_-2' for the default
     * cursor. A new array is put into the map while its monitor is held, so a getImageBytes call
     * that finds it waits until both slots are filled.
     */
    private void putCursor(int index, byte[] bytesType1, byte[] bytesType2)
    {
        ConcurrentHashMap map;
        if((map = cursorCache) == null) {
            return;
        }
        else {
            String label = "_" + index;
            Object[] arr2 = null;
            try {
                arr2 = (Object[])map.get(label);
            }
            catch(NullPointerException ex) { arr2 = null; }
            if(arr2 == null) {
                Object[] newArr = new Object[2];
                synchronized(newArr) {
                    map.put(label, newArr);
                    newArr[0] = bytesType1;
                    newArr[1] = bytesType2;
                }
            }
            else {
                synchronized(arr2) {
                    arr2[0] = bytesType1;
                    arr2[1] = bytesType2;
                }
            }
            return;
        }
    }

    /**
     * Variant for the native cache path: the script is always sent alone. For each of the first
     * resendLimit tiles whose packet runRdpLoop wrapped in a byte[][] (those sent with Eset), the
     * bytes are appended to the queue under the tile's key in cacheQueues, where getBytes can take
     * them. Rate control is the same as in flushBatch.
     */
    private boolean flushBatchCached(int[] bytesCounter, String allPduData, boolean writeStart, Object[] packets, int[] hashValues, String[] tileKeys, int resendLimit)
    {
        if(connection != null) {
            if(resendLimit > 0) {
                ConcurrentHashMap queues = cacheQueues;
                for(int i = 0; i < resendLimit; i++) {
                    int packetIdx = hashValues[i];
                    String key = tileKeys[packetIdx];
                    Object packet = packets[packetIdx];
                    ConcurrentLinkedQueue queue;
                    if((packet instanceof byte[][])) {
                        byte[] data = ((byte[][])packet)[0];
                        queue = null;
                        if(queues != null) {
                            try {
                                queue = (ConcurrentLinkedQueue)queues.get(key);
                            }
                            catch(NullPointerException ex) { queue = null; }
                        }
                        // A new queue is stored and filled only while the map exists; after
                        // shutdown the packet is not kept.
                        if(queue == null) {
                            queue = new ConcurrentLinkedQueue();
                            if(queues != null) {
                                queues.put(key, queue);
                                queue.add(data);
                            }
                        }
                        else {
                            queue.add(data);
                        }
                    }
                }

                connection.send(allPduData, false);
            }
            else {
                connection.send(allPduData, false);
            }
            long timeNow = System.currentTimeMillis();
            long timeDiff;
            if((timeDiff = timeNow - lastCheckTime) > speedCheckInterval) {
                lastCheckTime = timeNow;
                int bytes = takeBytes(0);
                double rate = (double)bytes / (double)timeDiff * 1000;
                if(rate > maxSpeed) {
                    double max2 = maxSpeed;
                    rate = rate - max2;
                    double extra = rate / max2 * 1000;
                    if(extra > 50) {
                        throttled = true;
                        try {
                            if(extra > 1000) {
                                throttlePenalty = (int)(throttlePenalty + (extra - 1000));
                                extra = 1000;
                            }
                            bytesCounter[0] += (int)extra;
                        }
                        catch(Exception ex) { }
                        if(slowCount > 5) return true; else return false;
                    }
                }
                else if(throttled && throttlePenalty > 0) {
                    throttlePenalty -= 1000;
                    if(throttlePenalty > 5000) throttlePenalty = 5000;
                }
                else
                {
                    throttled = false;
                    throttlePenalty = 0;
                }
            }

        }
        return true;
    }

    // Sends the script alone, without attached binary tiles
    private boolean flushSimple(int[] bytesCounter, String allPduData, boolean writeStart)
    {
        // Sends the script, then runs the same rate control as flushBatch.
        if(connection != null) {
            connection.send(allPduData, false);
            long timeNow = System.currentTimeMillis();
            long timeDiff = timeNow - lastCheckTime;
            if(timeDiff > speedCheckInterval) {
                lastCheckTime = timeNow;
                int bytes = takeBytes(0);
                double rate = (double)bytes / (double)timeDiff * 1000;
                if(rate > maxSpeed) {
                    double max1 = maxSpeed;
                    rate = rate - max1;
                    double extra = rate / max1 * 1000;
                    if(extra > 50) {
                        throttled = true;
                        try {
                            if(extra > 1000) {
                                throttlePenalty = (int)(throttlePenalty + (extra - 1000));
                                extra = 1000;
                            }
                            bytesCounter[0] += (int)extra;
                        }
                        catch(Exception ex) { }
                        if(slowCount > 5) return true; else return false;
                    }
                }
                else if(throttled && throttlePenalty > 0) {
                    throttlePenalty -= 1000;
                    if(throttlePenalty > 5000) throttlePenalty = 5000;
                }
                else
                {
                    throttled = false;
                    throttlePenalty = 0;
                }
            }
        }
        return true;
    }

    /**
     * Sends the script at once, bypassing pendingCommands; does nothing without a connection.
     */
    public final void sendScript(String pduScript, boolean sendFlag)
    {
        if(connection != null)
            connection.send(pduScript, false);
    }

    /**
     * Returns no AWT cursor for any type; cursors reach the client as scripts from setCursor and
     * setCursorImage.
     */
    @Override
    protected final Cursor cursorForType(int type) {
        return null;
    }

    /**
     * Encodes a cursor image for the client and buffers the commands that define and select it.
     * For index >= 0 the image is redrawn into a width by height ARGB buffer and encoded one of
     * three ways. The resulting Kset/Oset script is kept in cursorScripts, so setup scripts can
     * replay all cursors. Index -1 queues W.Xset(-1) only when settings.busy is set; other
     * negative indexes send just the edit flag.
     */
    public final void setCursorImage(boolean editable, Image image, int index, int width, int height, int state, int hotX, int hotY)  {
        String cursorData = "";
        if(index >= 0) {
            BufferedImage cursorImage;
            Graphics2D graphics;
            (graphics = (cursorImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB))
                    .createGraphics()).drawImage(image, 0, 0, null);
            graphics.dispose();
            // Non-editable cursors get their fourth-to-last pixel overwritten with a fixed value
            // before encoding, which marks them apart from the editable form of the same image.
            if(!editable) {
                int[] pixels = cursorImage.getRGB(0, 0, width, height, null, 0, width);
                pixels[pixels.length - 4] = 0x01010101;
                cursorImage.setRGB(0, 0, width, height, pixels, 0, width);
            }

            boolean changed = true;
            // The session-wide edit flag follows the state argument: 1 means editable and any
            // other value means not editable.
            this.cursorEditable = (state == 1);
            try {
                synchronized(cursorScripts) {
                    // Grows both lists by one step of 100 and pads them, so indexes up to the new
                    // capacity minus one can be set.
                    if((index >= cursorCapacity)) {
                        cursorCapacity += 100;
                        cursorEditFlags.ensureCapacity(cursorCapacity);
                        cursorScripts.ensureCapacity(cursorCapacity);
                        while(cursorEditFlags.size() != cursorCapacity) cursorEditFlags.add(new Boolean(false));
                        while(cursorScripts.size() != cursorCapacity) cursorScripts.add(new String(""));
                    }
                }

                Object storedFlag;
                // changed stays true unless the stored flag already matches state (true for 1,
                // false for 0). It only decides whether the flag is written back.
                if((storedFlag = cursorEditFlags.get(index)) != null) {
                    if(state == ((((Boolean)storedFlag).booleanValue()) ? 1 : 0)) changed = false;
                }
            }
            catch(Exception ex) {
                System.out.println("Error in cursor editable info: " + ex.getMessage());
            }
            if(changed) {
                try {
                    cursorEditFlags.set(index, new Boolean(this.cursorEditable));
                }
                catch(Exception ex) {
                    System.out.println("Error2 in cursor editable info: " + ex.getMessage());
                }
            }

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                boolean encoded = false;
                // Resized sessions try ImageStreamEncoder first; if that fails, the PNG or icon
                // path below runs instead.
                if(settings.resized) {
                    try {
                        ImageStreamEncoder.encode(cursorImage, stream);
                        encoded = true;
                    }
                    catch(Exception ex) {
                    }
                }
                // An id is drawn on every call, even when the inline paths below do not use it.
                long imageId = nextImageId();
                if(!encoded) {
                    // Inline paths: a base64 PNG unless useMppc is set. With useMppc it is the
                    // CursorEncoder output with hotX, hotY and fixed values written at fixed
                    // offsets, base64 encoded after an 'X=' prefix.
                    if(!this.settings.useMppc) {
                        ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
                        ImageOutputStream imageStream = ImageIO.createImageOutputStream(stream);
                        writer.setOutput(imageStream);
                        writer.write(null, new IIOImage(cursorImage, null, null), null);
                        imageStream.flush();
                        stream.flush();
                        imageStream.close();
                        writer.dispose();
                        byte[] png = stream.toByteArray();
                        cursorData = Base64Codec.encode(png);
                    }
                    else {
                        try {
                            CursorEncoder.encode(cursorImage, stream);
                            byte[] icon = stream.toByteArray();
                            icon[0+2] = 2;
                            icon[8+2] = (byte)hotX;
                            icon[10+2] = (byte)hotY;
                            icon[40+2] = -128;
                            icon[41+2] = 16;
                            cursorData = "X=" + Base64Codec.encode(icon);
                        }
                        catch(Exception ex) {
                            System.out.println("Error icon cursor converting");
                        }
                    }
                }
                else {
                    // Stored path: the image and icon bytes go to cursorCache, and the script only
                    // names them as 'C' plus the id.
                    stream.flush();
                    byte[] imageBytes = stream.toByteArray();
                    cursorData = "C"+imageId;
                    byte[] cursorType = null;
                    try {
                        ByteArrayOutputStream iconStream = new ByteArrayOutputStream();
                        CursorEncoder.encode(cursorImage, iconStream);
                        cursorType = iconStream.toByteArray();
                        cursorType[0+2] = 2;
                        cursorType[8+2] = (byte)hotX;
                        cursorType[10+2] = (byte)hotY;
                        cursorType[40+2] = -128;
                        cursorType[41+2] = 16;
                    }
                    catch(Exception ex) {
                        System.out.println("Error icon cursor converting");
                    }
                    putCursor(index, imageBytes, cursorType);
                }
                // E.g. index 3, state 1 and hotspot 4,4 give W.Kset(3,'<data>', '4',
                // '4');W.Oset(3,1); which is stored as that cursor's entry.
                cursorData = "W.Kset("+index+",'"+cursorData+"', '"+hotX+"', '"+hotY+"');" +
                        "W.Oset("+index+","+state+");";
                try {
                    cursorScripts.set(index, new String(cursorData));
                }
                catch(Exception ex) {
                    System.out.println("Error3 in cursor editable info: " + ex.getMessage());
                }
                // Rebuilds the combined script from all entries, so a later setup or resetCursor
                // replays every cursor defined so far.
                synchronized(cursorLock) {
                    cursorScript = "";
                    for(Object scriptPart : cursorScripts) {
                        String cursorScriptPart;
                        if((cursorScriptPart = (String)scriptPart) != null)
                            cursorScript += cursorScriptPart;
                    }
                    cursorScript += editSuffix;
                }
            }
            catch(Exception ex) {
                System.out.println("Cursor image error: " + ex.getMessage());
            }

            currentCursor = index;
        }
        else if(index == -1) {
            currentCursor = -1;
            if(settings.busy)
                cursorData = "W.Xset(-1);";
        }

        // Buffers the edit flag together with the cursor definition. For index -1 without
        // settings.busy, and for other negative indexes, only the flag goes out.
        int editFlag = (cursorEditable) ? 1 : 0;
        String label = "W.Cid("+editFlag+");";
        bufferScript(label + cursorData);
    }

    /**
     * Selects a cursor on the client. The first call with -2 also builds the default cursor from
     * NSIOServer.defaultCursorImage with hotspot 10,10, stores its script in cursorInit and
     * buffers it. Later calls reuse cursorInit through the setup scripts.
     */
    public final void setCursor(int type) {
        if(type == -2) {
            if(cursorInit == null && NSIOServer.defaultCursorImage != null) {
                try {
                    BufferedImage cursorImage = NSIOServer.defaultCursorImage;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    String cursorData = "";
                    boolean encoded = false;
                    if(settings.resized) {
                        try {
                            ImageStreamEncoder.encode(cursorImage, stream);
                            encoded = true;
                        }
                        catch(Exception ex) {
                        }
                    }
                    long currentImageId = nextImageId();
                    if(!encoded) {
                        if(!settings.useMppc) {
                            ImageWriter imgWriter = ImageIO.getImageWritersByMIMEType("image/png").next();
                            ImageOutputStream imageStream = ImageIO.createImageOutputStream(stream);
                            imgWriter.setOutput(imageStream);
                            imgWriter.write(null, new IIOImage(cursorImage, null, null), null);
                            imageStream.flush();
                            stream.flush();
                            imageStream.close();
                            imgWriter.dispose();
                            byte[] content = stream.toByteArray();
                            cursorData = Base64Codec.encode(content);
                        }
                        else {
                            try {
                                CursorEncoder.encode(cursorImage, stream);
                                byte[] icon = stream.toByteArray();
                                icon[0+2] = 2;
                                icon[8+2] = (byte)10;
                                icon[10+2] = (byte)10;
                                icon[40+2] = -128;
                                icon[41+2] = 16;
                                cursorData = "X=" + Base64Codec.encode(icon);
                            }
                            catch(Exception ex) {
                                System.out.println("Error icon cursor converting");
                            }
                        }
                    }
                    else {
                        stream.flush();
                        byte[] imageBytes = stream.toByteArray();
                        cursorData = "C" + currentImageId;
                        byte[] cursorBytes = null;
                        try {
                            ByteArrayOutputStream iconStream = new ByteArrayOutputStream();
                            CursorEncoder.encode(cursorImage, iconStream);
                            cursorBytes = iconStream.toByteArray();
                            cursorBytes[0+2] = 2;
                            cursorBytes[8+2] = (byte)10;
                            cursorBytes[10+2] = (byte)10;
                            cursorBytes[40+2] = -128;
                            cursorBytes[41+2] = 16;
                        }
                        catch(Exception ex) {
                            System.out.println("Error icon cursor converting");
                        }
                        putCursor(-2, imageBytes, cursorBytes);
                    }
                    String initScript = "W.Kset(-2, '"+ cursorData + "', 10, 10);" +
                            "W.Oset(-2, 0);";
                    cursorInit = initScript;
                    bufferScript(initScript);
                }
                catch(Exception ex) {
                    System.out.println("Error: " + ex.getMessage());
                }
            }
        }

        // For a cursor number, the edit flag comes from cursorEditFlags and falls back to false
        // when the index is out of range or unset. -2 is never editable, and other negative
        // numbers keep the current flag.
        currentCursor = type;
        if(type >= 0) {
            try {
                cursorEditable = ((Boolean)cursorEditFlags.get(type)).booleanValue();
            }
            catch(Exception ex) { cursorEditable = false; }
        }
        else if(type == -2) {
            cursorEditable = false;
        }
        int editFlag = (cursorEditable) ? 1 : 0;
        String label = "W.Cid("+editFlag+");";
        bufferScript(label + "W.Xset(" + type + ");");
    }

    /**
     * Two uses. A non-null script is appended to the buffered commands and an empty string is
     * returned; null takes and clears the buffer and returns its contents. E.g. after appending
     * 'a;' and 'b;', bufferScript(null) returns 'a;b;'. After an append, a writable connection
     * triggers flushPendingLocked, so an idle loop wakes and sends the commands.
     */
    public final String bufferScript(String script)
    {
        if(script != null) {
            synchronized(pendingCommands) {
                pendingCommands[0] += script;
            }
            if(connection.canWrite())
                flushPendingLocked();
            return "";
        }
        else {
            synchronized(pendingCommands) {
                script = pendingCommands[0];
                pendingCommands[0] = "";
            }
            return script;
        }
    }

    /**
     * Tile loop for binary mode: tile bytes go out beside the script through flushBatch rather
     * than inside it. Each pass clears the client cache if asked, sends buffered commands and
     * takes the dirty tile list from the processor. It then encodes every listed tile, decides per
     * tile how to send it, flushes the batch and paces itself before waiting for more work.
     */
    public static void runBinaryLoop(RdpProcessor processor, RdpWebSession self) {
        int[] bytesCounter = new int[2];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int encoderIndex = self.encoderIndex;
        while(true) {
            bytesCounter[0] = 0;

            if (self.clearCachePending) {
                self.clearCachePending = false;
                self.clearCache();
            }

            if (self.pendingCommands[0].length() > 0) {
                self.sendScript(self.bufferScript(null), false);
            }

            // The list comes back as ':n,' tokens; an empty string means there is nothing to
            // encode this pass.
            String rdpData = processor.processFrames("", false);
            int qlen = rdpData.length();
            // No dirty tiles: it flushes pending frames if it can, otherwise waits on imageLock,
            // in 100 ms slices while the channel cannot take data or a tile update is running.
            // updateTiles, bufferScript or the notify helpers can wake it earlier.
            if(qlen == 0) {
                if(!self.closing) {
                    if(!self.busy && self.connection.canWrite()) {
                        if(self.pendingFrames.length() > 0) {
                            self.flushPending();
                        }
                        else {
                            synchronized(self.imageLock) {
                                self.imageWaiting = true;
                                try{ if(self.pendingFrames.length() == 0) self.imageLock.wait(); }
                                catch(Exception ex) { return; }
                                self.imageWaiting = false;
                            }
                            if(self.closing) return;
                        }
                    }
                    else
                    {
                        synchronized(self.imageLock) {
                            self.imageWaiting = true;
                            try{ self.imageLock.wait(100); }
                            catch(Exception ex) { return; }
                            self.imageWaiting = false;
                        }
                        if(self.closing) return;
                    }
                    continue;
                }
                return;
            }

            String[] parts = null;
            try {
                // Drops the final comma, strips the colons and splits, so ':3,:7,' becomes ['3',
                // '7'].
                parts = rdpData.substring(0, qlen - 1).replaceAll(":", "").split(",");
            }
            catch(Exception ex) { }
            String tag = "";
            int delay = -1;
            int count = parts.length;
            String script = "";
            int sendCount = 0;
            String[] encodedKeys = new String[count];
            int[] offsets = new int[count];
            Object[] packets = new Object[count];
            String[] tileScripts = new String[count];
            int[] sendIndexes = new int[count];
            bytesCounter[1] = 0;
            try {
                for(int i = 0; i < count; i++) {
                    int tileIdx;
                    try {
                        // Anything that does not parse counts as 0, the whole screen.
                        tileIdx = Integer.parseInt(parts[i]);
                    }
                    catch(Exception ex) {
                        tileIdx = 0;
                    }
                    String encodedKey;
                    byte[] packet;
                    if(tileIdx > 0) {
                        // Converts a tile number to its tileBounds offset, e.g. tile 3 to 12,
                        // whose x, y, width and height sit at offsets 12 to 15. offsets[] keeps
                        // this value.
                        tileIdx <<= 2;
                        // Crops the tile from renderBuffer and encodes it into baos with this
                        // loop's worker; the returned string becomes the first part of the tile's
                        // hash. baos is reset after each tile so the packets do not run together.
                        encodedKey = WebSocketServerHandler.workers[encoderIndex].encode(self.renderBuffer.cropBuffer(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3]), baos);
                        baos.flush();
                        packet = baos.toByteArray();
                        baos.reset();
                    }
                    else {
                        encodedKey = "";
                        // Whole-screen entry: crops from 0,0 at full screen size and has no key.
                        WebSocketServerHandler.workers[encoderIndex].encode(self.renderBuffer.cropBuffer(0, 0, self.tileBounds[2], self.tileBounds[3]), baos);
                        baos.flush();
                        packet = baos.toByteArray();
                        baos.reset();
                    }
                    encodedKeys[i] = encodedKey;
                    offsets[i] = tileIdx;
                    packets[i] = packet;
                }
                // Position of the last tile in this batch whose bytes are sent; a following Jset
                // is attached after that tile's command.
                int lastFrame = -1;
                for(int i = 0; i < count; i++) {
                    int tileIdx = offsets[i];
                    if(tileIdx > 0) {
                        // Converts the offset back to a tile number for the hash array, e.g. 12 /
                        // 4 = 3.
                        int hashIdx = tileIdx / 4;
                        byte[] packet = (byte[])packets[i];
                        // Samples four packet bytes at step, 2*step, 3*step and 3.5*step, where
                        // step = length / 4 - 2. E.g. a 400-byte packet gives step 98 and bytes
                        // 98, 196, 294 and 343. Together with the encoder's key, this string
                        // serves as the tile's identity for change detection and caching.
                        int step = (packet.length / 4) - 2;
                        String hash = encodedKeys[i] + (long)packet[step] + (long)packet[step << 1] + (long)packet[step * 3] + (long)packet[(step * 3) + (step / 2)];
                        // Tiles whose hash equals the last one sent are skipped entirely.
                        if(!self.tileHashes[hashIdx].equals(hash)) {
                            int cachedId;
                            try {
                                cachedId = self.cacheIds.get(hash).intValue();
                            }
                            catch(NullPointerException ex) { cachedId = -1; }

                            // Already in the client cache: only a Jset reference is sent, after
                            // the last sent tile's command, or added to the batch script if no
                            // tile was sent yet.
                            if(cachedId > 0) {
                                String jset = jsetScript(hash, self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3]);
                                if(lastFrame >= 0) {
                                    tileScripts[lastFrame] = tileScripts[lastFrame] + jset;
                                }
                                else {
                                    script = script + jset;
                                }
                                // Only the reference's characters count toward the rate, since no
                                // tile bytes go out.
                                self.takeBytes(jset.length());
                            }
                            else {
                                // Send-count rule: the first sighting of a hash stores 1 and each
                                // later plain send adds 1, so sends one to seven go as Cset with
                                // bytes. On the eighth, with the count at 7, an Eset stores the
                                // tile under a new id and the count is dropped; from then on Jset
                                // references are used.
                                if(!self.slowLink && !self.throttled) {
                                    Object seen;
                                    if((seen = self.cacheCounts.get(hash)) != null) {
                                        int seenCount;
                                        if((seenCount = ((Integer)seen).intValue()) == 7) {
                                            sendIndexes[sendCount] = i;
                                            sendCount++;
                                            String eset = self.esetScript(hash, tag, self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3]);
                                            tileScripts[i] = eset;
                                            // Counts both the packet bytes and the command toward
                                            // the rate.
                                            self.takeBytes(packet.length + eset.length());
                                            self.cacheCounts.remove(hash);
                                        }
                                        else {
                                            seenCount++;
                                            sendIndexes[sendCount] = i;
                                            sendCount++;
                                            String cset = csetCursorScript(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                            self.cacheCounts.put(hash, seenCount);
                                            tileScripts[i] = cset;
                                            self.takeBytes(packet.length + cset.length());
                                        }
                                    }
                                    else {
                                        sendIndexes[sendCount] = i;
                                        sendCount++;
                                        String cset = csetCursorScript(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                        self.cacheCounts.put(hash, 1);
                                        tileScripts[i] = cset;
                                        self.takeBytes(packet.length + cset.length());
                                    }
                                }
                                else {
                                    // Slow link or throttled: a plain send without counting.
                                    sendIndexes[sendCount] = i;
                                    sendCount++;
                                    String cset = csetCursorScript(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                    tileScripts[i] = cset;
                                    self.takeBytes(packet.length + cset.length());
                                }
                                lastFrame = i;
                            }

                            // Remembered even when only a Jset went out, so an unchanged tile is
                            // skipped next time.
                            self.tileHashes[hashIdx] = hash;
                        }
                    }
                    else {
                        // A whole-screen frame is always sent, and every tile hash is cleared so
                        // that the next encode of any tile counts as changed.
                        byte[] packet = (byte[])packets[i];
                        sendIndexes[sendCount] = i;
                        sendCount++;
                        String cset = csetCursorScript(0, 0, self.tileBounds[2], self.tileBounds[3], tag);
                        tileScripts[i] = cset;
                        self.takeBytes(packet.length + cset.length());
                        lastFrame = i;
                        for(int j = 0; j < self.tileHashes.length; j++) {
                            self.tileHashes[j] = "";
                        }
                    }
                }
                delay = 0;
                // bytesCounter[1] is the script length plus one if any tile bytes are sent.
                // Nonzero means this pass had output, so the pacing below runs.
                bytesCounter[1] = script.length();
                if(lastFrame >= 0) bytesCounter[1]++;
                if(bytesCounter[1] > 0) {
                    if(self.pendingCommands[0].length() > 0) {
                        // Buffered commands go in front of the tiles in the same send.
                        script = self.bufferScript(null) + script;
                    }
                    // Normal pause after a batch: 450 ms when slowCount is above 5, 120 ms on a
                    // slow link, 70 ms while fewer than 50 characters of dirty tiles wait, and 40
                    // ms with a longer backlog. A throttle pause from the flush replaces it when
                    // larger.
                    if(self.flushBatch(bytesCounter, script, false, packets, sendIndexes, tileScripts, sendCount)) {
                        if(self.slowCount > 5) {
                            delay = 450;
                        }
                        else if(self.slowLink) {
                            delay = 120;
                        }
                        else if(self.pendingFrames.length() < 50) {
                            delay = 70;
                        }
                        else {
                            delay = 40;
                        }
                    }
                    if(bytesCounter[0] > delay) delay = bytesCounter[0];
                    script = "";
                }
                else {
                    if(self.pendingCommands[0].length() > 0) {
                        self.sendScript(self.bufferScript(null), false);
                    }
                }
            }
            catch(Throwable ex) { }
            // Pacing after output: first the pendingTime wait, then until the connection takes
            // writes and pixelAt is idle, then the rest of the delay. E.g. delay 70 with 25 ms
            // already spent waits 45 ms more; 10 ms or less left is not waited.
            if(bytesCounter[1] > 0) {
                long initTime = System.currentTimeMillis();
                if(self.pendingTime > 0) {
                    // Waits in 5 s slices on sendLock until pendingTime is cleared or 20 s have
                    // passed since it, then clears it.
                    for(long deltaTime = initTime - self.pendingTime; !self.closing && deltaTime < 20000; deltaTime = System.currentTimeMillis() - self.pendingTime) {
                        synchronized(self.sendLock) {
                            self.sendWaiting = true;
                            try { self.sendLock.wait(5000); }
                            catch(Exception ex) { }
                            self.sendWaiting = false;
                        }
                        if(self.pendingTime < 1) break;
                    }
                    self.pendingTime = -1;
                }

                while((!self.connection.canWrite() || self.sending) && !self.closing) {
                    synchronized(self.sendLock) {
                        self.sendWaiting = true;
                        try { self.sendLock.wait(100); }
                        catch(Exception ex) { }
                        self.sendWaiting = false;
                    }
                }
                int delta2;
                if((delta2 = (delay - ((int)(System.currentTimeMillis() - initTime)))) > 10) {
                    // A timed wait on the script string's monitor, used only as a pause of delta2
                    // milliseconds.
                    synchronized(script) {
                        try {
                            script.wait(delta2);
                        }
                        catch(Exception ex) { }
                    }
                }
            }
            if(self.closing) return;
            // End of pass: it flushes pending frames if there are any, or waits on imageLock
            // without a timeout until something notifies it, e.g. waitForDrain or resetCursor.
            // While a tile update runs or the connection is inactive, it polls every 100 ms.
            if(!self.busy && self.connection.isActive()) {
                if(self.pendingFrames.length() > 0) {
                    self.flushPending();
                }
                else {
                    synchronized(self.imageLock) {
                        self.imageWaiting = true;
                        try{ if(self.pendingFrames.length() == 0) self.imageLock.wait(); }
                        catch(Exception ex) { return; }
                        self.imageWaiting = false;
                    }
                    if(self.closing) return;
                }
            }
            else {
                synchronized(self.imageLock) {
                    self.imageWaiting = true;
                    try{ self.imageLock.wait(100); }
                    catch(Exception ex) { return; }
                    self.imageWaiting = false;
                }
                if(self.closing) return;
            }
        }
    }

    /**
     * Tile loop for script-only mode. It follows the same steps as runBinaryLoop, but every tile's
     * bytes travel base64 encoded inside the script, and the batch goes out through flushSimple.
     */
    public static void runPlainLoop(RdpProcessor processor, RdpWebSession self) {
        int[] bytesCounter = new int[2];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int encoderIndex = self.encoderIndex;
        while(true) {
            bytesCounter[0] = 0;

            if (self.clearCachePending) {
                self.clearCachePending = false;
                self.clearCache();
            }

            if (self.pendingCommands[0].length() > 0) {
                self.sendScript(self.bufferScript(null), false);
            }

            String rdpData = processor.processFrames("", false);
            int qlen = rdpData.length();
            if(qlen == 0) {
                if(!self.closing) {
                    if(!self.busy && self.connection.canWrite()) {
                        if(self.pendingFrames.length() > 0) {
                            self.flushPending();
                        }
                        else {
                            synchronized(self.imageLock) {
                                self.imageWaiting = true;
                                try{ if(self.pendingFrames.length() == 0) self.imageLock.wait(); }
                                catch(Exception ex) { return; }
                                self.imageWaiting = false;
                            }
                            if(self.closing) return;
                        }
                    }
                    else
                    {
                        synchronized(self.imageLock) {
                            self.imageWaiting = true;
                            try{ self.imageLock.wait(100); }
                            catch(Exception ex) { return; }
                            self.imageWaiting = false;
                        }
                        if(self.closing) return;
                    }
                    continue;
                }
                return;
            }

            String[] parts = null;
            try {
                parts = rdpData.substring(0, qlen - 1).replaceAll(":", "").split(",");
            }
            catch(Exception ex) { }
            String tag = "";
            int delay = -1;
            int count = parts.length;
            String script = "";
            String[] encodedKeys = new String[count];
            int[] offsets = new int[count];
            Object[] packets = new Object[count];
            bytesCounter[1] = 0;
            try {
                for(int i = 0; i < count; i++) {
                    int tileIdx;
                    try {
                        tileIdx = Integer.parseInt(parts[i]);
                    }
                    catch(Exception ex) {
                        tileIdx = 0;
                    }
                    String encodedKey;
                    byte[] packet;
                    if(tileIdx > 0) {
                        tileIdx <<= 2;
                        encodedKey = WebSocketServerHandler.workers[encoderIndex].encode(self.renderBuffer.cropBuffer(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3]), baos);
                        baos.flush();
                        packet = baos.toByteArray();
                        baos.reset();
                    }
                    else {
                        encodedKey = "";
                        WebSocketServerHandler.workers[encoderIndex].encode(self.renderBuffer.cropBuffer(0, 0, self.tileBounds[2], self.tileBounds[3]), baos);
                        baos.flush();
                        packet = baos.toByteArray();
                        baos.reset();
                    }
                    encodedKeys[i] = encodedKey;
                    offsets[i] = tileIdx;
                    packets[i] = packet;
                }
                for(int i = 0; i < count; i++) {
                    int tileIdx = offsets[i];
                    if(tileIdx > 0) {
                        int hashIdx = tileIdx / 4;
                        byte[] packet = (byte[])packets[i];
                        int step = (packet.length / 4) - 2;
                        String hash = encodedKeys[i] + (long)packet[step] + (long)packet[step << 1] + (long)packet[step * 3] + (long)packet[(step * 3) + (step / 2)];
                        if(!self.tileHashes[hashIdx].equals(hash)) {
                            int cachedId;
                            try {
                                cachedId = self.cacheIds.get(hash).intValue();
                            }
                            catch(NullPointerException ex) { cachedId = -1; }

                            if(cachedId > 0) {
                                String jset = jsetScript(hash, self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3]);
                                // No tile bytes travel separately here, so a reference is simply
                                // appended to the batch script.
                                script = script + jset;
                                self.takeBytes(jset.length());
                            }
                            else if(!self.slowLink && !self.throttled) {
                                Object seen;
                                if((seen = self.cacheCounts.get(hash)) != null) {
                                    int seenCount;
                                    if((seenCount = ((Integer)seen).intValue()) == 7) {
                                        int offsetX = self.tileBounds[tileIdx];
                                        int offsetY = self.tileBounds[tileIdx + 1];
                                        int tileWidth = self.tileBounds[tileIdx + 2];
                                        int tileHeight = self.tileBounds[tileIdx + 3];
                                        // Inline form of esetScript: records the id, puts the
                                        // base64 data into the command and advances nextId.
                                        self.cacheIds.put(hash, self.nextId);
                                        String encoded = Base64Codec.encode(packet);
                                        String eset = "W.Eset(" + offsetX + "," + offsetY + "," + tileWidth + "," + tileHeight + ",'" + tag + "','a" + hash
                                                + "','" + encoded + "');";
                                        self.incrementId();
                                        script = script + eset;
                                        self.takeBytes(eset.length());
                                        self.cacheCounts.remove(hash);
                                    }
                                    else {
                                        seenCount++;
                                        String cset = csetScript(packet, self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                        self.cacheCounts.put(hash, seenCount);
                                        script = script + cset;
                                        self.takeBytes(cset.length());
                                    }
                                }
                                else {
                                    String cset = csetScript(packet, self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                    self.cacheCounts.put(hash, 1);
                                    script = script + cset;
                                    self.takeBytes(cset.length());
                                }
                            }
                            else {
                                String cset = csetScript(packet, self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                script = script + cset;
                                self.takeBytes(cset.length());
                            }

                            self.tileHashes[hashIdx] = hash;
                        }
                    }
                    else {
                        // Whole-screen frame carried inline; every tile hash is cleared
                        // afterwards.
                        byte[] bufToWrite = (byte[])packets[i];
                        String cset = csetScript(bufToWrite, 0, 0, self.tileBounds[2], self.tileBounds[3], tag);
                        script = script + cset;
                        self.takeBytes(cset.length());

                        for(int j = 0; j < self.tileHashes.length; j++) {
                            self.tileHashes[j] = "";
                        }
                    }
                }
                delay = 0;
                // Unlike runBinaryLoop there is no extra count for separate bytes, since
                // everything is in the script.
                bytesCounter[1] = script.length();
                if(bytesCounter[1] > 0) {
                    if(self.pendingCommands[0].length() > 0) {
                        script = self.bufferScript(null) + script;
                    }
                    if(self.flushSimple(bytesCounter, script, false)) {
                        if(self.slowCount > 5) {
                            delay = 450;
                        }
                        else if(self.slowLink) {
                            delay = 120;
                        }
                        else if(self.pendingFrames.length() < 50) {
                            delay = 70;
                        }
                        else {
                            delay = 40;
                        }
                    }
                    if(bytesCounter[0] > delay) delay = bytesCounter[0];
                    script = "";
                }
                else {
                    if(self.pendingCommands[0].length() > 0) {
                        self.sendScript(self.bufferScript(null), false);
                    }
                }
            }
            catch(Throwable ex) { }
            if(bytesCounter[1] > 0) {
                long initTime = System.currentTimeMillis();
                if(self.pendingTime > 0) {
                    for(long deltaTime = initTime - self.pendingTime; !self.closing && deltaTime < 20000; deltaTime = System.currentTimeMillis() - self.pendingTime) {
                        synchronized(self.sendLock) {
                            self.sendWaiting = true;
                            try { self.sendLock.wait(5000); }
                            catch(Exception ex) { }
                            self.sendWaiting = false;
                        }
                        if(self.pendingTime < 1) break;
                    }
                    self.pendingTime = -1;
                }

                while((!self.connection.canWrite() || self.sending) && !self.closing) {
                    synchronized(self.sendLock) {
                        self.sendWaiting = true;
                        try { self.sendLock.wait(100); }
                        catch(Exception ex) { }
                        self.sendWaiting = false;
                    }
                }
                int delta2;
                if((delta2 = (delay - ((int)(System.currentTimeMillis() - initTime)))) > 10) {
                    synchronized(script) {
                        try {
                            script.wait(delta2);
                        }
                        catch(Exception ex) { }
                    }
                }
            }
            if(self.closing) return;
            if(!self.busy && self.connection.isActive()) {
                if(self.pendingFrames.length() > 0) {
                    self.flushPending();
                }
                else {
                    synchronized(self.imageLock) {
                        self.imageWaiting = true;
                        try{ if(self.pendingFrames.length() == 0) self.imageLock.wait(); }
                        catch(Exception ex) { return; }
                        self.imageWaiting = false;
                    }
                    if(self.closing) return;
                }
            }
            else {
                synchronized(self.imageLock) {
                    self.imageWaiting = true;
                    try{ self.imageLock.wait(100); }
                    catch(Exception ex) { return; }
                    self.imageWaiting = false;
                }
                if(self.closing) return;
            }
        }
    }

    /**
     * Tile loop for the native cache path, like runBinaryLoop with three differences. Each changed
     * tile's latest bytes are kept in cacheBytes under '_x_y' (the full screen under '_1_1'), and
     * the script names tiles with empty Cset and Eset commands. Tiles sent with Eset have their
     * packet wrapped in a byte[][] so that flushBatchCached queues it in cacheQueues. It also
     * waits for the channel that getBytes last served to become writable.
     */
    public static void runRdpLoop(RdpProcessor processor, RdpWebSession self) {
        int[] bytesCounter = new int[2];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int encoderIndex = self.encoderIndex;
        while(true) {
            bytesCounter[0] = 0;

            if (self.clearCachePending) {
                self.clearCachePending = false;
                self.clearCache();
            }

            if (self.pendingCommands[0].length() > 0) {
                self.sendScript(self.bufferScript(null), false);
            }

            String rdpData = processor.processFrames("", false);
            int qlen = rdpData.length();
            if(qlen == 0) {
                if(!self.closing) {
                    if(!self.busy && self.connection.canWrite()) {
                        if(self.pendingFrames.length() > 0) {
                            self.flushPending();
                        }
                        else {
                            synchronized(self.imageLock) {
                                self.imageWaiting = true;
                                try{ if(self.pendingFrames.length() == 0) self.imageLock.wait(); }
                                catch(Exception ex) { return; }
                                self.imageWaiting = false;
                            }
                            if(self.closing) return;
                        }
                    }
                    else
                    {
                        synchronized(self.imageLock) {
                            self.imageWaiting = true;
                            try{ self.imageLock.wait(100); }
                            catch(Exception ex) { return; }
                            self.imageWaiting = false;
                        }
                        if(self.closing) return;
                    }
                    continue;
                }
                return;
            }

            String[] parts = null;
            try {
                parts = rdpData.substring(0, qlen - 1).replaceAll(":", "").split(",");
            }
            catch(Exception ex) { }
            String tag = "";
            int delay = -1;
            int count = parts.length;
            String script = "";
            int cachedCount = 0;
            String[] encodedKeys = new String[count];
            int[] offsets = new int[count];
            Object[] packets = new Object[count];
            String[] cachedCmds = new String[count];
            int[] cachedIdx = new int[count];
            bytesCounter[1] = 0;
            try {
                for(int i = 0; i < count; i++) {
                    int tileIdx;
                    try {
                        tileIdx = Integer.parseInt(parts[i]);
                    }
                    catch(Exception ex) {
                        tileIdx = 0;
                    }
                    String encodedKey;
                    byte[] packet;
                    if(tileIdx > 0) {
                        tileIdx <<= 2;
                        encodedKey = WebSocketServerHandler.workers[encoderIndex].encode(self.renderBuffer.cropBuffer(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3]), baos);
                        baos.flush();
                        packet = baos.toByteArray();
                        baos.reset();
                    }
                    else {
                        encodedKey = "";
                        WebSocketServerHandler.workers[encoderIndex].encode(self.renderBuffer.cropBuffer(0, 0, self.tileBounds[2], self.tileBounds[3]), baos);
                        baos.flush();
                        packet = baos.toByteArray();
                        baos.reset();
                    }
                    encodedKeys[i] = encodedKey;
                    offsets[i] = tileIdx;
                    packets[i] = packet;
                }
                for(int i = 0; i < count; i++) {
                    int tileIdx = offsets[i];
                    if(tileIdx > 0) {
                        int hashIdx = tileIdx / 4;
                        byte[] packet = (byte[])packets[i];
                        int step = (packet.length / 4) - 2;
                        String hash = encodedKeys[i] + (long)packet[step] + (long)packet[step << 1] + (long)packet[step * 3] + (long)packet[(step * 3) + (step / 2)];
                        if(!self.tileHashes[hashIdx].equals(hash)) {
                            int cachedId;
                            try {
                                cachedId = self.cacheIds.get(hash).intValue();
                            }
                            catch(NullPointerException ex) { cachedId = -1; }

                            // Key built from the tile's origin, e.g. '_200_100'. With an even
                            // tileSize every origin is even, so it never equals the '_1_1'
                            // full-screen key.
                            String tileKey = "_" + self.tileBounds[tileIdx] + "_" + self.tileBounds[tileIdx + 1];
                            if(cachedId > 0) {
                                String jset = jsetScript(hash, self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3]);
                                script = script + jset;
                                self.takeBytes(jset.length());
                            }
                            else if(!self.slowLink && !self.throttled) {
                                Object seen;
                                if((seen = self.cacheCounts.get(hash)) != null) {
                                    int seenCount;
                                    if((seenCount = ((Integer)seen).intValue()) == 7) {
                                        cachedIdx[cachedCount] = i;
                                        cachedCount++;
                                        String eset = self.esetScript(hash, tag, self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3]);
                                        script = script + eset;
                                        cachedCmds[i] = tileKey;
                                        self.takeBytes(packet.length + eset.length());
                                        self.cacheCounts.remove(hash);
                                        // The byte[][] wrapper marks this packet for
                                        // flushBatchCached's queue.
                                        packets[i] = new byte[][] { packet };
                                    }
                                    else {
                                        seenCount++;
                                        cachedIdx[cachedCount] = i;
                                        cachedCount++;
                                        String cset = csetCursorScript(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                        self.cacheCounts.put(hash, seenCount);
                                        script = script + cset;
                                        cachedCmds[i] = tileKey;
                                        self.takeBytes(packet.length + cset.length());
                                    }
                                }
                                else {
                                    cachedIdx[cachedCount] = i;
                                    cachedCount++;
                                    String cset = csetCursorScript(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                    self.cacheCounts.put(hash, 1);
                                    script = script + cset;
                                    cachedCmds[i] = tileKey;
                                    self.takeBytes(packet.length + cset.length());
                                }
                            }
                            else {
                                cachedIdx[cachedCount] = i;
                                cachedCount++;
                                String cset = csetCursorScript(self.tileBounds[tileIdx], self.tileBounds[tileIdx + 1], self.tileBounds[tileIdx + 2], self.tileBounds[tileIdx + 3], tag);
                                script = script + cset;
                                cachedCmds[i] = tileKey;
                                self.takeBytes(packet.length + cset.length());
                            }

                            self.tileHashes[hashIdx] = hash;
                            // The newest bytes for the tile replace the old ones, whichever way
                            // the tile was sent.
                            if(self.cacheBytes != null) {
                                try {
                                    self.cacheBytes.put(tileKey, packet);
                                }
                                catch(Exception ex) { }
                            }
                        }
                    }
                    else {
                        byte[] packet = (byte[])packets[i];
                        cachedIdx[cachedCount] = i;
                        cachedCount++;
                        // The full screen is placed at 1,1 under the key '_1_1'.
                        String cset = csetCursorScript(1, 1, self.tileBounds[2], self.tileBounds[3], tag);
                        script = script + cset;
                        cachedCmds[i] = "_1_1";
                        self.takeBytes(packet.length + cset.length());
                        for(int j = 0; j < self.tileHashes.length; j++) {
                            self.tileHashes[j] = "";
                        }
                        if(self.cacheBytes != null) {
                            try {
                                self.cacheBytes.put("_1_1", packet);
                            }
                            catch(Exception ex) { }
                        }
                    }
                }
                delay = 0;
                bytesCounter[1] = script.length();
                if(bytesCounter[1] > 0) {
                    if(self.pendingCommands[0].length() > 0) {
                        script = self.bufferScript(null) + script;
                    }
                    if(self.flushBatchCached(bytesCounter, script, false, packets, cachedIdx, cachedCmds, cachedCount)) {
                        if(self.slowCount > 5) {
                            delay = 450;
                        }
                        else if(self.slowLink) {
                            delay = 120;
                        }
                        else if(self.pendingFrames.length() < 50) {
                            delay = 70;
                        }
                        else {
                            delay = 40;
                        }
                    }
                    if(bytesCounter[0] > delay) delay = bytesCounter[0];
                    script = "";
                }
                else {
                    if(self.pendingCommands[0].length() > 0) {
                        self.sendScript(self.bufferScript(null), false);
                    }
                }
            }
            catch(Throwable ex) { ex.printStackTrace(System.out); }
            if(bytesCounter[1] > 0) {
                long initTime = System.currentTimeMillis();
                if(self.pendingTime > 0) {
                    for(long deltaTime = initTime - self.pendingTime; !self.closing && deltaTime < 20000; deltaTime = System.currentTimeMillis() - self.pendingTime) {
                        synchronized(self.sendLock) {
                            self.sendWaiting = true;
                            try { self.sendLock.wait(5000); }
                            catch(Exception ex) { }
                            self.sendWaiting = false;
                        }
                        if(self.pendingTime < 1) break;
                    }
                    self.pendingTime = -1;
                }

                // Leaves the wait on closing even while still blocked. A closed request channel is
                // forgotten, so it no longer holds batches back.
                while(true) {
                    if(self.connection.canWrite() && !self.sending) {
                        // also wait while the channel serving cached tile requests is congested
                        Channel requestChannel = self.channel;
                        boolean blocked;
                        if(requestChannel != null) {
                            if(!requestChannel.isOpen()) {
                                self.channel = null;
                                blocked = false;
                            }
                            else blocked = !requestChannel.isWritable();
                        }
                        else blocked = false;
                        if(!blocked) break;
                    }
                    if(self.closing) break;
                    synchronized(self.sendLock) {
                        self.sendWaiting = true;
                        try { self.sendLock.wait(100); }
                        catch(Exception ex) { }
                        self.sendWaiting = false;
                    }
                }
                int delta2;
                if((delta2 = (delay - ((int)(System.currentTimeMillis() - initTime)))) > 10) {
                    synchronized(script) {
                        try {
                            script.wait(delta2);
                        }
                        catch(Exception ex) { }
                    }
                }
            }
            if(self.closing) return;
            if(!self.busy && self.connection.isActive()) {
                if(self.pendingFrames.length() > 0) {
                    self.flushPending();
                }
                else {
                    synchronized(self.imageLock) {
                        self.imageWaiting = true;
                        try{ if(self.pendingFrames.length() == 0) self.imageLock.wait(); }
                        catch(Exception ex) { return; }
                        self.imageWaiting = false;
                    }
                    if(self.closing) return;
                }
            }
            else {
                synchronized(self.imageLock) {
                    self.imageWaiting = true;
                    try{ self.imageLock.wait(100); }
                    catch(Exception ex) { return; }
                    self.imageWaiting = false;
                }
                if(self.closing) return;
            }
        }
    }

    /**
     * Builds the tile grid, settles the transfer mode, queues the first client commands and starts
     * the processor thread.
     */
    public RdpWebSession(int width, int height, RdpSession settings) {
        super(width, height, settings);

        int minTiles = 55;
        int maxTiles = 75;
        // keyboardLayout doubles as a 'min:max' tile-count range, e.g. '40:60'. It is used only
        // when both parts parse and max exceeds min; the default range is 55 to 75. A value
        // without a usable colon is blanked, while one that fails to parse is kept with the
        // default range.
        if(settings.keyboardLayout.length() > 0 && !settings.keyboardLayout.endsWith(":") && settings.keyboardLayout.indexOf(":") > 0) {
            int sepPos = settings.keyboardLayout.indexOf(":");
            try {
                int lowValue = Integer.parseInt(settings.keyboardLayout.substring(0, sepPos));
                int highValues = Integer.parseInt(settings.keyboardLayout.substring(sepPos+1));
                if(highValues > lowValue) {
                    minTiles = lowValue;
                    maxTiles = highValues;
                }
            }
            catch(Exception ex) { }
        }
        else settings.keyboardLayout = "";
        // Registers this session as its own listener and as the session's sender.
        this.listener = this;
        settings.rdpSender = this;
        this.self = this;
        this.width2 = width;
        this.height2 = height;
        if(settings.socket != null) {
            this.connection = settings.socket;
        }
        // Tiles per row and rows are width and height divided by tileSize, rounded up. E.g.
        // 800x600 at size 100 gives 8 x 6 = 48, below 55. The loop below then tries 98, where 800
        // leaves 16 and 600 leaves 12, so 9 x 7 = 63 tiles, inside the range.
        int modX = this.width2 % tileSize;
        int modY = this.height2 % tileSize;
        this.tilesPerRow = (this.width2 - modX + ((modX != 0) ? (tileSize) : 0)) / tileSize;
        int rows = (this.height2 - modY + ((modY != 0) ? (tileSize) : 0)) / tileSize;
        this.tileCount = this.tilesPerRow * rows;
        System.out.println("Current depth: " + settings.clipboard.colorDepth + ">" + this.width2 + ":" + this.height2);

        // adjust the tile size until the tile count lies within range; after one overshoot, only one more step is taken
        boolean adjusted = false;
        while(this.tileCount < minTiles || this.tileCount > maxTiles) {
            if(this.tileCount < minTiles) {
                tileSize = tileSize - 2;
                int vMod = this.width2 % tileSize;
                int vDiv = this.height2 % tileSize;
                this.tilesPerRow = (this.width2 - vMod + ((vMod != 0) ? (tileSize) : 0)) / tileSize;
                int vRows = (this.height2 - vDiv + ((vDiv != 0) ? (tileSize) : 0)) / tileSize;
                this.tileCount = this.tilesPerRow * vRows;
                if(!adjusted) {
                    if(this.tileCount > maxTiles) adjusted = true;
                    continue;
                }
                break;
            }
            else if(this.tileCount > maxTiles) {
                tileSize += 2;
                int vMod = this.width2 % tileSize;
                int vDiv = this.height2 % tileSize;
                this.tilesPerRow = (this.width2 - vMod + ((vMod != 0) ? (tileSize) : 0)) / tileSize;
                int vRows = (this.height2 - vDiv + ((vDiv != 0) ? (tileSize) : 0)) / tileSize;
                this.tileCount = this.tilesPerRow * vRows;
                if(!adjusted) {
                    if(this.tileCount < minTiles) adjusted = true;
                    continue;
                }
                break;
            }

        }
        System.out.println("Frames: " + tileCount + " by size: " + tileSize);
        // Both arrays get one slot more than the tile count, because slot 0 is the whole screen.
        tileHashes = new String[tileCount + 1];
        for(int i = 0; i < tileHashes.length; i++) { tileHashes[i] = ""; }
        tileBounds = new int[((this.tileCount + 1) << 2)];
        tileBounds[0] = 0;
        tileBounds[1] = 0;
        tileBounds[2] = this.width2;
        tileBounds[3] = this.height2;
        int vRem = this.width2 % tileSize;
        int hRem = this.height2 % tileSize;
        int boundStartX;
        int boundStartY;
        int amountX;
        int totalX = this.width2 - vRem + ((vRem != 0) ? (tileSize) : 0);
        int totalY = this.height2 - hRem + ((hRem != 0) ? (tileSize) : 0);
        int totalWidthX = totalX / tileSize;
        int totalWidthY = totalY / tileSize;

        // Fills tile n = row * tilesPerRow + column + 1; the last column and row take the
        // remainder. E.g. width 800 at size 98: column 8 starts at 784 and is 16 wide. With no
        // remainder, every tile is full size.
        for(int vIdx = 0; vIdx < totalWidthY; vIdx++) {
            for(int vSize = 0; vSize < totalWidthX; vSize++) {
                int idx = (vIdx * this.tilesPerRow) + vSize + 1;
                idx = (idx << 2);
                tileBounds[idx] = (vSize * tileSize);
                tileBounds[idx + 1] = (vIdx * tileSize);
                boundStartX = vRem;
                amountX = (vSize * tileSize) + tileSize;
                if((amountX > this.width2)) {
                    tileBounds[idx + 2] = boundStartX;
                }
                else {
                    tileBounds[idx + 2] = tileSize;
                }
                boundStartY = hRem;
                amountX = (vIdx * tileSize) + tileSize;
                if((amountX > this.height2)) {
                    tileBounds[idx + 3] = boundStartY;
                }
                else {
                    tileBounds[idx + 3] = tileSize;
                }
            }
        }
        polling = settings.clipboard.pollingFlag;

        if(polling) {
            System.out.println("Polling used!");
        }
        canvasFlash = settings.clipboard.canvasFlashFlag;
        if(canvasFlash) {
            System.out.println("Canvas flash used!");
        }
        Thread.currentThread();
        // Both cursor lists start padded to 100 entries.
        this.cursorEditFlags = new ArrayList(100);
        this.cursorScripts = new ArrayList(100);
        this.cursorEditFlags.ensureCapacity(cursorCapacity);
        this.cursorScripts.ensureCapacity(cursorCapacity);
        while(this.cursorEditFlags.size() != cursorCapacity) cursorEditFlags.add(new Boolean(false));
        while(this.cursorScripts.size() != cursorCapacity) cursorScripts.add(new String(""));

        binaryMode = settings.clipboard.binaryFlag;
        nativeMode = settings.clipboard.nativeFlag;
        // A default Deflater is installed first; the binary modes replace it below.
        settings.deflater = new Deflater();
        // Resized sessions always fall back to script mode.
        if(settings.resized) {
            binaryMode = false;
            nativeMode = false;
            rdpNativeMode = false;
            System.out.println("Binary compatibility mode activated!");
        }

        if(binaryMode) {
            // SocketSession2 connections and requests whose URI contains the flashsocket path
            // cannot take binary, so every mode flag is dropped.
            if((this.connection != null) && (this.connection instanceof SocketSession2)) {
                binaryMode = false;
                nativeMode = false;
                rdpNativeMode = false;
                System.out.println("Polling does not allow binary!");
            }
            Object attachment;
            String uri;
            if((binaryMode) && (this.connection != null) && (this.connection.getWriteContext() != null)
                    && (this.connection.getWriteContext().getChannel() != null) && ((attachment = this.connection.getWriteContext().getChannel().getAttachment()) != null)
                    && ((attachment instanceof HttpRequest)) && ((uri = ((HttpRequest)attachment).getUri()) != null) && (uri.contains(WebSocketServerHandler.flashsocketPath))) {
                binaryMode = false;
                nativeMode = false;
                rdpNativeMode = false;
                System.out.println("Flashsocket does not allow binary!");
            }
            if(binaryMode) System.out.println("Use binary web socket!");
            if(nativeMode) {
                // Native mode: bitmaps are turned off if the server disables them. A nonzero
                // compression level without bitmaps gets a Deflater (level -1 means the default
                // level), bitmaps force level 0, and otherwise no compression is used.
                if(NSIOServer.bitmapsDisabled || NSIOServer.bitmapsDisabledGlobal) {
                    settings.useBitmaps = false;
                }
                if(settings.compressionLevel != 0 && !settings.useBitmaps) {
                    if(settings.compressionLevel == -1) {
                        settings.deflater = new Deflater();
                    }
                    else {
                        settings.deflater = new Deflater(settings.compressionLevel);
                    }
                    System.out.println("Use native RDP JavaScript protocol with ZIP compression: " + settings.compressionLevel);
                }
                else {
                    if(this.settings.useBitmaps) {
                        settings.compressionLevel = 0;
                        System.out.println("Use native RDP JavaScript protocol with Ncrush/MPPC compression!");
                    }
                    else System.out.println("Use native RDP JavaScript protocol without compression!");
                }
                rdpNativeMode = true;
            }
            else {
                // Binary mode without native mode uses Deflater level 4.
                settings.deflater = new Deflater(4);
            }
        }
        // Writes the final modes back to the clipboard settings, so the rest of the session reads
        // the mode actually in use; the bitmap cache flag follows native mode.
        settings.clipboard.binaryFlag = binaryMode;
        settings.clipboard.nativeFlag = nativeMode;
        settings.clipboard.useBitmapCache = nativeMode;
        // The non-native modes encode tiles from renderBuffer, so only they allocate it; a failure
        // here is ignored.
        if(!nativeMode) {
            try {
                renderBuffer.createBuffer();
            }
            catch(Throwable th) {

            }
        }

        // Assigns this session's tile encoder worker.
        encoderIndex = WebSocketServerHandler.nextWorkerIndex();

        String objectsFlag = "1";
        if(!this.settings.useBitmapCache) {
            objectsFlag = "0";
        }

        // The first commands queued for the client; a later setup script from sendSetupScript
        // replaces them.
        pendingCommands[0] = (nativeMode ? "W.setNative(true,"+ settings.clipboard.colorDepth+");" : "W.setNative(false, "+ settings.clipboard.colorDepth+");") +
                "W.setFrames('" + settings.keyboardLayout + "');" +
                "W.setObjects(" + objectsFlag + ");" +
                "W.initCursorPos();" +
                "W.getModifierSettings(0);";

        // Processor choice: binary plus native gets NativeRdpProcessor and the native init script
        // right away; binary alone gets BinaryProcessor. Script mode gets ScriptProcessor, or
        // DebugProcessor for resized sessions. The non-native choices also set settings.timeout to
        // -1.
        if(binaryMode) {
            if(nativeMode) {
                processor = new NativeRdpProcessor(this, self, "", false);
                sendRdpInit();
            }
            else {
                settings.timeout = -1;
                processor = new BinaryProcessor(this, self, "", false);
            }
        }
        else {
            settings.timeout = -1;
            if(!settings.resized)
                processor = new ScriptProcessor(this, self, "", false);
            else
                processor = new DebugProcessor(this, self, "", false);
        }

        // Starts the processor on its own thread at maximum priority; a failure is only logged.
        try {
            Thread th = new Thread(processor, "dev@mail.example RDP image/commands processor");
            th.setPriority(Thread.MAX_PRIORITY);
            th.start();
        }
        catch(Throwable ex) {
            System.out.println("Thread error: "+ex.getMessage());
        }

        // A stored maximum speed is used when it has more than three characters and parses above
        // 5000, e.g. '90000'. Anything else, such as '4000', makes the constructor write the
        // current ceiling back to the file, which is 130000 unless changed.
        String settingsStr = ChannelUtil.readFile(NSIOServer.baseDirCache + "maxspeed.bin");
        boolean setBinary = false;
        if(settingsStr.length() > 3) {
            try {
                int speed = Integer.parseInt(settingsStr);
                if(speed > 5000) {
                    maxSpeed = speed;
                    System.out.println("Max speed set: "+maxSpeed);
                }
                else setBinary = true;
            }
            catch(Exception ex) {
                setBinary = true;
            }
        }
        else setBinary = true;

        if(setBinary) {
            ChannelUtil.writeFile(NSIOServer.baseDirCache + "maxspeed.bin", (int)maxSpeed+"", true);
        }
    }

    /**
     * Does nothing, because the sending loops push frames rather than reacting to flush.
     */
    @Override
    public final void flush() { }

    /**
     * Marks every tile touched by the rectangle x, y, w, h as dirty and wakes an idle sending
     * loop. Inside this method, h is the parameter, which hides the unacknowledged-frame field of
     * the same name.
     */
    public final void updateTiles(int x, int y, int w, int h) {
        busy = true;
        int w2 = x + w;
        int h2 = y + h;
        // Rounds the start down and the end up to tile edges. E.g. tileSize 100 and x 150, y 30, w
        // 100, h 50: the end 250, 80 rounds up to 300, 100. That gives columns 1 to 2 and row 0,
        // which with 8 tiles per row are tiles 2 and 3.
        int modXPos = x % tileSize;
        int modYPos = y % tileSize;
        int modW = w2 % tileSize;
        int modH = h2 % tileSize;
        int posX = x - modXPos;
        int posY = y - modYPos;
        w = w2 - modW + ((modW != 0) ? (tileSize) : 0);
        h = h2 - modH + ((modH != 0) ? (tileSize) : 0);
        w2 = w / tileSize;
        h2 = h / tileSize;
        x = posX / tileSize;
        y = posY / tileSize;

        String frames;
        String previous = frames = getPendingFrames(0);
        for(int vIdx = y; vIdx < h2; vIdx++) {
            for(int vSize = x; vSize < w2; vSize++) {
                w = (vIdx * this.tilesPerRow) + vSize + 1;
                String token;
                // Adds ':n,' only if it is absent; the colon and comma around the number keep
                // ':1,' from matching inside ':11,'.
                if(frames.indexOf(token = ":" + w+",") < 0) {
                    frames = (frames + token);
                }
            }
        }

        // A pending whole-screen refresh already covers every tile, so nothing is added.
        if(!pendingFrames.equals(":0,")) {
            // tryAppendFrames fails when setPendingFrames ran after the read. If the loop took
            // everything in the meantime, only the tokens added in this call are stored.
            if(!tryAppendFrames(frames, 0)) {
                int pendingLength = pendingFrames.length();
                w = previous.length();
                if((pendingLength == 0) && (frames.length() > w)) {
                    setPendingFrames(frames.substring(w));
                }
            }
        }

        // If a loop is idle on imageLock and the connection is writable, the frames are handed
        // straight to the processor and the loop is woken.
        if(connection.canWrite() && !closing) {
            if(imageWaiting) {
                synchronized(imageLock) {
                    previous = setPendingFrames(null);
                    processor.processFrames(previous, true);
                    if(imageWaiting) {
                        try {
                            imageLock.notifyAll();
                        }
                        catch(Exception ex) { }
                        imageWaiting = false;
                    }
                }
            }
        }
        busy = false;
    }


    /**
     * Same as updateTiles, but first lowers slowCount by one while the left mouse button is up.
     */
    public final void updateTilesSlow(int x, int y, int w, int h) {
        busy = true;
        if(slowCount > 0) {
            if(keyState.leftButtonDown == 0) slowCount--;
        }
        int w2 = x + w;
        int h2 = y + h;
        int modXPos = x % tileSize;
        int modYPos = y % tileSize;
        int modW = w2 % tileSize;
        int modH = h2 % tileSize;
        int posX = x - modXPos;
        int posY = y - modYPos;
        w = w2 - modW + ((modW != 0) ? (tileSize) : 0);
        h = h2 - modH + ((modH != 0) ? (tileSize) : 0);
        w2 = w / tileSize;
        h2 = h / tileSize;
        x = posX / tileSize;
        y = posY / tileSize;

        String frames;
        String previous = frames = getPendingFrames(0);
        for(int vIdx = y; vIdx < h2; vIdx++) {
            for(int vSize = x; vSize < w2; vSize++) {
                w = (vIdx * this.tilesPerRow) + vSize + 1;
                String token;
                if(frames.indexOf(token = ":" + w+",") < 0) {
                    frames = (frames + token);
                }
            }
        }
        if(!pendingFrames.equals(":0,")) {
            if(!tryAppendFrames(frames, 0)) {
                int pendingLength = pendingFrames.length();
                w = previous.length();
                if((pendingLength == 0) && (frames.length() > w)) {
                    setPendingFrames(frames.substring(w));
                }
            }
        }

        if(connection.canWrite() && !closing) {
            if(imageWaiting) {
                synchronized(imageLock) {
                    previous = setPendingFrames(null);
                    processor.processFrames(previous, true);
                    if(imageWaiting) {
                        try {
                            imageLock.notifyAll();
                        }
                        catch(Exception ex) { }
                        imageWaiting = false;
                    }
                }
            }
        }
        busy = false;
    }


    /**
     * In native mode, reads the client's resolution arguments before refreshing the page and
     * applies a changed desktop size and fit settings to the display settings. Only option code
     * 103 is handled. The refresh itself always follows.
     */
    public final void applyPageRefresh(String url, String[] resolution) {
        pendingTime = -1;
        if((nativeMode) && (processor != null)) {
            try {
                Rdesktop desktop = settings.desktop;
                RdpSession display;
                if((display = desktop.display) != null) {
                    new StringBuffer();
                    Option[] longOptions = new Option[1];
                    longOptions[0] = new Option("debug_key", 0, null, 0);
                    OptionParser parser = new OptionParser("properJavaRDP", resolution, "bc:d:f::g:k:l:m:n:p:s:t:T:u:o:r:a:q:x:i:V:P:G:L:Y:h:z:Z:A:S:H:M:D:F:O:B:C:J:N:e:W:@:K:E:I:R:Q:X:0:1:2:3:4:5:6:7:8:9:", longOptions);

                    int ch;
                    while(((ch = parser.nextOption()) != -1)) {
                        switch(ch) {

                            case 103: {
                                String size;
                                int semiPos;
                                // The argument is 'WIDTHxHEIGHT', optionally followed by ';' and a
                                // fit part. E.g. in '1024x768;y1:2:3&4:5', the third
                                // colon-separated field after 'y' is '3&4', giving fitX 3 and fitY
                                // 4, and the '5' after the next colon gives fitMode. A field
                                // without '&' sets only fitY, with fitX 0.
                                if((semiPos = (size = parser.getArgument()).indexOf(";")) >= 0) {
                                    String fitSpec = size.substring(semiPos + 1);
                                    size = size.substring(0, semiPos);
                                    int yPos;
                                    if((yPos = fitSpec.indexOf("y")) >= 0) {
                                        try {
                                            String part1;
                                            int pos1;
                                            String part2;
                                            int pos2;
                                            String part3;
                                            int pos3;
                                            if((pos1 = (part1 = fitSpec.substring(yPos + 1)).indexOf(":")) >= 0
                                                    && (pos2 = (part2 = part1.substring(pos1 + 1)).indexOf(":")) >= 0
                                                    && (pos3 = (part3 = part2.substring(pos2 + 1)).indexOf(":")) >= 0) {
                                                String vFit = part3.substring(0, pos3);
                                                String[] vFit2 = new String[] { "0", "0" };
                                                int ampPos;
                                                if((ampPos = vFit.indexOf("&")) >= 0) {
                                                    vFit2[0] = vFit.substring(0, ampPos);
                                                    vFit2[1] = vFit.substring(ampPos + 1);
                                                }
                                                else {
                                                    vFit2[1] = vFit;
                                                }
                                                display.clipboard.fitX = Integer.parseInt(vFit2[0]);
                                                display.clipboard.fitY = Integer.parseInt(vFit2[1]);
                                                display.clipboard.fitMode = Integer.parseInt(part3.substring(pos3 + 1));
                                            }
                                        }
                                        catch(Exception ex) {
                                            ex.printStackTrace(System.out);
                                        }
                                    }
                                }
                                int xPos;
                                if((xPos = size.indexOf("x", 0)) != -1) {
                                    // Both sizes are forced even, so 1025 becomes 1024. An
                                    // unchanged size moves on to the next option. A new size is
                                    // stored as both desktop and last size, with the resize size
                                    // reset to '-1' when the display uses a small cache.
                                    int vWidth3 = Integer.parseInt(size.substring(0, xPos)) & ~1;
                                    int vHeight3 = Integer.parseInt(size.substring(xPos + 1)) & ~1;
                                    if(vWidth3 == display.clipboard.desktopWidth && vHeight3 == display.clipboard.desktopHeight) {
                                        continue;
                                    }
                                    if(display.smallCache) {
                                        display.clipboard.resizeWidth = "-1";
                                        display.clipboard.resizeHeight = "-1";
                                    }
                                    display.clipboard.desktopWidth = vWidth3;
                                    display.clipboard.desktopHeight = vHeight3;
                                    display.clipboard.lastWidth = vWidth3;
                                    display.clipboard.lastHeight = vHeight3;
                                    System.out.println("Size was changed after page refresh: " + vWidth3 + "x" + vHeight3);
                                    continue;
                                }
                                // An argument without 'x' breaks out of the switch and then out of
                                // the option loop.
                                break;
                            }
                            default:
                                continue;
                        }
                        break;

                    }
                }

            }
            catch(Exception ex) {
            }
        }

        refreshPage(url);
    }

    /**
     * Synchronized on this session. In native mode the session is marked resizing, the init script
     * is sent again, and the queue and counter are emptied before the setup script goes out.
     * Afterwards the desktop is resized to its stored size and the queue and counter are emptied
     * again. resizing stays true here; in this class, resize2 and setResizing clear it.
     */
    public final synchronized void refreshPage(String url) {
        boolean resetRequested = false;
        if(((nativeMode) && (processor != null)))
            synchronized(resizeLock)
            {
                resizing = true;
                sendRdpInit();
                processor.queue.clear();
                resetPending();
                resetRequested = true;
            }
        // An empty url reuses the last page script.
        if((url).length() == 0) url = pageUrl;
        pageUrl = url;
        sendSetupScript(url);
        // Wakes every waiting thread, so the new setup script goes out without waiting for a
        // timeout.
        notifyAllWaiters();
        if(resetRequested)
            synchronized(resizeLock)
            {
                processor.queue.clear();
                resetPending();

                Rdesktop desktop = settings.desktop;
                desktop.resize(desktop.display.clipboard.desktopWidth, desktop.display.clipboard.desktopHeight, true, 0, false);

                processor.queue.clear();
                resetPending();

                System.out.println("Request own resize after page refresh!");
            }
    }

    /**
     * Runs on a loop thread. Once cacheCounts holds more than 3000 entries, it is emptied, the
     * draw buffer is flushed and a collection is requested; then the pending frames are taken and
     * handed to the processor.
     */
    private void flushPending()
    {
        try {
            if(cacheCounts.size() > 3000) {
                cacheCounts.clear();
                renderBuffer.drawBuffer.flush();
                System.gc();
                System.runFinalization();
            }
        }
        catch(Exception ex) { }
        if(!closing) {
            try {
                String frames = setPendingFrames(null);
                processor.processFrames(frames, true);
            }
            catch(Exception ex) {
            }
        }
    }

    /**
     * Called after bufferScript appends. It acts only while a loop is idle on imageLock and no
     * tile update runs; it then hands over the pending frames and wakes the loop under imageLock.
     */
    private synchronized void flushPendingLocked() {
        if(imageWaiting) {
            if(!busy) {

                try {
                    if(cacheCounts.size() > 3000) {
                        cacheCounts.clear();
                        renderBuffer.drawBuffer.flush();
                        System.gc();
                        System.runFinalization();
                    }
                }
                catch(Exception ex) { }
                if(!closing) {
                    if(imageWaiting) synchronized(imageLock) {
                        String frames = setPendingFrames(null);
                        this.processor.processFrames(frames, true);
                        if(imageWaiting) {
                            try {
                                imageLock.notifyAll();
                            }
                            catch(Exception ex) { }
                            imageWaiting = false;

                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the session. The flags and wake-ups come first so that no loop stays blocked. On the
     * first call, while cacheIds is still set, the client gets W.PrepareClose, and 1.5 s later the
     * caches, channel, render buffer, processor and image cache are released. A second call finds
     * cacheIds null and skips that part.
     */
    public final void shutdown() {
        this.closing = true;
        // Ends any post-batch pendingTime wait.
        this.pendingTime = -1;

        if((this.processor != null) && (this.processor.queue != null)) {
            try {
                this.processor.queue.clear();
            }
            catch(Exception ex) { }
        }

        if(imageCache != null) imageCache.release();
        notifyAllWaiters();
        setPendingFrames(null);
        if(this.cacheIds != null) {
            setResizing(false);

            // Sent directly, since the loops are stopping and would not pick up buffered commands.
            this.connection.send("W.PrepareClose();", false);

            try {
                Thread.sleep(1500);
                this.tileHashes = null;
                this.cacheBytes.clear();
                this.cacheBytes = null;
                this.cacheCounts.clear();
                this.cacheIds.clear();
                this.cacheQueues.clear();
                cursorCache.clear();
                this.channel = null;
                this.cacheIds = null;
                this.cacheCounts = null;
                this.cacheQueues = null;
                cursorCache = null;
                cursorEditFlags = null;
                renderBuffer.drawBuffer.flush();
                renderBuffer = null;

                if(processor != null && processor.queue != null) {
                    try {
                        processor.queue.clear();
                    }
                    catch(Exception ex) { }
                }
                processor.connection = null;
                processor = null;
                if(imageCache != null) imageCache.release();
                imageCache = null;
            }
            catch(Exception ex) { }

            notifyAllWaiters();
        }
    }


    /**
     * Reads the frames and marks them as read, so a later tryAppendFrames can tell whether they
     * were replaced in between.
     */
    private String getPendingFrames(int which) {
        String frames;
        synchronized(this.cursorStateLock) {
            this.cursorState = 0;
            frames = this.pendingFrames;
        }
        return (frames);
    }

    /**
     * null takes the frames and leaves an empty string, returning what was there; any other value
     * replaces them. Either way the frames are marked as replaced.
     */
    private String setPendingFrames(String frames) {
        synchronized(this.cursorStateLock) {
            this.cursorState = 1;
            if(frames == null) {
                String previous = this.pendingFrames;
                pendingFrames = "";
                return (previous);
            }
            else {
                return (this.pendingFrames = frames);
            }
        }
    }

    /**
     * Writes frames only if nothing replaced them since the last getPendingFrames, and returns
     * whether it wrote.
     */
    private boolean tryAppendFrames(String frames, int newCursorState) {
        synchronized(this.cursorStateLock) {
            if(cursorState != 0) {
                return false;
            }
            else {
                this.pendingFrames = frames;
                return true;
            }
        }
    }

    /**
     * Only raises the flag; a loop thread clears the cache at the start of its next pass.
     */
    public final synchronized void requestCacheClear() {
        clearCachePending = true;
    }

    /**
     * Forgets all stored tile ids and puts W.clearCache() in front of the buffered commands. Since
     * a pass sends its buffered commands before its tiles, the clear reaches the client before any
     * new tile command.
     */
    private void clearCache()
    {
        cacheIds.clear();
        synchronized(pendingCommands) {
            String clearScript = "W.clearCache();";
            pendingCommands[0] = clearScript + pendingCommands[0];
        }
    }

    /**
     * Builds the full client setup script and replaces the buffered commands with it. A held
     * Shift, else Ctrl, else Alt is released first, one key per call. All tile caches are emptied
     * because the client starts over, and outside native mode a whole-screen refresh is requested.
     * keyState must be set, since it is read without a check.
     */
    private synchronized void sendSetupScript(String initScript) {
        if(keyState.shiftDown) {
            keyState.keyUp(":.:Shift");
        }
        else if(keyState.ctrlDown) {
            keyState.keyUp(":.:Ctrl");
        }
        else if(keyState.altDown) {
            keyState.keyUp(":.:Alt");
        }
        cacheCounts.clear();
        cacheIds.clear();
        cacheQueues.clear();
        String resizeScript = (!nativeMode ? "W.dynDim(" + ((!settings.dynamicSize && !settings.scaled)?"false":"true") + ");" : "") +
                "W.shD("+ settings.selectedIndex+");"+
                "W.resizeScreen(" + settings.clipboard.screenWidth + "," + settings.clipboard.screenHeight + "," + settings.clipboard.scaledWidth + "," + settings.clipboard.scaledHeight +",0," + settings.clipboard.desktopWidth + "," + settings.clipboard.desktopHeight + "," + settings.clipboard.lastWidth + "," + settings.clipboard.lastHeight + "," + settings.clipboard.resizeWidth + "," + settings.clipboard.resizeHeight + "," + settings.clipboard.fitX + "," + settings.clipboard.fitY + "," + settings.clipboard.fitMode +");";
        String objectsFlag = "1"; // "1" bitmap cache, "0" object cache
        String numlockFlag = "0";
        String capslockFlag = "0";

        if(!this.settings.useBitmapCache) {
            objectsFlag = "0";
        }
        if(settings.pduReader.numOn) {
            numlockFlag = "1";
        }
        if(settings.pduReader.capsOn) {
            capslockFlag = "1";
        }

        // Copies the num, caps and scroll lock states into these settings fields.
        this.settings.running = settings.pduReader.numOn;
        this.settings.paused = settings.pduReader.capsOn;
        this.settings.connecting = settings.pduReader.scrollOn;

        String lockScript = "W.numlInp("+numlockFlag+");"+
                "W.capsInp("+capslockFlag+");";
        String cursors;
        synchronized(cursorLock) {
            cursors = cursorScript;
        }

        synchronized(pendingCommands) {
            // Order: default cursor, mode, page script, extraJs, size, frames range, cache mode,
            // cursor definitions and selection, lock keys, title, client name, extraScript.
            pendingCommands[0] = (cursorInit!=null?cursorInit:"") +
                    (nativeMode ? "W.setNative(true,"+ settings.clipboard.colorDepth+");" : "W.setNative(false, "+ settings.clipboard.colorDepth+");") +
                    initScript + extraJs + resizeScript +

                    "W.setFrames('" + settings.keyboardLayout + "');" +
                    "W.setObjects(" + objectsFlag + ");" +
                    "W.recreatecursor();" + "W.dummy();" +

                    "W.getModifierSettings(0);" +

                    cursors +
                    "W.Cid(" + (cursorEditable?1:0) + ");" +
                    "W.Xset("+currentCursor+");" +
                    "W.initCursorPos();" +
                    lockScript +
                    settings.title +
                    "W.actKeySet("+"\""+settings.clientName+"\");" +
                    extraScript +
                    "W.evalChDis();";
        }
        if(!nativeMode) setPendingFrames(":0,");
        notifyWaiters();
    }

    /**
     * Adds script to extraScript unless it already occurs there as a substring, and returns
     * whether it was added. It reaches the client with the next setup script.
     */
    public final synchronized boolean addScript(String script) {
        if(extraScript.indexOf(script)<0)
        {
            extraScript += script;
            return true;
        }
        else return false;
    }


    /**
     * Puts the default cursor, every cursor definition and the current selection in front of the
     * buffered commands, ends them with W.initCursorPos(), then wakes the loops.
     */
    public final void resetCursor() {
        String cursors;
        synchronized(cursorLock) {
            cursors = cursorScript;
        }

        synchronized(pendingCommands) {
            pendingCommands[0] = (cursorInit!=null?cursorInit:"") + "W.recreatecursor();" + "W.dummy();" + cursors + "W.Cid("+(cursorEditable?1:0)+");" + "W.Xset(" + currentCursor + ");" + pendingCommands[0] + "W.initCursorPos();";
        }
        notifyWaiters();
    }

    /**
     * Wakes sendLock and imageLock waiters; notifyAllWaiters also wakes the pixelAt wait on
     * pollLock.
     */
    private void notifyWaiters()
    {
        if(sendWaiting) {
            synchronized(sendLock) {
                if(sendWaiting) {
                    try { sendLock.notifyAll(); }
                    catch(Exception ex) { }
                    sendWaiting = false;
                }
            }
        }
        if(imageWaiting) {
            synchronized(imageLock) {
                if(imageWaiting) {
                    try { imageLock.notifyAll(); }
                    catch(Exception ex) { }
                    imageWaiting = false;
                }
            }
        }
    }

    /**
     * Each flag is checked again under its lock before notifying and is cleared afterwards.
     */
    public final void notifyAllWaiters()
    {
        if(imageWaiting) {
            synchronized(imageLock) {
                if(imageWaiting) {
                    try { imageLock.notifyAll(); }
                    catch(Exception ex) { }
                    imageWaiting = false;
                }
            }
        }
        if(pollWaiting) {
            synchronized(pollLock) {
                if(pollWaiting) {
                    try { pollLock.notifyAll(); }
                    catch(Exception ex) { }
                    pollWaiting = false;
                }
            }
        }
        if(sendWaiting) {
            synchronized(sendLock) {
                if(sendWaiting) {
                    try { sendLock.notifyAll(); }
                    catch(Exception ex) { }
                    sendWaiting = false;
                }
            }
        }
    }

    /**
     * Resizes the tile grid and the canvas to w2 x h2 once a sending loop has reached a wait. It
     * polls every 100 ms, up to 300 times (about 30 s). On timeout it returns false without
     * changes; on closing it returns false without touching resizing. On success the grid is
     * rebuilt at the current tileSize, which is not re-fitted to the tile range, the hashes are
     * cleared, and the resize script is queued or sent.
     */
    public final boolean resize2(int w2, int h2) {
        int attempts;
        for(attempts = 0; !imageWaiting && !sendWaiting && !closing && attempts < 300; attempts++) {
            try {
                System.out.println("Wait for process to stop!");
                Thread.sleep(100);
            }
            catch(Exception ex) {}
        }
        if(closing) return false;
        synchronized(resizeLock) {
            if(attempts < 300) {
                setPendingFrames(null);
                width2 = w2;
                height2 = h2;

                int vMod = width2 % tileSize;
                int vDiv = height2 % tileSize;

                tilesPerRow = (width2 - vMod + ((vMod != 0) ? (tileSize) : 0)) / tileSize;
                int vTiles = (height2 - vDiv + ((vDiv != 0) ? (tileSize) : 0)) / tileSize;
                tileCount = tilesPerRow * vTiles;
                tileHashes = new String[tileCount + 1];
                for(int i = 0; i < tileHashes.length; i++) { tileHashes[i] = ""; }
                tileBounds = new int[((tileCount + 1) << 2)];
                tileBounds[0] = 0;
                tileBounds[1] = 0;
                tileBounds[2] = width2;
                tileBounds[3] = height2;
                int amountX = width2;
                int amountY = height2;
                int vRem = amountX % tileSize;
                int hRem = amountY % tileSize;
                int boundStartX;
                int boundStartY;
                int totalX = amountX - vRem + ((vRem != 0) ? (tileSize) : 0);
                int totalY = amountY - hRem + ((hRem != 0) ? (tileSize) : 0);
                int totalWidthX = totalX / tileSize;
                int totalWidthY = totalY / tileSize;
                for(int vIdx = 0; vIdx < totalWidthY; vIdx++) {
                    for(int vSize = 0; vSize < totalWidthX; vSize++) {
                        int idx = (vIdx * tilesPerRow) + vSize + 1;
                        idx = (idx << 2);
                        tileBounds[idx] = (vSize * tileSize);
                        tileBounds[idx + 1] = (vIdx * tileSize);
                        boundStartX = vRem;
                        amountX = (vSize * tileSize) + tileSize;
                        if((amountX > width2)) {
                            tileBounds[idx + 2] = boundStartX;
                        }
                        else {
                            tileBounds[idx + 2] = tileSize;
                        }
                        boundStartY = hRem;
                        amountX = (vIdx * tileSize) + tileSize;
                        if((amountX > height2)) {
                            tileBounds[idx + 3] = boundStartY;
                        }
                        else {
                            tileBounds[idx + 3] = tileSize;
                        }
                    }
                }
                resize(w2, h2);

                synchronized(pendingCommands) {
                    // resizeScript already contains the buffered commands after the resize call,
                    // so assigning script in script mode keeps them.
                    String resizeScript = "W.resizeScreen(" + settings.clipboard.screenWidth + "," + settings.clipboard.screenHeight + "," + settings.clipboard.scaledWidth + "," + settings.clipboard.scaledHeight + ",0," + w2 + "," + h2 + "," + settings.clipboard.lastWidth + "," + settings.clipboard.lastHeight + "," + settings.clipboard.resizeWidth + "," + settings.clipboard.resizeHeight + "," + settings.clipboard.fitX + "," + settings.clipboard.fitY + "," + settings.clipboard.fitMode + ");" + pendingCommands[0];
                    boolean updateAll = true;

                    synchronized(settings.cacheLock) {
                        // Java precedence makes this inited || (screenCounter == errorCount &&
                        // wantsUpdates); when it holds, updateAll is false.
                        if(settings.inited || settings.screenCounter == settings.errorCount && settings.wantsUpdates) {
                            updateAll = false;
                            if(!settings.inited) {
                                // Same connection and not inited: with a fixed size or index 1,
                                // index 0 switches to 1 and saves the lock states, and index 1
                                // switches back to 0 and restores them.
                                if(settings.selectedIndex != -1) {
                                    if(!settings.dynamicSize || settings.selectedIndex == 1) {
                                        if(settings.selectedIndex == 0) {
                                            System.out.println("WARNING: same connection, shadowing by client: start shadowing?");
                                            settings.selectedIndex = 1;
                                            settings.pduReader.capsOnAlt = settings.pduReader.capsOn;
                                            settings.pduReader.numOnAlt = settings.pduReader.numOn;
                                            settings.pduReader.scrollOnAlt = settings.pduReader.scrollOn;
                                        }
                                        else if(settings.selectedIndex == 1) {
                                            System.out.println("WARNING: same connection, shadowing by client: stop shadowing?");
                                            settings.selectedIndex = 0;
                                            settings.pduReader.capsOn = settings.pduReader.capsOnAlt;
                                            settings.pduReader.numOn = settings.pduReader.numOnAlt;
                                            settings.pduReader.scrollOn = settings.pduReader.scrollOnAlt;
                                        }
                                    }
                                }
                                else {
                                    System.out.println("WARNING: same connection, shadowing by client!?");
                                }
                            }
                            else {
                                try {
                                    if((this.settings != null) && (this.settings.transport != null) && (this.settings.usesTls)) {
                                        this.settings.transport.send("Sscreenchanged", null);
                                    }
                                }
                                catch(Exception ex) {
                                }
                            }
                        }
                        // Reset every time, so the next resize starts not inited, with errorCount
                        // equal to screenCounter.
                        settings.inited = false;
                        settings.errorCount = settings.screenCounter;
                    }
                    String script = "W.shD("+ settings.selectedIndex+");" + resizeScript;

                    // Native mode sends at once: JWupdateAllDims(3) only when updateAll, then (1).
                    // resizePending records updateAll for finishResize.
                    if(nativeMode) {
                        sendScript(script + "if(W.JWupdateAllDims) { " +
                                (updateAll ? "W.JWupdateAllDims(3);" : "") +
                                "W.JWupdateAllDims(1); }", false);

                        synchronized(settings.cacheLock) {
                            resizePending = updateAll;
                        }
                    }
                    else
                        pendingCommands[0] = script;
                }
                resizing = false;
                return true;
            }
            resizing = false;
            return false;
        }
    }

    /**
     * Guarded by resizeLock; shutdown calls it with false.
     */
    public final void setResizing(boolean envVal) {
        synchronized(resizeLock) {
            resizing = envVal;
        }
    }

    private boolean isResizing() {
        boolean value;
        synchronized(resizeLock) {
            value = resizing;
        }
        return (value);
    }

    /**
     * Replaces the suffix and rebuilds the combined cursor script with it.
     */
    public final void setCursorEditSuffix(String path) {
        synchronized(cursorLock) {
            editSuffix = path;
            cursorScript = "";
            for(Object scriptPart : cursorScripts) {
                String cursorScriptPart;
                if((cursorScriptPart = (String)scriptPart) != null)
                    cursorScript += cursorScriptPart;
            }
            cursorScript += editSuffix;
        }
    }


    /**
     * Native mode only: sends a script that sets up the client's native handler. If the client has
     * neither W.functionSetJW nor W.JWupdateAllDims, the script builds a function from data in
     * W.preloadMenu and runs it. With JWupdateAllDims present it calls it with 3, 1 and 2; with
     * only functionSetJW it creates that. The compression level and a page count are passed in:
     * GraphicsCache.defaultPageCount, or 512 with a small cache.
     */
    private void sendRdpInit() {
        if((connection != null) && (nativeMode)) {
            synchronized(pendingCommands) {
                String initScript = "";

                initScript += "(function() { ";
                initScript += " \"use strict\"; ";
                initScript += " try { ";
                initScript += "  if(!W.functionSetJW && !W.JWupdateAllDims) { ";
                initScript += "    var deme = W.base64_decode_dec(W.preloadMenu[\"" + imageDir + "stop\"].substring(22)); ";
                initScript += "    var blank = W.base64_decode_dec(W.preloadMenu[\"" + imageDir + "blank" + "\"].substring(22)).length; ";
                initScript += "    deme = deme.substring(blank); ";
                initScript += "    deme = (W.ZipPako()).inflate(deme, {to:\"string\"}); ";
                initScript += "    new Function(\"W\", deme)(W); if(W.functionSetJW) { new W.functionSetJW(" + settings.compressionLevel + ", \"" + (!settings.smallCache?GraphicsCache.defaultPageCount:512) + "\", W); try { delete W.functionSetJW; } catch(a) { W.functionSetJW = \"undefined\"; } } ";
                initScript += "  } else if(W.JWupdateAllDims) { ";
                initScript +=  "    W.JWupdateAllDims(" + (3) + "); W.JWupdateAllDims(" + (1) + "); W.JWupdateAllDims(" + (2) + "); ";
                initScript += "  } else if(W.functionSetJW && !W.JWupdateAllDims) { new W.functionSetJW(" + settings.compressionLevel + ", \"" + (!settings.smallCache?GraphicsCache.defaultPageCount:512) + "\", W); try { delete W.functionSetJW; } catch(a) { W.functionSetJW = \"undefined\"; } }";
                initScript += " } catch(es) { } ";
                initScript += "})(); ";

                try {
                    // The script is sent base64 encoded inside an eval wrapper; if encoding fails,
                    // the plain script is sent instead.
                    initScript = Base64Codec.encode(initScript.getBytes("UTF-8"));
                    initScript = "eval('function F(){'+W.base64_decode('" + initScript + "')+'};F;')();";
                }
                catch(Exception ex) {}

                this.connection.send(initScript, false);
            }
        }
    }

    /**
     * Wraps bytes and a script with the connection's framing, for use with sendBuffer.
     */
    public final ChannelBuffer buildBuffer(byte[] buffer, String pduScript) {
        return this.connection.wrapBytes(buffer, pduScript);
    }

    public final ChannelBuffer buildBatchBuffer(byte[][] buffers, String pduScript) {
        return this.connection.wrapChunks(buffers, pduScript);
    }

    /**
     * Native mode only: sends a one-byte packet with value 1, compressed when the session can,
     * with W.N_RdpRESET through sendFrame, so it follows the resize check and flow control.
     */
    public final void sendReset() {
        if((connection != null) && (nativeMode)) {
            byte[] x = new byte[1];
            x[0] = 1;
            try {
                byte[] y = RdpSession.compressWithSession(x, settings);
                if(y != null) x = y;
            }
            catch(Exception ex) { }
            sendFrame(x, "W.N_RdpRESET();", 1);
        }
    }
}
