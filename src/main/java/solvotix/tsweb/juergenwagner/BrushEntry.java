package solvotix.tsweb.juergenwagner;

/**
 * A cached brush (Cache Brush secondary order, [MS-RDPEGDI] 2.2.2.2.1.2.7): the bitmap format
 * (1 = 1 bit, 3 = 8, 4 = 16, 5 = 24, 6 = 32 bits per pixel) and the 8x8 pixel data, rows top
 * first.
 */
public final class BrushEntry
{
    final int format;
    final byte[] data;

    public BrushEntry(int format, byte[] data)
    {
        this.format = format;
        this.data = data;
    }
}
