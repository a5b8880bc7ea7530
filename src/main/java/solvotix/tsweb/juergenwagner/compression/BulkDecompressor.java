package solvotix.tsweb.juergenwagner.compression;

import solvotix.tsweb.juergenwagner.ByteStream;

/**
 * The bulk decompressor of a session's compressed updates: MPPC with the 8 KB (RDP 4.0) or
 * 64 KB (RDP 5.0) history ([MS-RDPBCGR] 3.1.8.4.1 and 3.1.8.4.2). The history lives as long as
 * the connection.
 */
public final class BulkDecompressor
{
    public static final int PACKET_COMPRESSED = 0x20;
    public static final int PACKET_AT_FRONT = 0x40;
    public static final int PACKET_FLUSHED = 0x80;
    public static final int TYPE_MASK = 0x0f;
    public static final int TYPE_8K = 0;
    public static final int TYPE_64K = 1;

    private byte[] history = new byte[65536];
    private int historyOffset = 0;

    private byte[] input;
    private int inputEnd;
    private int bitPosition;

    /**
     * @param stream - positioned at the compressed data (not moved)
     * @param size - the length of the compressed data
     * @param compressionFlags - the compression flags and type of the update
     * @param params - filled with the history (0), the compressed bytes (1) and
     * {flags, decompressed length, its offset in the history} (2)
     * @return the decompressed bytes, with position 0 and length set
     */
    public ByteStream decompress(ByteStream stream, int size, int compressionFlags, Object[] params)
    {
        byte[] data = new byte[size];
        if (size > 0)
        {
            stream.getBytes(data, 0, stream.position(), size);
        }
        int[] range = decompress(data, size, compressionFlags);
        if (params != null)
        {
            params[0] = history;
            params[1] = data;
            params[2] = new int[] {compressionFlags, range[1], range[0]};
        }
        byte[] out = new byte[range[1]];
        System.arraycopy(history, range[0], out, 0, range[1]);
        ByteStream result = new ByteStream(out);
        result.setLength(out.length);
        return result;
    }

    /**
     * @return {offset, length} of the decompressed bytes in the history
     */
    public synchronized int[] decompress(byte[] data, int size, int compressionFlags)
    {
        int type = compressionFlags & TYPE_MASK;
        if (type != TYPE_8K && type != TYPE_64K)
        {
            throw new DecompressionException("Unsupported bulk compression type " + type);
        }
        int historySize = type == TYPE_64K ? 65536 : 8192;
        if ((compressionFlags & PACKET_FLUSHED) != 0)
        {
            java.util.Arrays.fill(history, (byte) 0);
            historyOffset = 0;
        }
        if ((compressionFlags & PACKET_AT_FRONT) != 0)
        {
            historyOffset = 0;
        }
        int start = historyOffset;
        if ((compressionFlags & PACKET_COMPRESSED) == 0)
        {
            // not compressed: the bytes are taken as they are and kept in the history
            if (historyOffset + size > historySize)
            {
                throw new DecompressionException("History overflow");
            }
            System.arraycopy(data, 0, history, historyOffset, size);
            historyOffset += size;
            return new int[] {start, size};
        }
        input = data;
        inputEnd = size * 8;
        bitPosition = 0;
        int offset = historyOffset;
        // the shortest token is 8 bits; fewer bits left are padding
        while (inputEnd - bitPosition >= 8)
        {
            int literal = -1;
            if (peek(1) == 0)
            {
                literal = bits(8);
            }
            else if (peek(2) == 2)
            {
                literal = 0x80 | (bits(9) & 0x7f);
            }
            if (literal >= 0)
            {
                if (offset >= historySize)
                {
                    throw new DecompressionException("History overflow");
                }
                history[offset++] = (byte) literal;
                continue;
            }
            int copyOffset;
            if (type == TYPE_64K)
            {
                if (peek(5) == 0x1f)
                {
                    skip(5);
                    copyOffset = bits(6);
                }
                else if (peek(5) == 0x1e)
                {
                    skip(5);
                    copyOffset = bits(8) + 64;
                }
                else if (peek(4) == 0xe)
                {
                    skip(4);
                    copyOffset = bits(11) + 320;
                }
                else
                {
                    skip(3);
                    copyOffset = bits(16) + 2368;
                }
            }
            else
            {
                if (peek(4) == 0xf)
                {
                    skip(4);
                    copyOffset = bits(6);
                }
                else if (peek(4) == 0xe)
                {
                    skip(4);
                    copyOffset = bits(8) + 64;
                }
                else
                {
                    skip(3);
                    copyOffset = bits(13) + 320;
                }
            }
            // length of match: k one bits and a zero, then k + 1 bits over 2^(k+1); a lone 0 is 3
            int ones = 0;
            while (bits(1) == 1)
            {
                ones++;
                if (ones > 15)
                {
                    throw new DecompressionException("Bad MPPC length of match");
                }
            }
            int length = ones == 0 ? 3 : (1 << (ones + 1)) + bits(ones + 1);
            int from = offset - copyOffset;
            if (copyOffset == 0 || from < 0 || offset + length > historySize)
            {
                throw new DecompressionException("Bad MPPC copy offset " + copyOffset);
            }
            // byte by byte, since the match may overlap the bytes it produces
            for (int i = 0; i < length; i++)
            {
                history[offset++] = history[from++];
            }
        }
        historyOffset = offset;
        input = null;
        return new int[] {start, offset - start};
    }

    private int peek(int count)
    {
        int saved = bitPosition;
        int v = bits(count);
        bitPosition = saved;
        return v;
    }

    private void skip(int count)
    {
        bitPosition += count;
    }

    /**
     * reads count bits, most significant first; bits past the end read as 0
     */
    private int bits(int count)
    {
        int v = 0;
        for (int i = 0; i < count; i++)
        {
            int p = bitPosition++;
            int bit = p < inputEnd ? (input[p >> 3] >> (7 - (p & 7))) & 1 : 0;
            v = (v << 1) | bit;
        }
        return v;
    }
}
