/*
 * Wraps one ByteBuffer as a PacketReader that reads and writes bytes, shorts and ints at a moving
 * position. Bulk copies work at absolute offsets and put the position back afterwards. Every
 * multi-byte call sets the byte order first, because the order stays on the buffer between calls.
 * The buffer is freed by release, either directly or through finish after requestDestroy; after
 * that most methods throw because the buffer reference is null.
 */
package solvotix.tsweb.juergenwagner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jboss.netty.util.internal.ByteBufferUtil;

/**
 * Byte stream backed by a ByteBuffer.
 */
public final class ByteStream extends PacketReader{

    public final void requestDestroy() {
        destroyPending = true;
    }
    private boolean destroyPending = false;


    /**
     * Release waits until here, and only happens if requestDestroy ran earlier. The flag is never
     * cleared, but a repeat release does nothing because release checks for null.
     */
    @Override
    public final void finish() {
        if (destroyPending) {
            release();
        }
    }

    /**
     * Null after release; most methods dereference it and then throw NullPointerException.
     */
    private ByteBuffer buffer = null;
    /**
     * Logical end of the data: the capacity, the array length, or start plus len. For example,
     * start 4 and len 10 give 14 even if the array is longer.
     */
    private int limit = 0;

    /**
     * Allocates a direct buffer of i bytes at position 0, with every byte initialised to zero.
     */
    public ByteStream(int i) {
        limit = i;
        buffer = ByteBuffer.allocateDirect(i);
    }

    /**
     * Wraps the array without copying, so writes through the stream change the caller's array and
     * the other way round.
     */
    public ByteStream(byte[] bytes) {
        limit = bytes.length;
        buffer = ByteBuffer.wrap(bytes);
    }

    /**
     * The position starts at start, but reads are bounded by the whole array, not by start plus
     * len.
     */
    public ByteStream(byte[] toStream, int start, int len) {
        limit = start + len;
        buffer = ByteBuffer.wrap(toStream);
        seek(start);
    }

    @Override
    public final void release() {
        if (buffer != null) {
            ByteBufferUtil.destroy(buffer);
        }
        buffer = null;
    }

    public final void rewind() {
        buffer.rewind();
    }

    /**
     * Stores the low 8 bits of i and advances by one, so 0x1FF stores 0xFF. At capacity a stack
     * trace is printed, and ByteBuffer.put then throws BufferOverflowException.
     */
    @Override
    public final void putByte(int i) {
        try {
            if (buffer.position() >= buffer.capacity())
                throw new ArrayIndexOutOfBoundsException("memory accessed out of Range3!");
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        buffer.put((byte) i);
    }

    /**
     * Returns 0 to 255, so byte 0xFF gives 255, not -1, and advances by one. At capacity it prints
     * a trace, and ByteBuffer.get throws BufferUnderflowException.
     */
    @Override
    public final int getByte() {
        try {
            if (buffer.position() >= buffer.capacity())
                throw new ArrayIndexOutOfBoundsException("memory accessed out of Range5!");
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return buffer.get() & 0xFF;
    }

    // always copies from the start of the source array
    @Override
    public final void putBytes(byte[] byteToPut,  int startY,  int off, int amount) {
        // First offset past the written range; off 10 and amount 4 give 14.
        int end = off + amount;

        if (0 >= byteToPut.length || amount > byteToPut.length || end > buffer.capacity()) {
            try {
                throw new ArrayIndexOutOfBoundsException("memory accessed out of Range6!");
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
        ByteStream stream = this;
        int pos = stream.buffer.position();
        stream.seek(off);
        stream.buffer.put(byteToPut, 0, amount);
        // Grows the length kept by PacketReader when the write reaches past it, and never shrinks
        // it.
        if (getLength() < end) setLength(end);
        stream.seek(pos);
    }

    /**
     * Copies amount bytes from absolute offset p into inMemory starting at offset, and leaves the
     * stream position unchanged. If the range does not fit, ByteBuffer.get throws after the traces
     * are printed.
     */
    @Override
    public final void getBytes(byte[] inMemory,  int offset,final int p, int amount) {
        if (offset >= inMemory.length) {
            try {
                throw new ArrayIndexOutOfBoundsException("Array offset beyond end of array!");
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
        if (offset + amount > inMemory.length) {
            try {
                throw new ArrayIndexOutOfBoundsException("Not enough bytes in array to copy7!");
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }

        }
        if (p + amount > buffer.capacity()) {
            try {
                throw new ArrayIndexOutOfBoundsException("Memory accessed out of Range8!");
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

        ByteStream stream = this;
        int cachedPosition = stream.buffer.position();
        stream.seek(p);
        stream.buffer.get(inMemory, offset, amount);
        stream.seek(cachedPosition);
    }

    // always copies into the start of the target array
    public final boolean getBytesIfAny(byte[] inMemory,  int offset,final int p, int amount) {
        // Returns false only for an empty array with amount 0, and copies nothing then; any other
        // call copies and returns true. The offset argument is not used.
        if (0 >= inMemory.length) {
            if (inMemory.length == 0 && amount == 0) return false;
            try {
                throw new ArrayIndexOutOfBoundsException("Array offset beyond end of array!");
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
        if (amount > inMemory.length) {
            try {
                throw new ArrayIndexOutOfBoundsException("Not enough bytes in array to copy9!");
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }

        }
        if (p + amount > buffer.capacity()) {
            try {
                throw new ArrayIndexOutOfBoundsException("Memory accessed out of Range10!");
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

        ByteStream stream = this;
        int cachedPosition = stream.buffer.position();
        stream.seek(p);
        stream.buffer.get(inMemory, 0, amount);
        stream.seek(cachedPosition);
        return true;
    }

    /**
     * Copies len bytes from this stream at srcOff into target at off, one putByte at a time, and
     * then restores both positions. For example, srcOff 0, off 8 and len 2 copy bytes 0 and 1 into
     * target bytes 8 and 9.
     */
    @Override
    public final void copyTo(ByteStream target, int srcOff, int off, int len) {
        int pos1 = target.buffer.position();
        ByteStream stream = this;
        int pos2 = stream.buffer.position();
        target.seek(off);
        stream.seek(srcOff);
        for (int i = 0; i < len; i++) {
            target.putByte(stream.buffer.get());
        }
        target.seek(pos1);
        stream.seek(pos2);
    }

    /**
     * The reverse of copyTo: reads through source.getByte and writes here at off, restoring both
     * positions.
     */
    public final void copyFrom(ByteStream source, int srcOff, int off, int len) {
        int pos1 = source.buffer.position();
        ByteStream stream = this;
        int pos2 = stream.buffer.position();
        source.seek(srcOff);
        stream.seek(off);
        for (int i = 0; i < len; i++) {
            stream.buffer.put((byte) source.getByte());
        }
        source.seek(pos1);
        stream.seek(pos2);
    }

    @Override
    public final int capacity() {
        return buffer.capacity();
    }

    @Override
    public final int limit() {
        return limit;
    }

    @Override
    public final int position() {
        return buffer.position();
    }

    /**
     * A real position is never negative, so for in ≥ 0 a negative result marks a released stream:
     * in 0 gives -1 and in 5 gives -6.
     */
    @Override
    public final int getPositionOr(final int in) {
        if (buffer == null) return -1 - in;
        return buffer.position();
    }

    /**
     * Reads the signed little-endian short at index 0 without moving the position. The argument is
     * unused, and the buffer is left in little-endian order.
     */
    public final int getFirstShort(final int in) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
      return buffer.getShort(0);

    }

    /**
     * Puts the position back after reading. The value is sign-extended, so bytes FF FF give -1.
     */
    public final int peekShort() {
        int off = buffer.position();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        short val = buffer.getShort();
        buffer.position(off);
        return val;
    }

    /**
     * Bytes 34 12 give 0x1234, but bytes 00 80 give -32768, because the short is sign-extended to
     * int.
     */
    @Override
    public final int getShortLe() {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }
    @Override
    public final int getShortBe() {
        buffer.order(ByteOrder.BIG_ENDIAN);
        return buffer.getShort();
    }

    /**
     * Keeps only the low 16 bits, so 0x12345 is written as 45 23.
     */
    @Override
    public final void putShortLe(final int in) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) in);
    }
    public final void putShortBe(final int in) {
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) in);
    }

    @Override
    public final int getIntLe() {
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        return buffer.getInt();
    }


    @Override
    public final int getIntBe() {
        buffer.order(ByteOrder.BIG_ENDIAN);
        return buffer.getInt();
    }

    @Override
    public final void putIntLe(final int in) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(in);
    }

    /**
     * Writes the low 32 bits in little-endian order, so 0xFFFFFFFFL becomes FF FF FF FF and any
     * higher bits are dropped.
     */
    public final void putUnsignedInt(final long in) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(new Long(in).intValue());
    }

    public final void putIntBe(final int in) {
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(in);
    }

    /**
     * Moves relative to the current position: position 6 with offset 4 gives 10. A bad offset only
     * prints a trace, and then ByteBuffer.position throws IllegalArgumentException if the result
     * is negative or past the limit.
     */
    @Override
    public final void skip( int offset) {
        if (offset > buffer.capacity() ||
                offset + buffer.position() > buffer.capacity() || offset < 0) {
            try {
                throw new ArrayIndexOutOfBoundsException("Increment pos error");
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
        buffer.position(buffer.position() + offset);
    }

    /**
     * Offsets from 0 up to and including capacity are allowed, and capacity means the end.
     * Anything else throws before the position changes.
     */
    @Override
    public final void seek( int offset) {
        if (offset > buffer.capacity() ||
                offset < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        buffer.position(offset);
    }

    /**
     * With a session, a bad offset does not throw. It sets hasLicense, asks rdpChannel to
     * disconnect, and returns with the position unchanged. Only a disconnect result of -10 clears
     * hasLicense and throws; without a session it throws as seek does.
     */
    public final void seekOrReport( int offset, RdpSession sock) {
        if (offset > buffer.capacity() ||
                offset < 0) {
            System.out.println("stream error");
            if (sock != null) {
                sock.hasLicense = true;
                int result;
                if ((result = sock.rdpChannel.disconnectSession(true)) == -10) {
                    System.out.println("Socket was null!");
                    sock.hasLicense = false;
                    throw new ArrayIndexOutOfBoundsException("Dummy throw");
                }
                return;
            } else {
                throw new ArrayIndexOutOfBoundsException();
            }
        }
        buffer.position(offset);
    }
}
