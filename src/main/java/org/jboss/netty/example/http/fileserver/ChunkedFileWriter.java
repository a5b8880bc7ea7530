/*
 * Streams a file, or a byte range of it, to a Netty channel in 8192-byte chunks. The work is
 * driven by a WriteThrottler timer task that fires at once and then every millisecond. Each tick
 * runs sendNextChunk, which reads the next block through the FileChannel, writes a copy to the
 * channel, and records the next step in the shared state field: 2 to read again on the next tick,
 * 3 after a wait for writability, 0 to finish. runTask calls stop once state reaches 0, and stop
 * invokes onStop, which closes the channel when required and releases the file and every
 * reference.
 */
package org.jboss.netty.example.http.fileserver;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Timer;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public final class ChunkedFileWriter extends WriteThrottler {

    private HttpRequest request;
    private ByteRange range;
    private long fileLength;
    private StaticFileHandler handler;
    private RandomAccessFile file;
    private ChannelHandlerContext context;
    private Channel channel;

    /**
     * On a fresh instance state starts at 1, so compareAndSetState moves it to 2 and the read
     * position and buffer are prepared; seeking the RandomAccessFile also moves its FileChannel,
     * which shares the same position.
     */
    public ChunkedFileWriter(HttpRequest request, ByteRange range,
                                                 long fileLength, StaticFileHandler handler, RandomAccessFile
                                                 file, ChannelHandlerContext context, boolean keepAlive) {
        this.request = request;
        this.range = range;
        this.fileLength = fileLength;
        this.handler = handler;
        this.file = file;
        this.context = context;
        this.closeRequested = false;
        this.channel = context.getChannel();

        if(compareAndSetState(2, 1)) {
            if(file != null) {
                this.fileChannel = file.getChannel();
            }
            this.rangeStart = 0;
            this.rangeLength = fileLength;

            this.lastRead = -1;
            this.bytesSent = 0;
            this.chunkSize = 8192;
            this.chunk = new byte [chunkSize];
            this.byteBuffer = ByteBuffer.wrap(chunk);
            this.retries = 0;
            this.eof = false;

            if(range != null) {
                rangeStart = range.start;
                // Range ends are inclusive, so start 100 and end 199 give rangeLength 100; without
                // a range the whole fileLength is sent from offset 0.
                rangeLength = range.end-range.start+1;
            }

            if(file != null) {
                if(rangeStart > 0 && rangeStart > fileLength) {
                    // A failed check or seek sends a 500 response and sets state 0, so the first
                    // tick goes straight to stop.
                    handler.sendFailure(context, HttpResponseStatus.INTERNAL_SERVER_ERROR, "1");
                    compareAndSetState(0, -1);
                    success = true;
                }

                try {
                    file.seek(rangeStart);
                }
                catch(Exception ex) {
                    handler.sendFailure(context, HttpResponseStatus.INTERNAL_SERVER_ERROR, "2");
                    state = 0;
                    compareAndSetState(0, -1);
                    success = true;
                }
            }
        }
        // The argument is not used: start takes a timer from the shared pool and schedules the
        // first tick immediately, even when state is already 0.
        start((Timer)null);
    }


    /**
     * A null channel counts as not blocked; otherwise blocked means unwritable while open and
     * while the handler is not closed, so a closed channel or handler ends a wait instead of
     * prolonging it.
     */
    private boolean isWriteBlocked() {
        if(channel == null) {
            return false;
        }

        else if(!channel.isWritable() && channel.isOpen() && !handler.closed) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing once fileChannel has been cleared, so only the first call releases anything.
     */
    public final synchronized void onStop() {
        if(fileChannel != null) {
            // closeRequested stays false as the constructor sets it, so this condition holds and
            // the channel is closed; writing an empty buffer and closing from its future lets
            // earlier chunk writes flush first.
            if(!closeRequested || !HttpHeaders.isKeepAlive(request) || !success) {
                if(channel.isOpen()) {
                    try {
                        ChannelFuture future = channel.write(ChannelBuffers.EMPTY_BUFFER);
                        future.addListener(ChannelFutureListener.CLOSE);
                    }
                    catch(Exception ex) {
                        try {
                            if(channel.isConnected()) {
                                channel.close();
                            }
                        }
                        catch(Exception cex) {
                        }
                    }
                }
                else {
                    if(channel.isConnected()) {
                        try {
                            channel.close();
                        }
                        catch(Exception cex) {
                        }
                    }
                }
            }

            handler.clearCgiRunner(null);
            try {
                if(file != null) {
                    file.seek(0);
                    file.close();
                }
            } catch (Exception e) {
                System.out.println("Error closing file: " + e.getMessage());
            }

            // Clearing handler makes any later sendNextChunk stop at its first check.
            file = null;
            channel = null;
            request = null;
            range = null;
            handler = null;
            context = null;
            fileChannel = null;
        }
    }
     
    /**
     * A positive state means the next tick or a delayed task is already scheduled; only state 0
     * reaches stop, which runs onStop once.
     */
    public final void runTask(){
        sendNextChunk();
        if(state > 0) {
            return;
        }
        // only stopped when write is done
        stop();
    }

    /**
     * Delay in milliseconds between checks of a channel that stays unwritable.
     */
    private long delayMillis = 5000;
    private FileChannel fileChannel = null;
    // preallocated chunk byte array buffer
    private int chunkSize = 0x2000;
    private byte chunk [] = null;
    private ByteBuffer byteBuffer = null;
    private long rangeStart, rangeLength, bytesSent;
    private int lastRead = -1;

    private int retries = 0;

    private boolean eof = false;
    private boolean success = true;

    private boolean closeRequested = false;

    /**
     * The result is also stored in success, which onStop reads when deciding whether to close the
     * channel.
     */
    private synchronized boolean sendNextChunk() {

        // if handler is closed or channel exception, cancel all activity and exit
        if(handler == null || handler.closed || state == 0) {
            compareAndSetState(0, -1);
            success = true;
            return success;
        }

        // check if throttling thread should wait until
        // next tick for available writable buffer space
        if(compareAndSetState(2, 3)) {

            // a finished wait counts as a retry
            synchronized(lock) {
                if(waiting) {
                    waiting = false;
                    ++retries;
                }
            }

            // give up after more than two waits
            if(retries > 2) {
                String coreText = "";
                if(timer != null) {
                    coreText = timer+" ";
                }
                System.out.println(coreText + "Thread waited too long for writable channel! ");
                handler.sendFailure(context, HttpResponseStatus.INTERNAL_SERVER_ERROR, "3");

                compareAndSetState(0, -1);
                success = true;
                return success;
            }

            // can receive externally stop request
            if(stopped) {
                eof = true;
                System.out.println("Reading file interrupted by requesting new file on same channel!");
                compareAndSetState(0, -1);
                // success false makes onStop close the channel.
                success = false;
                return success;
            }

            if(!channel.isWritable()) {
                // Acquire lock
                boolean doCheckWaiting = false;
                synchronized(lock) {
                    // continue reading when the channel is no longer blocked
                    if(!isWriteBlocked()) {
                        retries = 0;
                        doCheckWaiting = true;
                    }
                    else {
                        compareAndSetState(3, -1);
                        waiting = true;
                    }
                }

                if(!doCheckWaiting) {
                    // retry after the delay
                    success = scheduleAfter(delayMillis, 3);
                    return success;
                }
            }
        }

        lastRead = -1;
        try {
            if(fileChannel == null) {
                compareAndSetState(0, -1);
                success = true;
                return success;
            }
            // FileChannel.read returns -1 at end of file, which falls through to the final stop; a
            // missing channel or a read error also ends with state 0.
            lastRead = fileChannel.read(byteBuffer);
        } catch (Exception e) {
            System.out.println("File read error: " + e.getMessage());
            compareAndSetState(0, -1);
            success = true;
            return success;
        }

        if(lastRead >= 0) {
            bytesSent += lastRead;
            // Trims the last read to the range: with rangeLength 10000, a second full read brings
            // bytesSent to 16384, so lastRead drops from 8192 to 1808 and bytesSent is set to
            // 10000.
            if(bytesSent >= rangeLength) {
                eof = true;
                // send only the bytes that are still inside the range
                lastRead -= (int)(bytesSent-rangeLength);
                bytesSent = rangeLength;
            }

            if(channel != null && channel.isOpen()) {
                // chunk is reused by the next read, so a full block is sent as a copy rather than
                // wrapping the live array.
                if(lastRead == this.chunkSize) {
                    byte byteChunk[] = byteBuffer.array();

                    // copy when the backing array is larger than the chunk
                    if(byteChunk.length != chunkSize) {
                        byte temp [] = new byte[chunkSize];
                        System.arraycopy(byteChunk, 0, temp, 0, temp.length);
                        channel.write(ChannelBuffers.wrappedBuffer(temp));
                    }
                    else {
                        channel.write(ChannelBuffers.copiedBuffer(byteChunk));
                    }

                    // FileChannel.read calculates the position after
                    // the read, so it can be normally rewind
                    byteBuffer.rewind();
                }
                else if(lastRead > 0) {
                    // A short read is copied into an array of exactly lastRead bytes so no stale
                    // bytes from the previous block are sent.
                    byte temp [] = new byte [lastRead];
                    System.arraycopy(byteBuffer.array(), 0, temp, 0, temp.length);

                    byteBuffer.rewind();
                    channel.write(ChannelBuffers.wrappedBuffer(temp));
                }
                // nothing was read
                else {
                    byteBuffer.rewind();
                    // A zero-byte read counts as a retry and is retried after 500 ms with state 2;
                    // 30 retries at 500 ms give the 15 seconds in the message.
                    ++retries;

                    if(retries > 30) {
                        System.out.println("File stream delivered zero bytes for 15 seconds, exit!");
                        handler.sendFailure(context, HttpResponseStatus.INTERNAL_SERVER_ERROR, "4");

                        compareAndSetState(0, -1);
                        success = true;
                        return success;
                    }

                    success = scheduleAfter(500, 2);
                    return success;
                }

                if(eof) {
                    // State 0 makes runTask call stop right after this tick.
                    compareAndSetState(0, -1);
                    // free resources and exit, we had EOF
                    success = true;
                    return success;
                }

                // anticipate another circle, but only when channel is writable
                retries = 0;
                // Before the next block, an unwritable channel starts a wait with state 3 and
                // waiting set, unless it turned writable or closed or the handler closed
                // meanwhile, in which case state 2 keeps reading on the next tick.
                if(channel != null && !channel.isWritable()) {

                    // Acquire lock
                    synchronized(lock) {
                        // continue when the channel is no longer blocked
                        if(!isWriteBlocked()) {
                            if(channel == null) {
                                retries = 0;
                                compareAndSetState(2, 0);
                                success = true;
                                return success;
                            }
                            
                            retries = 0;
                            compareAndSetState(2, -1);
                            success = true;
                            return success;
                        }

                        waiting = true;
                    }

                    // retry after the delay
                    success = scheduleAfter(delayMillis, 3);
                    return success;
                }
                else {
                    // Writable channel: state 2 reads the next block on the next 1 ms tick.
                    retries = 0;
                    compareAndSetState(2, 0);
                    success = true;
                    return success;
                }
            }
            else {
                // Channel gone or closed: the block is taken back out of bytesSent and the writer
                // ends with state 0, closing the channel first if it is still connected.
                bytesSent -= lastRead;
                if(channel.isConnected()) {
                    channel.close();
                    compareAndSetState(0, -1);
                    success = false;
                    return success;
                }
                else {
                    compareAndSetState(0, -1);
                    success = true;
                    return success;
                }
            }
        }

        // Reached when read returned -1, the end of the file before the range was complete.
        compareAndSetState(0, -1);
        success = true;
        return success;
    }
}
