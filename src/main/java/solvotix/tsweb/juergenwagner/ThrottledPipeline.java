package solvotix.tsweb.juergenwagner;

import java.awt.image.IndexColorModel;

/**
 * A decoded bitmap (pixels as 0xRRGGBB, top row first) and the bitmap codecs of the bitmap
 * updates and cache bitmap orders: interleaved RLE ([MS-RDPBCGR] 2.2.9.1.1.3.1.2.4, 8 to 24
 * bits per pixel) and the planar codec ([MS-RDPEGDI] 2.2.2.5.1, 32 bits per pixel).
 */
public final class ThrottledPipeline
{
    public static final PipelineState defaultState = new PipelineState();
    public static final PipelineMode defaultMode = new PipelineMode();

    private int width;
    private int height;
    private int[] rgbData;

    public ThrottledPipeline(int[] rgbData, int width, int height)
    {
        this.rgbData = rgbData;
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int[] getRgbData()
    {
        return rgbData;
    }

    public void dispose()
    {
        rgbData = null;
    }

    private static final Rgb565ToRgb RGB565 = new Rgb565ToRgb();
    private static final Rgb555ToRgb RGB555 = new Rgb555ToRgb();

    /**
     * RGB 5-6-5 to 0xRRGGBB, the low bits filled from the high ones
     */
    public static int convert16(int v)
    {
        return RGB565.convert(v);
    }

    /**
     * RGB 5-5-5 to 0xRRGGBB
     */
    public static int convert15(int v)
    {
        return RGB555.convert(v);
    }

    /**
     * @param data - pixels of Bpp bytes each (little-endian; 24 and 32 bits blue first)
     * @param Bpp - bytes per pixel
     * @param owner - the session, whose palette maps 8-bit pixels
     * @param bpp - bits per pixel (15 and 16 both use 2 bytes)
     * @return the pixels as 0xRRGGBB
     */
    public static int[] convertPixels(byte[] data, int Bpp, RdpSession owner, int bpp)
    {
        int count = data.length / Bpp;
        int[] out = new int[count];
        switch (Bpp)
        {
            case 1:
            {
                IndexColorModel palette = paletteOf(owner);
                for (int i = 0; i < count; i++)
                {
                    int v = data[i] & 0xff;
                    out[i] = palette != null && v < palette.getMapSize() ? palette.getRGB(v) & 0xffffff : (v << 16 | v << 8 | v);
                }
                break;
            }
            case 2:
                for (int i = 0, j = 0; i < count; i++, j += 2)
                {
                    int v = (data[j] & 0xff) | (data[j + 1] & 0xff) << 8;
                    out[i] = bpp == 15 ? convert15(v) : convert16(v);
                }
                break;
            default:
                for (int i = 0, j = 0; i < count; i++, j += Bpp)
                {
                    out[i] = (data[j] & 0xff) | (data[j + 1] & 0xff) << 8 | (data[j + 2] & 0xff) << 16;
                }
                break;
        }
        return out;
    }

    private static IndexColorModel paletteOf(RdpSession owner)
    {
        try
        {
            return owner.rdpSender.renderBuffer.palette;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Decodes an 8-bit interleaved RLE bitmap.
     * @param size - the length of the compressed data at the stream's position
     * @return width * height palette indexes, top row first
     */
    public static byte[] readRleBitmap(int width, int height, int size, ByteStream stream)
    {
        byte[] src = new byte[size];
        stream.getBytes(src, 0, stream.position(), size);
        stream.skip(size);
        int[] pixels = decodeInterleaved(src, 0, size, width, height, 1);
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++)
        {
            int from = (height - 1 - row) * width;
            int to = row * width;
            for (int col = 0; col < width; col++)
            {
                out[to + col] = (byte) pixels[from + col];
            }
        }
        return out;
    }

    /**
     * Decodes a compressed bitmap of 15 to 32 bits per pixel: interleaved RLE up to 24 bits,
     * the planar codec at 32 bits.
     * @param size - the length of the compressed data at the stream's position
     * @return width * height pixels as 0xRRGGBB, top row first, or null when the data is bad
     */
    public static int[] decodeBitmap(int width, int height, int size, ByteStream stream, int Bpp, RdpSession owner, int bpp)
    {
        byte[] src = new byte[size];
        stream.getBytes(src, 0, stream.position(), size);
        stream.skip(size);
        return decodeBitmap(src, 0, size, width, height, Bpp, bpp);
    }

    /**
     * @see #decodeBitmap(int, int, int, ByteStream, int, RdpSession, int)
     */
    public static int[] decodeBitmap(byte[] src, int offset, int size, int width, int height, int Bpp, int bpp)
    {
        try
        {
            if (Bpp == 4)
            {
                return decodePlanar(src, offset, size, width, height);
            }
            int[] raw = decodeInterleaved(src, offset, size, width, height, Bpp);
            int[] out = new int[width * height];
            for (int row = 0; row < height; row++)
            {
                int from = (height - 1 - row) * width;
                int to = row * width;
                for (int col = 0; col < width; col++)
                {
                    int v = raw[from + col];
                    switch (Bpp)
                    {
                        case 1:
                            out[to + col] = v;
                            break;
                        case 2:
                            out[to + col] = bpp == 15 ? convert15(v) : convert16(v);
                            break;
                        default:
                            out[to + col] = v & 0xffffff;
                    }
                }
            }
            return out;
        }
        catch (RuntimeException ex)
        {
            System.out.println("Bitmap decompression failed: " + ex);
            return null;
        }
    }

    /**
     * Interleaved RLE ([MS-RDPBCGR] 3.1.9): the raw pixel values, bottom row first.
     */
    static int[] decodeInterleaved(byte[] src, int pos, int size, int width, int height, int Bpp)
    {
        int end = pos + size;
        int total = width * height;
        int[] dst = new int[total];
        int white = Bpp == 1 ? 0xff : (Bpp == 2 ? 0xffff : 0xffffff);
        int fgPel = white;
        boolean insertFgPel = false;
        boolean firstLine = true;
        int d = 0;
        while (pos < end && d < total)
        {
            if (firstLine && d >= width)
            {
                firstLine = false;
                insertFgPel = false;
            }
            int header = src[pos] & 0xff;
            int code;
            if ((header & 0xc0) != 0xc0)
            {
                code = header >> 5;
            }
            else if ((header & 0xf0) == 0xf0)
            {
                code = header;
            }
            else
            {
                code = header >> 4;
            }
            int run;
            switch (code)
            {
                // regular orders: 5-bit length, 0 = the next byte + 32
                case 0x0:
                case 0x1:
                case 0x3:
                case 0x4:
                    run = header & 0x1f;
                    pos++;
                    if (run == 0)
                    {
                        run = (src[pos++] & 0xff) + 32;
                    }
                    break;
                case 0x2:
                    run = (header & 0x1f) * 8;
                    pos++;
                    if (run == 0)
                    {
                        run = (src[pos++] & 0xff) + 1;
                    }
                    break;
                // lite orders: 4-bit length, 0 = the next byte + 16
                case 0xc:
                case 0xe:
                    run = header & 0x0f;
                    pos++;
                    if (run == 0)
                    {
                        run = (src[pos++] & 0xff) + 16;
                    }
                    break;
                case 0xd:
                    run = (header & 0x0f) * 8;
                    pos++;
                    if (run == 0)
                    {
                        run = (src[pos++] & 0xff) + 1;
                    }
                    break;
                // mega-mega orders: 16-bit length
                case 0xf0:
                case 0xf1:
                case 0xf2:
                case 0xf3:
                case 0xf4:
                case 0xf6:
                case 0xf7:
                case 0xf8:
                    run = (src[pos + 1] & 0xff) | (src[pos + 2] & 0xff) << 8;
                    pos += 3;
                    break;
                case 0xf9:
                case 0xfa:
                    run = 8;
                    pos++;
                    break;
                case 0xfd:
                case 0xfe:
                    run = 1;
                    pos++;
                    break;
                default:
                    throw new IllegalStateException("Unknown RLE order " + header);
            }
            if (code == 0x0 || code == 0xf0)
            {
                // background run
                if (insertFgPel && run > 0 && d < total)
                {
                    dst[d] = firstLine ? fgPel : dst[d - width] ^ fgPel;
                    d++;
                    run--;
                }
                for (; run > 0 && d < total; run--, d++)
                {
                    dst[d] = firstLine ? 0 : dst[d - width];
                }
                insertFgPel = true;
                continue;
            }
            insertFgPel = false;
            switch (code)
            {
                case 0xc:
                case 0xf6:
                    fgPel = readPel(src, pos, Bpp);
                    pos += Bpp;
                    // fall through: foreground run
                case 0x1:
                case 0xf1:
                    for (; run > 0 && d < total; run--, d++)
                    {
                        dst[d] = firstLine ? fgPel : dst[d - width] ^ fgPel;
                    }
                    break;
                case 0xe:
                case 0xf8:
                {
                    int a = readPel(src, pos, Bpp);
                    int b = readPel(src, pos + Bpp, Bpp);
                    pos += 2 * Bpp;
                    for (; run > 0 && d + 1 < total; run--)
                    {
                        dst[d++] = a;
                        dst[d++] = b;
                    }
                    break;
                }
                case 0x3:
                case 0xf3:
                {
                    int pel = readPel(src, pos, Bpp);
                    pos += Bpp;
                    for (; run > 0 && d < total; run--, d++)
                    {
                        dst[d] = pel;
                    }
                    break;
                }
                case 0xd:
                case 0xf7:
                    fgPel = readPel(src, pos, Bpp);
                    pos += Bpp;
                    // fall through: foreground/background image
                case 0x2:
                case 0xf2:
                    while (run > 0)
                    {
                        int mask = src[pos++] & 0xff;
                        int n = run < 8 ? run : 8;
                        d = writeFgBg(dst, d, total, width, mask, n, fgPel, firstLine);
                        run -= n;
                    }
                    break;
                case 0x4:
                case 0xf4:
                    for (; run > 0 && d < total; run--, d++)
                    {
                        dst[d] = readPel(src, pos, Bpp);
                        pos += Bpp;
                    }
                    break;
                case 0xf9:
                    d = writeFgBg(dst, d, total, width, 0x03, 8, fgPel, firstLine);
                    break;
                case 0xfa:
                    d = writeFgBg(dst, d, total, width, 0x05, 8, fgPel, firstLine);
                    break;
                case 0xfd:
                    dst[d++] = white;
                    break;
                case 0xfe:
                    dst[d++] = 0;
                    break;
            }
        }
        return dst;
    }

    private static int writeFgBg(int[] dst, int d, int total, int width, int mask, int n, int fgPel, boolean firstLine)
    {
        for (int bit = 0; bit < n && d < total; bit++, d++)
        {
            int above = firstLine ? 0 : dst[d - width];
            dst[d] = (mask & (1 << bit)) != 0 ? above ^ fgPel : above;
        }
        return d;
    }

    private static int readPel(byte[] src, int pos, int Bpp)
    {
        switch (Bpp)
        {
            case 1:
                return src[pos] & 0xff;
            case 2:
                return (src[pos] & 0xff) | (src[pos + 1] & 0xff) << 8;
            default:
                return (src[pos] & 0xff) | (src[pos + 1] & 0xff) << 8 | (src[pos + 2] & 0xff) << 16;
        }
    }

    /**
     * The planar codec ([MS-RDPEGDI] 2.2.2.5.1 and 3.1.9): a format header, then the alpha
     * (unless NA), red, green and blue planes, raw or RLE. The planes' rows are bottom-up like
     * the other bitmap data. A colour loss level selects YCoCg planes instead of RGB.
     */
    static int[] decodePlanar(byte[] src, int pos, int size, int width, int height)
    {
        int end = pos + size;
        int header = src[pos++] & 0xff;
        int cll = header & 0x07;
        boolean cs = (header & 0x08) != 0;
        boolean rle = (header & 0x10) != 0;
        boolean noAlpha = (header & 0x20) != 0;
        int planeCount = noAlpha ? 3 : 4;
        int[][] planes = new int[planeCount][];
        for (int p = 0; p < planeCount; p++)
        {
            // with chroma subsampling the two chroma planes are half size (rounded up)
            boolean half = cs && p >= planeCount - 2;
            int pw = half ? (width + 1) / 2 : width;
            int ph = half ? (height + 1) / 2 : height;
            planes[p] = new int[pw * ph];
            if (rle)
            {
                pos = decodePlaneRle(src, pos, end, planes[p], pw, ph);
            }
            else
            {
                for (int i = 0; i < pw * ph; i++)
                {
                    planes[p][i] = src[pos++] & 0xff;
                }
            }
        }
        int first = noAlpha ? 0 : 1;
        int[] out = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            int srcRow = height - 1 - row;
            for (int col = 0; col < width; col++)
            {
                int i = srcRow * width + col;
                int r, g, b;
                if (cll == 0)
                {
                    r = planes[first][i];
                    g = planes[first + 1][i];
                    b = planes[first + 2][i];
                }
                else
                {
                    int ci = cs ? (srcRow / 2) * ((width + 1) / 2) + col / 2 : i;
                    int y = planes[first][i];
                    int co = (byte) (planes[first + 1][ci] << (cll - 1 + (cs ? 1 : 0)));
                    int cg = (byte) (planes[first + 2][ci] << (cll - 1 + (cs ? 1 : 0)));
                    int t = y - cg;
                    r = clamp(t + co);
                    g = clamp(y + cg);
                    b = clamp(t - co);
                }
                out[row * width + col] = r << 16 | g << 8 | b;
            }
        }
        return out;
    }

    private static int clamp(int v)
    {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * One RLE plane: per row, control bytes (raw count high nibble, run length low nibble; run
     * 1 and 2 mean 16 + and 32 + the high nibble with no raw bytes). The first row holds values,
     * the later rows deltas to the row before (sign in bit 0).
     */
    private static int decodePlaneRle(byte[] src, int pos, int end, int[] plane, int width, int height)
    {
        for (int row = 0; row < height; row++)
        {
            int base = row * width;
            int col = 0;
            int last = 0;
            while (col < width)
            {
                if (pos >= end)
                {
                    throw new IllegalStateException("Planar plane ends early");
                }
                int control = src[pos++] & 0xff;
                int runLength = control & 0x0f;
                int raw = control >> 4;
                if (runLength == 1)
                {
                    runLength = raw + 16;
                    raw = 0;
                }
                else if (runLength == 2)
                {
                    runLength = raw + 32;
                    raw = 0;
                }
                for (; raw > 0 && col < width; raw--, col++)
                {
                    last = src[pos++] & 0xff;
                    plane[base + col] = value(plane, base, col, width, row, last);
                }
                for (; runLength > 0 && col < width; runLength--, col++)
                {
                    plane[base + col] = value(plane, base, col, width, row, last);
                }
            }
        }
        return pos;
    }

    private static int value(int[] plane, int base, int col, int width, int row, int v)
    {
        if (row == 0)
        {
            return v;
        }
        int delta = (v & 1) != 0 ? -(v >> 1) - 1 : v >> 1;
        return (plane[base - width + col] + delta) & 0xff;
    }
}
