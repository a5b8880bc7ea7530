package solvotix.tsweb.juergenwagner;

import java.nio.charset.StandardCharsets;

/**
 * Base of the packet buffers: the read and write primitives that ByteStream implements, plus the
 * marks shared by all packets (end of data, start of the payload, reserved header).
 */
public abstract class PacketReader
{
    /**
     * end of the valid data: the size of a received packet, or the end marked after writing
     */
    private int length = 0;

    /**
     * the position marked as the start of the payload
     */
    private int start = 0;

    /**
     * the position of a header reserved in front of the payload
     */
    private int headerStart = 0;

    public abstract void finish();

    public abstract void release();

    public abstract void putByte(int value);

    public abstract int getByte();

    public abstract void putBytes(byte[] source, int sourceOffset, int position, int count);

    public abstract void getBytes(byte[] target, int targetOffset, int position, int count);

    public abstract void copyTo(ByteStream target, int sourcePosition, int targetPosition, int count);

    public abstract int capacity();

    public abstract int limit();

    public abstract int position();

    public abstract int getPositionOr(int fallback);

    public abstract int getShortLe();

    public abstract int getShortBe();

    public abstract int getIntLe();

    public abstract int getIntBe();

    public abstract void putShortLe(int value);

    public abstract void putIntLe(int value);

    public abstract void skip(int count);

    public abstract void seek(int position);

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    /**
     * mark the current position as the end of the data
     */
    public void markEnd()
    {
        length = position();
    }

    /**
     * mark the current position as the start of the payload
     * @return the marked position
     */
    public int markStart()
    {
        start = position();
        return start;
    }

    /**
     * leave room for a header of the given size, written later from getHeaderStart()
     * @param size - the size of the header
     */
    public void reserveHeader(int size)
    {
        headerStart = position();
        skip(size);
    }

    public int getHeaderStart()
    {
        return headerStart;
    }

    /**
     * write a string as UTF-16LE followed by a 2-byte terminator
     * @param text - the string to write
     * @param byteCount - the number of string bytes to write (two per character)
     */
    public void outUnicodeString(String text, int byteCount)
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
        for (int i = 0; i < byteCount; i++)
        {
            putByte(i < bytes.length ? bytes[i] : 0);
        }
        putByte(0);
        putByte(0);
    }

    /**
     * write the low byte of each character, without a terminator
     * @param text - the string to write
     * @param count - the number of characters to write
     */
    public void putString(String text, int count)
    {
        for (int i = 0; i < count; i++)
        {
            putByte(i < text.length() ? text.charAt(i) : 0);
        }
    }
}
